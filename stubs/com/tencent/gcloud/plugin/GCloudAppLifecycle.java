// Stand-in for the GCloud plugin's lifecycle dispatcher: forwards the activity's callbacks to the
// observers that were added by class name.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GCloudAppLifecycle {
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    public final List<Object> observers = new ArrayList<>();
    /** The callbacks dispatched so far, by name. */
    public final List<String> dispatched = new ArrayList<>();

    public void addObserverByName(String className) {
        try {
            observers.add(Class.forName(className).getDeclaredConstructor().newInstance());
            Log.i("GCloudAppLifecycle", "observer added: " + className);
        } catch (ReflectiveOperationException e) {
            Log.i("GCloudAppLifecycle", "observer not here, skipped: " + className);
        }
    }

    private void dispatch(String name, Class<?>[] types, Object... args) {
        dispatched.add(name);
        for (Object observer : observers) {
            try {
                Method m = observer.getClass().getMethod(name, types);
                m.invoke(observer, args);
            } catch (NoSuchMethodException e) {
                // this observer does not take this callback
            } catch (ReflectiveOperationException e) {
                Log.w("GCloudAppLifecycle", name + " failed in " + observer.getClass().getName(), e);
            }
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        dispatch("onCreate", new Class<?>[]{Activity.class, Bundle.class}, activity, savedInstanceState);
    }

    public void onStart() { dispatch("onStart", new Class<?>[0]); }

    public void onResume() { dispatch("onResume", new Class<?>[0]); }

    public void onPause() { dispatch("onPause", new Class<?>[0]); }

    public void onStop() { dispatch("onStop", new Class<?>[0]); }

    public void onDestroy() { dispatch("onDestroy", new Class<?>[0]); }

    public void onRestart() { dispatch("onRestart", new Class<?>[0]); }

    public void onNewIntent(Intent intent) {
        dispatch("onNewIntent", new Class<?>[]{Intent.class}, intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatch("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult", new Class<?>[]{int.class, String[].class, int[].class},
                requestCode, permissions, grantResults);
    }
}
