/*
 * Application subclass that, on each configuration change such as rotation, logs the new
 * orientation and notifies EquipmentPO through screenChanged.
 */
package com.ralbelio.gdevice;

import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class UnityAppContext extends MultiDexApplication {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("GBase-Device-7", "changed, orientation=" + newConfig.orientation);
        EquipmentPO.getInstance().screenChanged();
    }
}
