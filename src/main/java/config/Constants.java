package config;

/**
 * Where received files are stored (set by WifiTransmissionSdk.init) and the length of the pooled
 * chunk arrays.
 */
public abstract class Constants {
    /** Length of the arrays in welrovik.BufferPool: the chunk size a TransmissionFile sends by default. */
    public static int DEFAULT_BLOCK_SIZE = TransmissionConstants.DEFAULT_BUFFER_SIZE;

    /** Folder for received files of type 5 (zip, tar, img, bin, pkg). */
    public static String packDirectory;

    /** Folder for every other received file. */
    public static String fileDirectory;
}
