package mivino;

import ixmenia.FrameDecoder;
import ixmenia.PacketDecoder;
import ixmenia.PacketEncoder;

import transfer.TransmissionConfig;

import solvivel.ChannelStatusHandler;
import solvivel.PacketDispatcher;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.flush.FlushConsolidationHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public final class ClientPipelineInitializer extends ChannelInitializer {
    public final DefaultTransmissionListener listener;

    public ClientPipelineInitializer(DefaultTransmissionListener defaultTransmissionListener) {
        this.listener = defaultTransmissionListener;
    }

    @Override
    public final void initChannel(Channel channel) {
        NioSocketChannel nioSocketChannel = (NioSocketChannel) channel;
        this.listener.channel = nioSocketChannel;
        if (TransmissionConfig.useFraming) {
            nioSocketChannel.pipeline().addLast(new IdleStateHandler(10, 10, 10, TimeUnit.SECONDS)).addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4)).addLast(new LengthFieldPrepender(4)).addLast(new FlushConsolidationHandler(256, true)).addLast(new PacketDecoder()).addLast(new FrameDecoder()).addLast(new ChannelStatusHandler()).addLast(new PacketDispatcher());
        } else {
            nioSocketChannel.pipeline().addLast(new IdleStateHandler(10, 10, 10, TimeUnit.SECONDS)).addLast(new FlushConsolidationHandler(256, true)).addLast(new PacketEncoder()).addLast(new FrameDecoder()).addLast(new ChannelStatusHandler()).addLast(new PacketDispatcher());
        }
    }
}
