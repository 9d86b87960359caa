package transfer;

/**
 * @description 文件传输 全局设置
 */
public abstract class TransmissionConfig {
    /**
     * 连接, 通用基础属性
     */
    /**
     * 是否传输
     */
    public static boolean enabled = false;

    /**
     * 网络域名
     */
    public static String hostName = "";

    /**
     * 网络端口
     */
    public static int port = 8855;

    /**
     * 身份校验识别码
     */
    public static String token = "";

    /**
     * 保存的路径
     */
    public static String savePath = "";

    /**
     * 异常连接断开后, 重试次数
     */
    public static int retryCount = 10;

    /**
     * 允许的最大文件大小
     */
    public static int maxFileSize = 5 * 1024 * 1024;

    /**
     * 客户端线程数 / 服务端工作线程数
     */
    public static int threadCount = 2;
    public static int workerThreads = 2;

    /**
     * Socket 缓冲区与写水位的基数（大于 0）
     */
    public static int bufferSize = 64 * 1024;

    /**
     * 任务线程池的最大线程数与队列容量（至少 2）
     */
    public static int capacity = 16;

    /**
     * 是否在包外再加 4 字节长度帧 / 是否使用老版本协议
     */
    public static boolean useFraming = false;
    public static boolean useOldAgreement = false;

    /**
     * 封面保存目录 / 外部存储根目录
     */
    public static String coverDir = "";
    public static String externalStorageDir = "";
}
