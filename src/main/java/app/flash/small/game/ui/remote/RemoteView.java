/*
 * A vertical panel of two equal-height keys that report mode codes to a listener: the pointer-mode
 * key sends 7 and the touchscreen-mode key sends 8, pairing KEY_LABELS with KEY_CODES by index.
 * Every touch sequence that ends in a finger lift or a cancel also calls onIdle.
 */
package app.flash.small.game.ui.remote;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 替代鼠标的遥控面板：按键以编号回调（7:指针模式，8:触屏模式），手指抬起时回调 onIdle。
 */
public class RemoteView extends LinearLayout {

    public interface Listener {
        void onModeSelected(int mode);

        void onIdle();
    }

    private static final String[] KEY_LABELS = {"指针模式", "触屏模式"};
    /**
     * Parallel to KEY_LABELS; both arrays must keep the same length because the constructor
     * indexes them together.
     */
    private static final int[] KEY_CODES = {7, 8};

    private final Listener listener;

    public RemoteView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(0xCC37474F);
        for (int i = 0; i < KEY_CODES.length; i++) {
            final int code = KEY_CODES[i];
            TextView key = new TextView(context);
            key.setText(KEY_LABELS[i]);
            key.setTextColor(0xFFFFFFFF);
            key.setGravity(Gravity.CENTER);
            key.setOnClickListener(v -> listener.onModeSelected(code));
            // A height of 0 with weight 1 splits the panel height evenly between the keys.
            addView(key, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children get the event first and their handled result is returned unchanged; onIdle
        // fires whether or not a child consumed the event.
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onIdle();
        }
        return handled;
    }
}
