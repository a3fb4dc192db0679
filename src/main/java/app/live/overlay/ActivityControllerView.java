/*
 * Hosts a WebView in a floating panel window attached to the activity, sized against a 720x1280
 * reference layout and optionally draggable. The constructor reads the real display size, derives
 * scale and calls initViews, which builds the container and web view. show then either adds the
 * container to the WindowManager or updates the layout of the window already added. The inner
 * DragListener moves the window by editing the same LayoutParams object that show passed to the
 * WindowManager, and setHidden posts its change to the activity's UI thread.
 */
package app.live.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.ref.WeakReference;

public class ActivityControllerView {
    public final Context context;
    public FrameLayout container;
    public WebView webView;
    public final float scale;
    public final WindowManager windowManager;
    public final int windowWidth;
    public final int windowHeight;

    public void show(final int x, final int y, final int w, final int h, final boolean draggable) {
        // A zero argument falls back to a default position or size in dp
        int viewX = x;
        int viewY = y;
        int viewWidth = w;
        int viewHeight = h;
        // With density 2.0 on a 1080-pixel-wide screen, x=0 gives 1080-784=296, y=0 gives 64, w=0
        // gives 560 and h=0 gives 700 pixels.
        if (x == 0) {
            viewX = (int) (windowWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 392, context.getResources().getDisplayMetrics()));
        }
        if (y == 0) {
            viewY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        }
        if (w == 0) {
            viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
        }
        if (h == 0) {
            viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, context.getResources().getDisplayMetrics());
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A panel window is tied to the activity's window token; without a valid token addView
        // throws BadTokenException, which is caught and logged below.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        // NOT_FOCUSABLE keeps key input with the activity, and NOT_TOUCH_MODAL lets touches
        // outside this window's bounds reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSPARENT;
        params.x = viewX;
        params.y = viewY;
        params.width = viewWidth;
        params.height = viewHeight;
        // START|TOP gravity makes x and y pixel offsets from the screen's top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;

        // The listener holds this params object, so drags mutate the same instance passed to the
        // WindowManager; each draggable call binds a new listener to the new params.
        if (draggable) {
            DragListener dragListener = new DragListener(container, params);
            webView.setOnTouchListener(dragListener);
        }
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        try {
            // The web view is attached once its container has been added, so a second show call
            // moves or resizes the existing window instead of adding it twice.
            if (!webView.isAttachedToWindow()) {
                windowManager.addView(container, params);
            } else {
                windowManager.updateViewLayout(container, params);
            }
        } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException e) {
            Log.e("WXGarvaVex", "show ActivityWebView failed !");
            e.printStackTrace();
        }
    }

    public ActivityControllerView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes system bar areas, so default positions and drag clamps use the
        // full physical screen size.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;
        // Scale relative to a 720x1280 reference layout
        if (Math.min(windowWidth, windowHeight) / (float) (Math.max(windowWidth, windowHeight)) <= 9.0 / 16.0) {
            scale = Math.min(windowWidth, windowHeight) / 720.0f;
        } else {
            scale = Math.max(windowWidth, windowHeight) / 1280.0f;
        }
        Log.d("WXGarvaVex", "ActivityControllerView  mWindowWidth: " + windowWidth + " mWindowHeight: " + windowHeight + "  mScale: " + scale);
        // initViews reads scale, so it runs only after scale is set.
        initViews();
    }

    public final void initViews() {
        // An existing container is kept, and a nulled one is rebuilt; a fresh WebView is created
        // on every call.
        if (container == null) {
            container = new FrameLayout(context);
        }
        webView = new WebView(context);
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // setInitialScale takes a percentage, so scale 1.5 renders pages at 150%.
        webView.setInitialScale((int) (scale * 100));
        // Fixed text zoom and disabled zoom keep page sizing tied to the initial scale alone.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(context.getExternalFilesDir(null).getAbsolutePath() + "/wxgamelive/webviewDatabases/");
    }

    /**
     * GONE hides the content while the window stays added; the cast requires the context to be an
     * Activity.
     */
    public void setHidden(final boolean hidden) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Until a drag passes the threshold, onTouch returns false so the web view still receives taps
     * and scrolls; after that it consumes the events.
     */
    public class DragListener implements View.OnTouchListener {
        public final WeakReference<View> viewRef;
        public boolean moved;
        public final WindowManager.LayoutParams params;
        public int lastRawX;
        public int lastRawY;
        public int downRawX;
        public int downRawY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Other actions, such as cancel, change nothing and return the current moved value.
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    moved = false;
                    // Raw screen coordinates are used because the window itself moves during a
                    // drag, which would shift view-local coordinates.
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    downRawX = lastRawX;
                    downRawY = lastRawY;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int nowX = (int) event.getRawX();
                    final int nowY = (int) event.getRawY();
                    // Deltas are taken from the previous event, not the down point, so each move
                    // adds only the new distance.
                    final int offsetX = nowX - lastRawX;
                    final int offsetY = nowY - lastRawY;
                    params.x += offsetX;
                    params.y += offsetY;
                    // Keep the window inside the screen
                    params.x = Math.min(params.x, windowWidth - params.width);
                    params.y = Math.min(params.y, windowHeight - params.height);
                    params.x = Math.max(0, params.x);
                    params.y = Math.max(0, params.y);
                    // viewRef points to the container, which is the view added to the
                    // WindowManager.
                    windowManager.updateViewLayout(viewRef.get(), params);
                    lastRawX = nowX;
                    lastRawY = nowY;
                    // Movement is measured in screen coordinates from the down point, with a
                    // 10-pixel threshold.
                    if (Math.abs(nowX - downRawX) >= 10 || Math.abs(nowY - downRawY) >= 10) {
                        moved = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // A gesture that never passed the threshold counts as a tap.
                    if (!moved) {
                        view.performClick();
                    }
                    break;
                }
            }
            // Returning true once moved keeps the rest of the drag from reaching the web view.
            return moved;
        }

        public DragListener(View view, WindowManager.LayoutParams params) {
            viewRef = new WeakReference<>(view);
            this.params = params;
        }
    }
}
