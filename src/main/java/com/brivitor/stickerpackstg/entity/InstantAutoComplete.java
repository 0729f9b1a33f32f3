package com.brivitor.stickerpackstg.entity;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * A search field whose dropdown can list every item, whatever is typed.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * an empty field filters too, so the whole list stays shown
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    public void showAllAutoCompletion() {
        if (getAdapter() == null) return;
        performFiltering("", 0);
        showDropDown();
    }
}
