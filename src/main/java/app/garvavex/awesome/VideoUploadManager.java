package app.garvavex.awesome;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import garvavex.upload.CosUploader.UploadListener;

/**
 * Uploads round videos one at a time. The first runs at once on the caller's thread; the rest are
 * queued and run on uploadTimer two minutes apart.
 */
public class VideoUploadManager {

    /**
     * A sorted set: duplicate round ids collapse, and pollFirst takes the lexically smallest id,
     * not the earliest added.
     */
    public static final ConcurrentSkipListSet<String> uploadQueue = new ConcurrentSkipListSet<>();
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static Timer uploadTimer = new Timer("Upload_Awesome_Video");
    public static final Lock uploadLock = new ReentrantLock();
    public static volatile VideoUploadManager instance;
    public static Context context;

    public VideoUploadManager(Context context) {
        VideoUploadManager.context = context;
    }

    public static VideoUploadManager getInstance(Context context) {
        if (null == instance) {
            synchronized (VideoUploadManager.class) {
                if (null == instance) {
                    instance = new VideoUploadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Removes the first element from the caller's list, so that list must be mutable.
     */
    public void addTasks(List<String> uploadRoundIdList) {
        if (LiveUtils.isListEmpty(uploadRoundIdList)) {
            return;
        }

        Log.i("WXGarvaVex.VideoUploadManager", "addTasks uploadRoundIdList.size = %d  isRunning = %b , uploadVideoQueue.size = %d", uploadRoundIdList.size(), running.get(), uploadQueue.size());
        // While a chain is active, new ids only join the queue, and scheduleNext picks them up.
        if (running.get()) {
            uploadQueue.addAll(uploadRoundIdList);
        } else {
            String roundId = uploadRoundIdList.remove(0);
            final UploadVideoTask task = new UploadVideoTask(roundId);
            // run() is called directly rather than scheduled, so the first upload starts on the
            // calling thread.
            task.run();
            if (!LiveUtils.isListEmpty(uploadRoundIdList)) {
                uploadQueue.addAll(uploadRoundIdList);
                if (uploadLock.tryLock()) {
                    try {
                        // A fresh Timer is needed because scheduleNext cancels the timer and sets
                        // it to null once the queue drains, and a cancelled Timer rejects
                        // schedule. A live one is kept, so its thread is not left behind.
                        if (null == uploadTimer) {
                            uploadTimer = new Timer("Upload_Awesome_Video");
                        }
                    } finally {
                        uploadLock.unlock();
                    }
                }
            }
        }
    }

    public static final class UploadVideoTask extends TimerTask {
        public final String roundId;

        public UploadVideoTask(final String roundId) {
            this.roundId = roundId;
        }

        @Override
        public void run() {
            // Set before the upload starts. It is cleared only when scheduleNext finds the queue
            // empty.
            running.set(true);
            Log.i("WXGarvaVex.VideoUploadManager", "uploadVideoTask tryUploadVideo  roundId = %s", roundId);
            AwesomeRecordManager.getInstance(context).uploadVideo(roundId, new UploadListener() {
                @Override
                public void onSuccess(String cloudUrl) {
                    Log.i("WXGarvaVex.VideoUploadManager", "UploadVideoTask success  roundId = %s", roundId);
                    scheduleNext(UploadVideoTask.this);
                }

                @Override
                public void onError(int code, String msg) {
                    Log.w("WXGarvaVex.VideoUploadManager", "UploadVideoTask onFailed  roundId = %s", roundId);
                    // Failure also advances the chain, so one bad upload does not stall the ids
                    // behind it.
                    scheduleNext(UploadVideoTask.this);
                }
            });
        }

        // runs the next queued upload after a delay, or stops the timer once the queue is drained
        public static void scheduleNext(final UploadVideoTask task) {
            if (!uploadQueue.isEmpty()) {
                String first = uploadQueue.pollFirst();
                if (!TextUtils.isEmpty(first)) {
                    // lock, not tryLock: a chain step waits for addTasks instead of dropping its id.
                    uploadLock.lock();
                    try {
                        // A drained chain left no timer; ids queued on a later chain get one.
                        if (null == uploadTimer) {
                            uploadTimer = new Timer("Upload_Awesome_Video");
                        }
                        if (null != uploadTimer) {
                            Log.i("WXGarvaVex.VideoUploadManager", "uploadTimer.schedule uploadVideoTask  roundId = %s", first);
                            // 2 * 60 * 1000 = 120000 ms, a two-minute gap before the next
                            // upload.
                            uploadTimer.schedule(new UploadVideoTask(first), 2 * 60 * 1000);
                        }
                    } finally {
                        uploadLock.unlock();
                    }
                }
            } else {
                uploadLock.lock();
                try {
                    // Clearing running, cancelling the timer and setting it to null happen
                    // together under the lock, so the next chain starts with a new Timer.
                    running.set(false);
                    if (null != uploadTimer) {
                        uploadTimer.cancel();
                    }
                    uploadTimer = null;
                    Log.i("WXGarvaVex.VideoUploadManager", "uploadTimer cancel");
                } finally {
                    uploadLock.unlock();
                }
            }
        }

    }
}
