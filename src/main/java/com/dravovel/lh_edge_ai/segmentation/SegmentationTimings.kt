package com.dravovel.lh_edge_ai.segmentation

/** 后处理各步骤耗时（纳秒）。 */
class SegmentationTimings {
    var readOutputNs = 0L
    var decodeNs = 0L
    var resizeNs = 0L
    var filterNs = 0L
    var componentsNs = 0L
    var rgbaNs = 0L
    var cleanupNs = 0L

    fun measuredNs(): Long =
        readOutputNs + decodeNs + resizeNs + filterNs + componentsNs + rgbaNs + cleanupNs
}
