// Stand-in for londatiga's QuickAction: a PopupWindow listing its ActionItems (icon and title), shown
// below an anchor view; an item without an icon is shown as a bold heading.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    /** The orientation argument: 1 lists the items top to bottom, 0 side by side. */
    private static final int HORIZONTAL = 0;

    private final Context context;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private PopupWindow popup;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    /** Shows the items below the anchor. A popup this QuickAction already shows is closed first. */
    public void show(View anchor) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = new PopupWindow(buildContent(), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        // Always drops down below the anchor, whereas the library's QuickAction picks above or
        // below by the room left and points an arrow at the anchor.
        popup.showAsDropDown(anchor);
    }

    private View buildContent() {
        boolean horizontal = orientation == HORIZONTAL;
        int pad = dp(8);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        for (ActionItem item : items) {
            // Rows get no click listener, so tapping an item does nothing here, unlike the
            // library, which reports the chosen item to its OnActionItemClickListener.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.getIcon());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(24), dp(24));
                lp.rightMargin = pad;
                row.addView(icon, lp);
            }
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setTextColor(Color.BLACK);
            if (item.getIcon() == null) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            row.addView(title);
            list.addView(row);
        }
        ViewGroup scroll = horizontal ? new HorizontalScrollView(context) : new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
