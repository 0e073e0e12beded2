/*
 * Runs the back camera through CameraX and passes each RGBA frame both to native code and to ML
 * Kit barcode scanning. init must come first: it stores the activity in a file-level variable that
 * the nested analyzer also reads, and it creates the single-thread executor that analysis runs on.
 * startCamera then waits for the camera provider on the main thread, binds one ImageAnalysis use
 * case to the activity's lifecycle and marks the camera active. Each frame is copied to a byte
 * array for the native call and turned into a bitmap for barcode detection, and the first decoded
 * value goes to the activity's barcode handler.
 */
package com.solneren.android.core.QRCode

import android.Manifest
import android.os.Build
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.solneren.android.core.PDMainActivity
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Set by init; the nested analyzer reads it too.
private var mActivity: PDMainActivity? = null

class PDCameraX {
    /**
     * Set only by startCamera after a successful bind; nothing in this class sets it back to
     * false.
     */
    var PDCameraXActive : Boolean = false
        private set
    /**
     * A single thread, so frames are analyzed one at a time in arrival order.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var logTag = "PDCameraX"

    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null

    fun getActivity() : PDMainActivity? {
        return mActivity
    }

    companion object {
        private const val TAG = "CameraXApp"
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        private val REQUIRED_PERMISSIONS =
                mutableListOf (
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                ).apply {
                    // Storage write permission is added only on API 28 and lower, next to camera
                    // and audio.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }.toTypedArray()
    }

    class LuminosityAnalyzer(private val listener: (Double) -> Unit) : ImageAnalysis.Analyzer {

        /**
         * Copies from position zero up to the limit, so a buffer that was already read still
         * yields its full contents.
         */
        private fun ByteBuffer.toByteArray(): ByteArray {
            rewind()    // Rewind the buffer to zero
            val data = ByteArray(remaining())
            get(data)   // Copy the buffer into a byte array
            return data // Return the byte array
        }

        override fun analyze(image: ImageProxy) {

            // With RGBA_8888 output the frame arrives in a single plane, so plane 0 holds all of
            // its pixels.
            val buffer = image.planes[0].buffer
            val data = buffer.toByteArray()
            val deviceRotation = mActivity!!.surfaceView.renderer.rotationDegrees
            // A fixed 90 degrees goes to native code, while the device rotation comes from the
            // renderer.
            val imageRotation: Int = 90
            mActivity?.nativeMethods!!.ANDCameraRGBA8(
                    data,
                    image.width,
                    image.height,
                    imageRotation,
                    deviceRotation
            )

            // BARCODE SCANNING //////////////////////////////////////////////
            val detector: BarcodeScanner = BarcodeScanning.getClient()
            val bm = image.toBitmap()
            println("BM width:"+bm.width+" imageRotation:"+imageRotation+" deviceRotation:"+deviceRotation )

            // The bitmap is passed with rotation 0, so detection runs on the frame as delivered
            // rather than with the 90 degrees given to native code.
            detector.process(InputImage.fromBitmap(bm, 0))
                    .addOnSuccessListener { list ->
                        if (list.size > 0) {
                            println("barcode Success code:"+list[0].rawValue)
                            // Only the first barcode is forwarded, and its rawValue is passed as
                            // is, including when it is null.
                            mActivity?.barcode?.gotBarcode(list[0].rawValue)
                        }
                    }
                    .addOnFailureListener {
                        println("barcode failed")
                    }
            // Closing hands the frame back to CameraX, and no newer frame is delivered until it
            // runs. The scanner works on its own bitmap copy, so closing here leaves its input
            // intact.
            image.close()

        }

    }

    fun init(activity: PDMainActivity) {
        mActivity = activity
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    fun startCamera() {


        // INIT CAMERA /////////////////////////////////////////////////////////////
        val cameraProviderFuture = ProcessCameraProvider.getInstance(mActivity!!)
        // The provider future completes asynchronously, and this listener runs on the main thread,
        // where bindToLifecycle is called.
        cameraProviderFuture.addListener (
                {
                    val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

                    // BIND TO LIFECYCLE /////////////////////////////////////////////////////
                    val selector : CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                    // Keep-only-latest drops frames that arrive while the analyzer is busy, so
                    // slow analysis never builds a queue.
                    val image_analysis = ImageAnalysis.Builder()
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()

                    // new analyzer for RGB8888 ///////////////////////////////////////////////
                    image_analysis.setAnalyzer(
                        cameraExecutor,
                        LuminosityAnalyzer { _ ->
                            logTag
                        })

                    try {
                        // Must unbind the use-cases before rebinding them
                        cameraProvider.unbindAll()
                        // Tying the use case to the activity's lifecycle starts and stops frame
                        // delivery along with it.
                        cameraProvider.bindToLifecycle(mActivity!!, selector, image_analysis)
                        // Stays false when binding fails, so callers can tell the camera never started.
                        PDCameraXActive = true
                    } catch(exc: Exception) {
                    }
                },
                ContextCompat.getMainExecutor(
                        mActivity!!
                )
        )
    }
}
