package com.dravovel.agiapp.agi_app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import glassesdevice.GlassesDevice;

/**
 * The host's RFCOMM (SPP) and L2CAP (COC) sockets towards the glasses stand-in: a socket to the
 * glasses' address connects and carries the stream both ways; any other address is out of reach.
 */
@Implements(BluetoothSocket.class)
public class DeviceGlassesSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;

    private int type = -1;

    @Implementation
    @Override
    protected void connect() throws IOException {
        GlassesDevice glasses = DeviceGlassesGatt.GLASSES;
        BluetoothDevice device = socket.getRemoteDevice();
        if (device == null || !glasses.address.equals(device.getAddress())) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        super.connect();
        int link = socket.getConnectionType() == BluetoothSocket.TYPE_RFCOMM ? GlassesDevice.SPP : GlassesDevice.COC;
        type = link;
        OutputStream toPhone = getInputStreamFeeder();
        glasses.linkUp(link, bytes -> {
            try {
                toPhone.write(bytes);
                toPhone.flush();
            } catch (IOException ignored) {
                // the phone closed the socket
            }
        });
        InputStream fromPhone = getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (socket.isConnected()) {
                try {
                    int n = fromPhone.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    glasses.receive(link, Arrays.copyOf(buffer, n));
                } catch (IOException e) {
                    // the phone's writing thread ended; a later writer continues the pipe
                    pause();
                }
            }
            glasses.linkDown(link);
        }, "glasses-socket-" + link);
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (type >= 0) {
            DeviceGlassesGatt.GLASSES.linkDown(type);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
