/*
 * Writes incoming file chunks to disk and reports the download's progress to the registered
 * listeners. A chunk with a missing or path-like name, or with empty data, only gives back its
 * pooled buffers. Otherwise the open file is looked up by name in FileStore.cache, or opened and
 * announced with downloadStart, and the chunk is written at its own offset. A non-final chunk
 * reports percent progress. The final chunk closes the file, compares its MD5 with the one sent,
 * reports downloadComplete and sends a finish packet back. Any exception closes the file, reports
 * an error and queues a status task.
 */
package valdania;

import android.util.Log;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFilePacket;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFinishPacket;
import com.lanbevel.wifi.transmission.task.job.FileTransmissionStatusTask;

import executor.TransmissionExecutor;
import obdatec.TransmissionChannel;
import obdatec.TransmissionListenerHolder;
import packet.PacketHandler;
import welrovik.BufferPool;
import welrovik.FileStore;
import welrovik.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public final class TransmissionFileHandler implements PacketHandler {
    @Override
    public void handle(Packet packet) {
        // handle transmission file packet
        final TransmissionFilePacket transmissionFile = (TransmissionFilePacket) packet;
        // Rejected chunks leave the cache untouched; names such as a/b, .. or a\b fail
        // isPlainFileName, so a chunk can only target a single entry in the store's folder.
        if (transmissionFile.getFileName() == null || transmissionFile.getFileName().isEmpty()
                || !isPlainFileName(transmissionFile.getFileName())
                || transmissionFile.getFileData() == null || transmissionFile.getFileData().length == 0) {
            release(transmissionFile);
            return;
        }

        // The cache holds one open file per name across calls, so chunks with the same name go to
        // the same file until the last chunk or an error removes the entry.
        LinkedHashMap<String, RandomAccessFile> files = FileStore.cache;
        Log.e("DownloadUtil", String.valueOf(transmissionFile.getCurrentPacket()));
        RandomAccessFile file = files.get(transmissionFile.getFileName());
        try {
            // Only the first chunk seen for a name opens the file and fires downloadStart;
            // openFile is given that chunk's start position, type and total length.
            if (file == null) {
                file = FileStore.openFile(transmissionFile.getFileName(),
                        transmissionFile.getStartPosition(),
                        transmissionFile.getFileType(), transmissionFile.getFileLength());
                files.put(transmissionFile.getFileName(), file);

                final String startPath = FileStore.resolvePath(transmissionFile.getFileName(),
                        transmissionFile.getFileType());
                for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                    listener.downloadStart(
                            transmissionFile.getFileType(),
                            transmissionFile.getFileId(),
                            transmissionFile.getFileName(),
                            transmissionFile.getIdentifier(),
                            startPath
                    );
                }
            }
            // Each chunk carries its own absolute offset, so chunks are placed by position rather
            // than by arrival order.
            file.seek(transmissionFile.getStartPosition());
            file.write(transmissionFile.getFileData());

            // A chunk is final when its current packet number equals the packet count, for example
            // 5 of 5; the file is closed and dropped from the cache before it is hashed.
            if (transmissionFile.getCurrentPacket() == transmissionFile.getPacketCount()) {
                closeFile(file, transmissionFile.getFileName(), files);
            }

            if (transmissionFile.getCurrentPacket() == transmissionFile.getPacketCount()) {
                // file download complete
                // check MD5 to make sure file integrity
                final String path = FileStore.resolvePath(transmissionFile.getFileName(),
                        transmissionFile.getFileType());
                byte[] remoteMd5 = transmissionFile.getMd5();
                byte[] fileMd5 = FileUtils.computeMd5(path);
                // A null hash becomes an empty array, which gives an empty hex string, so a file
                // that cannot be hashed never matches a non-empty remote MD5.
                if (fileMd5 == null) fileMd5 = new byte[0];
                // convert to string to compare
                StringBuilder fileMd5String = new StringBuilder();
                for (byte b : fileMd5) {
                    // two lowercase hex digits per byte, taken as unsigned
                    fileMd5String.append(String.format("%02x", b & 0xFF));
                }

                StringBuilder remoteMd5String = new StringBuilder();
                for (byte b : remoteMd5) {
                    remoteMd5String.append(String.format("%02x", b & 0xFF));
                }

                // Both digests are compared as lowercase hex text; for example, the bytes 0x0A and
                // 0xFF give 0aff on each side.
                final boolean md5Same = fileMd5String.toString().equals(
                        remoteMd5String.toString()
                );

                for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                    listener.downloadComplete(
                            transmissionFile.getFileType(),
                            transmissionFile.getFileId(),
                            transmissionFile.getFileName(),
                            transmissionFile.getIdentifier(),
                            path,
                            md5Same
                    );
                }

                // send transmission finish packet to remote
                final TransmissionFinishPacket finishPacket = new TransmissionFinishPacket(
                        transmissionFile.getFileType(),
                        transmissionFile.getFileId(),
                        md5Same ? 0 : 1,
                        2
                );
                // The third constructor argument above is 0 when the hashes match and 1 otherwise.
                TransmissionChannel.INSTANCE.send(finishPacket);
            } else {
                // calculate transmission progress percent
                int progress = (int) ((float) transmissionFile.getCurrentPacket()
                        / transmissionFile.getPacketCount() * 100);
                // Progress above is the float ratio times 100, cut to an int: chunk 1 of 3 gives
                // 33 and chunk 2 of 3 gives 66, and the final chunk takes the other branch, so 100
                // is never reported here.
                long fileId = transmissionFile.getFileId();
                // receive transmission progress percent
                for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                    listener.downloading(transmissionFile.getFileType(), fileId, progress);
                }
            }
        } catch (Exception e) {
            // transmission error, post transmission error
            closeFile(file, transmissionFile.getFileName(), files);
            // If the failure came before the file was opened, file is null; closeFile still
            // removes the name, and the failed close is caught inside it.
            String message = e.getMessage();
            // post transmission error to local
            for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                listener.onError(ErrorCode.DOWNLOAD_ERROR, message);
            }

            ThreadPoolExecutor executor = TransmissionExecutor.instance;
            // The status task with argument 1 is queued on the shared transmission executor
            // instead of running on the receiving thread.
            executor.execute(new FileTransmissionStatusTask(1));
        } finally {
            // Every accepted chunk reaches recycleBuffers, on a normal chunk, the final chunk or
            // an error alike; rejected chunks give their arrays back through release instead.
            FileStore.recycleBuffers(transmissionFile);
        }
    }

    /**
     * The cache entry is removed before close, so even if close throws, the next chunk with that
     * name opens a fresh file; exceptions are only printed.
     */
    private void closeFile(final RandomAccessFile file, final String fileName,
                           LinkedHashMap<String, RandomAccessFile> files) {
        try {
            files.remove(fileName);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a bare name: File.getName must return it unchanged, so it has no forward
     * slash, and it may not be . or .. or contain a backslash.
     */
    private static boolean isPlainFileName(final String fileName) {
        return new File(fileName).getName().equals(fileName)
                && !".".equals(fileName) && !"..".equals(fileName)
                && fileName.indexOf('\\') < 0;
    }

    /**
     * Returns the data and MD5 arrays to the shared pool and nulls both fields, so a rejected
     * packet keeps no pooled array; either field may already be null.
     */
    private void release(final TransmissionFilePacket packet) {
        final BufferPool pool = BufferPool.instance;
        if (packet.getFileData() != null) {
            pool.release(packet.getFileData());
            packet.setFileData(null);
        }
        if (packet.getMd5() != null) {
            pool.release(packet.getMd5());
            packet.setMd5(null);
        }
    }
}
