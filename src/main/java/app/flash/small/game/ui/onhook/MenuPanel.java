/*
 * Shows at most one overlay menu over a host ViewGroup. The overlay is a full-size FrameLayout
 * that closes on any tap outside the rows, holding a right-aligned, vertically centered list of
 * icon-and-name rows. All state is static and shared by every caller, so a second show replaces
 * the first panel rather than stacking on it. show and hide may be called from any thread: they
 * set the volatile showing flag at once and post the view work to the main looper, where the posts
 * run in the order they were made.
 */
package app.flash.small.game.ui.onhook;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import model.MenuItem;

/**
 * 云挂机右侧菜单面板。show 可在任意线程调用，界面在主线程更新；点击面板外关闭。
 */
public final class MenuPanel {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Every view change goes through this main-thread handler, so panel is only read and written
     * on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static FrameLayout panel;
    /**
     * Read when a row is tapped, not when it is built.
     */
    private static OnItemClickListener itemClickListener;
    private static volatile boolean showing = false;

    /**
     * @param listener 点击回调；为 null 时保留当前的回调
     */
    public static void show(ViewGroup host, List<MenuItem> items, OnItemClickListener listener) {
        // A null listener leaves the previous one in place.
        if (listener != null) {
            itemClickListener = listener;
        }
        showing = true;
        // The post re-checks showing: if hide runs after this show but before the post executes,
        // showing is false, so the old panel is removed and no new one is added.
        MAIN.post(() -> {
            removePanel();
            if (showing) {
                panel = buildPanel(host, items);
                host.addView(panel);
            }
        });
    }

    public static void hide() {
        showing = false;
        // Posted rather than run directly, so it queues behind any pending show and removes
        // whatever panel that show added.
        MAIN.post(MenuPanel::removePanel);
    }

    public static boolean isShowing() {
        return showing;
    }

    private static void removePanel() {
        // Detaches only a panel that is still attached; the field is cleared either way.
        if (panel != null && panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        panel = null;
    }

    private static FrameLayout buildPanel(ViewGroup host, List<MenuItem> items) {
        FrameLayout overlay = new FrameLayout(host.getContext());
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A tap on the transparent overlay outside the list closes the panel; rows handle their
        // own taps through their click listeners.
        overlay.setOnClickListener(v -> hide());

        float density = host.getResources().getDisplayMetrics().density;
        // All sizes derive from 32 dp. At density 2.0 the icon is 64 px, the list padding is 32 px
        // sideways and 16 px vertically, the row padding is 8 px and the icon gap is 16 px.
        int iconSize = (int) (32 * density);
        LinearLayout list = new LinearLayout(host.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xCC000000);
        list.setPadding(iconSize / 2, iconSize / 4, iconSize / 2, iconSize / 4);
        for (int i = 0; i < items.size(); i++) {
            // Copied into a final local so each row's lambda reports its own index in items.
            final int position = i;
            TextView itemView = new TextView(host.getContext());
            itemView.setText(items.get(i).getName());
            itemView.setTextColor(0xFFFFFFFF);
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setCompoundDrawablePadding(iconSize / 4);
            itemView.setPadding(0, iconSize / 8, 0, iconSize / 8);
            // getIcon must be a drawable resource id. Bounds are set by hand because
            // setCompoundDrawablesRelative draws with the drawable's own bounds.
            Drawable icon = host.getContext().getDrawable(items.get(i).getIcon());
            icon.setBounds(0, 0, iconSize, iconSize);
            itemView.setCompoundDrawablesRelative(icon, null, null, null);
            itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            });
            list.addView(itemView);
        }
        overlay.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        return overlay;
    }
}
