/*
 * Runs Wi-Fi transfer jobs on a shared pool and caps concurrent runs at two through its own
 * counter and backlog. submitTask parks a job in the backlog once two runs are active, and
 * afterExecute feeds one back each time a run ends. beforeExecute records the running upload and
 * its thread, which lets stopTransmission interrupt it and resume release its wait.
 */
package executor;

import android.util.Log;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.StatusCode;
import com.lanbevel.wifi.transmission.task.job.FileTransmissionStatusTask;
import com.lanbevel.wifi.transmission.task.job.FileUploadTask;
import com.lanbevel.wifi.transmission.task.job.RequestTransmissionTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import obdatec.TransmissionListenerHolder;
import welrovik.WifiLogger;
import transfer.TransmissionConfig;

public final class TransmissionExecutor extends ThreadPoolExecutor {

    public static final TransmissionExecutor instance = new TransmissionExecutor();
    /**
     * This backlog is separate from the pool's own work queue, though both are bounded by the same
     * capacity.
     */
    public final LinkedBlockingQueue<Runnable> backlog = new LinkedBlockingQueue<>(TransmissionConfig.capacity);

    public FileUploadTask currentJob;
    public Thread runningThread;
    public RequestTransmissionTask waitJob;

    public final AtomicInteger activeCount = new AtomicInteger(0);
    public TransmissionExecutor() {
        // With a core size of 2 and a bounded queue, the pool adds threads only once its queue is
        // full, and when both are exhausted DiscardOldestPolicy drops the oldest queued job.
        super(
                2,
                TransmissionConfig.capacity,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(TransmissionConfig.capacity),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        if (r instanceof FileUploadTask) {
            currentJob = (FileUploadTask) r;
            runningThread = t;
        }
        // The counter rises for every run the pool starts, whether it came through submitTask or a
        // direct execute call.
        activeCount.incrementAndGet();
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        // The check compares by identity, so when some other job finishes it does not clear the
        // upload that is still running.
        if (currentJob == r) {
            currentJob = null;
            runningThread = null;
        }
        if (waitJob == r) {
            waitJob = null;
        }
        activeCount.decrementAndGet();
        // For example, with two runs active and one finishing, the count drops to 1, so exactly
        // one backlog job is executed; each finished run releases at most one.
        if (activeCount.get() < 2 && !backlog.isEmpty()) {
            Runnable runnable = backlog.poll();
            if (runnable != null) {
                execute(runnable);
            }
        }
    }

    public void stopTransmission() {
        FileUploadTask job = currentJob;
        if (job != null) {
            Thread thread = runningThread;
            if (thread != null) {
                thread.interrupt();
                // The flags are set after the interrupt, so the upload sees both the interrupt and
                // the stopped state and leaves its wait loop.
                job.stopped = true;
                job.waiting = false;
                for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                    listener.onTransmissionStatusChange(StatusCode.STOP_TRANSMISSION);
                }
                Log.e("WifiTransmission", "stop transmission");
                WifiLogger.log("ERROR", "stop transmission");
                // The stop job goes straight to execute, not through submitTask, so it is submitted
                // even when two runs are active.
                instance.execute(new FileTransmissionStatusTask(2));
            }
        }
    }

    /**
     * The peer's status 1 (TransmissionStatusHandler): the current upload stops waiting for its
     * last write and goes on with the next chunk.
     */
    public void resume() {
        FileUploadTask job = currentJob;
        if (job != null) {
            job.waiting = false;
        }
    }

    public void submitTask(Runnable runnable) {
        if (activeCount.get() >= 2) {
            // offer returns false when the backlog is full, and that result is ignored here, so
            // the job is dropped without any notice.
            backlog.offer(runnable);
        } else {
            execute(runnable);
        }
    }
}
