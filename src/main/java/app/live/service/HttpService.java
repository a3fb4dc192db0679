/*
 * Provides one lazily created OkHttpClient whose dispatcher runs calls on a bounded thread pool,
 * and builds JSON POST calls on it. buildPostCall returns a Call that has not run yet; the caller
 * executes or enqueues it.
 */
package app.live.service;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpService {
    public OkHttpClient client;
    public volatile static HttpService instance = null;

    public HttpService() {
        // The pool has 2 core threads, up to 4 threads in all, and a queue of 10.
        // ThreadPoolExecutor adds threads beyond the core only once the queue is full, and when 4
        // threads are busy with 10 queued, the rejection handler runs the task on a fresh unpooled
        // thread instead of failing. Extra threads die after 60 s idle.
        ThreadPoolExecutor largeExecutor = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(10), threadFactory, (run, executor) -> {
            Thread myThread = new Thread(run, "awesome-rejected_net");
            myThread.start();
        });
        Dispatcher dispatcher = new Dispatcher(largeExecutor);
        client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .build();
    }

    /**
     * A static field, so it is initialized before any constructor can read it. Thread names count
     * up from "awesomeNet #1".
     */
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "awesomeNet #" + threadCount.getAndIncrement());
        }
    };

    public static HttpService getInstance() {
        if (instance == null) {
            synchronized (HttpService.class) {
                if (instance == null) {
                    instance = new HttpService();
                }
            }
        }
        return instance;
    }

    /**
     * The body carries the JSON string with its media type, and the two headers are added on top.
     * No network traffic happens until the returned Call is executed or enqueued.
     */
    public Call buildPostCall(String url, String postJson) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postJson);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; utf-8") // 告诉服务器正在传输JSON数据
                .addHeader("Accept", "application/json") // 告诉服务器，客户端支持的数据类型
                .post(body)
                .build();

        return client.newCall(request);
    }
}
