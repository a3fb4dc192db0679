/*
 * Reports code -8 to the listener's callback only if its status code is -10 or lower: -12 reports,
 * -9 does nothing.
 */
package app.awesome;

public class NetworkErrorTask implements Runnable {

    public final WXLivePush.StatusListenerImpl callbackHolder;

    public NetworkErrorTask(WXLivePush.StatusListenerImpl callbackHolder) {
        this.callbackHolder = callbackHolder;
    }

    @Override
    public void run() {
        if (callbackHolder.statusCode > -10) {
            return;
        }

        callbackHolder.callback.onResult(-8, "Network/Server error!");
    }
}
