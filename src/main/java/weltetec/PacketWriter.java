package weltetec;

import com.lanbevel.wifi.transmission.netty.packet.Packet;

import io.netty.buffer.ByteBuf;

/**
 * 数据包写入器
 */
public interface PacketWriter {
    /**
     * 写入数据包到字节数组
     * @param byteBuf 字节数组容器
     * @param packet 数据包
     */
    void write(ByteBuf byteBuf, Packet packet);
}
