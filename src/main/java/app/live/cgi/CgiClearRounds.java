/*
 * Holds the listener for the clear-rounds request; notifyError passes errors to it, and discards
 * them when it is unset.
 */
package app.live.cgi;

public class CgiClearRounds {

    public ClearRoundsListener listener;

    public interface ClearRoundsListener {
        void onSuccess();

        void onError(String s);
    }

    public final void notifyError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

}
