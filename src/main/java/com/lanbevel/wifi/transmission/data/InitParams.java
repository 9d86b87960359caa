/*
 * Holds fixed settings for the transfer layer: the download directory, the port, the number of
 * data threads, the send buffer size and a flag for the older protocol. The values are gathered on
 * the mutable nested Builder and copied into final fields when build is called. Changes made to
 * the builder afterwards do not reach an InitParams that was already built.
 */
package com.lanbevel.wifi.transmission.data;

import java.io.Serializable;

/**
 * @description: 设置类
 */
public class InitParams implements Serializable {
    //下载文件路径
    private final String downloadDir;   //下载目录
    //传输端口
    private final int port;
    //数据传输线程数量
    private final int threadCount;
    //发送缓存大小
    private final int bufferSize;
    //是否使用老版本协议
    private final boolean useOldAgreement;

    /**
     * This constructor is private, so Builder.build is the only way to create an instance.
     */
    private InitParams(Builder builder) {
        this.downloadDir =builder.downloadDir   ;
        this.port = builder.port;
        this.threadCount = builder.threadCount;
        this.bufferSize = builder.bufferSize;
        this.useOldAgreement  = builder.useOldAgreement ;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public int getPort() {
        return port;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public boolean isUseOldAgreement() {
        return useOldAgreement;
    }

    /**
     * Nothing is validated here. A setter that is never called leaves its field at the Java
     * default: port, threadCount and bufferSize stay 0, downloadDir stays null and useOldAgreement
     * stays false.
     */
    public static class Builder  implements Serializable {

        //下载文件路径
        private String downloadDir;
        //传输端口
        private int port;
        //数据传输线程数量
        private  int threadCount ;
        //发送缓存大小
        private int bufferSize ;
        //是否使用老版本协议
        private boolean useOldAgreement   ;


        public Builder setDownloadDir(String downloadDir) {
            this.downloadDir = downloadDir;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder useOldAgreement(boolean useOldAgreement){
            this.useOldAgreement = useOldAgreement ;
            return  this ;
        }

        /**
         * Each call creates a new InitParams from the builder's current values, so one builder can
         * produce several instances.
         */
        public InitParams build() {
            return new InitParams(this);
        }
    }
}
