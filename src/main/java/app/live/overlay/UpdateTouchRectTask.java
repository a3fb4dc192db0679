/*
 * Limits where a LiveControllerView's window accepts touches to one rectangle. run scales the
 * rectangle from reference units to pixels and stores it in the shared touchRegion. It then
 * removes the first internal insets listener on the container's ViewTreeObserver and registers a
 * dynamic proxy of that hidden listener interface, backed by the controller's
 * TouchableRegionHandler. Reflection reaches the hidden ViewTreeObserver members; failures are
 * printed and the remaining steps still run.
 */
package app.live.overlay;

import android.graphics.Rect;
import android.graphics.Region;
import android.view.ViewTreeObserver;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class UpdateTouchRectTask implements Runnable {
    public final LiveControllerView controller;
    public final Rect rect;

    @Override
    public void run() {
        // Emptying first makes each call replace the previous rectangle instead of adding to it.
        controller.touchRegion.setEmpty();
        Log.i("WXGarvaVex", "touchRect: " + rect.toString());

        // With scale 1.5, (10, 20, 110, 220) becomes (15, 30, 165, 330), with fractions truncated.
        rect.left *= controller.scale;
        rect.top *= controller.scale;
        rect.right *= controller.scale;
        rect.bottom *= controller.scale;
        // The region now holds the rectangle in container pixel coordinates.
        controller.touchRegion.op(rect, Region.Op.UNION);
        // Remove the first registered internal insets listener through the hidden ViewTreeObserver API
        ViewTreeObserver vto = controller.container.getViewTreeObserver();
        if (null != vto) {
            try {
                Class<?> vtoClass = Class.forName("android.view.ViewTreeObserver");
                // The listener field is read so its array can be checked; removal runs only when
                // at least one listener exists.
                Field listenerField = vto.getClass().getDeclaredField("mOnComputeInternalInsetsListeners");
                listenerField.setAccessible(true);

                Object listeners = listenerField.get(vto);
                if (null != listeners) {
                    Class<?> listenersClass = listeners.getClass();
                    Method getArrayMethod = listenersClass.getDeclaredMethod("getArray");
                    getArrayMethod.setAccessible(true);
                    ArrayList listenerList = (ArrayList) getArrayMethod.invoke(listeners);
                    Class<?>[] paramTypes = {Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener")};
                    if (listenerList != null && listenerList.size() > 0) {
                        Method removeOnComputeInternalInsetsListener = vtoClass.getDeclaredMethod("removeOnComputeInternalInsetsListener", paramTypes);
                        // Only the entry at index 0 is removed; any other registered listeners
                        // stay.
                        removeOnComputeInternalInsetsListener.invoke(vto, listenerList.get(0));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Register a proxy listener that applies the touchable region
        ViewTreeObserver vto2 = controller.container.getViewTreeObserver();
        TouchableRegionHandler handler = controller.touchHandler;

        Object proxyListener = null;
        try {
            Class<?> listenerType = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            // The proxy forwards every listener call to the shared handler, which fills the insets
            // from its region.
            proxyListener = Proxy.newProxyInstance(TouchableRegionHandler.class.getClassLoader(),
                    new Class<?>[]{listenerType}, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != vto2) {
            try {
                Class<?>[] paramTypes = {Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener")};
                Class<?> vtoClass = Class.forName("android.view.ViewTreeObserver");
                Method addOnComputeInternalInsetsListener = vtoClass.getDeclaredMethod("addOnComputeInternalInsetsListener", paramTypes);
                addOnComputeInternalInsetsListener.invoke(vto2, proxyListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The handler reads this field on each insets pass, and since it is the shared Region,
        // later tasks that refill touchRegion change the result without a new proxy.
        controller.touchHandler.touchableRegion = controller.touchRegion;
    }

    public UpdateTouchRectTask(LiveControllerView c, final Rect r) {
        controller = c;
        // Copied so that scaling in run changes this task's rect, not the caller's.
        rect = new Rect(r);
    }
}
