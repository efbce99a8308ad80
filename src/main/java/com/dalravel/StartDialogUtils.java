/*
 * Shows non-cancelable dialogs over an activity: a promotion dialog in one of three START_STYLE
 * layouts, and an update dialog with a download progress bar. Both entry points record the
 * activity's orientation in screenOrientation, lock the activity to portrait, and keep the
 * caller's callback in a static field. Every button handler reports to a callback, switches to
 * landscape when the saved orientation was not portrait, and dismisses the dialog. Download
 * progress reaches the update dialog through getDownloadProgressCallback, which is set only once
 * showUpdateDialog has built its views.
 */
package com.dalravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalravel.StartContants.START_STYLE;
import com.dalravel.callback.DownloadProgressCallback;
import com.dalravel.callback.StartStyleCallback;
import com.dalravel.callback.StartStyleUpdateCallback;
import com.dalravel.model.PromoteItem;

import java.util.ArrayList;
import java.util.Random;

public class StartDialogUtils {
    private static final String tag = "DialogUtils";

    /**
     * Hold the last dialog of each kind that was shown. Button handlers read these when clicked,
     * so they dismiss whichever dialog was assigned most recently.
     */
    private static Dialog dialog, updateDialog;
    private static StartStyleCallback startStyleCallback;
    private static StartStyleUpdateCallback startStyleUpdateCallback;
    /**
     * Null until initUpdateViews first runs. It is then replaced on every update dialog, so
     * progress reaches the newest views.
     */
    private static DownloadProgressCallback downloadProgressCallback;
    /**
     * A Configuration orientation read before the portrait lock. Both dialogs share it, so the
     * later show call's value decides what the handlers restore.
     */
    private static int screenOrientation;

    /**
     * Picks a layout from style, wires its handlers, then creates and shows the dialog. Any style
     * other than STYLE_SIMPLE_DIALOG and STYLE_COLLECTION falls through to the full layout.
     */
    public static void showMessageDialog(final Activity activity,
                                         final StartContants.START_STYLE style,
                                         boolean isFullScreen,
                                         final ArrayList<PromoteItem> promoteItems,
                                         String okButtonLabel,
                                         String skipButtonLabel,
                                         String collectionLabel,
                                         String collectionButtonLabel,
                                         StartStyleCallback callback) {
        // Checked before any orientation change, so a failing call leaves the activity untouched.
        if(activity==null || activity.isFinishing()) throw new RuntimeException("Cannot pass NULL activity or finishing activity.");

        // Read before forcing portrait so the handlers can tell whether to switch back to
        // landscape. When it was portrait, the activity stays locked in portrait after dismissal.
        screenOrientation = activity.getResources().getConfiguration().orientation;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startStyleCallback = callback;
        int layoutId = R.layout.style_start_1_simple_full;
        View dialogView;
        // Both simple styles go through initViews, which throws on a null or empty list and cuts
        // the caller's list down to its first item.
        if (style == START_STYLE.STYLE_SIMPLE_DIALOG) {
            layoutId = R.layout.style_start_2_simple_dialog;
            dialogView = LayoutInflater.from(activity).inflate(layoutId, null);
            initViews(style, promoteItems, activity, okButtonLabel, skipButtonLabel, dialogView);
        }

        else if(style == START_STYLE.STYLE_COLLECTION) {
            layoutId = R.layout.style_start_3_collection;
            dialogView = LayoutInflater.from(activity).inflate(layoutId, null);
            Random random = new Random();
            // nextInt(length) yields 0 to length - 1, so with the two sets either one is picked on
            // each show.
            int n = random.nextInt(StartContants.colors.length);
            String[] color = StartContants.colors[n];

            LinearLayout container = (LinearLayout) dialogView.findViewById(R.id.rootLayout);
            GridView gridView = (GridView) dialogView.findViewById(R.id.listCollectionSS);
            // Shares the caller's list, so the positions the adapter records map straight back to
            // those items.
            final CollectionAdapter collectionAdapter = new CollectionAdapter(activity, R.layout.style_start_collection_item, activity.getLayoutInflater(), promoteItems);
            gridView.setAdapter(collectionAdapter);

            TextView headerCollection = (TextView) dialogView.findViewById(R.id.headerCollectionSS);
            TextView nextBtn = (TextView) dialogView.findViewById(R.id.ss_nextButton);

            if (!TextUtils.isEmpty(collectionLabel)) {
                headerCollection.setText(collectionLabel);
            }

            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (startStyleCallback != null) {
                        // Passes whatever is checked, which may be an empty list.
                        startStyleCallback.onAccept(collectionAdapter.getSlectedItems());
                    }
                    if (screenOrientation != Configuration.ORIENTATION_PORTRAIT)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // dialog is assigned further down, before show, so it is set by the time any
                    // click arrives.
                    dialog.dismiss();
                }
            });

            container.setBackgroundColor(Color.parseColor(color[0]));
            nextBtn.setBackgroundColor(Color.parseColor(color[1]));
            nextBtn.setTextColor(Color.parseColor(color[2]));

            if (!TextUtils.isEmpty(collectionButtonLabel)) {
                nextBtn.setText(collectionButtonLabel);
            }

        }
        else {
            dialogView = LayoutInflater.from(activity).inflate(layoutId, null);
            initViews(style, promoteItems, activity, okButtonLabel, skipButtonLabel, dialogView);
        }

        // The fullscreen flag only changes the window style; both themes are translucent with no
        // title bar.
        dialog = new Dialog(activity, isFullScreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(dialogView);
        // Back presses and outside touches cannot close it, so the dialog ends only through a
        // button handler.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Follows the same orientation and callback steps as showMessageDialog, but for the update
     * dialog. The stored startStyleUpdateCallback is not read by the handlers, which use the
     * callback parameter directly.
     */
    public static void showUpdateDialog(final Activity activity, boolean isFullScreen, final String savePath, final StartStyleUpdateCallback callback, final String updateHeader, final String updateTitle, final String updateMessage, final String downloadProgressText, final String installProgressText, final boolean forceToDownload) {
        if(activity==null || activity.isFinishing()) throw new RuntimeException("Cannot pass NULL activity or finishing activity.");

        screenOrientation = activity.getResources().getConfiguration().orientation;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startStyleUpdateCallback = callback;

        // Building the views also installs downloadProgressCallback, so callers can fetch it as
        // soon as this returns.
        View dialogUpdateView = initUpdateViews(activity, savePath, callback, updateHeader, updateTitle, updateMessage, downloadProgressText, installProgressText, forceToDownload);

        updateDialog = new Dialog(activity, isFullScreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Translucent_NoTitleBar);
        updateDialog.setContentView(dialogUpdateView);
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    @NonNull
    private static View initUpdateViews(final Activity activity, final String savePath, final StartStyleUpdateCallback callback, final String updateHeader,
                                        final String updateTitle, final String updateMessage, final String downloadProgressText, final String installProgressText,
                                        final boolean forceToDownload) {
        int updateLayoutId = R.layout.style_start_update;
        View dialogUpdateView = LayoutInflater.from(activity).inflate(updateLayoutId, null);
        final SeekBar processIndicatorView = (SeekBar) dialogUpdateView.findViewById(R.id.processIndicatorSS);
        TextView updateHeaderView = (TextView)dialogUpdateView.findViewById(R.id.headerUpdateSS);
        TextView updateTitleView = (TextView)dialogUpdateView.findViewById(R.id.updateTitleSS);
        TextView updateMessageView = (TextView)dialogUpdateView.findViewById(R.id.updateMessageSS);
        TextView processStLabel = (TextView)dialogUpdateView.findViewById(R.id.processStLabel);
        TextView processNdLabel= (TextView)dialogUpdateView.findViewById(R.id.processNdLabel);
        final TextView installButtonView = (TextView)dialogUpdateView.findViewById(R.id.installBtnSS);
        final TextView proccessIndicatorTextView = (TextView)dialogUpdateView.findViewById(R.id.processIndicatorTextSS);
        final TextView skipUpdateTextView = (TextView)dialogUpdateView.findViewById(R.id.skipUpdateSS);
        final ImageView processStImgView = (ImageView)dialogUpdateView.findViewById(R.id.processStSS);

        processIndicatorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch so the user cannot drag the bar. Its position changes only
                // through the progress callback.
                return true;
            }
        });

        // Writes straight to this dialog's views, so it must be called on the main thread. Only a
        // value of exactly 100 enables install and swaps the icon; for example, reporting 99 then
        // 100 enables it on the second call.
        downloadProgressCallback = new DownloadProgressCallback() {
            @Override
            public void onProgressDownloadUpdate(int progress) {
                processIndicatorView.setProgress(progress);
                if(progress==100){
                    installButtonView.setEnabled(true);
                    processStImgView.setImageResource(R.drawable.ic_udpassed);
                }
                proccessIndicatorTextView.setText(progress+" %");
            }
        };

        installButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds savePath, set below and converted here with toString, so savePath
                // must not be null by the time install is tapped.
                if(callback!=null) callback.onClickInstallUpdate(v.getTag().toString());
                if (screenOrientation != Configuration.ORIENTATION_PORTRAIT)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                updateDialog.dismiss();
            }
        });

        // INVISIBLE keeps the skip view's space in the layout, and an invisible view receives no
        // clicks.
        skipUpdateTextView.setVisibility((forceToDownload)?View.INVISIBLE:View.VISIBLE);
        skipUpdateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null) callback.onSkipUpdate();
                if (screenOrientation != Configuration.ORIENTATION_PORTRAIT)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                updateDialog.dismiss();
            }
        });

        installButtonView.setTag(savePath);
        // Stays disabled until the progress callback reports 100.
        installButtonView.setEnabled(false);

        // Each text replaces the layout's default only when non-empty, and the message is parsed
        // as HTML.
        if (!TextUtils.isEmpty(updateHeader)) {
            updateHeaderView.setText(updateHeader);
        }

        if (!TextUtils.isEmpty(updateTitle)) {
            updateTitleView.setText(updateTitle);
        }

        if (!TextUtils.isEmpty(updateMessage)) {
            updateMessageView.setText(Html.fromHtml(updateMessage));
        }

        if(!TextUtils.isEmpty(downloadProgressText)){
            processStLabel.setText(downloadProgressText);
        }

        if(!TextUtils.isEmpty(installProgressText)) {
            processNdLabel.setText(installProgressText);
        }

        return dialogUpdateView;
    }

    public static DownloadProgressCallback getDownloadProgressCallback() {
        // Returns null before the first showUpdateDialog. The log line records which case
        // occurred.
        Log.i("DialogUtil", "DL callback is null?"+(downloadProgressCallback==null));
        return downloadProgressCallback;
    }

    private static void initViews(final START_STYLE style, final ArrayList<PromoteItem> promoteItems, final Activity activity, String acceptBtnString, String skipBtnString, View dialogView) {
        if(promoteItems==null || promoteItems.size()==0) throw new RuntimeException("There is no items");
        // Keeps the first item and cuts the caller's list down to it, so onAccept later receives a
        // one-item list and the caller sees the change.
        final PromoteItem promoteItem = promoteItems.get(0); // get first as default
        promoteItems.clear();
        promoteItems.add(promoteItem);

        TextView skipBtn = (TextView) dialogView.findViewById(R.id.ss_cancelBtn);
        TextView acceptBtn = (TextView) dialogView.findViewById(R.id.ss_okBtn);
        TextView promoteLbl = (TextView) dialogView.findViewById(R.id.ss_promoteAppLbl);
        TextView promoteDescription = (TextView) dialogView.findViewById(R.id.ss_promoteAppDescription);
        ImageView promoteImg = (ImageView) dialogView.findViewById(R.id.ss_promoteAppImg);
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.ss_closeBtn);
        ImageView cover = (ImageView) dialogView.findViewById(R.id.cover);
        ImageView smallCover = (ImageView) dialogView.findViewById(R.id.ss_CoverImg);

        if (!TextUtils.isEmpty(skipBtnString)) {
            skipBtn.setText(skipBtnString);
        }

        if (!TextUtils.isEmpty(acceptBtnString)) {
            acceptBtn.setText(acceptBtnString);
        }

        promoteLbl.setText(promoteItem.getItemName());
        promoteDescription.setText(promoteItem.getItemDesciption());

        Glide.with(activity).load(Uri.parse(promoteItem.getItemImage())).into(promoteImg);
        // cover and the other views are used without a null check, so every layout passed here
        // must contain them. Only the small cover is optional.
        Glide.with(activity).load(Uri.parse(promoteItem.fullBannerUrl)).into(cover);

        if(smallCover!=null){
            Glide.with(activity).load(Uri.parse(promoteItem.coverUrl)).into(smallCover);
        }

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ordinal reports the style as 0 for STYLE_SIMPLE_FULL and 1 for
                // STYLE_SIMPLE_DIALOG.
                if(startStyleCallback!=null) startStyleCallback.onSkip(style.ordinal(), promoteItem.adId,promoteItem);
                if (screenOrientation != Configuration.ORIENTATION_PORTRAIT)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                dialog.dismiss();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(startStyleCallback!=null) startStyleCallback.onAccept(promoteItems);
                if (screenOrientation != Configuration.ORIENTATION_PORTRAIT)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close reports onCancel with the ad id but, unlike skip, without the item.
                if(startStyleCallback!=null) startStyleCallback.onCancel(style.ordinal(), promoteItem.adId);
                if (screenOrientation != Configuration.ORIENTATION_PORTRAIT)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                dialog.dismiss();
            }
        });
    }
}
