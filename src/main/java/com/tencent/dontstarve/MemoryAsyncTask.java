/*
 * Reads the process's total PSS in KB with Debug.getMemoryInfo on a background thread. It then
 * passes the value on the main thread to GameHelper.SendPlatformMessageToUnity as the used-memory
 * message's first number.
 */
package com.tencent.dontstarve;

import android.os.AsyncTask;
import android.os.Debug;

/** Measures the app's used memory off the main thread and sends it to the engine. */
public class MemoryAsyncTask extends AsyncTask<Void, Void, Integer> {

    @Override
    protected Integer doInBackground(Void... params) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info.getTotalPss();
    }

    @Override
    protected void onPostExecute(Integer usedKb) {
        GameHelper.SendPlatformMessageToUnity(GameHelper.PLATFORM_MSG_USEDMEMORY, usedKb, 0, 0, "", "", "");
    }
}
