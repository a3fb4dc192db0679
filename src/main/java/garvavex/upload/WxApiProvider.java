/*
 * Lazily created singleton that fetches an IWXAPI instance held in a static field of an agent
 * class loaded by name. getApi reads that field by reflection and, when it is still unset, calls
 * the class's static initialisation method; any reflection failure is printed and yields null.
 */
package garvavex.upload;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WxApiProvider {
    public static volatile WxApiProvider instance;
    public IWXAPI api = null;

    /**
     * Double-checked locking on the volatile field creates a single instance even when several
     * threads call this at once.
     */
    public static WxApiProvider getInstance() {
        if (instance == null) {
            synchronized (WxApiProvider.class) {
                if (instance == null) {
                    instance = new WxApiProvider();
                    return instance;
                }
            }
        }
        return instance;
    }

    public final IWXAPI getApi() {
        IWXAPI wxApi = null;
        try {
            // read the API held by the MSDK agent; if it is not set yet, initialise the WeChat environment
            Class<?> agentClass = Class.forName("com.tencent.gcloud.msdk.WeChatAgentActivity");
            Field apiField = agentClass.getDeclaredField("mWXApi");
            // Reading with a null target works only because the field is static.
            wxApi = (IWXAPI) apiField.get(null);
            if (wxApi == null) {
                // Initialisation is invoked with a null Activity, and the value read before it is
                // returned, so this call still returns null; a later call can read the value set
                // by initialisation.
                Method initMethod = agentClass.getMethod("initialWXEnv", Activity.class);
                initMethod.invoke(null, new Object[]{null});
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException
                | InvocationTargetException | NoSuchMethodException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Log.i("WxApiHelper", "mWXApi : " + api);
        return wxApi;
    }
}
