// The app's start: MainActivity built through create, start and resume in Robolectric, its host.
// Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
import com.tencent.dontstarve.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Log output goes to standard output so the start-up logging is visible.
        ShadowLog.stream = System.out;
        // The built activity is discarded, so the test fails only if a lifecycle step throws.
        Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
    }
}
