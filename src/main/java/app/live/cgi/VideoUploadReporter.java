/*
 * Declares the success and error listener contract, and forwards error messages to the stored
 * listener, dropping them when none is set.
 */
package app.live.cgi;

public class VideoUploadReporter {

    public interface ResultListener {
        void onSuccess();

        void onError(String errMsg);
    }

    public VideoUploadReporter.ResultListener listener;


    public final void notifyError(String msg) {
        if (listener != null) {
            listener.onError(msg);
        }
    }
}
