package mivino;

import ixmenia.PacketDecoder;
import codec.PacketEncoder;
import codec.PacketHandler;

import config.TransmissionConfig;

import solvivel.PacketDispatcher;
import handler.PacketReader;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.flush.FlushConsolidationHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public final class ServerPipelineInitializer extends ChannelInitializer {
    public final TransmissionServer server;

    public ServerPipelineInitializer(TransmissionServer transmissionServer) {
        this.server = transmissionServer;
    }

    @Override
    public final void initChannel(Channel channel) {
        NioSocketChannel nioSocketChannel = (NioSocketChannel) channel;
        this.server.channel = nioSocketChannel;
        if (TransmissionConfig.useFraming) {
            nioSocketChannel.pipeline().addLast(new IdleStateHandler(10, 10, 10, TimeUnit.SECONDS)).addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4)).addLast(new LengthFieldPrepender(4)).addLast(new FlushConsolidationHandler(256, true)).addLast(new PacketDecoder()).addLast(new PacketHandler()).addLast(new PacketReader()).addLast(new PacketDispatcher());
        } else {
            nioSocketChannel.pipeline().addLast(new IdleStateHandler(10, 10, 10, TimeUnit.SECONDS)).addLast(new FlushConsolidationHandler(256, true)).addLast(new PacketEncoder()).addLast(new PacketHandler()).addLast(new PacketReader()).addLast(new PacketDispatcher());
        }
    }
}
