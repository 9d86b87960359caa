/*
 * Gives callers one method per media-transfer command. Each method builds a request through
 * BaseServiceWorker with the matching command id and an optional payload. Calls without an
 * argument send null, and calls that carry a number encode it with int2Bytes. The declared result
 * types follow the holders; for example, exportMediaDataToPhone yields the MediaData built by
 * ExportMediaDataTaskHolder.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.mediatransmission.data.ExportMediaDataMessage;
import com.lanbevel.sxaiglasses.services.mediatransmission.data.MediaTransmissionCmdEnum;

public class MediaTransmissionWorker extends BaseServiceWorker {

    public IRequest<ExportMediaDataMessage.MediaData> exportMediaDataToPhone() {
        return createRequest(MediaTransmissionCmdEnum.EXPORT_MEDIA_DATA_TO_PHONE.cmdId, null);
    }

    /**
     * Uses a subscription rather than a one-off request, so single-export events arriving on this
     * id reach the caller; replyExportSingleMediaResult later answers on the same id.
     */
    public IRequest<Boolean> subscribeExportSingleMediaDataToPhone() {
        return createSubscribeDataRequest(MediaTransmissionCmdEnum.EXPORT_SINGLE_MEDIA_DATA_TO_PHONE.cmdId);
    }

    public IRequest<Boolean> deleteMediaDataList() {
        return createRequest(MediaTransmissionCmdEnum.DELETE_MEDIA_DATA_LIST.cmdId, null);
    }

    /**
     * Shares its cmdId with the subscription above; code is meant to be an
     * ExportSingleMediaResultEnum code, such as 0 for SUCCESS.
     */
    public IRequest<Integer> replyExportSingleMediaResult(int code) {
        return createRequest(MediaTransmissionCmdEnum.EXPORT_SINGLE_MEDIA_DATA_TO_PHONE.cmdId, int2Bytes(code));
    }

    public IRequest<Integer> queryDeleteMediaAfterExport() {
        return createRequest(MediaTransmissionCmdEnum.QUERY_DELETE_MEDIA_AFTER_EXPORT.cmdId, null);
    }

    public IRequest<Integer> setDeleteMediaAfterExport(int delete) {
        return createRequest(MediaTransmissionCmdEnum.SET_DELETE_MEDIA_AFTER_EXPORT.cmdId, int2Bytes(delete));
    }
}
