/*
 * String constants for tagging requests. A value passed as the tag to a NetworkOperator request
 * method can later be given to cancelRequestByTag to cancel the requests queued under it.
 */
package dalrelia.manga.reader.network;

public class RequestTags {

    /**
     * Unlike the final constants, this field and the other non-final tags (post, home and spin
     * activity, getUserInfo) are plain static fields that any code can reassign, which changes the
     * value that later requests and cancellations use.
     */
    public static String appActivity_rerquestTag = "appActivity_rerquestTag";

    public static String postActivity_rerquestTag = "PostActivity_rerquestTag";
    /**
     * No two values in this class are equal, so cancelling under one tag leaves requests queued
     * under the others alone. Any new tag needs a value that differs from all of these.
     */
    public static final String buyAppHotContent = "BAHCT";
    public static final String buyAppNewContent = "BANCT";
    public static final String buyAppDownContent = "BADC";

    public static final String buyFeedListItem = "BFLIT";// Buy ListItem
    public static final String buyFeedItem = "BFIT";// Buy FeedItem

    public static final String buyDetailsApp = "BDAT";
    public static final String buyDetailsSuggestApp = "BDST";

    public static final String buyCategoryListApp = "BCLAT";
    public static final String buySearchAppResult = "BSART";
    public static final String getPromoteWallPaperHomePromote = "GPWPHPT";

    public static final String getPromoteRingtoneHomePromte = "GPRHPT";

    public static final String getPromoteCollHomePromote = "GPWPHPTCC";

    public static final String getLinkDownloadHomePromote = "GLDLHPT";

    public static String homeActivity_rerquestTag = "HomeActivity_rerquestTag";

    public static final String getHomeContentHomePromote = "GHCHPT";// get
    // Content
    // Home
    // Promote

    public static String spinActivity_rerquestTag = "spinActivity_rerquestTag";
    public static final String getBannersByPageAppDownContent = "GBBPADCT";
    public static final String getBannersByPageAppNewContent = "GBBPANCT";
    public static final String getBannersByPageAppHotContent = "GBBPAHCT";

    public static final String getBannersByPageNewsFeed = "GBBPNFT";

    public static final String getBannersByPageAllDownloading = "GBBPADLT";

    public static final String getBannersByPageFragTabNew = "GBBPFTNT";
    public static final String getBannersByPageFragTabHot = "GBBPFTHT";
    public static final String getBannersByPageFragTabDown = "GBBPFTDT";

    public static final String getBannersByPageHomePromote = "GNBPHPT";
    public static final String buyHomePromote = "bHPT";

    public static final String checkContentUpdateService = "CCUDST";

    public static final String buyVideoWatching = "BVWT";

    public static final String checkUpdateSplash = "chkUdTS";
    public static final String checkContentUpdateFragment = "CCUDFT";
    public static final String checkUpdate = "chkUdT";

    public static final String getOnOff = "gOffT";

    public static String getUserInfo = "getUserInfo";

}
