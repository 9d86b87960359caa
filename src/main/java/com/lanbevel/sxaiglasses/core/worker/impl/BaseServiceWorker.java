/*
 * Builds requests for service workers from a cmd id and a payload. Each builder creates a
 * BluetoothCmdRequest, or a SubscribeCmdRequest for subscriptions. It then calls send on it with
 * the id, the content, the chosen ServerTypeEnum value and a protocol version, and returns it. The
 * variants differ only in transport and in where the version comes from. The transport is
 * BLUETOOTH, COC, SPP, or an SPP/COC pick made at run time through the selector held by
 * BleSendConfig. The version is either SxConstants.PROTOCOL_VERSION_CODE or supplied by the
 * caller. Two byte helpers build payloads.
 */
package com.lanbevel.sxaiglasses.core.worker.impl;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.data.SxConstants;
import com.lanbevel.sxaiglasses.core.worker.IServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.looper.request.impl.BluetoothCmdRequest;
import com.lanbevel.sxaiglasses.looper.request.impl.SubscribeCmdRequest;

import kotlin.text.Charsets;

import sendconfig.BleSendConfig;

import com.lanbevel.sxaiglasses.core.runtime.TransportSelector;

public abstract class BaseServiceWorker implements IServiceWorker {

    /**
     * Transport is fixed to BLUETOOTH and version to the default protocol code; send runs before
     * the request is returned.
     */
    public <T> IRequest<T> createRequest(int cmdId, byte[] content) {
        int version = SxConstants.PROTOCOL_VERSION_CODE;
        ServerTypeEnum serverTypeEnum = ServerTypeEnum.BLUETOOTH;
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    public <T> IRequest<T> createRequestCoc(int cmdId, byte[] content) {
        int version = SxConstants.PROTOCOL_VERSION_CODE;
        ServerTypeEnum serverTypeEnum = ServerTypeEnum.COC;
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    public <T> IRequest<T> createRequestSpp(int cmdId, byte[] content) {
        int version = SxConstants.PROTOCOL_VERSION_CODE;
        ServerTypeEnum serverTypeEnum = ServerTypeEnum.SPP;
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    /**
     * Same as createRequest, but the caller's version replaces the default protocol code.
     */
    public <T> IRequest<T> createCustomVersionRequest(int cmdId, byte[] content, int version) {
        ServerTypeEnum serverTypeEnum = ServerTypeEnum.BLUETOOTH;
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    public <T> IRequest<T> createCustomVersionRequestCoc(int cmdId, byte[] content, int version) {
        ServerTypeEnum serverTypeEnum = ServerTypeEnum.COC;
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    public <T> IRequest<T> createCustomVersionRequestSpp(int cmdId, byte[] content, int version) {
        ServerTypeEnum serverTypeEnum = ServerTypeEnum.SPP;
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    /**
     * Subscriptions carry no payload, so null is passed as content; transport is BLUETOOTH with
     * the default version.
     */
    public <T> IRequest<T> createSubscribeDataRequest(int cmdId) {
        ServerTypeEnum serverTypeEnum = ServerTypeEnum.BLUETOOTH;
        SubscribeCmdRequest<T> request = new SubscribeCmdRequest<>();
        int version = SxConstants.PROTOCOL_VERSION_CODE;
        request.send(cmdId, null, serverTypeEnum.value, version);
        return request;
    }

    /**
     * Like createRequest, but SPP or COC is decided at call time by resolveSppOrCocServerType.
     */
    public <T> IRequest<T> createSppOrCocRequest(int cmdId, byte[] content) {
        int version = SxConstants.PROTOCOL_VERSION_CODE;
        ServerTypeEnum serverTypeEnum = resolveSppOrCocServerType();
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    public <T> IRequest<T> createSppOrCocCustomVersionRequest(int cmdId, byte[] content, int version) {
        ServerTypeEnum serverTypeEnum = resolveSppOrCocServerType();
        BluetoothCmdRequest<T> request = new BluetoothCmdRequest<>();
        request.send(cmdId, content, serverTypeEnum.value, version);
        return request;
    }

    /**
     * Asks the registered selector for SPP or COC, falling back to SPP when none is set or it gives none.
     */
    private static ServerTypeEnum resolveSppOrCocServerType() {
        // Read on each call, not cached, so a selector registered or replaced later applies to the
        // next request.
        TransportSelector selector = BleSendConfig.INSTANCE.serverSender;
        ServerTypeEnum serverTypeEnum;
        if (selector == null) {
            serverTypeEnum = ServerTypeEnum.SPP;
        } else {
            serverTypeEnum = selector.getSppOrCocServerType();
            if (serverTypeEnum == null) {
                serverTypeEnum = ServerTypeEnum.SPP;
            }
        }
        return serverTypeEnum;
    }

    /**
     * Keeps only the low 8 bits of each int: int2Bytes(1, 255, 256) gives bytes 0x01, 0xFF (-1)
     * and 0x00. An empty call gives an empty array.
     */
    public byte[] int2Bytes(int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        return bytes;
    }

    public byte[] string2Bytes(String content) {
        // Encodes as UTF-8 through Kotlin's Charsets; a null content throws NullPointerException.
        return content.getBytes(Charsets.UTF_8);
    }
}
