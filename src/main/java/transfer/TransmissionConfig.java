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
}
