/*
 * Runs a 16-class semantic segmentation model through ONNX Runtime on Android and turns its
 * per-pixel logits into an RGBA overlay the same size as the input picture. init must succeed
 * first. It builds the session and checks that the model has a single 1x3x448x448 input and a
 * single 1x16x448x448 output. On the CPU provider with the native decoder available, it also pins
 * the output into NativeLogitsBuffers so later runs write logits there directly. Each run
 * letterboxes the picture to 448, feeds a planar float tensor, then restoreLogits crops the
 * padding, upscales, relabels low-confidence pixels and small stair or step regions, and paints
 * the result.
 */
package com.dravovel.lh_edge_ai.segmentation

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.OrtSession.SessionOptions
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.exp
import kotlin.math.min
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Android-side inference and postprocessing for the 0907_v8 semantic model.
 */
class YoloSegHandler(
    private val preferNativePostprocess: Boolean = true
) {
    companion object {
        private const val TAG = "YoloSeg"
        private const val PERF_TAG = "YoloSegPerf"
        /**
         * The model input is a square with this many pixels per side; the output logits use the
         * same height and width.
         */
        private const val INPUT_SIZE = 448
        private const val OUTPUT_CLASS_COUNT = 16
        /**
         * Minimum area, in original-image pixels because components are found after upscaling, for
         * a stair or step region to keep its class: a 60x80 region has area 4800 and is kept,
         * while a 59x80 region (4720) is relabeled as ground.
         */
        private const val SMALL_STRUCTURE_AREA = 4800
        private val SESSION_OPT_LEVEL = SessionOptions.OptLevel.NO_OPT

        // 各类别置信度阈值：低于阈值的像素回退为地面或背景。
        private val CLASS_THRESHOLDS = floatArrayOf(
            0.30f, 0.20f, 0.90f, 0.90f, 0.96f,
            0.65f, 0.85f, 0.98f, 0.65f, 0.65f,
            0.65f, 0.65f, 0.99f, 0.99f, 0.99f, 0.90f
        )

        /**
         * Indexed by class id 0..15; init only uses its size, to check that it matches
         * OUTPUT_CLASS_COUNT.
         */
        private val CLASS_NAMES = arrayOf(
            "背景", "地面", "楼梯", "台阶", "人", "草", "墙壁", "门",
            "石墩", "汽车", "两轮车", "危险区域", "直行斑马线", "横行斑马线", "盲道", "路沿"
        )

        /**
         * RGBA overlay color per class id. Entry 0 is transparent, so background pixels stay
         * all-zero in the mask; every other class is drawn at alpha 128.
         */
        private val CLASS_COLORS = intArrayOf(
            Color.TRANSPARENT,
            Color.argb(128, 255, 255, 0),
            Color.argb(128, 0, 0, 255),
            Color.argb(128, 255, 128, 0),
            Color.argb(128, 255, 0, 255),
            Color.argb(128, 0, 255, 0),
            Color.argb(128, 0, 255, 255),
            Color.argb(128, 255, 0, 0),
            Color.argb(128, 255, 0, 128),
            Color.argb(128, 0, 128, 255),
            Color.argb(128, 255, 64, 0),
            Color.argb(128, 128, 0, 0),
            Color.argb(128, 255, 255, 255),
            Color.argb(128, 255, 255, 128),
            Color.argb(128, 128, 0, 255),
            Color.argb(128, 128, 128, 255)
        )
    }

    /**
     * The environment is obtained once and kept across re-inits; the session and the pinned fields
     * below are rebuilt by each init and cleared by dispose.
     */
    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null
    private var currentProvider = "CPU"
    /**
     * Remembered by init even when init then fails, so setExecutionProvider can rebuild the
     * session from it.
     */
    private var cachedModelPath = ""
    private var lastErrorMessage: String? = null

    /**
     * Non-null only when native postprocessing was set up. Its logits buffer backs pinnedOutput,
     * and its presence switches both runSegmentation and restoreLogits onto the native path.
     */
    private var nativeBuffers: NativeLogitsBuffers? = null
    private var pinnedOutput: OnnxTensor? = null
    /**
     * Output-name to tensor map passed to OrtSession.run, so inference writes into the pinned
     * tensor instead of allocating a new output.
     */
    private var pinnedOutputs: Map<String, OnnxTensor> = emptyMap()

    /**
     * Reports cpp when init set up native buffers and kotlin otherwise; the value appears in the
     * init log and in every per-run timing log.
     */
    internal val postprocessImplementation: String
        get() = if (nativeBuffers != null) "cpp" else "kotlin"

    /**
     * Rebuilds everything from scratch and returns false instead of throwing; on failure the
     * reason is kept for getLastError and all session state is cleared again.
     */
    fun init(context: Context, modelPath: String, provider: String): Boolean {
        lastErrorMessage = null
        return try {
            // Releases any previous session and pinned tensor first, so calling init again, for
            // instance to switch provider, does not leave them open.
            dispose()
            cachedModelPath = modelPath
            env = env ?: OrtEnvironment.getEnvironment()

            val options = SessionOptions()
            options.setOptimizationLevel(SESSION_OPT_LEVEL)
            options.setIntraOpNumThreads(4)
            // Both GPU and NNAPI map to the NNAPI execution provider; any other string runs on the
            // default CPU provider but is still stored as currentProvider.
            if (provider == "GPU" || provider == "NNAPI") {
                options.addNnapi()
            }
            currentProvider = provider
            val modelBytes = SegAssetLoader.load(context, modelPath)
            require(CLASS_NAMES.size == OUTPUT_CLASS_COUNT && CLASS_COLORS.size == OUTPUT_CLASS_COUNT) {
                "0907_v8 输出类别定义不完整"
            }
            Log.i(TAG, "加载 0907_v8 模型 path=$modelPath size=${modelBytes.size} input=$INPUT_SIZE classes=$OUTPUT_CLASS_COUNT provider=$provider")
            // use closes the SessionOptions once the session has been created.
            val createdSession = options.use { requireNotNull(env).createSession(modelBytes, it) }
            val inputName = createdSession.inputNames.toList()
            val outputName = createdSession.outputNames.toList()
            // The new session is not yet stored in session, so each validation failure closes it
            // here before throwing; the dispose in the catch block would not reach it.
            if (inputName.size != 1 || outputName.size != 1) {
                createdSession.close()
                throw IllegalStateException(
                    "0907_v8 模型节点数量不匹配 input=${inputName.size} output=${outputName.size}"
                )
            }
            val inputInfo = createdSession.inputInfo[inputName.single()]
                ?.info as? TensorInfo
            val outputInfo = createdSession.outputInfo[outputName.single()]
                ?.info as? TensorInfo
            // Accepts only a model whose single input is named images and whose single output is
            // named output0, both FLOAT, with exactly the NCHW shapes that letterbox,
            // preprocessToFloat32Tensor and restoreLogits assume.
            val validContract =
                inputName.single() == "images" && outputName.single() == "output0" &&
                    inputInfo?.type == OnnxJavaType.FLOAT &&
                    outputInfo?.type == OnnxJavaType.FLOAT &&
                    inputInfo.shape.contentEquals(longArrayOf(1, 3, INPUT_SIZE.toLong(), INPUT_SIZE.toLong())) &&
                    outputInfo.shape.contentEquals(longArrayOf(1, OUTPUT_CLASS_COUNT.toLong(), INPUT_SIZE.toLong(), INPUT_SIZE.toLong()))
            if (!validContract) {
                createdSession.close()
                throw IllegalStateException("0907_v8 模型 I/O 契约不匹配 input=$inputInfo output=$outputInfo")
            }
            session = createdSession

            // Native postprocessing needs all three conditions: the constructor flag, a provider
            // string that is exactly CPU, and NativeLogitsDecoder reporting availability;
            // otherwise the Kotlin decoder in restoreLogits is used.
            if (preferNativePostprocess &&
                provider == "CPU" &&
                NativeLogitsDecoder.available
            ) {
                val buffers = NativeLogitsBuffers()
                // Wraps the native logits ByteBuffer as a float tensor of the model's output
                // shape, so the session output and the decoder read and write one memory region
                // with no copy between them.
                pinnedOutput = OnnxTensor.createTensor(
                    requireNotNull(env),
                    buffers.logits.asFloatBuffer(),
                    longArrayOf(1, OUTPUT_CLASS_COUNT.toLong(), INPUT_SIZE.toLong(), INPUT_SIZE.toLong())
                )
                nativeBuffers = buffers
                pinnedOutputs = mapOf(outputName.single() to pinnedOutput!!)
            }
            Log.i(
                TAG,
                "0907_v8 模型初始化成功 provider=$provider optLevel=${SESSION_OPT_LEVEL} postImpl=$postprocessImplementation nativeRequested=$preferNativePostprocess"
            )
            true
        } catch (e: Exception) {
            // The message falls back to the exception's class name when the exception has none;
            // dispose then clears any partly built state.
            lastErrorMessage = "0907_v8 模型初始化失败：${e.message ?: e.javaClass.simpleName}"
            Log.e(TAG, lastErrorMessage!!, e)
            dispose()
            false
        }
    }

    /**
     * Decodes a compressed image, applies its EXIF orientation and runs the shared pipeline;
     * throws if the bytes cannot be decoded.
     */
    fun runSegmentation(imageBytes: ByteArray): Map<String, Any> {
        val totalStart = System.nanoTime()
        val sourceBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalStateException("输入图片解码失败")
        val normalizedBitmap = normalizeExifOrientation(imageBytes, sourceBitmap)
        // normalizeExifOrientation returns the same object when no transform applies, so only a
        // distinct source is recycled here; the shared pipeline recycles whichever bitmap is
        // passed on.
        if (normalizedBitmap !== sourceBitmap) {
            sourceBitmap.recycle()
        }
        return runSegmentation(normalizedBitmap, totalStart, "encoded")
    }

    /**
     * Expects a tightly packed frame of width*height pixels in R, G, B, A byte order; extra
     * trailing bytes are ignored.
     */
    fun runSegmentationFromRgba(imageBytes: ByteArray, width: Int, height: Int): Map<String, Any> {
        val totalStart = System.nanoTime()
        require(width > 0 && height > 0) { "RGBA 帧尺寸无效：${width}x${height}" }
        // Sizes are multiplied as Long, so a frame such as 50000x50000 (2.5 billion pixels) fails
        // the check below instead of wrapping around as an Int.
        val pixelCount = width.toLong() * height.toLong()
        val requiredBytes = pixelCount * 4L
        require(pixelCount <= Int.MAX_VALUE && imageBytes.size >= requiredBytes) {
            "RGBA 帧数据长度无效：size=${imageBytes.size} expected=$requiredBytes"
        }
        val pixelCountInt = pixelCount.toInt()
        val pixels = IntArray(pixelCountInt)
        for (i in 0 until pixelCountInt) {
            val offset = i * 4
            // Reorders each 4-byte group into Android's ARGB int, so bytes 0, 1, 2 and 3 become
            // red, green, blue and alpha; masking with 0xff undoes Kotlin's signed Byte.
            pixels[i] = Color.argb(
                imageBytes[offset + 3].toInt() and 0xff,
                imageBytes[offset].toInt() and 0xff,
                imageBytes[offset + 1].toInt() and 0xff,
                imageBytes[offset + 2].toInt() and 0xff
            )
        }
        val frameBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        return runSegmentation(frameBitmap, totalStart, "rgba")
    }

    /**
     * Shared pipeline; it takes ownership of sourceBitmap and recycles it, and it needs the
     * session from a successful init.
     */
    private fun runSegmentation(
        sourceBitmap: Bitmap,
        totalStart: Long,
        inputFormat: String
    ): Map<String, Any> {
        val currentSession = checkNotNull(session) { "分割 Session 尚未初始化" }

        val preprocessStart = System.nanoTime()
        val originalWidth = sourceBitmap.width
        val originalHeight = sourceBitmap.height
        // Only the original size and the letterbox offsets are kept; they are needed later to crop
        // out the padding and to scale the mask back.
        val letterbox = letterbox(sourceBitmap, INPUT_SIZE)
        sourceBitmap.recycle()
        val inputTensor = preprocessToFloat32Tensor(letterbox.bitmap)
        letterbox.bitmap.recycle()
        val inputFeed = mapOf(currentSession.inputNames.single() to inputTensor)
        val timings = SegmentationTimings()

        val inferStart = System.nanoTime()
        var inferEnd = 0L
        val result = try {
            // With pinned outputs the logits land in the native buffer; otherwise ONNX Runtime
            // allocates the output tensor inside the result.
            val runResult = if (pinnedOutput != null) {
                currentSession.run(inputFeed, pinnedOutputs)
            } else {
                currentSession.run(inputFeed)
            }
            inferEnd = System.nanoTime()
            runResult
        } finally {
            // The input tensor is closed whether run succeeds or throws; its close time counts as
            // cleanup.
            val cleanupStart = System.nanoTime()
            inputTensor.close()
            timings.cleanupNs += System.nanoTime() - cleanupStart
        }

        val logits = try {
            val readStart = System.nanoTime()
            val logitsTensor = result.get(currentSession.outputNames.single()).orElse(null)
                as? OnnxTensor
                ?: throw IllegalStateException("模型缺少 output0")
            require(
                logitsTensor.info.type == OnnxJavaType.FLOAT &&
                    logitsTensor.info.shape.contentEquals(
                        longArrayOf(1, OUTPUT_CLASS_COUNT.toLong(), INPUT_SIZE.toLong(), INPUT_SIZE.toLong())
                    )
            ) { "0907_v8 模型输出尺寸或类型不匹配：${logitsTensor.info}" }
            // On the native path nothing is copied: restoreLogits reads the pinned buffer, so
            // logits stays null. The Kotlin path copies the tensor into a FloatArray before the
            // result is closed.
            val outputLogits = if (nativeBuffers != null) null else tensorToFloatArray(logitsTensor)
            timings.readOutputNs = System.nanoTime() - readStart
            outputLogits
        } finally {
            val cleanupStart = System.nanoTime()
            result.close()
            timings.cleanupNs += System.nanoTime() - cleanupStart
        }
        // The crop rectangle is the resized image inside the 448 square, so padding rows and
        // columns never reach the mask.
        val mask = restoreLogits(
            logits = logits,
            crop = Rect(
                letterbox.padLeft,
                letterbox.padTop,
                letterbox.resizedWidth,
                letterbox.resizedHeight
            ),
            origW = originalWidth,
            origH = originalHeight,
            nativeBuffers = nativeBuffers,
            timings = timings
        )
        val totalEnd = System.nanoTime()

        val provider = currentProvider
        // preMs runs from the very start, so it includes image decoding, EXIF rotation or RGBA
        // repacking as well as letterboxing and tensor building.
        val preprocessMs = (inferStart - totalStart) / 1_000_000.0
        val inferMs = (inferEnd - inferStart) / 1_000_000.0
        val postprocessNs = totalEnd - inferEnd
        val postprocessMs = postprocessNs / 1_000_000.0
        val totalMs = (totalEnd - totalStart) / 1_000_000.0
        // Post-inference time not covered by the sections that SegmentationTimings reports through
        // measuredNs.
        val postprocessResidualMs = (postprocessNs - timings.measuredNs()) / 1_000_000.0

        Log.i(
            PERF_TAG,
            String.format(
                Locale.US,
                "分割耗时 input=%s size=%dx%d provider=%s preMs=%.2f inferMs=%.2f postMs=%.2f totalMs=%.2f classes=%s maskPixels=%d postImpl=%s buildType=%s readOutputMs=%.2f decodeMs=%.2f resizeMs=%.2f filterMs=%.2f componentsMs=%.2f rgbaMs=%.2f cleanupMs=%.2f otherPostMs=%.2f",
                inputFormat,
                originalWidth,
                originalHeight,
                provider,
                preprocessMs,
                inferMs,
                postprocessMs,
                totalMs,
                mask.classes,
                mask.maskPixelCount,
                postprocessImplementation,
                "release",
                timings.readOutputNs / 1_000_000.0,
                timings.decodeNs / 1_000_000.0,
                timings.resizeNs / 1_000_000.0,
                timings.filterNs / 1_000_000.0,
                timings.componentsNs / 1_000_000.0,
                timings.rgbaNs / 1_000_000.0,
                timings.cleanupNs / 1_000_000.0,
                postprocessResidualMs
            )
        )

        // The mask holds origW*origH*4 RGBA bytes. inferenceTimeMs starts at preprocessStart, so
        // it leaves out the decoding done before that point. detections is always empty.
        return mapOf(
            "mask" to mask.rgba,
            "width" to originalWidth,
            "height" to originalHeight,
            "inferenceTimeMs" to (totalEnd - preprocessStart) / 1_000_000.0,
            "classes" to mask.classes,
            "detections" to emptyList<Map<String, Any>>(),
            "maskPixelCount" to mask.maskPixelCount
        )
    }

    private data class LetterboxResult(
        val bitmap: Bitmap,
        val padLeft: Int,
        val padTop: Int,
        val resizedWidth: Int,
        val resizedHeight: Int
    )

    /**
     * Returns a new square bitmap of targetSize pixels per side; the input bitmap is left
     * untouched and still belongs to the caller.
     */
    private fun letterbox(bitmap: Bitmap, targetSize: Int): LetterboxResult {
        val srcWidth = bitmap.width
        val srcHeight = bitmap.height
        // 按长边等比缩放，再以灰色常量边框在两侧补齐到 targetSize。
        val scale = min(
            targetSize.toDouble() / srcHeight.toDouble(),
            targetSize.toDouble() / srcWidth.toDouble()
        )
        /**
         * Sizes are rounded half to even, with a minimum of 1 pixel: for a 640x480 source, scale
         * is 0.7, giving 448x336 and 112 rows of padding.
         */
        val resizedWidth = maxOf(1, pythonRoundToInt(srcWidth * scale))
        val resizedHeight = maxOf(1, pythonRoundToInt(srcHeight * scale))
        val padWidth = targetSize - resizedWidth
        val padHeight = targetSize - resizedHeight
        /**
         * Subtracting 0.1 before rounding puts the smaller half of an odd pad at the top or left:
         * a pad of 113 gives 56.4, rounded to 56, leaving 57 for the bottom; an even pad of 112
         * splits into 56 and 56.
         */
        val padLeft = pythonRoundToInt(padWidth / 2.0 - 0.1)
        val padTop = pythonRoundToInt(padHeight / 2.0 - 0.1)

        val source = Mat()
        val rgb = Mat()
        val resized = Mat()
        val padded = Mat()
        val rgba = Mat()
        return try {
            // The true flag unpremultiplies alpha during conversion; alpha is then dropped, so the
            // padding color and the resize act on RGB only.
            Utils.bitmapToMat(bitmap, source, true)
            Imgproc.cvtColor(source, rgb, Imgproc.COLOR_RGBA2RGB)
            Imgproc.resize(
                rgb,
                resized,
                Size(resizedWidth.toDouble(), resizedHeight.toDouble()),
                0.0,
                0.0,
                Imgproc.INTER_LINEAR
            )
            Core.copyMakeBorder(
                resized,
                padded,
                padTop,
                padHeight - padTop,
                padLeft,
                padWidth - padLeft,
                Core.BORDER_CONSTANT,
                Scalar(114.0, 114.0, 114.0)
            )
            // Converted back to four channels because matToBitmap writes into an ARGB_8888 bitmap.
            Imgproc.cvtColor(padded, rgba, Imgproc.COLOR_RGB2RGBA)
            val output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(rgba, output)
            LetterboxResult(output, padLeft, padTop, resizedWidth, resizedHeight)
        } finally {
            source.release()
            rgb.release()
            resized.release()
            padded.release()
            rgba.release()
        }
    }

    /**
     * Builds the planar NCHW input: all red values first, then all green, then all blue, each
     * scaled from 0..255 to 0..1; alpha is discarded.
     */
    private fun preprocessToFloat32Tensor(bitmap: Bitmap): OnnxTensor {
        val ortEnv = requireNotNull(env)
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val data = FloatArray(3 * width * height)
        var offset = 0
        for (channel in 0 until 3) {
            for (pixel in pixels) {
                data[offset++] = when (channel) {
                    0 -> Color.red(pixel)
                    1 -> Color.green(pixel)
                    else -> Color.blue(pixel)
                } / 255f
            }
        }
        // The tensor is created from a direct buffer in native byte order; rewind resets the
        // position after put so the tensor reads from the first float.
        val buffer = ByteBuffer.allocateDirect(data.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        buffer.put(data)
        buffer.rewind()
        return OnnxTensor.createTensor(ortEnv, buffer, longArrayOf(1, 3, height.toLong(), width.toLong()))
    }

    /**
     * rgba holds four bytes per original pixel; classes lists the nonzero class ids present after
     * all relabeling; maskPixelCount counts non-background pixels.
     */
    internal data class RestoredMask(
        val rgba: ByteArray,
        val classes: List<Int>,
        val maskPixelCount: Int
    )

    /**
     * [logits] 为 NCHW 布局，线性索引为 `class * 448 * 448 + y * 448 + x`；
     * 传入 [nativeBuffers] 时改由原生解码器计算类别与置信度。
     */
    internal fun restoreLogits(
        logits: FloatArray?,
        crop: Rect,
        origW: Int,
        origH: Int,
        nativeBuffers: NativeLogitsBuffers? = null,
        timings: SegmentationTimings = SegmentationTimings()
    ): RestoredMask {
        val decodeStart = System.nanoTime()
        val confidence: Mat
        val index: Mat
        val confidenceCrop: Mat
        val indexCrop: Mat
        /**
         * The native decoder receives the crop, so the Mats below treat the labels and scores
         * buffers as crop-sized images, and the submat calls cover them whole.
         */
        if (nativeBuffers != null) {
            NativeLogitsDecoder.decode(
                nativeBuffers.logits,
                crop.x,
                crop.y,
                crop.width,
                crop.height,
                nativeBuffers.labels,
                nativeBuffers.scores
            )
            index = Mat(crop.height, crop.width, CvType.CV_8UC1, nativeBuffers.labels)
            confidence = Mat(crop.height, crop.width, CvType.CV_32FC1, nativeBuffers.scores)
            indexCrop = index.submat(Rect(0, 0, crop.width, crop.height))
            confidenceCrop = confidence.submat(Rect(0, 0, crop.width, crop.height))
        } else {
            // The Kotlin path needs the full 16x448x448 array of 3211264 floats.
            require(logits != null && logits.size == OUTPUT_CLASS_COUNT * INPUT_SIZE * INPUT_SIZE) {
                "0907_v8 模型输出尺寸不匹配：${logits?.size}"
            }

            val width = INPUT_SIZE
            val classStride = width * width
            val pixelCount = width * width
            val labels = ByteArray(pixelCount)
            val scores = FloatArray(pixelCount)

            // For each pixel, takes the argmax over the 16 class planes, then computes the softmax
            // probability of that class.
            for (pixel in 0 until pixelCount) {
                var best = logits[pixel]
                var bestIndex = 0
                // Strict greater-than keeps the lowest class id on ties, so a pixel whose logits
                // are all equal is labeled 0.
                for (className in 1 until OUTPUT_CLASS_COUNT) {
                    val value = logits[className * classStride + pixel]
                    if (value > best) {
                        best = value
                        bestIndex = className
                    }
                }

                // Subtracting the maximum keeps every exponent at or below 0, so exp cannot
                // overflow, and the best class contributes exactly 1 to the sum.
                var sum = 0f
                for (className in 0 until OUTPUT_CLASS_COUNT) {
                    sum += exp((logits[className * classStride + pixel] - best).toDouble()).toFloat()
                }

                labels[pixel] = bestIndex.toByte()
                // 1/sum is the winning class's softmax probability: if all 16 logits are equal,
                // sum is 16 and the score is 0.0625; a clear winner pushes the score toward 1.
                scores[pixel] = 1f / sum
            }

            confidence = Mat(INPUT_SIZE, INPUT_SIZE, CvType.CV_32FC1)
            index = Mat(INPUT_SIZE, INPUT_SIZE, CvType.CV_8UC1)
            index.put(0, 0, labels)
            confidence.put(0, 0, scores)

            // Views into the full 448 maps that drop the letterbox padding, so the later resize
            // maps the resized image back onto origW x origH.
            indexCrop = index.submat(crop)
            confidenceCrop = confidence.submat(crop)
        }
        timings.decodeNs = System.nanoTime() - decodeStart

        val resizeStart = System.nanoTime()
        var upscaledIndex = Mat()
        var upscaledConfidence = Mat()
        return try {
            // Nearest-neighbor keeps labels as whole class ids; blending would invent ids that lie
            // between neighboring labels.
            Imgproc.resize(
                indexCrop,
                upscaledIndex,
                Size(origW.toDouble(), origH.toDouble()),
                0.0,
                0.0,
                Imgproc.INTER_NEAREST
            )
            // Confidence is interpolated linearly. Labels and scores are resized separately, so a
            // pixel's score can blend neighbors that carry other labels.
            Imgproc.resize(
                confidenceCrop,
                upscaledConfidence,
                Size(origW.toDouble(), origH.toDouble()),
                0.0,
                0.0,
                Imgproc.INTER_LINEAR
            )

            val maskPixelCount = origW * origH
            val maskIndex = ByteArray(maskPixelCount).also { upscaledIndex.get(0, 0, it) }
            val maskScore = FloatArray(maskPixelCount).also { upscaledConfidence.get(0, 0, it) }
            timings.resizeNs = System.nanoTime() - resizeStart

            val filterStart = System.nanoTime()
            // 低于类别阈值的像素：楼梯、台阶、斑马线、盲道与路沿回退为地面，其余回退为背景。
            var groundFill = 0
            var floorFill = 0
            for (pixel in maskIndex.indices) {
                val score = maskScore[pixel]
                val sourceIndex = maskIndex[pixel].toInt() and 0xFF
                // NaN and infinite scores skip the threshold test and keep their label.
                if (
                    !score.isInfinite() &&
                    !score.isNaN() &&
                    score < CLASS_THRESHOLDS[sourceIndex]
                ) {
                    // For example, a class 4 pixel with score 0.90 is under its 0.96 threshold and
                    // becomes 0; a class 2 pixel with score 0.85 is under 0.90 and becomes 1.
                    val fallbackIndex = when (sourceIndex) {
                        2, 3, in 12..15 -> 1
                        else -> 0
                    }
                    // Classes 0 and 1 fall back to themselves, so their low-confidence pixels are
                    // neither changed nor counted.
                    if (sourceIndex != fallbackIndex) {
                        if (fallbackIndex == 1) {
                            groundFill++
                        } else {
                            floorFill++
                        }
                        maskIndex[pixel] = fallbackIndex.toByte()
                    }
                }
            }
            timings.filterNs = System.nanoTime() - filterStart

            val componentsStart = System.nanoTime()
            // 置信度回退先于连通域处理；楼梯与台阶各自独立处理，面积过小的连通域改为地面。
            var smallStairBackgroundPixels = 0
            // Class 2 and class 3 get separate binary masks, so touching stair and step regions
            // are measured as separate components; relabeling to 1 during the class 2 pass does
            // not change the class 3 mask.
            for (className in intArrayOf(2, 3)) {
                val classMask = Mat(origH, origW, CvType.CV_8UC1)
                val labels = Mat()
                val stats = Mat()
                val centroids = Mat()
                try {
                    val binary = ByteArray(maskPixelCount) { pixel ->
                        if ((maskIndex[pixel].toInt() and 0xFF) == className) 1 else 0
                    }
                    classMask.put(0, 0, binary)
                    // 8-connectivity joins diagonal neighbors; labels come out as one 32-bit int
                    // per pixel, which labelIndex reads back.
                    val components = Imgproc.connectedComponentsWithStats(
                        classMask,
                        labels,
                        stats,
                        centroids,
                        8,
                        CvType.CV_32S
                    )
                    val smallComponent = BooleanArray(components)
                    // Component 0 holds every pixel not of this class, so it is skipped and never
                    // relabeled; its smallComponent entry stays false.
                    for (component in 1 until components) {
                        val area = stats.get(component, Imgproc.CC_STAT_AREA)[0].toInt()
                        if (area < SMALL_STRUCTURE_AREA) {
                            smallComponent[component] = true
                            smallStairBackgroundPixels += area
                        }
                    }
                    val labelIndex = IntArray(maskPixelCount)
                    labels.get(0, 0, labelIndex)
                    // Only pixels inside a small component change; they become 1 and are counted
                    // in smallStairBackgroundPixels.
                    for (pixel in labelIndex.indices) {
                        if (smallComponent[labelIndex[pixel]]) {
                            maskIndex[pixel] = 1
                        }
                    }
                } finally {
                    classMask.release()
                    labels.release()
                    stats.release()
                    centroids.release()
                }
            }
            timings.componentsNs = System.nanoTime() - componentsStart

            val rgbaStart = System.nanoTime()
            // 斑马线与盲道类在结果中统一显示为地面。
            var resultClassesToGround = 0
            // Classes 12, 13 and 14 are folded into 1 after the filtering and component passes, so
            // they never reach the colors or the classes list; class 15 keeps its own color.
            for (pixel in maskIndex.indices) {
                if (maskIndex[pixel].toInt() and 0xFF in setOf(12, 13, 14)) {
                    maskIndex[pixel] = 1
                    resultClassesToGround++
                }
            }
            // The bytes start at zero, so class 0 pixels stay transparent and only other classes
            // are written, in R, G, B, A order.
            val colors = ByteArray(maskPixelCount * 4)
            val classPresent = BooleanArray(OUTPUT_CLASS_COUNT)
            var maskPixels = 0
            for (pixel in maskIndex.indices) {
                val clsIdx = maskIndex[pixel].toInt() and 0xFF
                if (clsIdx == 0) continue
                val color = CLASS_COLORS[clsIdx]
                val base = pixel * 4
                colors[base] = Color.red(color).toByte()
                colors[base + 1] = Color.green(color).toByte()
                colors[base + 2] = Color.blue(color).toByte()
                colors[base + 3] = Color.alpha(color).toByte()
                classPresent[clsIdx] = true
                maskPixels++
            }
            // Ascending class ids from 1 to 15 that have at least one painted pixel; background is
            // never listed.
            val classes = (1 until OUTPUT_CLASS_COUNT).filter {
                classPresent[it]
            }

            val restored = RestoredMask(colors, classes, maskPixels)
            timings.rgbaNs = System.nanoTime() - rgbaStart
            Log.i(
                TAG,
                "0907_v8/0915 置信度回退 ground=$groundFill background=$floorFill smallStructure=$smallStairBackgroundPixels resultClassesToGround=$resultClassesToGround size=${origW}x${origH}"
            )
            restored
        } finally {
            // Crops, full maps and upscaled maps are released even when a step above throws.
            val cleanupStart = System.nanoTime()
            indexCrop.release()
            confidenceCrop.release()
            index.release()
            confidence.release()
            upscaledIndex.release()
            upscaledConfidence.release()
            timings.cleanupNs += System.nanoTime() - cleanupStart
        }
    }

    /**
     * Returns a new bitmap with the EXIF orientation applied, or the same bitmap for normal,
     * undefined, unreadable or unknown orientation, which is why callers compare identity before
     * recycling.
     */
    private fun normalizeExifOrientation(imageBytes: ByteArray, bitmap: Bitmap): Bitmap {
        // A missing or unreadable EXIF block falls back to normal orientation rather than failing
        // the run.
        val orientation = try {
            imageBytes.inputStream().use { stream ->
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }
        } catch (error: Exception) {
            Log.w(TAG, "读取图片 EXIF 方向失败，按原始像素继续：${error.message}")
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            // A vertical flip is built as a 180 degree turn followed by a horizontal mirror;
            // transpose and transverse likewise mirror after a 90 or -90 degree turn.
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        // A 90 or -90 degree turn swaps width and height, so the size of this result, not of the
        // source, becomes the original size used for the mask.
        val normalized = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
        Log.d(
            TAG,
            "已应用图片 EXIF 方向 orientation=$orientation size=${bitmap.width}x${bitmap.height} " +
                "normalized=${normalized.width}x${normalized.height}"
        )
        return normalized
    }

    /**
     * Copies all remaining floats of the output, which after the shape check are 16*448*448 values
     * in NCHW order.
     */
    private fun tensorToFloatArray(tensor: OnnxTensor): FloatArray {
        require(tensor.info.type == OnnxJavaType.FLOAT) {
            "0907_v8 模型输出类型必须为 FLOAT，实际为 ${tensor.info.type}"
        }
        val buffer = tensor.floatBuffer
        val values = FloatArray(buffer.remaining())
        buffer.get(values)
        return values
    }

    /**
     * Rounds half to even: 2.5 gives 2, 3.5 gives 4, 2.6 gives 3 and 2.4 gives 2.
     */
    private fun pythonRoundToInt(value: Double): Int {
        val lower = kotlin.math.floor(value)
        val difference = value - lower
        val rounded = when {
            difference < 0.5 -> lower
            difference > 0.5 -> lower + 1
            lower.toLong() % 2L == 0L -> lower
            else -> lower + 1
        }
        return rounded.toInt()
    }

    /**
     * Re-runs init with the remembered model path. Returns false if init was never called, or if
     * the rebuild fails, in which case the old session is already gone.
     */
    fun setExecutionProvider(context: Context, provider: String): Boolean {
        if (cachedModelPath.isEmpty()) return false
        return init(context, cachedModelPath, provider)
    }

    fun getExecutionProvider(): String = currentProvider

    fun getLastError(): String? = lastErrorMessage

    /**
     * Nested finally blocks clear the session, the pinned tensor and the native buffers even if a
     * close throws; the environment is kept for the next init.
     */
    fun dispose() {
        try {
            session?.close()
        } finally {
            session = null
            try {
                pinnedOutput?.close()
            } finally {
                pinnedOutput = null
                pinnedOutputs = emptyMap()
                nativeBuffers = null
            }
        }
    }
}
