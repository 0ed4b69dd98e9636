// Stand-in for londatiga's QuickAction ActionItem: one row of a QuickAction popup (a title and an
// optional icon; the id is not used).
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private final String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
