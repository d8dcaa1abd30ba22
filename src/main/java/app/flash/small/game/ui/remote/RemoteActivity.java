/*
 * Runs a full-screen remote-control screen built around a draggable on-screen mouse (mouseLayout)
 * with direction, centre and close buttons, a RemoteView overlay, a mode menu and a row of extra
 * keys that appears above the soft keyboard. The buttons' own touch listener records which child
 * was pressed (touchedId) and the press time, and swaps the mouse icon; the drag listener on
 * mouseLayout reads that state on release to decide whether it was a quick click. The close button
 * posts a delayed task that shrinks the icon, enters the dragging state and slides the control to
 * the right; a quick tap on the centre button leaves that state again. The top button swaps the
 * mouse for RemoteView, and RemoteView's idle callback starts a two-second timer that swaps them
 * back. The mode chosen in either menu is kept in pointerMode, and in touchscreen mode (0) the
 * mouse control is shown.
 */
package app.flash.small.game.ui.remote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.flash.small.game.R;

import menu.ModeMenu;
import menu.ModeMenuListener;

import util.AppInfoUtils;
import util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own touch listener for the mouse's child buttons, its own click listener, the
 * RemoteView callback target and the ModeMenu result listener, so all of them share the fields
 * below.
 */
public class RemoteActivity extends AppCompatActivity implements View.OnTouchListener, RemoteView.Listener, View.OnClickListener, ModeMenuListener {

    private static final String TAG = RemoteActivity.class.getSimpleName();

    private ImageView mouseIcon;
    private ImageView keyboardIcon;
    private ImageView openIcon;
    private RelativeLayout mouseLayout;
    private View leftButton;
    private View rightButton;
    private View topButton;
    private View bottomButton;
    private View closeButton;
    private View centerButton;

    private RemoteView remoteView;
    private FrameLayout frameLayout;

    /**
     * Only one hide timer exists at a time: scheduleHide cancels the old one before it creates a
     * new one, and cancelTimer clears both fields together.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Id of the child button last pressed. The child listener sets it, the mouseLayout listener
     * reads it on ACTION_UP, and it goes back to 0 after every release.
     */
    private int touchedId = 0;
    /**
     * Difference between the view's position and the raw finger position at ACTION_DOWN. Adding it
     * back on each move keeps the point that was grabbed under the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * True from the end of the close-button shrink animation until a quick tap on the centre
     * button. While it is set, the direction buttons stay hidden and pressing a child does not
     * change the icon.
     */
    private boolean dragging = false;
    /**
     * Written by both touch listeners on ACTION_DOWN, and used on ACTION_UP to tell a quick click
     * from a drag.
     */
    private long pressTime;

    // portrait:竖屏，landscape:横屏
    private boolean portrait = true;
    // 0:触屏模式，1:指针模式
    private int pointerMode = 0;
    /**
     * Landscape mode menu anchored to the right edge. In portrait, ModeMenu is shown instead.
     */
    private PopupWindow slidePopup;
    private PopupWindow keyboardPopup;
    private View menuView;
    private EditText hiddenInput;
    private ModeMenu menuHelper;

    /**
     * Labels for the key row in keyboardPopup, added left to right in this order.
     */
    private final String[] keyLabels = {"F8", "Ctrl", "Alt", "Shift", "Win+R", "Ctrl+C", "Ctrl+V", "Win", "Tab", "Esc", "Capslock", "Enter"};

    private View contentView;

    // 待执行的延迟任务
    private Map<View, Runnable> pendingRunnables = new HashMap<>();

    /**
     * Stops the pending hide task. A second call does nothing, because the null check guards both
     * fields, which are always set and cleared together.
     */
    public void cancelTimer() {
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Orientation values other than landscape or portrait leave the previous value of portrait
     * unchanged.
     */
    private void updateOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            portrait = false;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            portrait = true;
        }
    }

    /**
     * Builds one key of the extra-key row. It sizes to its text, and the start margin spaces it
     * from the key before it inside the horizontal container.
     */
    private TextView createKeyView() {
        TextView keyButton = new TextView(this);
        keyButton.setBackgroundResource(R.drawable.rounded_bg_white_3r);
        keyButton.setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_11), 0,
                getResources().getDimensionPixelSize(R.dimen.dimen_11), 0);
        keyButton.setGravity(Gravity.CENTER_VERTICAL);
        keyButton.setTextColor(getResources().getColor(android.R.color.black));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dimen_4), 0, 0, 0);
        keyButton.setLayoutParams(buttonParams);
        return keyButton;
    }

    private void hideButtons() {
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        topButton.setVisibility(View.GONE);
        bottomButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Hides the status bar. With sticky immersive mode, bars that are swiped in hide again by
     * themselves.
     */
    private void hideSystemUi() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The order matters: the views must be found and frameLayout and mouseLayout bound before
     * setupRemoteView uses them, and portrait is read before any menu can open. Only the left,
     * right, centre and top buttons get the touch listener; the bottom button gets no listener
     * here.
     */
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        hideSystemUi();

        mouseIcon = findViewById(R.id.ivMouse);
        keyboardIcon = findViewById(R.id.ivKeyboard);
        openIcon = findViewById(R.id.ivOpen);
        mouseLayout = findViewById(R.id.rlMouse);
        leftButton = findViewById(R.id.vLeft);
        rightButton = findViewById(R.id.vRight);
        topButton = findViewById(R.id.vTop);
        bottomButton = findViewById(R.id.vBottom);
        closeButton = findViewById(R.id.vClose);
        centerButton = findViewById(R.id.vCenter);
        frameLayout = findViewById(R.id.frameLayout);
        hiddenInput = findViewById(R.id.hiddenInputField);

        leftButton.setOnTouchListener(this);
        rightButton.setOnTouchListener(this);
        centerButton.setOnTouchListener(this);
        topButton.setOnTouchListener(this);
        closeButton.setOnClickListener(this);
        keyboardIcon.setOnClickListener(this);
        openIcon.setOnClickListener(this);

        setupRemoteView();
        setupDragListener();

        updateOrientation();
        setupMenu();
        setupKeyboardPopup();
    }

    /**
     * Creates the RemoteView with this activity as its listener, places it in frameLayout at the
     * mouse's current coordinates and keeps it hidden until the top button is pressed. That press
     * copies the real position over again.
     */
    private void setupRemoteView() {
        remoteView = new RemoteView(this,this);
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                AppInfoUtils.INSTANCE.dp(162),
                AppInfoUtils.INSTANCE.dp(162)
        );
        remoteView.setLayoutParams(iconLayoutParams);
        frameLayout.addView(remoteView);

        // 初始位置 & 可见性
        remoteView.setX(mouseLayout.getX());
        remoteView.setY(mouseLayout.getY());
        remoteView.setVisibility(View.GONE);
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void setupMenu() {
        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        contentView = findViewById(android.R.id.content);
        menuView = getLayoutInflater().inflate(R.layout.menu_slide, null);
        // The popup takes 32% of the screen width over the full height. On a screen 2400 px wide
        // that is (int) 768.0 = 768 px. Because it is focusable and touchable outside, a tap
        // outside dismisses it.
        slidePopup = new PopupWindow(menuView, (int) (screenWidth * 0.32), screenHeight, true);
        slidePopup.setAnimationStyle(R.style.PopupWindowAnimation);
        slidePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        slidePopup.setOutsideTouchable(true);

        // Picking a mode in the landscape popup stores it, updates the icons and closes the popup.
        // Pointer mode (1) also hides the mouse control.
        menuView.findViewById(R.id.ivPointerMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointerMode = 1;
                refreshPointerMode(true);
            }
        });
        menuView.findViewById(R.id.ivTouchscreenMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointerMode = 0;
                refreshPointerMode(true);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragListener() {
        // Moves the whole mouse control with the finger and handles clicks on release. A child's
        // DOWN reaches this listener when the child's listener returns false and the child does
        // not consume the event itself; the top button returns true, so it never starts a drag.
        mouseLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Logger.log(TAG, "------------------ACTION_DOWN------------------");
                        // Example: if the view is at x 100 and the finger at raw x 250, the offset
                        // is -150. Moving the finger to 400 then places the view at 250.
                        dragOffsetX = v.getX() - event.getRawX();
                        dragOffsetY = v.getY() - event.getRawY();
                        pressTime = System.currentTimeMillis();
                    }
                    return true;
                    case MotionEvent.ACTION_MOVE: {
                        // 相较于 ACTION_DOWN 的位移量 + 坐标值
                        Logger.log(TAG, "------------------ACTION_MOVE------------------");
                        // A zero-length animation moves the view at once, without any easing
                        // between move events.
                        v.animate()
                                .x(event.getRawX() + dragOffsetX)
                                .y(event.getRawY() + dragOffsetY)
                                .setDuration(0)
                                .start();
                    }
                    return true;
                    case MotionEvent.ACTION_UP:
                        Logger.log(TAG, "------------------ACTION_UP------------------" + dragging);
                        // The release counts as a click only under 120 ms. For example, a 90 ms
                        // tap on the left button reports a left click, while a 300 ms press just
                        // resets the icon, unless dragging is set, in which case the remote icon
                        // is kept.
                        long dragDuration = System.currentTimeMillis() - pressTime;
                        Logger.log(TAG, "dragDuration ==================>" + dragDuration);
                        // 120ms以内认为是快速点击
                        if (dragDuration < 120) {
                            // 鼠标事件
                            if (touchedId == R.id.vLeft) {
                                Logger.log(TAG, "------------------鼠标左键事件------------------");
                                Toast.makeText(RemoteActivity.this, "鼠标左键事件", Toast.LENGTH_SHORT).show();
                                mouseIcon.setImageResource(R.mipmap.ic_mouse_default);
                            } else if (touchedId == R.id.vRight) {
                                Logger.log(TAG, "------------------鼠标右键事件------------------");
                                Toast.makeText(RemoteActivity.this, "鼠标右键事件", Toast.LENGTH_SHORT).show();
                                mouseIcon.setImageResource(R.mipmap.ic_mouse_default);
                            } else if (touchedId == R.id.vCenter) {
                                // 中心区域点击，拖动状态下恢复显示按钮
                                Logger.log(TAG, "------------------点击事件------------------" + dragging);
                                mouseIcon.setImageResource(R.mipmap.ic_mouse_default);
                                if (dragging) {
                                    dragging = false;
                                    showButtons();
                                }
                            }
                        } else {
                            if (!dragging) {
                                mouseIcon.setImageResource(R.mipmap.ic_mouse_default);
                            }
                        }
                        // Reset so that a later drag started on the layout's empty area is not
                        // taken for a press of the last button.
                        touchedId = 0;
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Recorded before the action switch, so the id is also set for moves and releases that
        // reach this listener.
        touchedId = v.getId();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.log(TAG, "----------------child--ACTION_DOWN------------------");
                // 记录按下时间
                pressTime = System.currentTimeMillis();
                // 非拖动状态下切换鼠标图标
                if (!dragging) {
                    if (touchedId == R.id.vLeft) {
                        mouseIcon.setImageResource(R.mipmap.ic_mouse_left);
                    } else if (touchedId == R.id.vRight) {
                        mouseIcon.setImageResource(R.mipmap.ic_mouse_right);
                    } else if (touchedId == R.id.vCenter) {
                        mouseIcon.setImageResource(R.mipmap.ic_mouse_middle);
                    } else if (touchedId == R.id.vTop) {
                        mouseLayout.setVisibility(View.GONE);
                        remoteView.setVisibility(View.VISIBLE);
                        // 定位到鼠标所在位置
                        remoteView.setX(mouseLayout.getX());
                        remoteView.setY(mouseLayout.getY());
                        // Consumes the press so that mouseLayout gets no drag or click for it. The
                        // mouse stays hidden until RemoteView reports idle.
                        return true;
                    } else {
                        return false;
                    }
                }
                // Also reached for any child press while dragging is set. Returning false lets the
                // event go on to mouseLayout, which can then drag or detect the click.
                return false;
            case MotionEvent.ACTION_UP:
                Logger.log(TAG, "----------------child--ACTION_UP------------------");
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onModeSelected(int mode) {
        // Only modes 8 and 7 are handled: 8 sets touchscreen mode (0) and 7 sets pointer mode (1).
        // Any other value is ignored. The popup is not dismissed here, because this result comes
        // from ModeMenu.
        if (mode == 8 || mode == 7) {
            if (mode == 8) {
                pointerMode = 0;
            } else {
                pointerMode = 1;
            }
            refreshPointerMode(false);
        }
    }

    @Override
    public void onIdle() {
        scheduleHide();
    }

    /**
     * Each idle report restarts the two-second countdown, so the overlay hides only two seconds
     * after the last report.
     */
    public void scheduleHide() {
        cancelTimer();
        // 2 秒后隐藏遥控视图，恢复鼠标
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view changes are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        remoteView.setVisibility(View.GONE);
                        mouseLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        timer.schedule(timerTask, 2000);
    }

    /**
     * Animates translationX, not x, over 500 ms, speeding up and then slowing down.
     */
    private void animateX(View view, float start, float target) {
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "translationX", start, target);
        xAnimator.setDuration(500);
        xAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        xAnimator.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vClose) {
            // A delay of 0 still posts the task, so the animation starts on a later pass of the
            // message queue, after this click returns.
            schedulePostedClick(mouseLayout, 0);
        } else if (v.getId() == R.id.ivKeyboard) {
            showSoftKeyboard();
        } else if (v.getId() == R.id.ivOpen) {
            if (portrait) {
                if (menuHelper == null) {
                    menuHelper = new ModeMenu(this);
                }
                // In portrait, ModeMenu is created once on first use and is given the current
                // mode, so it can mark it as selected.
                menuHelper.showMenu(pointerMode, getSupportFragmentManager(), menuHelper.getMenuTag());
            } else {
                if (menuView != null) {
                    // Syncs the popup icons with pointerMode before showing. The dismiss inside
                    // refreshPointerMode runs before showAtLocation, so the popup still opens.
                    refreshPointerMode(true);
                }
                slidePopup.showAtLocation(contentView, Gravity.RIGHT | Gravity.END, 0, 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    /**
     * Removes every recorded runnable from the view it was posted to. Entries stay in the map;
     * schedulePostedClick overwrites the entry for the same view.
     */
    private void cancelPendingRunnables() {
        for (Map.Entry<View, Runnable> entry : pendingRunnables.entrySet()) {
            View view = entry.getKey();
            Runnable runnable = entry.getValue();
            if (view != null) {
                view.removeCallbacks(runnable);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清除所有待执行的 Runnable
        cancelPendingRunnables();
        // The timer and both popups are released here, so no hide task or popup window outlives
        // the activity.
        cancelTimer();
        slidePopup.dismiss();
        keyboardPopup.dismiss();
    }

    /**
     * 定义点击事件，延迟和动画
     */
    private void schedulePostedClick(View view, long delayMillis) {
        // 取消已有任务
        cancelPendingRunnables();
        // 开启新任务
        Runnable clickRunnable = new DelayedClickTask(view);
        // Keyed by view, so the posted task can be removed again with removeCallbacks in
        // cancelPendingRunnables.
        pendingRunnables.put(view, clickRunnable);
        view.postDelayed(clickRunnable, delayMillis);
    }

    /**
     * Builds the extra-key row and shows or hides it from layout changes rather than from keyboard
     * callbacks. The popup is not focusable, so hiddenInput keeps focus and the soft keyboard
     * stays open while the row is shown.
     */
    private void setupKeyboardPopup() {
        final View rootView = findViewById(android.R.id.content).getRootView();
        LinearLayout popupView = (LinearLayout) getLayoutInflater().inflate(R.layout.keyboard_popup_view, null);
        LinearLayout layout = popupView.findViewById(R.id.scroll_container);
        // 创建并添加按键到容器中
        for (String label : keyLabels) {
            TextView key = createKeyView();
            key.setText(label);
            layout.addView(key);
        }
        // 创建 PopupWindow
        keyboardPopup = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        // 监听键盘显示和隐藏
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 判断是否显示键盘
                Rect r = new Rect();
                // keyboardHeight is the root height minus the visible window frame. For example,
                // 2000 - 1200 = 800 counts as an open keyboard, while a gap of 150 px or less,
                // such as one left by system bars, counts as closed.
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getHeight();
                int visibleHeight = r.height();
                int keyboardHeight = screenHeight - visibleHeight;
                Logger.log(TAG, "screenHeight ===================>" + screenHeight);
                Logger.log(TAG, "visibleHeight ===================>" + visibleHeight);
                Logger.log(TAG, "keyboardHeight ===================>" + keyboardHeight);
                // 设定阈值，判断键盘是否弹出
                if (keyboardHeight > 150) {
                    // 展示PopupWindow
                    if (!keyboardPopup.isShowing()) {
                        // The y offset from the bottom equals the keyboard height, so the row sits
                        // just above the keyboard. The isShowing checks stop repeated layout
                        // passes from showing or dismissing it twice.
                        keyboardPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, keyboardHeight);
                    }
                } else {
                    // 消失PopupWindow
                    if (keyboardPopup.isShowing()) {
                        keyboardPopup.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Focus must be on hiddenInput before showSoftInput, because the input method attaches to the
     * focused view. The keyboard opening then triggers the layout listener that shows the key row.
     */
    private void showSoftKeyboard() {
        // 请求焦点
        hiddenInput.requestFocus();
        // 强制显示软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(hiddenInput, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * 恢复显示方向按钮和关闭按钮
     */
    private void showButtons() {
        // Undoes hideButtons. It is called only from a quick centre tap while dragging is set.
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        topButton.setVisibility(View.VISIBLE);
        bottomButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the close-button sequence on mouseIcon. The view argument is only the one whose parent
     * width sets where the control slides to.
     */
    private void playClickAnimation(View view) {
        // 设置按钮的中心点为缩放中心
        mouseIcon.setPivotX(mouseIcon.getWidth() / 2f);
        mouseIcon.setPivotY(mouseIcon.getHeight() / 2f);

        // 缩小效果：缩放 X 和 Y 方向
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mouseIcon, "scaleX", 1f, 0.2f);
        // Shrinks to 0.2 scale and fades to 0.1 alpha together over 100 ms, around the centre
        // pivot set just above.
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mouseIcon, "scaleY", 1f, 0.2f);
        // 透明度渐变
        ObjectAnimator fade = ObjectAnimator.ofFloat(mouseIcon, "alpha", 1f, 0.1f);

        scaleDownX.setDuration(100);
        scaleDownY.setDuration(100);
        fade.setDuration(100);

        // 组合动画
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleDownX, scaleDownY, fade);
        // Everything after the shrink waits until it ends: entering the dragging state, hiding the
        // buttons, swapping the icon, growing it from half size while fading in, and then the
        // slide.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 动画结束后设置为拖动状态
                dragging = true;
                // With the buttons gone, only the centre button is left to take a tap that
                // restores them.
                hideButtons();
                mouseIcon.setImageResource(R.mipmap.ic_remote_mouse);
                // 图标从 1/2 大小放大还原
                ObjectAnimator zoomInX = ObjectAnimator.ofFloat(mouseIcon, "scaleX", 0.5f, 1f);
                // The grow starts from 0.5, not from the 0.2 the shrink ended at, so the new icon
                // appears at half size.
                ObjectAnimator zoomInY = ObjectAnimator.ofFloat(mouseIcon, "scaleY", 0.5f, 1f);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mouseIcon, "alpha", 0f, 1f);

                zoomInX.setDuration(100);
                zoomInY.setDuration(100);
                fadeIn.setDuration(100);

                AnimatorSet enterSet = new AnimatorSet();
                enterSet.playTogether(zoomInX, zoomInY, fadeIn);
                enterSet.start();

                // 动画完成后水平移动到父控件右侧
                int parentWidth = ((ViewGroup) view.getParent()).getWidth();
                Logger.log(TAG, "parentWidth ==============>" + parentWidth);
                Logger.log(TAG, "当前图标的宽高 ==============>" + view.getWidth() + "，" + view.getHeight());
                Logger.log(TAG, "当前图标所在X坐标值 ==============>" + view.getX());

                // (当前图标的宽度 - 40dp) / 2
                float wLength = (view.getWidth() - AppInfoUtils.INSTANCE.dp(40)) / 2f;
                Logger.log(TAG, "小图标宽度 ==============>" + AppInfoUtils.INSTANCE.dp(40));
                Logger.log(TAG, "替换后的小图标距离外框右侧距离 ==============>" + wLength);

                // Example: if the parent is 1080 px wide, the view 300 px wide, dp(40) returns 120
                // and dp(60) returns 180, then wLength is (300 - 120) / 2 = 90 and targetX is 1080
                // - 90 - 180 = 810.
                float targetX = parentWidth - wLength - AppInfoUtils.INSTANCE.dp(60);
                Logger.log(TAG, "targetX ==============>" + targetX);
                animateX(view, view.getX(), targetX);
            }
        });
        animatorSet.start();
    }

    /**
     * Applies pointerMode to the mouse visibility and to the two icons in the landscape popup.
     * dismiss is true when the change is made from the popup itself.
     */
    private void refreshPointerMode(boolean dismiss) {
        mouseLayout.setVisibility(pointerMode == 0 ? View.VISIBLE : View.GONE);
        if (menuView != null) {
            if (pointerMode == 0) {
                ((ImageView) menuView.findViewById(R.id.ivPointerMode)).setImageResource(R.mipmap.ic_pointer_mode);
                ((ImageView) menuView.findViewById(R.id.ivTouchscreenMode)).setImageResource(R.mipmap.ic_touchscreen_mode_selected);
            } else {
                ((ImageView) menuView.findViewById(R.id.ivPointerMode)).setImageResource(R.mipmap.ic_pointer_mode_selected);
                ((ImageView) menuView.findViewById(R.id.ivTouchscreenMode)).setImageResource(R.mipmap.ic_touchscreen_mode);
            }
        }
        if (dismiss) {
            slidePopup.dismiss();
        }
    }

    /**
     * Runnable posted by schedulePostedClick that plays the click animation on its view.
     */
    private class DelayedClickTask implements Runnable {
        /**
         * Held weakly so that a pending post does not keep the view alive. If the view has been
         * collected by the time the task runs, it does nothing.
         */
        private final WeakReference<View> viewRef;

        public DelayedClickTask(View view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            View view = viewRef.get();
            if (view != null) {
                playClickAnimation(view);
            }
        }
    }
}
