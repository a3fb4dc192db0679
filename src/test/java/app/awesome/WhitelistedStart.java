/*
 * Starts the CGI test server and a visible MainActivity, registers the messenger package with the
 * shadow package manager, then runs the jetpack's support check for the given user and returns the
 * activity only once the callback has reported code 0.
 */
package app.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.tencent.dontstarve.MainActivity;
import com.tencent.wx.gamelive.WXGameJetpack;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.CgiServer;

/** The app started with the messenger installed and the user's live check passed (code 0). */
final class WhitelistedStart {
    private WhitelistedStart() {}

    static MainActivity start(WXGameJetpack jetpack, String user) throws InterruptedException {
        CgiServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.tencent.mm";
        messenger.versionName = "8.0.40";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        // Integer.MIN_VALUE means the callback has not fired yet, because the check may answer on
        // another thread; the one-element array lets the lambda write the code.
        int[] code = {Integer.MIN_VALUE};
        jetpack.checkSupport(user, activity, false, (c, msg) -> code[0] = c);
        waitFor(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);
        return activity;
    }

    /** Lets the app's threads work until done (at most 5 s), running the main thread's posts as time goes on. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 passes of 50 ms sleep plus 50 ms of looper time, about 5 s in all, before the
        // final assert fails with "timed out".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
