/*
 * Holds an OkHttpClient with a 15-second read timeout whose dispatcher runs calls on a single
 * executor thread named awesome-report-thread, so queued requests run one after another.
 */
package app.garvavex.awesome;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class ReportHttpHolder {
    public static volatile ReportHttpHolder instance;
    public final OkHttpClient client;

    public ReportHttpHolder() {
        Dispatcher dispatcher = new Dispatcher(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "awesome-report-thread");
            }
        }));
        client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .build();
    }

}
