package com.oblenix.oblenix.model;

/**
 * A row of a PopupDialog list: a title and an optional icon, where resId -1 means no icon.
 */
public class PopupDialogItem {
    private String title;
    private int resId;

    public PopupDialogItem(String title) {
        this(title, -1);
    }

    public PopupDialogItem(String title, int resId) {
        this.title = title;
        this.resId = resId;
    }

    public String getTitle() {
        return title;
    }

    public int getResId() {
        return resId;
    }
}
