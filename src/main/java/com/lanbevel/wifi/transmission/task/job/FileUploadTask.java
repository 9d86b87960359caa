/*
 * Uploads one file through TransmissionChannel.INSTANCE in buffer-sized chunks, one packet per
 * chunk, and waits for each packet to be acknowledged before it reads the next. Holding the task's
 * monitor, run works out file type, MD5 and length, then loops: read a chunk at the current
 * offset, wrap it with createPacket, set waiting, send, wait out backpressure if needed, report
 * progress, and park in waitForResponse until other code clears waiting. On a timeout,
 * waitForResponse rewinds position and currentPacket to lastPacket and calls run again on the same
 * thread, at most three times per task; setting stopped ends the loop from any thread.
 */
package com.lanbevel.wifi.transmission.task.job;

import android.util.Log;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.CmdEnum;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.data.StatusCode;
import com.lanbevel.wifi.transmission.data.TransmissionFile;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFilePacket;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFinishPacket;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.LockSupport;

import obdatec.TransmissionChannel;
import obdatec.TransmissionListenerHolder;
import transfer.TransmissionConfig;
import welrovik.BufferPool;
import welrovik.FileUtils;
import welrovik.WifiLogger;

public final class FileUploadTask implements Runnable {

    public final TransmissionFile transmission;
    /**
     * The loop reads this before every chunk, so setting it from another thread ends the upload
     * before the next read.
     */
    public volatile boolean stopped;
    /**
     * True from just before each send until an acknowledgment clears it or waitForResponse gives
     * up.
     */
    public volatile boolean waiting;
    /**
     * Offset where run starts reading; it begins at the file's start position and only
     * waitForResponse moves it, because run advances a local copy.
     */
    public long position;
    /**
     * run increments a local copy, so this field changes only when waitForResponse sets it to
     * lastPacket's index.
     */
    public int currentPacket;
    /**
     * Counts timeouts over the whole task and is never reset.
     */
    public int retryCount;
    public int fileType;
    /**
     * Kept across retried runs, so the MD5 is computed only once.
     */
    public byte[] md5;
    public long fileLength;
    /**
     * The most recent packet sent; a timed-out upload resumes from its start position and index.
     */
    public TransmissionFilePacket lastPacket;


    public FileUploadTask(TransmissionFile trans) {
        stopped = false;
        waiting = false;
        retryCount = 0;
        transmission = trans;
        position = transmission.getStartPosition();
        currentPacket = 0;
    }


    /**
     * Combines the task's file metadata with one chunk's offset, total count, index and bytes; run
     * must have set fileType, fileLength and md5 first.
     */
    public final TransmissionFilePacket createPacket(long startPosition, int packetCount, int currentPacketIndex, byte[] fileData) {
        TransmissionFilePacket transmissionFilePacket = new TransmissionFilePacket();
        transmissionFilePacket.setCmdId(CmdEnum.TRANSMISSION_FILE.cmdId);
        transmissionFilePacket.setFileType(fileType);
        transmissionFilePacket.setFileId(transmission.getFileId());
        transmissionFilePacket.setFileLength(fileLength);
        transmissionFilePacket.setFileName(transmission.getFileName());
        transmissionFilePacket.setIdentifier(transmission.getIdentifier());
        transmissionFilePacket.setCreateTime(transmission.getCreateTime());
        transmissionFilePacket.setMd5(md5);
        transmissionFilePacket.setStartPosition(startPosition);
        transmissionFilePacket.setPacketCount(packetCount);
        transmissionFilePacket.setCurrentPacket(currentPacketIndex);
        transmissionFilePacket.setFileVersion(transmission.getVersion());
        transmissionFilePacket.setFileData(fileData);
        return transmissionFilePacket;
    }


    @Override
    public final void run() {
        // The monitor is reentrant, which a retry needs: waitForResponse calls run from inside
        // this block on the same thread.
        synchronized (this) {
            if (stopped) return;

            File file = new File(transmission.getPath());
            // A missing file ends run without any listener callback.
            if (!file.exists()) {
                Log.e("WifiTransmission", "file on exist");
                WifiLogger.log("ERROR", "file on exist");
                return;
            }

            fileType = FileUtils.getFileType(transmission.getPath());
            if (md5 == null || md5.length == 0)
                md5 = FileUtils.computeMd5(file.getAbsolutePath());
            fileLength = file.length();

            RandomAccessFile accessFile = null;
            try {
                // A null MD5 is turned into an exception, so listeners receive UPLOAD_ERROR
                // through the catch block.
                if (md5 == null) throw new IOException("md5 unreadable: " + file.getAbsolutePath());
                accessFile = new RandomAccessFile(file, "r");
                long length = accessFile.length();
                int bufferSize = transmission.getBufferSize();

                // 计算传输包个数
                boolean hasRemainder = (length - transmission.getStartPosition()) % bufferSize > 0;
                // Packets needed from the start position, rounded up: length 10000, start 0 and
                // buffer 4096 give 2 full packets plus 1 for the 1808-byte remainder, so 3.
                int packetCount = ((int) ((length - transmission.getStartPosition()) / bufferSize)) + (hasRemainder ? 1 : 0);
                // 如果是重试 需要加上重试的包数量
                int currentPacket = this.currentPacket;
                // On a retried run the field is already above zero, and retryCount is added to the
                // total.
                packetCount = currentPacket > 0 ? packetCount + retryCount : packetCount;

                // 回调开始上传方法
                for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
                    listener.uploadStart(transmission);

                // 循环上传文件
                long position = this.position;
                // Each pass sends one chunk; the offset moves on by bufferSize only after the
                // acknowledgment wait.
                while (position < length) {
                    if (stopped) {
                        Log.e("WifiTransmission", "transmission on stop");
                        WifiLogger.log("ERROR", "transmission on stop");
                        return;
                    }

                    // 计算出包长度 包的最大长度如果剩余长度不够 直接取剩余的 否则取包最大长度
                    long packetSize = Math.min(bufferSize, length - position);
                    byte[] buffer = null;

                    // 从缓存池里面取对应容量的Byte数组 如果缓存池里面没有 才new 并回收 节省内存
                    if (packetSize == bufferSize) {
                        BufferPool pool = BufferPool.instance;
                        if (bufferSize == TransmissionConfig.bufferSize || bufferSize == pool.bufferSize) {
                            Log.e("ByteArrayPool", "size:" + pool.pool.size());
                            // Polls weak references until one still holds an array; an empty pool
                            // counts a miss and allocates pool.bufferSize bytes.
                            do {
                                Reference reference = (WeakReference) pool.pool.poll();
                                if (reference == null) {
                                    pool.missCount.incrementAndGet();
                                    buffer = new byte[pool.bufferSize];
                                    break;
                                }
                                buffer = (byte[]) reference.get();
                            } while (buffer == null);
                        } else {
                            buffer = new byte[bufferSize];
                        }
                    } else {
                        buffer = new byte[(int) packetSize];
                    }

                    // 读取文件数据
                    accessFile.seek(position);
                    // readFully fills the whole array, so the array's length decides how many
                    // bytes this packet carries.
                    accessFile.readFully(buffer);

                    // 创建传输包
                    currentPacket++;
                    TransmissionFilePacket bigPacket = createPacket(position, packetCount, currentPacket, buffer);
                    lastPacket = bigPacket;

                    // 写入数据
                    TransmissionChannel nettyClient = TransmissionChannel.INSTANCE;
                    // Set before the write, whose completion (TransmissionFutureListener) clears it.
                    waiting = true;
                    boolean result = nettyClient.send(bigPacket);
                    // A failed send on a closed connection ends run with no error callback.
                    if (!result && !nettyClient.isConnected()) return;

                    // 检查背压 如果执行了背压方法 退出等待
                    if (!result && nettyClient.backpressure)
                        waitForBackpressure();

                    // 放回缓存池
                    BufferPool.instance.release(buffer);

                    // 回调上传进度
                    int progress = (int) (((float) currentPacket / (float) packetCount) * 100f);
                    for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
                        listener.uploading(progress);

                    // 等待响应
                    waitForResponse();

                    position += bufferSize;
                }

                // 回调完成上传方法
                stopped = true;
                for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
                    listener.uploadComplete(transmission);

                // 发送完成文件包
                TransmissionFinishPacket finishPacket = new TransmissionFinishPacket(fileType, transmission.getFileId(), 0, 1);
                TransmissionChannel.INSTANCE.send(finishPacket);

                // Closed here and again in finally, where errors from the second close are
                // ignored.
                accessFile.close();
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
                    listener.onError(ErrorCode.UPLOAD_ERROR, msg);
                msg = "transmission error" + e.getMessage();
                Log.e("WifiTransmission", msg);
                WifiLogger.log("ERROR", msg);
            } finally {
                if (accessFile != null) {
                    try {
                        accessFile.close();
                    } catch (Exception ignored) {
                    }
                }
                // 清空缓存池
                BufferPool instance = BufferPool.instance;
                // The pool is emptied each time run ends, nested retried runs included.
                if (!instance.pool.isEmpty()) {
                    instance.pool.clear();
                }
            }
        }
    }


    /**
     * Polls every 2 seconds until TransmissionChannel clears backpressure, then calls
     * onBackpressure(false) on listeners. An interrupt is logged and polling continues.
     */
    public static void waitForBackpressure() {
        while (TransmissionChannel.INSTANCE.backpressure) {
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "onBackpressure: sleep error = " + e.getMessage();
                Log.e("WifiTransmission", msg);
                WifiLogger.log("ERROR", msg);
            }
        }

        for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
            listener.onBackpressure(false);
    }


    /**
     * Parks in 100 ms steps while waiting is set; after more than 50 steps, about 5 seconds, it
     * retries or fails.
     */
    public final void waitForResponse() {
        int loopCount = 0;
        boolean retry = false;
        while (waiting) {
            LockSupport.parkNanos(100000000L);

            // retry limits the timeout branch to once per call, and clearing waiting lets the loop
            // end afterwards.
            if (++loopCount > 50 && lastPacket != null && !retry) {
                retry = true;
                waiting = false;
                // retryCount is shared by every call, so the fourth timeout in the task's life
                // fails the upload.
                if (++retryCount <= 3) {
                    position = lastPacket.getStartPosition();
                    currentPacket = lastPacket.getCurrentPacket();

                    StatusCode code = StatusCode.RETRY_CONTINUE_TRANSMISSION;
                    for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
                        listener.onTransmissionStatusChange(code);

                    Log.e("WifiTransmission", "waitResponse: try again");
                    WifiLogger.log("ERROR", "waitResponse: try again");

                    // Recursive resume: the position and currentPacket fields now point at the
                    // timed-out chunk, so run resends it from there.
                    run();
                } else {
                    // Setting stopped makes the caller's loop return at its next check.
                    stopped = true;
                    for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
                        listener.onError(ErrorCode.UPLOAD_ERROR, "transmission not response");
                    Log.e("WifiTransmission", "waitResponse: not response");
                    WifiLogger.log("ERROR", "waitResponse: not response");
                }
            }
        }
    }


}
