/*
 * Holds the listener that AwesomeConfigCallback feeds with a parsed AwesomeConfig or an error
 * string; notifyError discards errors when no listener is set.
 */
package app.live.cgi;

import app.live.model.AwesomeConfig;

import java.io.IOException;

import org.json.JSONException;

public class CgiGetAwesomeConfig {

    public AwesomeConfigListener listener;

    public interface AwesomeConfigListener {
        void onSuccess(AwesomeConfig model) throws IOException, JSONException;

        void onError(String s);
    }

    public final void notifyError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }
}
