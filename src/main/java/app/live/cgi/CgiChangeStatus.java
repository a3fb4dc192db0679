/*
 * Holds the listener for the status-change request; notifyError forwards an error to it, and drops
 * the error when no listener is set.
 */
package app.live.cgi;

public class CgiChangeStatus {

    public ChangeStatusListener listener;

    public interface ChangeStatusListener {
        void onSuccess();

        void onError(String error);
    }

    public final void notifyError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }
}
