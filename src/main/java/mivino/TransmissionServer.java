package mivino;

import com.lanbevel.wifi.transmission.data.ChannelStatusEnum;

import transfer.TransmissionConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.Executors;

import obdatec.TransmissionChannel;

public final class TransmissionServer extends TransmissionFutureListener {
    public final void start(int port) {
        NioEventLoopGroup bossGroup = new NioEventLoopGroup(1, Executors.newCachedThreadPool());
        NioEventLoopGroup workerGroup = new NioEventLoopGroup(TransmissionConfig.workerThreads, Executors.newCachedThreadPool());
        this.groups.add(bossGroup);
        this.groups.add(workerGroup);
        try {
            WriteBufferWaterMark writeBufferWaterMark = new WriteBufferWaterMark(TransmissionConfig.bufferSize / 2, TransmissionConfig.bufferSize * 2);
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).option(ChannelOption.SO_REUSEADDR, Boolean.TRUE).childOption(ChannelOption.TCP_NODELAY, Boolean.TRUE).childOption(ChannelOption.SO_RCVBUF, Integer.valueOf(TransmissionConfig.bufferSize * 2)).childOption(ChannelOption.SO_SNDBUF, Integer.valueOf(TransmissionConfig.bufferSize * 2)).childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, writeBufferWaterMark).option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT).childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT).childOption(ChannelOption.SO_KEEPALIVE, Boolean.TRUE).childOption(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(TransmissionConfig.bufferSize / 2, TransmissionConfig.bufferSize, TransmissionConfig.bufferSize * 2)).childHandler(new ServerPipelineInitializer(this));
            serverBootstrap.bind(port).addListener(future -> {
                if (!future.isSuccess()) {
                    TransmissionChannel.INSTANCE.updateStatus(ChannelStatusEnum.BIND_FAIL, null, null, null);
                }
            }).sync().channel().closeFuture().sync();
        } catch (Exception e) {
            TransmissionChannel.INSTANCE.updateStatus(ChannelStatusEnum.ERROR, null, null, e.getMessage());
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}
