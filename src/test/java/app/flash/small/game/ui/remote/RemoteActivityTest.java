/*
 * Drives RemoteActivity under Robolectric and checks its views, icons, toasts and popups after
 * each action. Synthetic MotionEvents go in through the window's root view. open() builds a fresh
 * activity before every test, and the helpers share that activity and its mouse view. touch()
 * carries every tap and drag, and after each lift it runs the main looper so that posted work
 * settles before the assertions. idle() advances only Robolectric's looper clock, while
 * sleepReal() also lets real time pass, for the timer test.
 */
package app.flash.small.game.ui.remote;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.flash.small.game.R;

import menu.ModeMenu;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RemoteActivity is instrumented so that its press times follow Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.flash.small.game.ui.remote.RemoteActivity")
public class RemoteActivityTest {

    private static final int DOWN = MotionEvent.ACTION_DOWN;
    private static final int UP = MotionEvent.ACTION_UP;

    private RemoteActivity activity;
    /**
     * The cursor view (rlMouse); tests check its position, icon and visibility.
     */
    private View mouse;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and touchable before any test runs.
        activity = Robolectric.buildActivity(RemoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)).setup().get();
        mouse = view(R.id.rlMouse);
    }

    @Test
    public void opensFullScreenWithMouseAndHiddenPad() {
        // The flag is masked out because other window flags may be set alongside it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(shown(mouse));
        assertFalse(shown(pad()));
    }

    @Test
    public void mouseZonesPressTapAndSlowDrag() {
        int[] zones = {R.id.vCenter, R.id.vLeft, R.id.vRight};
        int[] icons = {R.mipmap.ic_mouse_middle, R.mipmap.ic_mouse_left, R.mipmap.ic_mouse_right};
        // Order matters here: the centre zone comes first, so no toast exists yet and the latest
        // toast text is null; the left and right lifts each add one.
        String[] toasts = {null, "鼠标左键事件", "鼠标右键事件"};
        for (int i = 0; i < zones.length; i++) {
            touch(view(zones[i]), DOWN, 0, 0);
            assertEquals(icons[i], icon(mouse, R.id.ivMouse));
            touch(view(zones[i]), UP, 0, 0);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(R.mipmap.ic_mouse_default, icon(mouse, R.id.ivMouse));
        }
        // A press held for 300 ms while moving by (30, 40) moves the cursor to x=30, y=40. The
        // toast count stays at 2, from the left and right taps only, so a slow press is not taken
        // as a click.
        drag(R.id.vLeft, 30, 40);
        assertEquals(30f, mouse.getX(), 0f);
        assertEquals(40f, mouse.getY(), 0f);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(R.mipmap.ic_mouse_default, icon(mouse, R.id.ivMouse));
    }

    @Test
    public void topZonePadSetsModesAndHides2sAfterIdle() throws InterruptedException {
        // The cursor is first dragged to (40, 30), and the pad then opens at that same spot.
        drag(R.id.vBottom, 40, 30);
        tap(view(R.id.vTop));
        RemoteView pad = pad();
        assertFalse(shown(mouse));
        assertTrue(shown(pad));
        assertEquals(40f, pad.getX(), 0f);
        assertEquals(30f, pad.getY(), 0f);
        tap(pad.getChildAt(1)); // 8: touch mode
        assertTrue(shown(mouse));
        activity.onModeSelected(3); // no key sends other numbers
        assertTrue(shown(mouse));
        // Worked timing: the pad opens at about t=0 and the pointer key is pressed at t=1 s. At
        // t=2.5 s the pad still shows, so the 2 s countdown restarted at the key press. At t=4 s
        // it is gone.
        sleepReal(1000);
        tap(pad.getChildAt(0)); // 7: pointer mode; restarts the 2 s
        assertFalse(shown(mouse));
        sleepReal(1500);
        assertTrue(shown(pad));
        sleepReal(1500);
        assertFalse(shown(pad));
        assertTrue(shown(mouse));
    }

    @Test
    public void closeZoneAnimatesIntoDragMode() {
        // With the Choreographer paused, animation frames advance only as idle() moves the looper
        // clock, so the scale can be sampled every 20 ms.
        ShadowChoreographer.setPaused(true);
        tap(view(R.id.vClose));
        float least = 1f;
        for (int i = 0; i < 10; i++) {
            idle(20);
            least = Math.min(least, view(R.id.ivMouse).getScaleX());
        }
        // Ten samples cover the first 200 ms and must catch the icon shrinking below half size.
        assertTrue(least < 0.5f);
        idle(1000);
        assertButtons(false);
        assertEquals(R.mipmap.ic_remote_mouse, icon(mouse, R.id.ivMouse));
        // The cursor must end inside the frame: past its left edge, with its centre left of the
        // right edge.
        assertTrue(mouse.getX() > 0 && mouse.getX() + mouse.getWidth() / 2f < view(R.id.frameLayout).getWidth());
        tap(view(R.id.vCenter));
        assertButtons(true);
    }

    @Test
    public void keyboardIconAndKeyRowOverKeyboard() {
        tap(view(R.id.ivKeyboard));
        assertTrue(view(R.id.hiddenInputField).isFocused());
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // The extra 200 px makes the window's visible frame shorter than the root. The
        // global-layout callback reads this as a keyboard of that height and lifts the key row by
        // it.
        View root = mouse.getRootView(); // a 200 px keyboard: root taller than the visible frame
        root.layout(0, 0, root.getWidth(), root.getHeight() + 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        View row = popup();
        assertEquals(Gravity.BOTTOM, params(row).gravity);
        assertEquals(200, params(row).y);
        ViewGroup keys = row.findViewById(R.id.scroll_container);
        assertEquals(12, keys.getChildCount());
        assertEquals("F8", ((TextView) keys.getChildAt(0)).getText());
        assertEquals("Enter", ((TextView) keys.getChildAt(11)).getText());
        // requestLayout followed by idle lays the root out at the window's size again, so the next
        // global layout finds no gap and dismisses the row.
        root.requestLayout(); // keyboard gone: root fits the window again
        idle(0);
        assertFalse(row.isAttachedToWindow());
    }

    @Test
    public void openIconInPortraitShowsModeMenu() {
        tap(view(R.id.ivOpen));
        // The menu first opens in touchscreen mode, with the cursor shown. Picking pointer mode
        // closes the fragment, so reopening shows the new selection.
        assertMode(modeMenu(), false);
        tap(modeMenu().findViewById(R.id.ivPointerMode));
        assertNull(modeMenu());
        tap(view(R.id.ivOpen));
        assertMode(modeMenu(), true);
        tap(modeMenu().findViewById(R.id.ivTouchscreenMode));
        assertTrue(shown(mouse));
    }

    @Test
    @Config(qualifiers = "land")
    public void openIconInLandscapeSlidesInMenu() {
        tap(view(R.id.ivOpen));
        // In landscape the menu is a PopupWindow sliding in from the end, not a fragment. It stays
        // open after a choice, so the same content view is checked again.
        assertNull(modeMenu());
        View menu = popup();
        assertEquals(Gravity.END, params(menu).gravity);
        assertEquals(R.style.PopupWindowAnimation, params(menu).windowAnimations);
        tap(menu.findViewById(R.id.ivPointerMode));
        assertMode(menu, true);
        tap(view(R.id.ivOpen));
        tap(menu.findViewById(R.id.ivTouchscreenMode));
        assertMode(menu, false);
    }

    private void assertButtons(boolean shown) {
        // The five zones other than the centre, which hide together in drag mode and come back on
        // a centre tap.
        for (int id : new int[]{R.id.vLeft, R.id.vRight, R.id.vTop, R.id.vBottom, R.id.vClose}) {
            assertEquals(shown, shown(view(id)));
        }
    }

    private void assertMode(View menu, boolean pointer) {
        // Each mode's icon shows the selected variant only when that mode is on, and the cursor is
        // visible only in touchscreen mode.
        assertEquals(pointer ? R.mipmap.ic_pointer_mode_selected : R.mipmap.ic_pointer_mode, icon(menu, R.id.ivPointerMode));
        assertEquals(pointer ? R.mipmap.ic_touchscreen_mode : R.mipmap.ic_touchscreen_mode_selected, icon(menu, R.id.ivTouchscreenMode));
        assertEquals(!pointer, shown(mouse));
    }

    /** The content of the latest popup window, which is showing. */
    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Asserting isShowing makes a popup that was already dismissed fail, instead of being
        // inspected as if it were current.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static WindowManager.LayoutParams params(View content) {
        // The content's root is the popup window's own decor, whose WindowManager.LayoutParams
        // carry the gravity, y offset and animation style.
        return (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private RemoteView pad() {
        ViewGroup frame = view(R.id.frameLayout);
        // Expects the pad to be added as the frame's topmost, last child.
        return (RemoteView) frame.getChildAt(frame.getChildCount() - 1);
    }

    private View modeMenu() {
        for (Fragment menu : activity.getSupportFragmentManager().getFragments()) {
            // Matches only the ModeMenu registered under its own menu tag. Returning null lets
            // tests assert that the menu has closed.
            if (menu instanceof ModeMenu && menu.getTag().equals(((ModeMenu) menu).getMenuTag())) {
                return menu.getView();
            }
        }
        return null;
    }

    private static int icon(View root, int id) {
        // Compares icons by the resource id the drawable was created from, not by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A slow (300 ms) press on a zone, moving by dx, dy. */
    private void drag(int zone, float dx, float dy) {
        touch(view(zone), DOWN, 0, 0);
        touch(view(zone), MotionEvent.ACTION_MOVE, dx, dy);
        // The 300 ms gap between the move and the lift makes this a slow press, not a tap.
        idle(300);
        touch(view(zone), UP, 0, 0);
    }

    private static void tap(View view) {
        touch(view, DOWN, 0, 0);
        touch(view, UP, 0, 0);
    }

    /** Touches the view's centre + dx, dy via its window; runs the looper after a lift. */
    private static void touch(View view, int action, float dx, float dy) {
        int[] at = new int[2];
        // The view's window position plus half its size gives its centre. Dispatching at the root
        // lets normal hit-testing decide which view receives the event.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0));
        if (action == UP) {
            // Running the looper after a lift lets click handlers and posted UI updates finish
            // before the caller asserts.
            idle(0);
        }
    }

    private static void sleepReal(long millis) throws InterruptedException {
        // Real time passes first, then any tasks that became due run on the main looper.
        Thread.sleep(millis);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
