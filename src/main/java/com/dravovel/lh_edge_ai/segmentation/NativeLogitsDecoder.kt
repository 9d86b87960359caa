package com.dravovel.lh_edge_ai.segmentation

import java.nio.ByteBuffer

/**
 * 原生 logits 解码：对裁剪区域逐像素取 argmax 类别与 softmax 置信度，
 * 从偏移 0 起按 cropW x cropH 写入 labels 与 scores。
 * 仅当原生库加载成功时 [available] 为 true，否则使用 Kotlin 解码。
 */
object NativeLogitsDecoder {
    val available: Boolean = try {
        System.loadLibrary("lh_seg_postprocess")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }

    @JvmStatic
    external fun decode(
        logits: ByteBuffer,
        cropX: Int,
        cropY: Int,
        cropW: Int,
        cropH: Int,
        labels: ByteBuffer,
        scores: ByteBuffer
    )
}
