// Stand-in for the forked MaterialSearchBar: a back arrow, a search field (with a label when idle), a clear button and recent-search suggestions.
package com.mancj.materialsearchbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MaterialSearchBar extends LinearLayout {

    public static final int BUTTON_SPEECH = 1;
    public static final int BUTTON_NAVIGATION = 2;
    public static final int BUTTON_BACK = 3;

    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        void onButtonClicked(int buttonCode);
    }

    /** Arrow taps: back while searching, exit while idle; and taps on a suggestion. */
    public interface SearchBarCallback {
        void onClickExitArrow();

        void onClickBackArrow();

        void onClickSuggestion(String textValue);
    }

    public interface onClickClearSearchCallback {
        void onClearSearch(EditText editText);
    }

    private final EditText searchEdit;
    private final TextView placeholder;
    private final LinearLayout suggestionsList;
    /**
     * Held only in memory: the library also saves its state when the view is recreated, which this
     * stub does not.
     */
    private final ArrayList<String> suggestions = new ArrayList<>();
    private OnSearchActionListener onSearchActionListener;
    private SearchBarCallback searchBarCallback;
    private onClickClearSearchCallback clearSearchCallback;
    private boolean searchEnabled;
    private int maxSuggestionCount = 5;
    private CharSequence hint = "";
    private String label = "";

    public MaterialSearchBar(Context context) {
        this(context, null);
    }

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The library builds its bar from a layout with icon drawables; this stub builds plain
        // text-glyph buttons in code.
        TextView arrow = button(context, "\u2190");
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onArrowClick();
            }
        });
        bar.addView(arrow);

        LayoutParams fill = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        placeholder = new TextView(context);
        placeholder.setSingleLine(true);
        placeholder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSearch();
            }
        });
        bar.addView(placeholder, fill);

        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter comes as a down and an up event; the down one confirms.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    confirm();
                }
                return true;
            }
        });
        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !searchEnabled) {
                    enableSearch();
                }
            }
        });
        bar.addView(searchEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView clear = button(context, "\u2715");
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                showState();
                if (clearSearchCallback != null) {
                    clearSearchCallback.onClearSearch(searchEdit);
                }
            }
        });
        bar.addView(clear);

        suggestionsList = new LinearLayout(context);
        suggestionsList.setOrientation(VERTICAL);
        addView(suggestionsList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        showState();
    }

    private static TextView button(Context context, String symbol) {
        TextView b = new TextView(context);
        b.setText(symbol);
        b.setTextSize(20);
        b.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        b.setPadding(pad, pad, pad, pad);
        return b;
    }

    private void onArrowClick() {
        if (onSearchActionListener != null) {
            onSearchActionListener.onButtonClicked(BUTTON_BACK);
        }
        if (searchBarCallback != null) {
            if (searchEnabled) {
                searchBarCallback.onClickBackArrow();
            } else {
                searchBarCallback.onClickExitArrow();
            }
        }
    }

    private void confirm() {
        String text = getText();
        if (!TextUtils.isEmpty(text)) {
            suggestions.remove(text);
            suggestions.add(0, text);
        }
        showState();
        if (onSearchActionListener != null) {
            onSearchActionListener.onSearchConfirmed(text);
        }
    }

    private void enableSearch() {
        searchEnabled = true;
        showState();
        searchEdit.requestFocus();
        if (onSearchActionListener != null) {
            onSearchActionListener.onSearchStateChanged(true);
        }
    }

    public void disableSearch() {
        boolean was = searchEnabled;
        searchEnabled = false;
        // Hiding the field first keeps focus from coming straight back to it.
        showState();
        searchEdit.clearFocus();
        if (was && onSearchActionListener != null) {
            onSearchActionListener.onSearchStateChanged(false);
        }
    }

    /** Shows the field while searching, else the label (or hint); suggestions while the field is empty. */
    private void showState() {
        searchEdit.setVisibility(searchEnabled ? VISIBLE : GONE);
        placeholder.setVisibility(searchEnabled ? GONE : VISIBLE);
        placeholder.setText(TextUtils.isEmpty(getText()) || TextUtils.isEmpty(label) ? hint : label);
        suggestionsList.removeAllViews();
        if (!searchEnabled || !TextUtils.isEmpty(getText())) {
            return;
        }
        for (int i = 0; i < suggestions.size() && i < maxSuggestionCount; i++) {
            final String value = suggestions.get(i);
            TextView item = new TextView(getContext());
            item.setText(value);
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchBarCallback != null) {
                        searchBarCallback.onClickSuggestion(value);
                    }
                }
            });
            suggestionsList.addView(item);
        }
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        searchEdit.setHint(hint);
        showState();
    }

    /** Voice input is not offered; the bar always searches by typing (the code sets false). */
    public void setSpeechMode(boolean speechMode) {
    }

    public void setOnSearchActionListener(OnSearchActionListener onSearchActionListener) {
        this.onSearchActionListener = onSearchActionListener;
    }

    public void setSearchBarCallback(SearchBarCallback searchBarCallback) {
        this.searchBarCallback = searchBarCallback;
    }

    public void setOnClickClearSearchCallback(onClickClearSearchCallback clearSearchCallback) {
        this.clearSearchCallback = clearSearchCallback;
    }

    public void setMaxSuggestionCount(int maxSuggestionCount) {
        this.maxSuggestionCount = maxSuggestionCount;
        showState();
    }

    /** The text the bar shows for the current search while it is not being edited. */
    public void setSearchLabel(String label) {
        this.label = label;
        showState();
    }

    public EditText getSearchEdit() {
        return searchEdit;
    }

    public String getText() {
        return searchEdit.getText().toString();
    }

    public void setText(String text) {
        searchEdit.setText(text);
        showState();
    }
}
