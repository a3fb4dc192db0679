// The game scripts' part for the live and highlight SDK's facade (WXGameJetpack), played after the
// app starts, against the stand-in CGI server of stubs/ started in the same JVM.
// Run with: mvn -q test -Dtest=LiveFacade -Dsurefire.failIfNoSpecifiedTests=false
import com.tencent.dontstarve.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.CgiServer;

@RunWith(RobolectricTestRunner.class)
public class LiveFacade {
    private MainActivity activity;

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        CgiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        supportChecksAndSettings();
        widgetPagesAndMessages();
        liveStream();
        highlightRound();
    }

    /** Both support checks for a supported and an unsupported user, settings and runtime values. */
    private void supportChecksAndSettings() throws Exception {
    }

    /** The widget shown, bridge calls played as the page, messages each way, the activity page. */
    private void widgetPagesAndMessages() throws Exception {
    }

    /** A live stream started and stopped. */
    private void liveStream() throws Exception {
    }

    /** One recorded round: start, two events, stop. */
    private void highlightRound() throws Exception {
    }
}
