package com.dravovel.lh_edge_ai.segmentation

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 原生后处理共用的直接缓冲区（本机字节序）：模型 logits 输出、逐像素类别与置信度。
 */
class NativeLogitsBuffers {
    val logits: ByteBuffer = direct(16 * 448 * 448 * 4)
    val labels: ByteBuffer = direct(448 * 448)
    val scores: ByteBuffer = direct(448 * 448 * 4)

    private fun direct(size: Int): ByteBuffer =
        ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
}
