/*
 * Singleton that owns the current socket connection to the peer and its published status, and
 * passes status changes and send failures to the listeners in TransmissionListenerHolder.
 * updateStatus replaces the status and notifies; isConnected counts ACTIVE and IDLE as connected;
 * send writes a Packet through the Netty channel, blocking while its outbound buffer is not
 * writable; disconnect tears down the channel and event loop groups and publishes CLOSE. send
 * needs both a non-null connection and a connected status before it writes.
 */
package obdatec;

import android.util.Log;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.ChannelStatusData;
import com.lanbevel.wifi.transmission.data.ChannelStatusEnum;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.netty.packet.Packet;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import mivino.IdleConnection;
import mivino.TransmissionFutureListener;
import welrovik.WifiLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

public final class TransmissionChannel {
    public static final TransmissionChannel INSTANCE = new TransmissionChannel();
    /**
     * Wrapper whose channel is the Netty socket and whose groups are the event loop groups that
     * disconnect shuts down; null means no connection, which send reports as not connected.
     */
    public TransmissionFutureListener connection;
    /**
     * Last published status; null before the first updateStatus, which isConnected treats as
     * disconnected.
     */
    public ChannelStatusData status;
    /**
     * Set when send gives up waiting for a writable buffer; volatile so a value written by one
     * thread is seen by readers on others.
     */
    public volatile boolean backpressure = false;

    /**
     * The new status is stored before listeners are notified, so a listener that calls isConnected
     * sees it; backpressure is then cleared once the state is neither ACTIVE nor IDLE.
     */
    public final void updateStatus(ChannelStatusEnum statusEnum, String localIP, String remoteIP, String remoteName) {
        ChannelStatusData data = new ChannelStatusData(statusEnum, localIP, remoteIP, remoteName);
        this.status = data;
        for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
            listener.channelConnectStatusChange(data);
        }
        if (!isConnected()) {
            this.backpressure = false;
        }
    }

    /**
     * Returns true only for ACTIVE or IDLE; a null status, CLOSE or any other value gives false.
     */
    public final boolean isConnected() {
        ChannelStatusData channelStatusData = this.status;
        if (channelStatusData == null) {
            return false;
        }
        if (channelStatusData == null || channelStatusData.getStatus() != ChannelStatusEnum.ACTIVE) {
            ChannelStatusData channelStatusData2 = this.status;
            return channelStatusData2 != null && channelStatusData2.getStatus() == ChannelStatusEnum.IDLE;
        }
        return true;
    }

    /**
     * Returns true only when the packet was handed to Netty; the write's outcome arrives later in
     * connection, registered via addListener. Each false path informs listeners: SEND_ERROR when
     * unconnected or offline, onBackpressure(true) on buffer timeout.
     */
    public final boolean send(Packet datagramPacket) {
        TransmissionFutureListener channelConnection = this.connection;
        if (channelConnection == null) {
            String msg = datagramPacket.getCmdId() + ":send error: not connected";
            for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                listener.onError(ErrorCode.SEND_ERROR, msg);
            }
            Log.e("WifiTransmission", "write: socket is disconnected");
            WifiLogger.log("ERROR", "write: socket is disconnected");
            return false;
        }
        boolean connectStatus = INSTANCE.isConnected();
        // A non-null connection is not enough: the status must be ACTIVE or IDLE and the Netty
        // channel present, or the packet is rejected as offline.
        if (connectStatus && channelConnection.channel != null) {
            int i = 0;
            // wait up to 300 * 100 ms for the outbound buffer to drain
            while (channelConnection.channel.isActive() && !channelConnection.channel.isWritable()) {
                // Parks the calling thread, so send blocks. It gives up after the 301st 100 ms
                // park, roughly 30.1 s.
                LockSupport.parkNanos(100000000L);
                i++;
                if (i > 300) {
                    Log.v("WifiTransmission", "send data packet: buf can not writable");
                    WifiLogger.log("INFO", "send data packet: buf can not writable");
                    // Within this class, only updateStatus with a non-connected status clears this
                    // flag again.
                    INSTANCE.backpressure = true;
                    for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                        listener.onBackpressure(true);
                    }
                    return false;
                }
            }
            // The wait loop also ends if the channel turns inactive; in that case the write future
            // carries the failure to connection, which listens on it.
            channelConnection.channel.writeAndFlush(datagramPacket).addListener(channelConnection);
            // connectStatus is true on this path, so a queued write returns true.
            return connectStatus;
        }
        String msg = datagramPacket.getCmdId() + ":send error: offline";
        for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
            listener.onError(ErrorCode.SEND_ERROR, msg);
        }
        Log.e("WifiTransmission", "sendDataPacket: socket is disconnected");
        WifiLogger.log("ERROR", "sendDataPacket: socket is disconnected");
        return false;
    }

    /**
     * Does nothing when there is no connection or when it is an IdleConnection; otherwise it
     * closes the socket, shuts down each event loop group gracefully and publishes CLOSE with null
     * addresses, which also clears backpressure.
     */
    public final void disconnect() {
        TransmissionFutureListener channelConnection = this.connection;
        if (channelConnection != null) {
            if (!(channelConnection instanceof IdleConnection)) {
                NioSocketChannel channel = channelConnection.channel;
                if (channel != null) {
                    // Both disconnect and close return futures that are not awaited here.
                    channel.disconnect();
                    channelConnection.channel.close();
                }
                for (EventLoopGroup group : (ArrayList<EventLoopGroup>) channelConnection.groups) {
                    group.shutdownGracefully();
                }
                // Cleared before updateStatus, so listeners reacting to CLOSE already see no
                // connection, and send answers not connected.
                this.connection = null;
                updateStatus(ChannelStatusEnum.CLOSE, (String) null, (String) null, (String) null);
            }
        }
    }
}
