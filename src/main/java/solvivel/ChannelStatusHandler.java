/*
 * Netty handler that turns channel lifecycle events into status reports on the shared
 * TransmissionChannel and screens incoming packets before passing them on. Activation records the
 * socket on the current connection and reports ACTIVE. Close, errors and all-idle timeouts report
 * INACTIVE, ERROR and IDLE with the local and remote addresses. Packets with a wrong header or a
 * crc8 of -1 are logged, queue a FileTransmissionStatusTask(1) and are dropped. Writability
 * changes toggle auto-read and set the shared backpressure flag.
 */
package solvivel;

import android.util.Log;

import com.lanbevel.wifi.transmission.data.ChannelStatusEnum;
import com.lanbevel.wifi.transmission.netty.packet.Packet;

import com.lanbevel.wifi.transmission.task.job.FileTransmissionStatusTask;

import mivino.TransmissionFutureListener;
import obdatec.TransmissionChannel;
import welrovik.Protocol;
import welrovik.WifiLogger;

import executor.TransmissionExecutor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 连接状态监听器
 */
public final class ChannelStatusHandler extends ChannelDuplexHandler {
    @Override
    public final void channelActive(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        //通知长连接连接成功
        TransmissionChannel manager = TransmissionChannel.INSTANCE;
        // The channel is stored only if a connection object already exists; the ACTIVE status
        // below is reported either way.
        TransmissionFutureListener client = manager.connection;
        if (client != null) {
            client.channel = (NioSocketChannel) channel;
        }

        //主动触发HOOK回调
        manager.updateStatus(ChannelStatusEnum.ACTIVE, channel.localAddress().toString(), channel.remoteAddress().toString(), null);
    }

    @Override
    public final void channelInactive(ChannelHandlerContext ctx) {
        //关闭连接
        ctx.close();
        //HOOK回调
        Channel channel = ctx.channel();
        // The channel is closed first, then INACTIVE is reported; the event is not passed further
        // down the pipeline.
        TransmissionChannel.INSTANCE.updateStatus(ChannelStatusEnum.INACTIVE, channel.localAddress().toString(), channel.remoteAddress().toString(), null);
    }

    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        //检查数据包
        Packet packet = (Packet)obj;
        byte[] head = packet.getHeaders();
        // Compared byte for byte with Protocol.BT_PREFIX; a mismatching packet is never forwarded,
        // so later handlers see only packets with the expected header.
        if (!Arrays.equals(Protocol.BT_PREFIX, head)) {
            String msg = "packet head error";
            Log.e("WifiTransmission", msg);
            WifiLogger.log("ERROR", msg);
            ThreadPoolExecutor executor = TransmissionExecutor.instance;
            executor.execute(new FileTransmissionStatusTask(1));
            return;
        }
        // Same handling as a header failure: log, queue the status task on the transmission
        // executor, and stop.
        if (packet.getCrc8() == -1) {
            String msg = "packet crc8 error";
            Log.e("WifiTransmission", msg);
            WifiLogger.log("ERROR", msg);
            ThreadPoolExecutor executor = TransmissionExecutor.instance;
            executor.execute(new FileTransmissionStatusTask(1));
            return;
        }
        //未成功调用connected，手动调用
        if (!TransmissionChannel.INSTANCE.isConnected()) {
            // Covers reads that arrive while the channel is not marked connected, so the
            // connection gets its channel and ACTIVE is reported before the packet moves on.
            this.channelActive(ctx);
        }
        //调用其他handler
        super.channelRead(ctx, obj);
    }

    @Override
    public final void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        //发包触发
        super.channelReadComplete(ctx);
        // Flushing after the read batch sends anything that handlers wrote during channelRead.
        ctx.flush();
    }

    @Override
    public final void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        //状态变更
        //当 channel 的可写状态变化时更改自动读的属性：不可写时关掉 auto read，恢复可写时再把 auto read 打开
        Channel channel = ctx.channel();
        // Pausing reads while the outbound buffer is over its high mark keeps inbound data from
        // producing more writes; reads resume once it drains.
        channel.config().setAutoRead(channel.isWritable());

        //更新写入状态为不可写
        boolean busy = !channel.isWritable() && channel.isActive();
        // True only when the channel is both active and unwritable; the public flag lets senders
        // check for backpressure.
        TransmissionChannel.INSTANCE.backpressure = busy;
        if (busy) {
            WriteBufferWaterMark writeBufferWaterMark = channel.config().getOption(ChannelOption.WRITE_BUFFER_WATER_MARK);
            String error = "on busy high=" + writeBufferWaterMark.high() + ", low=" + writeBufferWaterMark.low()+ ", unwritable=" + channel.bytesBeforeUnwritable() + ", writable=" + channel.bytesBeforeWritable();
            Log.e("WifiTransmission", error);
            WifiLogger.log("ERROR", error);
        }

        super.channelWritabilityChanged(ctx);
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable error) {
        //异常
        //关闭连接
        ctx.close();
        //HOOK回调
        Channel channel = ctx.channel();
        // ERROR carries the throwable's message and is reported after closing; like
        // channelInactive, the exception is not propagated.
        TransmissionChannel.INSTANCE.updateStatus(ChannelStatusEnum.ERROR, channel.localAddress().toString(), channel.remoteAddress().toString(), error.getMessage());
    }

    @Override
    public final void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
        //心跳检测
        super.userEventTriggered(ctx, event);
        if (event instanceof IdleStateEvent && ((IdleStateEvent) event).state() == IdleState.ALL_IDLE) {
            //检查发包缓冲区，如果没有数据包，则回调
            Channel channel = ctx.channel();
            // IDLE is reported only when nothing is queued to send, so a channel that is still
            // flushing is not treated as idle.
            boolean noWrite = channel.unsafe().outboundBuffer().isEmpty();
            if (noWrite) {
                TransmissionChannel.INSTANCE.updateStatus(ChannelStatusEnum.IDLE, channel.localAddress().toString(), channel.remoteAddress().toString(), null);
            }
        }
    }
}
