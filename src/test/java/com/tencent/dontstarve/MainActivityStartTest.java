package com.tencent.dontstarve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.ralbelio.il2cpphotupdate.GIL2CppHotUpdateInterface;
import com.ralbelio.soupdate.GUpdateSoInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startGoesFullScreenAndSetsPatchPaths() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Idling first means anything MainActivity posted to the main thread during start has run
        // before the checks.
        ShadowLooper.idleMainLooper();

        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int wanted = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking with the wanted flags checks only those three, so other visibility flags may
        // also be set.
        assertEquals(wanted, flags & wanted);

        String patchDir = activity.getExternalFilesDir(null).toString();
        // The version file sits at the root of the external files dir, while so patches and IL2CPP
        // metadata share the "sores" subfolder.
        assertEquals(patchDir + "/local_version.dat", GUpdateSoInterface.patchVerPath);
        assertEquals(patchDir + "/sores", GUpdateSoInterface.patchDir);
        assertEquals(patchDir + "/sores", GIL2CppHotUpdateInterface.metaDataPatchDir);
        // The version is the local_version.dat asset text without its trailing newline.
        assertEquals("1.0.0.1", GUpdateSoInterface.apkVersion);
        assertTrue(com.tencent.gcloud.plugin.GCloudAppLifecycle.Instance.dispatched.contains("onCreate"));
    }
}
