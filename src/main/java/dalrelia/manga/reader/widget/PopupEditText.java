/*
 * Builds and shows, entirely in code, a Dialog with one EditText above a right-aligned row of
 * CANCEL and OK text buttons. showDialog first stores 10dp in pixels into the shared static
 * dpOf10, and every margin, including those set in configTextView, is a multiple of it. Each
 * button calls back through OnClickDialogListener, with OK passing the current text, and then
 * dismisses the dialog.
 */
package dalrelia.manga.reader.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog có 1 input
 */
public class PopupEditText {

        /**
         * Holds 10dp in pixels for the context last passed to showDialog; the initial 10 is
         * overwritten before any use here.
         */
        private static int dpOf10 = 10;

        /**
         * The listener may be null, in which case both buttons only dismiss the dialog.
         */
        public static void showDialog(Context context, final OnClickDialogListener onClickDialogListener) {
            dpOf10 = convertDpToPixels(10, context);
            final Dialog dialog = new Dialog(context);
            LinearLayout dialogView = new LinearLayout(context);
            dialogView.setOrientation(LinearLayout.VERTICAL);

            LinearLayout layoutButton = new LinearLayout(context);
            layoutButton.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // All margins are multiples of dpOf10: 30dp around the dialog layout and the input,
            // and 20dp around the button row and each button.
            layoutParams.setMargins(dpOf10 * 3, dpOf10 * 3, dpOf10 * 3, dpOf10 * 3);
            dialogView.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonRowParams.setMargins(dpOf10 * 2, dpOf10 * 2, dpOf10 * 2, dpOf10 * 2);
            // Gravity.RIGHT in the row's params pushes the buttons to the right edge of the
            // vertical dialog layout.
            buttonRowParams.gravity = Gravity.RIGHT;
            layoutButton.setLayoutParams(buttonRowParams);

        // Declared final so the OK click listener can read its text when tapped.
        final EditText edtEdit = new EditText(context);
            edtEdit.setHint("day la hint");
            edtEdit.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editParams.setMargins(dpOf10 * 3, dpOf10 * 3, dpOf10 * 3, dpOf10 * 3);
            edtEdit.setLayoutParams(editParams);

            TextView tvCancel = new TextView(context);
            TextView tvOk = new TextView(context);

            tvCancel.setText("CANCEL");
            tvOk.setText("OK");

            // Called after dpOf10 is set at the top of showDialog, because configTextView's
            // margins depend on it.
            configTextView(tvCancel);
            configTextView(tvOk);

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickDialogListener != null) {
                        onClickDialogListener.onCancel();
                    }
                    dialog.dismiss();
                }
            });

            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickDialogListener != null) {
                        // The text is read at click time, so it holds whatever was typed before OK
                        // was pressed.
                        onClickDialogListener.onAccept(edtEdit.getText().toString());
                    }
                    dialog.dismiss();
                }
            });

            // The order of the addView calls sets what the user sees: the input on top, then
            // CANCEL to the left of OK.
            dialogView.addView(edtEdit);
            layoutButton.addView(tvCancel);
            layoutButton.addView(tvOk);
            dialogView.addView(layoutButton);
            dialog.setContentView(dialogView);
            dialog.show();
        }

    /**
     * Gives both buttons the same style: 18sp bold black text with 20dp margins taken from dpOf10.
     */
    private static void configTextView(TextView tv) {
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(dpOf10 * 2, dpOf10 * 2, dpOf10 * 2, dpOf10 * 2);
        tv.setLayoutParams(textParams);
    }


    public interface OnClickDialogListener {
            public void onCancel();
            public void onAccept(String text);
        }

    /**
     * chuyển dp sang pixel
     */
    private static int convertDpToPixels(float dp, Context context) {
        // The result is truncated toward zero; for example, 10dp at density 1.5 gives 15 pixels.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return px;
    }
    }
