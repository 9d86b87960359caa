/*
 * Routes each inbound Packet to the PacketHandler registered under its command id in the shared
 * handler set.
 */
package solvivel;

import com.lanbevel.wifi.transmission.netty.packet.Packet;

import dispatch.TransferHandlerSet;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import packet.PacketHandler;

/**
 * 数据包分发
 */
public final class PacketDispatcher extends ChannelDuplexHandler {
    public final TransferHandlerSet handlers = new TransferHandlerSet();

    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object obj) {
        Packet packet = (Packet)obj;
        PacketHandler handler = (PacketHandler) this.handlers.handlers.get(packet.getCmdId());

        // Packets with no registered handler are silently dropped, and the read is never forwarded
        // further.
        if (handler != null) {
            handler.handle(packet);
        }
    }
}
