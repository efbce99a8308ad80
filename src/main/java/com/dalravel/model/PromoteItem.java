package com.dalravel.model;

import java.io.Serializable;

/**
 * Serializable so instances can travel in intents and bundles; the public fields default to empty
 * strings except adId and style, which stay null until set.
 */
public class PromoteItem implements Serializable {
    private String itemName;   // Name of promote item
    private String itemImage;  // URL image of promote item
    private String description;  // description of promote item
    private boolean isGooglePlayDownload;  // Is it a Google Play download ID.
    private String packageName;  // If promote item is GooglePlay, this would be package name of application.

    /**
     * Every field is public and mutable; the class itself never reads them.
     */
    public String adId, coverUrl = "", fullBannerUrl = "", smallBannerUrl = "", downloadLink = "", style;
    public int order = 0;

    /**
     * Description is not taken here and stays null until setDescription is called.
     */
    public PromoteItem(String itemName, String itemImage, boolean isGooglePlayDownload, String packageName) {
        this.itemName = itemName;
        this.itemImage = itemImage;
        this.isGooglePlayDownload = isGooglePlayDownload;
        this.packageName = packageName;
    }

    public String getItemName() {
        return itemName;
    }

    // Set name of promote item
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    // Get image URL of promote item
    public String getItemImage() {
        return itemImage;
    }

    // Get description of item
    public String getItemDesciption(){
        return description;
    }

    // Set description of item
    public void setDescription(String description){
        this.description = description;
    }

    public void setItemImage(String itemImage) {
        this.itemImage = itemImage;
    }

    // Check if promote item is GooglePlay download or not
    public boolean isGooglePlayDownload() {
        return isGooglePlayDownload;
    }

    public void setGooglePlayDownload(boolean googlePlayDownload) {
        isGooglePlayDownload = googlePlayDownload;
    }

    // Get package name of item.
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
