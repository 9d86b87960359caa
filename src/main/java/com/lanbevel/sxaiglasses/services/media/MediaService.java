/*
 * Registers the media service: it names the MEDIA service type, builds the MediaServiceWorker and
 * a MediaRegistry task adapter, and declares five command id blocks through getCmdRoutes.
 */
package com.lanbevel.sxaiglasses.services.media;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.media.worker.MediaServiceWorker;

import java.util.Arrays;
import java.util.List;

import k.MediaRegistry;

import lorradex.IntPair;

/**
 * 媒体服务，负责媒体相关的功能
 * 包括：
 * 音频录制、播放和文件管理
 * 视频录制和文件管理
 * 照片拍摄和文件管理
 * 服务即时媒体流
 */
public class MediaService extends BaseService<MediaServiceWorker> {

    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new MediaRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // In hex the blocks are 0x10D0–0x10EF, 0x3000–0x301F, 0x3020–0x303F, 0x3040–0x305F and
        // 0x3080–0x308F, in the same group order as MediaCmdEnum. Arrays.asList returns a
        // fixed-size list, so callers cannot add routes to it.
        return Arrays.asList(new IntPair[]{
                // 全局媒体设置：录制视频的最大限制时间、音量调节、音频模式
                new IntPair(4304, 4335),
                // 图片管理
                new IntPair(12288, 12319),
                // 视频文件管理
                new IntPair(12320, 12351),
                // 音频文件管理、即时媒体流
                new IntPair(12352, 12383),
                new IntPair(12416, 12431)
        });
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.MEDIA;
    }

    @Override
    public MediaServiceWorker buildWorker() {
        return new MediaServiceWorker();
    }
}
