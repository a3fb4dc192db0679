/*
 * Hosts a WebView in a centered, draggable sub-panel window whose size and touch areas are given
 * in 720x1280 reference units and converted by scale. The constructor measures the screen, derives
 * scale and builds the views; show adds the window and installs LiveDragListener. Later calls post
 * work to the activity's UI thread: setWindowFlags replaces the window flags, updateTouchRect
 * hands the shared touchRegion and touchHandler to a task that limits where touches land, and
 * enableScroll marks an area where touches scroll the page instead of moving the window.
 * setWindowFlags and enableScroll read the added window's params and the drag listener, so show
 * runs first.
 */
package app.live.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class LiveControllerView {
    public final Context context;
    public final WindowManager windowManager;
    public LiveDragListener dragListener;
    /**
     * Shared with the touch-rect tasks, which empty and refill it; touchHandler.touchableRegion
     * points at this same object.
     */
    public final Region touchRegion = new Region();
    public Stack<Rect> rectStack = new Stack<>();
    public FrameLayout container;
    public WebView webView;
    public final float scale;
    public final int windowWidth;
    public final int windowHeight;
    /**
     * Backs the proxy insets listener that UpdateTouchRectTask registers; the same handler serves
     * every proxy.
     */
    public TouchableRegionHandler touchHandler;

    public void show() {
        // Center a 400x360 (scaled) window on the screen
        int viewX = (int) (windowWidth - 400 * scale) / 2;
        int viewY = (int) (windowHeight - 360 * scale) / 2;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A sub-panel depends on the activity's window token; a bad token makes addView throw
        // BadTokenException, which is caught below.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSPARENT;
        params.x = viewX;
        params.y = viewY;
        params.width = (int) (400 * scale);
        params.height = (int) (360 * scale);
        params.gravity = Gravity.START | Gravity.TOP;

        // The drag listener mutates this params object, and each show call builds a new one.
        dragListener = new LiveDragListener(container, params);
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setOnTouchListener(dragListener);
        try {
            windowManager.addView(container, params);
        } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException e) {
            Log.e("WXGarvaVex", "addView failed !");
            e.printStackTrace();
        }
    }

    public LiveControllerView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;
        // Scale relative to a 720x1280 reference layout
        if (Math.min(windowWidth, windowHeight) / (float) (Math.max(windowWidth, windowHeight)) <= 9.0 / 16.0) {
            scale = Math.min(windowWidth, windowHeight) / 720.0f;
        } else {
            scale = Math.max(windowWidth, windowHeight) / 1280.0f;
        }
        Log.d("WXGarvaVex", "LiveControllerView  mWindowWidth: " + windowWidth + " mWindowHeight: " + windowHeight + "  mScale: " + scale);
        initViews();
    }

    public final void initViews() {
        container = new FrameLayout(context);
        webView = new WebView(context);
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The initial scale is a percentage, so scale 1.5 gives 150%.
        webView.setInitialScale((int) (scale * 100));
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setSupportZoom(false);
        // The handler starts with a null region; once registered, a null region makes the whole
        // frame take touches.
        touchHandler = new TouchableRegionHandler();
    }

    public void setWindowFlags(final int flags) {
        if (context != null && container != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These are the WindowManager params assigned when show added the container;
                    // the cast fails if show never ran.
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
                    // The given value replaces every flag, including NOT_FOCUSABLE and
                    // NOT_TOUCH_MODAL set in show, so callers pass the full set they want.
                    params.flags = flags;
                    try {
                        windowManager.updateViewLayout(container, params);
                    } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException e) {
                        Log.e("WXGarvaVex", "updateViewLayout failed !");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** Touches reach the window only inside rect when lock is true; the whole web view otherwise. */
    public void updateTouchRect(final boolean lock, final Rect rect) {
        if (context != null && container != null) {
            ((Activity) context).runOnUiThread(lock ? new UpdateTouchRectTask(this, rect) : new UnlockWebViewRegionTask(this));
        }
    }

    /**
     * The range is in reference units, scaled in place to web view pixels and copied into the drag
     * listener; a false flag or null range turns scrolling off.
     */
    public final void enableScroll(final boolean enabled, final Rect range) {
        if (context != null && container != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (enabled && range != null) {
                        // At scale 1.5 the range (0, 100, 400, 300) becomes (0, 150, 600, 450),
                        // each product truncated back to int.
                        range.left *= scale;
                        range.top *= scale;
                        range.right *= scale;
                        range.bottom *= scale;
                        Log.d("WXGarvaVex", "enableScroll range: " + range.toString());
                        dragListener.scrollRange = range != null ? new Rect(range) : null;
                    } else {
                        dragListener.scrollRange = null;
                    }
                }
            });
        }
    }

    /**
     * Drags the window and detects taps, and also checks the scroll range on each down event.
     */
    public class LiveDragListener implements View.OnTouchListener {
        public boolean moved;
        public WeakReference<View> viewRef;
        public WindowManager.LayoutParams params;
        public int lastRawX;
        public int lastRawY;
        public int downX;
        public int downY;
        public int downRawX;
        public int downRawY;
        public Rect scrollRange = null;
        public boolean scrolling = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int action = event.getAction();
            // View-local coordinates serve the scroll-range test, which is in web view pixels; raw
            // screen coordinates drive the window move.
            final int eventX = (int) event.getX();
            final int eventY = (int) event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    moved = false;
                    scrolling = false;
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    downRawX = lastRawX;
                    downRawY = lastRawY;
                    downX = eventX;
                    downY = eventY;
                    // A touch starting inside the scroll range scrolls the content instead of dragging the window
                    if (scrollRange != null) {
                        Log.d("WXGarvaVex", "mScrollRange: " + scrollRange.toString());
                        // Bounds are exclusive: with range (0, 150, 600, 450), a down at (50, 200)
                        // scrolls, while one at x=0 drags.
                        if (downX > scrollRange.left && downX < scrollRange.right
                                && downY > scrollRange.top && downY < scrollRange.bottom) {
                            scrolling = true;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // moved was reset on down and is never set while scrolling, so this returns
                    // false and the web view gets the move to scroll its page.
                    if (scrolling) {
                        return moved;
                    }
                    final int nowX = (int) event.getRawX();
                    final int nowY = (int) event.getRawY();
                    final int offsetX = nowX - lastRawX;
                    final int offsetY = nowY - lastRawY;
                    params.x += offsetX;
                    params.y += offsetY;
                    // Keep the window inside the screen
                    params.x = Math.min(params.x, windowWidth - params.width);
                    params.y = Math.min(params.y, windowHeight - params.height);
                    params.x = Math.max(0, params.x);
                    params.y = Math.max(0, params.y);
                    try {
                        windowManager.updateViewLayout(viewRef.get(), params);
                    } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException e) {
                        Log.e("WXGarvaVex", "updateViewLayout failed !");
                        e.printStackTrace();
                    }
                    lastRawX = nowX;
                    lastRawY = nowY;
                    // A 10-pixel threshold in screen coordinates separates a drag from a tap.
                    if (Math.abs(nowX - downRawX) >= 10 || Math.abs(nowY - downRawY) >= 10) {
                        moved = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // A scrolling gesture also reaches here with moved false, so its up event
                    // calls performClick as well.
                    if (!moved) {
                        view.performClick();
                    }
                    break;
                }
            }
            // Returning true only after a drag lets taps and scrolls reach the web view.
            return moved;
        }

        public LiveDragListener(View view, WindowManager.LayoutParams params) {
            viewRef = new WeakReference<>(view);
            this.params = params;
        }
    }
}
