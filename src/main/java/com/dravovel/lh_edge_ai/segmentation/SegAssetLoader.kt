package com.dravovel.lh_edge_ai.segmentation

import android.content.Context
import java.io.File

/**
 * 读取 Dart 传入的模型：文件路径直接读取，否则按 Flutter 资源 key 从应用 assets 读取。
 */
object SegAssetLoader {
    fun load(context: Context, modelPath: String): ByteArray {
        val file = File(modelPath)
        if (file.isFile) {
            return file.readBytes()
        }
        return context.assets.open("flutter_assets/$modelPath").use { it.readBytes() }
    }
}
