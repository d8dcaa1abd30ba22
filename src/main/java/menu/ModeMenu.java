/*
 * A dialog fragment that shows the pointer and touchscreen icons, highlights the current mode, and
 * passes 7 or 8 to the listener when one is tapped before dismissing itself. showMenu must set the
 * mode before the view is created, because onCreateView reads it to pick the highlighted icon.
 */
package menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.flash.small.game.R;

/**
 * 竖屏下的模式菜单：选中指针模式回调 7，触屏模式回调 8
 */
public class ModeMenu extends DialogFragment {
    private static final String MENU_TAG = "ModeMenu";

    private final ModeMenuListener listener;
    // 0:触屏模式，1:指针模式
    private int pointerMode;

    public ModeMenu(ModeMenuListener listener) {
        this.listener = listener;
    }

    public String getMenuTag() {
        return MENU_TAG;
    }

    /**
     * If the dialog is already added, this only updates pointerMode; the icons already shown are
     * not redrawn.
     */
    public void showMenu(int pointerMode, FragmentManager fragmentManager, String tag) {
        this.pointerMode = pointerMode;
        if (!isAdded()) {
            show(fragmentManager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_slide, container, false);
        ImageView pointer = view.findViewById(R.id.ivPointerMode);
        ImageView touchscreen = view.findViewById(R.id.ivTouchscreenMode);
        // Any value other than 1 highlights touchscreen, so 0 and unexpected values look the same.
        pointer.setImageResource(pointerMode == 1 ? R.mipmap.ic_pointer_mode_selected : R.mipmap.ic_pointer_mode);
        touchscreen.setImageResource(pointerMode == 1 ? R.mipmap.ic_touchscreen_mode : R.mipmap.ic_touchscreen_mode_selected);
        pointer.setOnClickListener(v -> select(7));
        touchscreen.setOnClickListener(v -> select(8));
        return view;
    }

    private void select(int mode) {
        listener.onModeSelected(mode);
        dismiss();
    }
}
