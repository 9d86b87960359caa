/*
 * Runs outgoing commands one at a time on a single worker thread. Callers add Cmd objects to the
 * shared queue, and run polls them while holding this object's monitor. Before a command reaches
 * send, run pauses for 200 ms if the command's id is missing from the packet filter. send turns
 * the command into packets with an encoder chosen by version and pushes them through a sender
 * cached per server type. On an empty queue the loop waits on this object, and release ends the
 * loop by clearing running and interrupting the thread.
 */
package dispatch;

import obdetia.BasicHeaderEncoder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.looper.encoder.IEncoder;
import com.lanbevel.sxaiglasses.looper.sender.ISender;

import vallelor.SinglePacketFilter;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import pritatix.LogUtil;

public final class CmdSendThread extends Thread {
    /**
     * This lock-free queue lets adds and removeByServerType proceed without taking this object's
     * monitor, which the worker holds while sending.
     */
    public final ConcurrentLinkedQueue<Cmd> queue = new ConcurrentLinkedQueue<>();

    /**
     * This is the loop condition, and release sets it to false. The loop rechecks it only after
     * the current command, sleep or wait finishes or is interrupted.
     */
    public boolean running = true;
    /**
     * Set to 1 while a command is being handled and to 2 just before the worker waits on an empty
     * queue.
     */
    public int state = 1;

    static {
        new CmdSendThread();
    }

    public final void release() {
        try {
            this.running = false;
            // The interrupt breaks a pending wait or the 200 ms sleep with InterruptedException.
            // run logs it, rechecks running and exits.
            interrupt();
        } catch (Exception e) {
            LogUtil.logInfo("msg post thread release fail:" + e.getMessage());
        }
    }

    @Override
    public final void run() {
        while (this.running) {
            try {
                // wait must be called while holding this monitor, or it throws
                // IllegalMonitorStateException.
                synchronized (this) {
                    Cmd cmd = this.queue.poll();
                    if (cmd != null) {
                        this.state = 1;
                        SinglePacketFilter singlePacketFilter = sendconfig.BleSendConfig.INSTANCE.packetFilter;
                        int cmdId = cmd.getCmdId();
                        // commands not listed in the filter are spaced out before sending
                        if (!singlePacketFilter.cmds.contains(cmdId)) {
                            Thread.sleep(200L);
                        }
                        // send runs with the monitor still held, so any code synchronizing on this
                        // thread object blocks until every packet of the command has gone out.
                        send(cmd);
                    } else {
                        this.state = 2;
                        // wait releases the monitor and resumes only on notify for this same
                        // object or on an interrupt. After waking, the loop simply polls again.
                        wait();
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so a failed send or an interrupt ends the thread only
                // once running is false.
                LogUtil.logInfo("msg post thread run fail:" + e.getMessage());
            }
        }
    }

    public final void removeByServerType(int serverType) {
        // Removes only commands still queued. A command the worker has already polled is sent
        // regardless.
        this.queue.removeIf(new Predicate<Cmd>() {
            @Override
            public final boolean test(Cmd cmd) {
                return cmd.getServerType() == serverType;
            }
        });
    }

    /**
     * The server type picks the sender and the version picks the encoder: 1 uses
     * ExtendedHeaderEncoder, 2 uses BasicHeaderEncoder, and any other version is logged and dropped.
     * Senders are created once per server type and cached. Unknown types get no sender and are not
     * cached.
     */
    public static void send(Cmd cmd) {
        ISender sender;
        int serverType = cmd.getServerType();
        int version = cmd.getVersion();
        // Encoders are built fresh for every call and never cached, unlike senders.
        IEncoder encoder = null;
        if (version != 1) {
            if (version == 2) {
                encoder = new BasicHeaderEncoder();
            }
        } else {
            encoder = new obdetia.ExtendedHeaderEncoder();
        }
        cache.SenderCache senderCache = cache.SenderCache.INSTANCE;
        ISender iSender = senderCache.senders.get(serverType);
        if (iSender == null) {
            if (serverType == ServerTypeEnum.BLUETOOTH.value) {
                sender = new elteren.BluetoothSender();
            } else if (serverType == ServerTypeEnum.SPP.value) {
                sender = new elteren.SppSender();
            } else if (serverType == ServerTypeEnum.COC.value) {
                sender = new elteren.CocSender();
            } else {
                sender = null;
            }
            if (sender != null) {
                senderCache.senders.put(serverType, sender);
                iSender = sender;
            } else {
                iSender = null;
            }
        }
        if (encoder == null || iSender == null) {
            LogUtil.logInfo("sender or encoder == null");
            return;
        }
        // Each list element is one packet as a byte array, and the packets are sent in list order.
        List encodeData = encoder.encode(cmd);
        if (encodeData == null || encodeData.isEmpty()) {
            LogUtil.logInfo("encode cmd fail");
            return;
        }
        // The logged time covers every packet attempted, including a run cut short by a failed
        // send.
        long startTime = System.currentTimeMillis();
        Iterator it = encodeData.iterator();
        // stops at the first packet the sender fails to send
        while (it.hasNext() && iSender.sendMsg(cmd, (byte[]) it.next())) {
        }
        LogUtil.logInfo("send msg totoal time: " + (System.currentTimeMillis() - startTime));
    }
}
