package app.live.overlay;

import android.graphics.Region;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class TouchableRegionHandler implements InvocationHandler {
    public Region touchableRegion = null;

    /**
     * Handles onComputeInternalInsets: restricts touches to the region when one is set
     * (insets mode 3, region), otherwise uses the whole frame (insets mode 0).
     */
    @Override
    public Object invoke(Object target, Method method, Object[] args) {
        // equals answers for the proxy itself, so the listener can be found and removed later.
        if (method.getName().equals("equals")) {
            return target == args[0];
        }
        try {
            // Every other call through the proxy runs this body; args[0] is expected to be the insets
            // info object that holds these fields.
            Field touchableRegionField = args[0].getClass().getDeclaredField("touchableRegion");
            touchableRegionField.setAccessible(true);
            Field touchableInsetsField = args[0].getClass().getDeclaredField("mTouchableInsets");
            touchableInsetsField.setAccessible(true);
            // The region is copied into the info object's own Region, so later changes apply only
            // on the next computation.
            if (touchableRegion != null) {
                ((Region) touchableRegionField.get(args[0])).set(touchableRegion);
                touchableInsetsField.set(args[0], 3);
            } else {
                touchableInsetsField.set(args[0], 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
