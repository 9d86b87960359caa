/*
 * Small file helpers: an MD5 digest streamed from disk, and a numeric category taken from the file
 * extension.
 */
package welrovik;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Set;

public abstract class FileUtils {

    // 计算MD5
    public static byte[] computeMd5(String filePath) {
        try {
            // Reads in 16 KiB chunks so a large file is never loaded whole; the digest is 16
            // bytes.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(filePath)) {
                byte[] buffer = new byte[16 * 1024];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, length);
                }
            }
            return digest.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as a missing file, is printed and yields null, so callers must check
        // the result.
        return null;
    }

    public static int getFileType(String fileName) {
        Set<String> imageExtensions = Set.of(".jpg", ".png", ".gif", ".bmp", ".tiff", ".webp");
        Set<String> videoExtensions = Set.of(".mp4", ".avi", ".mkv", ".mov", ".flv", ".webm");
        Set<String> audioExtensions = Set.of(".mp3", ".wav", ".aac", ".flac", ".ogg", ".m4a");
        Set<String> documentExtensions = Set.of(".log", ".txt", ".json", ".xml", ".csv");
        Set<String> imgFileExtensions = Set.of(".zip", ".tar", ".img", ".bin", ".pkg");
        Set<String> packExtensions = Set.of(".pack");
        // Null names and names without a dot are category 0.
        if (fileName == null || !fileName.contains("."))
            return 0;
        // Only the text from the last dot counts, lowercased: "A.JPG" gives ".jpg" and 1,
        // "x.tar.gz" gives ".gz" and 0, and "photo." gives "." and 0.
        String ext = fileName.substring(fileName.lastIndexOf("."));
        ext = ext.toLowerCase();
        if (imageExtensions.contains(ext)) {
            return 1;
        } else if (videoExtensions.contains(ext)) {
            return 2;
        } else if (audioExtensions.contains(ext)) {
            return 3;
        } else if (documentExtensions.contains(ext)) {
            return 4;
        } else if (imgFileExtensions.contains(ext)) {
            // Code 5 covers .zip, .tar, .img, .bin and .pkg; .pack alone is 6.
            return 5;
        } else if (packExtensions.contains(ext)) {
            return 6;
        } else {
            return 0;
        }
    }
}
