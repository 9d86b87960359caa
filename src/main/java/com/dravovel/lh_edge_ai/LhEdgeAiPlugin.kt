/*
 * Bridges a Flutter method channel named lh_edge_ai to on-device vision work: ML Kit Chinese text
 * recognition on an image file, an OpenCV sparse optical-flow comparison of two RGBA frames, and a
 * YoloSegHandler segmentation session. OCR and optical flow are started directly on the calling
 * thread, while every segmentation call is queued on a single-thread executor and answered through
 * a wrapper that posts back to the main looper. A generation counter ties each queued task to the
 * attachment that submitted it. Detaching bumps the counter, queues disposal of the handler and
 * shuts the executor, and a later attach builds a fresh handler and executor.
 */
package com.dravovel.lh_edge_ai

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.dravovel.lh_edge_ai.segmentation.YoloSegHandler

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.sqrt

import org.apache.commons.math3.stat.descriptive.rank.Percentile
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfFloat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.video.Video

/** LhEdgeAiPlugin */
class LhEdgeAiPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Created in onAttachedToEngine, so no call may reach it before attachment.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context from the binding, passed to OCR image loading and to the segmentation
     * handler's init and setExecutionProvider.
     */
    private lateinit var context: Context
    private val TAG = "LhEdgeAiPlugin"

    // 断开后重新接入时会创建新实例。
    private var yoloSegHandler: YoloSegHandler = YoloSegHandler()

    // 串行保证原生会话一次只处理一帧；后台线程避免阻塞主线程导致 UI 卡顿。
    private var segExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // 分割结果必须回到主线程投递给 Flutter。
    private val mainHandler = Handler(Looper.getMainLooper())

    // 用于在插件断开后立即废弃所有旧队列已提交任务。
    @Volatile
    private var segGeneration = 0

    /**
     * A shut-down executor here means this instance was detached before, so the handler and queue
     * from that attachment are replaced rather than reused.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        if (segExecutor.isShutdown) {
            yoloSegHandler = YoloSegHandler()
            segExecutor = Executors.newSingleThreadExecutor()
        }
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lh_edge_ai")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext

        // A failed OpenCV load is only logged; compareOpticalFlow would then fail when it first
        // touches OpenCV.
        if (!OpenCVLoader.initDebug()) {
            Log.e("OpenCV", "Unable to load OpenCV!")
        } else {
            Log.d("OpenCV", "OpenCV loaded Successfully!")
        }
    }

    /**
     * Dispatches on the method name; OCR and optical flow bypass the segmentation queue, while
     * every segmentation method goes through dispatchSegmentation and is answered later from the
     * main thread.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "recognizeTextOCR") {
            val imagePath = call.argument<String>("imagePath")
            if (imagePath != null) {
                recognizeTextOCR(imagePath, result)
            } else {
                result.error("INVALID_ARGUMENT", "imagePath is required", null)
            }
        } else if (call.method == "compareOpticalFlow") {
            // These arguments are force-unwrapped, so the Dart side must always send all five.
            val img1Bytes = call.argument<ByteArray>("img1Bytes")!!
            val img2Bytes = call.argument<ByteArray>("img2Bytes")!!
            val width = call.argument<Number>("width")!!.toInt()
            val height = call.argument<Number>("height")!!.toInt()
            val threshold = call.argument<Number>("threshold")!!.toDouble()

            // The comparison runs synchronously on the thread that delivered the call.
            val (isSimilar, metrics) = compareOpticalFlow(
                img1Bytes, img2Bytes, width, height, threshold
            )
            // metrics 包含 method 及各项光流指标
            result.success(mapOf("isSimilar" to isSimilar, "metrics" to metrics))
        } else if (call.method == "initSegmentation") {
            val modelPath = call.argument<String>("modelPath")
            if (modelPath.isNullOrEmpty()) {
                result.error("INVALID_ARGS", "modelPath is null", null)
            } else {
                // Falls back to "CPU" when the Dart side omits the provider.
                val provider = call.argument<String>("provider") ?: "CPU"
                // Captured as a local so the queued lambda holds the context value rather than
                // reading the field from the worker thread.
                val ctx = context
                dispatchSegmentation(result) { handler, mainResult ->
                    val ok = handler.init(ctx, modelPath, provider)
                    if (ok) {
                        mainResult.success(true)
                    } else {
                        mainResult.error(
                            "MODEL_INIT_FAILED",
                            handler.getLastError() ?: "分割模型初始化失败",
                            null
                        )
                    }
                }
            }
        } else if (call.method == "runSegmentation") {
            val imageBytes = call.argument<ByteArray>("imageBytes")
            if (imageBytes == null) {
                result.error("INVALID_ARGS", "imageBytes is null", null)
            } else {
                dispatchSegmentation(result) { handler, mainResult ->
                    try {
                        // 带有效宽高时按 RGBA 原始数据推理，否则按编码图片解码后推理。
                        val w = call.argument<Int>("imageWidth")
                        val h = call.argument<Int>("imageHeight")
                        // The local named result is the segmentation output, not the channel
                        // Result; only the wrapped mainResult is used to reply.
                        val result = if (w != null && h != null && w > 0 && h > 0) {
                            handler.runSegmentationFromRgba(imageBytes, w, h)
                        } else {
                            handler.runSegmentation(imageBytes)
                        }
                        // A null output is reported as INFERENCE_FAILED, while a thrown exception
                        // becomes INFERENCE_ERROR in the catch below.
                        if (result != null) {
                            mainResult.success(result)
                        } else {
                            mainResult.error("INFERENCE_FAILED", "Segmentation returned null", null)
                        }
                    } catch (e: Exception) {
                        mainResult.error("INFERENCE_ERROR", e.message, null)
                    }
                }
            }
        } else if (call.method == "setExecutionProvider") {
            val provider = call.argument<String>("provider") ?: "CPU"
            val ctx = context
            dispatchSegmentation(result) { handler, mainResult ->
                mainResult.success(handler.setExecutionProvider(ctx, provider))
            }
        } else if (call.method == "getExecutionProvider") {
            dispatchSegmentation(result) { handler, mainResult ->
                mainResult.success(handler.getExecutionProvider())
            }
        } else if (call.method == "disposeSegmentation") {
            // Dispose goes through the same queue, so it runs only after every segmentation task
            // queued before it has finished.
            dispatchSegmentation(result) { handler, mainResult ->
                handler.dispose()
                mainResult.success(true)
            }
        } else {
            // Any method name not matched above is reported as not implemented.
            result.notImplemented()
        }
    }

    /**
     * The handler is cleared first so no new call can be dispatched while the queue is being
     * retired.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // 单调递增 generation 自然废弃仍在队列中的旧任务，再释放实例。
        retireSegmentationQueue()
    }

    private fun retireSegmentationQueue() {
        // Makes a second retirement a no-op, since the queue and handler are already being torn
        // down.
        if (segExecutor.isShutdown) return

        // Bumping the counter before shutdown makes every task still waiting in the queue skip
        // itself and drops replies from a task that is running now.
        segGeneration++
        val oldHandler = yoloSegHandler
        // Disposal is queued behind any running task rather than called directly, so it never
        // overlaps the handler's current frame; shutdown still lets this queued task run.
        segExecutor.execute { oldHandler.dispose() }
        segExecutor.shutdown()
    }

    /**
     * 将分割会话任务投入串行队列。
     * 队列已关闭时直接返回错误；结果经主线程投递，过期任务不再回复。
     */
    private fun dispatchSegmentation(
        result: Result,
        task: (YoloSegHandler, Result) -> Unit
    ) {
        if (segExecutor.isShutdown) {
            result.error("SEGMENTATION_UNAVAILABLE", "分割队列已关闭", null)
            return
        }

        // Generation and handler are read at submission time, so a task keeps the handler it was
        // queued for even after the fields are replaced on reattach.
        val generation = segGeneration
        val handler = yoloSegHandler
        // Reply wrapper handed to tasks: each method hops to the main looper and forwards only if
        // the generation is unchanged, so a detached engine never receives an answer.
        val mainResult = object : Result {
            override fun success(value: Any?) {
                mainHandler.post {
                    if (generation == segGeneration) {
                        result.success(value)
                    }
                }
            }

            override fun error(code: String, message: String?, details: Any?) {
                mainHandler.post {
                    if (generation == segGeneration) {
                        result.error(code, message, details)
                    }
                }
            }

            override fun notImplemented() {
                mainHandler.post {
                    if (generation == segGeneration) {
                        result.notImplemented()
                    }
                }
            }
        }
        // Tasks run one at a time in submission order on the single worker thread.
        segExecutor.execute {
            // Checked again when the task starts, because the plugin may have detached while it
            // waited in the queue.
            if (generation != segGeneration) {
                return@execute
            }
            // An exception escaping the task is turned into a SEGMENTATION_ERROR reply instead of
            // leaving the Dart future unanswered.
            try {
                task(handler, mainResult)
            } catch (e: Exception) {
                Log.e(TAG, "分割队列任务失败：${e.message}", e)
                mainResult.error("SEGMENTATION_ERROR", e.message, null)
            }
        }
    }

    /**
     * Replies with the recognized text on success and with null on any failure, so the Dart side
     * never receives an error code from OCR.
     */
    fun recognizeTextOCR(imagePath: String, result: Result) {
        // A file that cannot be read ends the call right here with a null result, before a
        // recognizer is created.
        val image = try {
            InputImage.fromFilePath(context, Uri.fromFile(File(imagePath)))
        } catch (e: IOException) {
            e.printStackTrace()
            result.success(null)
            return
        }

        // A new recognizer is created for each call and closed once its task completes, whether it
        // succeeded or failed.
        val recognizer = TextRecognition.getClient(
            ChineseTextRecognizerOptions.Builder().build() // 👈 使用中文模型
        )

        recognizer.process(image)
            .addOnSuccessListener { visionText: Text ->
                val ocrResult = visionText.text
                // The reply is the full recognized text, with ML Kit's block and line structure
                // flattened into one string.
                result.success(ocrResult) // 👈 返回给 Flutter
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
                val errorMsg = e.message
                result.success(null) // 👈 即使失败也返回 null
            }
            .addOnCompleteListener {
                recognizer.close()
            }
    }


    /**
     * Returns a pair of a decision and metrics; true means the two frames count as the same, and
     * false tells the caller to refresh its cached frame. Both byte arrays must hold width times
     * height RGBA pixels.
     */
    fun compareOpticalFlow(
        img1Bytes: ByteArray,
        img2Bytes: ByteArray,
        width: Int,
        height: Int,
        threshold: Double = 70.0  // 👈 默认阈值

    ): Pair<Boolean, Map<String, Any>> {
        val metrics = mutableMapOf<String, Any>()
        // The start time is taken before Mat creation, so flow_compute_time covers conversion,
        // resizing, corner search and tracking.
        val startTime = System.currentTimeMillis()

        // On a creation failure createMat has already written the error into metrics, so the
        // method returns false with those metrics.
        val img1 = createMat(img1Bytes, width, height, "mat1", metrics)
            ?: return Pair(false, metrics)
        // The first Mat is released before returning when only the second one fails.
        val img2 = createMat(img2Bytes, width, height, "mat2", metrics)
            ?: run {
                img1.release()
                return Pair(false, metrics)
            }

        val gray1 = Mat()
        val gray2 = Mat()
        Imgproc.cvtColor(img1, gray1, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.cvtColor(img2, gray2, Imgproc.COLOR_RGBA2GRAY)

        // Both grayscale frames are scaled by the same rule, so flow magnitudes and the threshold
        // are measured in resized pixels, not in original pixels.
        val gray1Resized = resizeLongEdge320(gray1)
        val gray2Resized = resizeLongEdge320(gray2)

        // 🎯 首先尝试从缓存图(img1)提取特征点
        val cached_corners = MatOfPoint()
        // Finds up to 150 corners with quality level 0.03 and at least 6 pixels between them.
        Imgproc.goodFeaturesToTrack(gray1Resized, cached_corners, 150, 0.03, 6.0)

        // Chooses both the tracking direction and the decision rule below.
        var usingCachedCorners = true

        // 缓存图特征点少于10个时才尝试新图
        if (cached_corners.rows() < 10) {
            Log.d("OpticalFlow", "缓存图特征点过少(${cached_corners.rows()})，尝试使用新图的特征点")

            val newImgCorners = MatOfPoint()
            Imgproc.goodFeaturesToTrack(gray2Resized, newImgCorners, 150, 0.03, 6.0)

            // 新图特征点少于20个 -> 视为相同 -> 不更新缓存
            if (newImgCorners.rows() < 20) {
                // With too few corners in both frames, the method answers true so the caller keeps
                // its cached frame.
                Log.d("OpticalFlow", "新图特征点也过少(${newImgCorners.rows()})，无法进行对比")
                releaseAll(
                    img1,
                    img2,
                    gray1,
                    gray2,
                    gray1Resized,
                    gray2Resized,
                    cached_corners,
                    newImgCorners
                )
                metrics["error"] = "not-enough-corners"
                metrics["method"] = "flow"
                metrics["avg_flow"] = 0.0
                metrics["median_flow"] = 0.0
                metrics["tracked_points"] = cached_corners.rows()
                metrics["flow_compute_time"] = 0
                return Pair(true, metrics)

            }

            // 使用新图特征点继续流程
            newImgCorners.copyTo(cached_corners)
            // The corners are copied into cached_corners, which is released later, so this Mat can
            // be freed at once.
            newImgCorners.release()
            usingCachedCorners = false
            Log.d("OpticalFlow", "使用新图的特征点(${cached_corners.rows()})进行对比")
        }

        // 执行光流跟踪
        val nextPts = MatOfPoint2f()
        val status = MatOfByte()
        val err = MatOfFloat()

        // Integer corner positions are converted to float points because pyramidal Lucas-Kanade
        // needs MatOfPoint2f input.
        val prevPtsArray = cached_corners.toArray()
        val prevPts = MatOfPoint2f(*prevPtsArray)
        val (prevImg, nextImg) = if (usingCachedCorners) {
            // 使用缓存图特征点：缓存图 -> 新图
            Log.d("OpticalFlow", "光流计算：使用缓存图->新图")
            Pair(gray1Resized, gray2Resized)
        } else {
            // 使用新图特征点：新图 -> 缓存图
            Log.d("OpticalFlow", "光流计算：使用新图->缓存图")
            Pair(gray2Resized, gray1Resized)
        }
        // The status byte is 1 for each point that was tracked into the second image and 0 for
        // each point that was lost.
        Video.calcOpticalFlowPyrLK(prevImg, nextImg, prevPts, nextPts, status, err)

        val statusList = status.toList()
        val prevList = prevPts.toList()
        val nextList = nextPts.toList()

        val goodOld = mutableListOf<Point>()
        val goodNew = mutableListOf<Point>()
        // Keeps only tracked pairs, so goodOld and goodNew stay index-aligned for the zip below.
        for (i in statusList.indices) {
            if (statusList[i].toInt() == 1) {
                goodOld.add(prevList[i])
                goodNew.add(nextList[i])
            }
        }

        if (goodOld.isEmpty()) {
            Log.d("OpticalFlow", "光流跟踪失败，有效点为0")
            releaseAll(
                img1,
                img2,
                gray1,
                gray2,
                gray1Resized,
                gray2Resized,
                cached_corners,
                prevPts,
                nextPts,
                status,
                err
            )
            metrics["error"] =
                "goodOld.isEmpty()"
            metrics["method"] = "flow"
            metrics["avg_flow"] = 0.0
            metrics["median_flow"] = 0.0
            metrics["tracked_points"] = 0
            metrics["flow_compute_time"] = 0

            // When tracking fails, cached-frame corners give true and new-frame corners give false
            // so the caller refreshes its cached frame.
            val shouldUpdateCache = if (usingCachedCorners) true else {
                Log.d("OpticalFlow", "使用新图特征点但跟踪失败，返回false以更新缓存")
                false
            }
            return Pair(shouldUpdateCache, metrics)
        }

        // ✅ 光流向量 flow = new - old，再求模长
        val flowVectors = goodOld.zip(goodNew) { old, new ->
            Point(new.x - old.x, new.y - old.y)
        }

        // Each magnitude is the Euclidean length of one point's displacement; for example, a point
        // moving from (10,10) to (13,14) gives 5.0.
        val magnitudes = flowVectors.map {
            sqrt(it.x * it.x + it.y * it.y)
        }
        val avg_flow = magnitudes.average()
        // The median is less sensitive than the mean to a few wildly mistracked points; for
        // magnitudes 1, 2 and 10 the mean is about 4.33 while the median is 2.
        val median_flow = Percentile().evaluate(magnitudes.toDoubleArray(), 50.0)
        Log.d("YLog", "magnitudes.size=${magnitudes.size}" + "avg_flow=$avg_flow, median_flow=$median_flow")

        val flowComputeTime = System.currentTimeMillis() - startTime

        metrics["method"] = "flow"
        metrics["avg_flow"] = avg_flow
        metrics["median_flow"] = median_flow
        metrics["tracked_points"] = goodOld.size
        metrics["flow_compute_time"] = flowComputeTime

        Log.i(
            TAG, "flow_mean=$avg_flow, flow_median=$median_flow, 光流计算耗时=${flowComputeTime}ms"
        )


        // 释放资源
        releaseAll(
            img1,
            img2,
            gray1,
            gray2,
            gray1Resized,
            gray2Resized,
            cached_corners,
            prevPts,
            nextPts,
            status,
            err
        )

        // 🎯 决策逻辑
        val isSame = if (usingCachedCorners) {
            // 使用缓存图特征点：按中位光流阈值判断
            median_flow <= threshold
        } else {
            // 使用新图特征点：总是返回false（不相同）以更新缓存
            Log.d("OpticalFlow", "使用新图特征点，返回false以更新缓存")
            // With new-frame corners the result is always false, whatever the measured flow.
            false
        }

        // Example: with the default threshold 70, a median flow of 2 resized pixels gives true,
        // and a median of 85 gives false.
        return Pair(isSame, metrics.toMap())
    }

    /**
     * Wraps the raw bytes in a four-channel 8-bit Mat with height rows and width columns; any
     * exception is recorded in metrics under the given name and turns into a null return.
     */
    private fun createMat(
        bytes: ByteArray,
        width: Int,
        height: Int,
        name: String,
        metrics: MutableMap<String, Any>
    ): Mat? {
        return try {
            val mat = Mat(height, width, CvType.CV_8UC4)
            // Copies the byte array into the Mat starting at the first pixel, row by row.
            mat.put(0, 0, bytes)
            mat
        } catch (e: Exception) {
            metrics["method"] = "flow"
            metrics["error"] = "failed_to_create_$name: ${e.message}"
            null
        }
    }

    /**
     * Scales so the longer edge becomes 500 pixels while keeping the aspect ratio; for example,
     * 1000 by 750 gets scale 0.5 and becomes 500 by 375. Smaller images are enlarged by the same
     * rule.
     */
    private fun resizeLongEdge320(src: Mat): Mat {
        val h = src.rows()
        val w = src.cols()
        val scale = 500.0 / max(w, h)
        // Truncating to Int can shorten an edge by up to one pixel.
        val newW = (w * scale).toInt()
        val newH = (h * scale).toInt()
        val resized = Mat()
        Imgproc.resize(src, resized, Size(newW.toDouble(), newH.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
        return resized
    }

    /**
     * Releases each given Mat's native memory; none of them may be used after this call.
     */
    private fun releaseAll(vararg mats: Mat) {
        mats.forEach { it.release() }
    }


}
