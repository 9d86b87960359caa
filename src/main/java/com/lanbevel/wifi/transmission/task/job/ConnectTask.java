/*
 * Opens a client TCP connection to one address on the configured port and keeps the calling thread
 * blocked for the whole life of that connection. run first waits 1.5 seconds. It then builds a
 * Netty event loop group, records it in a fresh DefaultTransmissionListener's groups, and passes
 * that listener to ClientPipelineInitializer so the pipeline handlers share it. A failed connect,
 * or any error while waiting, is reported to TransmissionChannel.INSTANCE as ERROR with the
 * exception message, and the group is shut down however run ends.
 */
package com.lanbevel.wifi.transmission.task.job;

import com.lanbevel.wifi.transmission.data.ChannelStatusEnum;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetAddress;
import java.util.concurrent.Executors;

import mivino.ClientPipelineInitializer;
import mivino.DefaultTransmissionListener;
import obdatec.TransmissionChannel;
import transfer.TransmissionConfig;

public final class ConnectTask implements Runnable {

    public final InetAddress address;

    public ConnectTask(InetAddress address) {
        this.address = address;
    }


    @Override
    public final void run() {
        try {
            // An interrupt during this pause is only printed, and the connect still goes ahead.
            Thread.sleep(1500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DefaultTransmissionListener client = new DefaultTransmissionListener();
        int port = TransmissionConfig.port;
        EventLoopGroup group = new NioEventLoopGroup(TransmissionConfig.threadCount, Executors.newCachedThreadPool());
        client.groups.add(group);
        try {
            int bufferSize = TransmissionConfig.bufferSize;
            // The low and high write water marks are half and double the configured buffer size,
            // e.g. 8192 gives 4096 and 16384.
            WriteBufferWaterMark mark = new WriteBufferWaterMark(bufferSize / 2, bufferSize * 2);
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                    .option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE)
                    .option(ChannelOption.SO_RCVBUF, TransmissionConfig.bufferSize * 2)
                    .option(ChannelOption.SO_SNDBUF, TransmissionConfig.bufferSize * 2)
                    .option(ChannelOption.WRITE_BUFFER_WATER_MARK, mark)
                    .handler(new ClientPipelineInitializer(client));
            // The first sync waits for the connect to finish; the second blocks this thread until
            // the channel is closed.
            bootstrap.connect(address, port).sync().channel().closeFuture().sync();
        } catch (Exception e) {
            // Only the exception message is passed on; the two null arguments leave the other
            // status fields empty.
            TransmissionChannel.INSTANCE.updateStatus(ChannelStatusEnum.ERROR, null, null, e.getMessage());
        } finally {
            group.shutdownGracefully();
        }
    }

}
