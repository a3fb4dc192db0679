/*
 * Holds a result listener and forwards error messages to it only when one is set.
 */
package app.live.cgi;

public class TestVideoUploadReporter {

    public VideoUploadReporter.ResultListener listener;

    public final void notifyError(String msg) {
        if (listener != null) {
            listener.onError(msg);
        }
    }
}
