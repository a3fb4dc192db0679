/*
 * Keeps a per-day upload size in the private "wx_game" SharedPreferences file. getInstance creates
 * the single instance on its first call, and that constructor is what fills the static prefs
 * field, so getTodayUploadSize depends on getInstance having run first.
 */
package app.garvavex.awesome;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UploadSizeStore {
    public static SharedPreferences prefs;
    public static volatile UploadSizeStore instance;

    public UploadSizeStore(Context context) {
        prefs = context.getSharedPreferences("wx_game", Context.MODE_PRIVATE);
    }

    public static UploadSizeStore getInstance(Context context) {
        if (null == instance) {
            synchronized (UploadSizeStore.class) {
                if (null == instance) {
                    instance = new UploadSizeStore(context);
                }
            }
        }
        return instance;
    }


    /**
     * Compares the stored date with today's yyyy-MM-dd in the default locale and returns the
     * stored size when they match. Otherwise, on a new day or when no date is stored yet, both
     * keys are reset and 0 is returned, so the first read of each day rolls the counter over.
     */
    public long getTodayUploadSize(){
        String date = prefs.getString("TODAY_DATE_STR", "");
        Calendar c = Calendar.getInstance();
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
        if (TextUtils.equals(date, todayDate)) {
            return prefs.getLong("TODAY_UPLOAD_SIZE", 0L);
        } else {
            SharedPreferences.Editor edit = prefs.edit();
            c = Calendar.getInstance();
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
            edit.putString("TODAY_DATE_STR", date);
            edit.putLong("TODAY_UPLOAD_SIZE", 0L);
            edit.apply();
            return 0;
        }
    }

}
