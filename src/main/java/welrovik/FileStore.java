/*
 * Opens destination files for received transfers and returns packet buffers to BufferPool.
 * openFile resolves the name under the pack directory for type 5, or the file directory otherwise.
 * It refuses names that escape that directory and returns a RandomAccessFile sized to the full
 * length, which the caller must close.
 */
package welrovik;

import com.lanbevel.wifi.transmission.netty.packet.TransmissionFilePacket;

import config.Constants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;

public abstract class FileStore {

    public final static LinkedHashMap cache = new LinkedHashMap<>();

    public static RandomAccessFile openFile(String fileName, long start, int type, long fileLength) throws IOException {
        String path = resolvePath(fileName, type);
        File file = new File(path);
        String basePath = new File((type == 5 ? Constants.packDirectory : Constants.fileDirectory) + File.separator)
                .getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // Canonical paths resolve "..", so a name like "../x" lands outside basePath and is
        // refused; the trailing separator keeps a sibling directory that shares the prefix from
        // passing.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // Offset 0 means a fresh transfer, so any old file is removed; later offsets reopen the
        // existing file.
        if (file.exists() && start == 0) {
            file.delete();
        }
        file.createNewFile();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Presizing lets pieces be written at any offset, in any order.
        raf.setLength(fileLength);
        return raf;
    }

    public static String resolvePath(String fileName, int type) {
        String packPath;
        if (type == 5) packPath = Constants.packDirectory;
        else packPath = Constants.fileDirectory;
        return packPath + File.separator + fileName;
    }

    /**
     * Both arrays go back to the pool and are cleared from the packet; release ignores arrays
     * whose length differs from the block size.
     */
    public static void recycleBuffers(TransmissionFilePacket packet) {
        BufferPool bufferPool = BufferPool.instance;
        if (packet.getFileData() != null) {
            bufferPool.release(packet.getFileData());
            packet.setFileData(null);
        }
        if (packet.getMd5() != null) {
            bufferPool.release(packet.getMd5()); // 自动判断是否需要回收
            packet.setMd5(null);
        }
    }
}
