/*
 * Lets a subclass obtain a photo from the camera or a document picker and returns it as a saved
 * JPEG file plus a bitmap scaled for display. showSourceChooser picks the source, and the launch
 * methods request the camera or storage permission first, retrying from onRequestPermissionsResult
 * once it is granted. Each launch stores a timestamped file name that its result later reuses.
 * onActivityResult starts a worker thread that decodes, saves and scales the image into the shared
 * lateinit fields, then posts to a main-looper Handler that calls onImageReady on the main thread.
 */
package com.melvovio.app.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.melvovio.app.BaseFragment
import com.melvovio.app.views.DialogHelper
import com.melvovio.app300000914.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import localization.Localizer as Translations

abstract class PhotoCaptureFragment : BaseFragment() {

    /**
     * Destination Uri for the camera, or the picked document's Uri for the gallery; the worker
     * threads read it, so it is set before they start.
     */
    private lateinit var captureImgUri : Uri

    /**
     * Set by each launch and reused as the saved file's name when the result is loaded, so a
     * launch must precede its result.
     */
    private lateinit var tmpPictureName : String

    private lateinit var capturedBitmap : Bitmap

    private lateinit var capturedImgFile : File

    private lateinit var reScaledBitmap : Bitmap

    /**
     * Called on the main thread with the saved JPEG and the display-scaled bitmap, and only after
     * a successful decode.
     */
    abstract fun onImageReady(
        imageFile: File,
        bitmap: Bitmap,
    )

    /**
     * Zero, the default, means no decode target; decodeImage resizes only when both this and
     * targetHeight are positive.
     */
    open fun targetWidth(): Int = 0
    open fun targetHeight(): Int = 0

    protected fun showSourceChooser() {
        // The take-picture option is always present, so options holds one entry or two.
        val options = mutableListOf(
            SortOption(
                129,
                Translations.getString("photosharer_action_take_picture")
            )
        )
        if (resources.getBoolean(R.bool.allow_import_from_camera_roll)) {
            options.add(
                SortOption(
                    120,
                    Translations.getString("photosharer_action_open_gallery")
                )
            )
        }
        // With only the camera option, the dialog is skipped and the camera path starts directly.
        if (options.size == 1) {
            handleSourceChoice(options[0].id)
        } else {
            DialogHelper.showOptionsDialog(context!!, options) { optionId, _ ->
                handleSourceChoice(optionId)
            }
        }
    }

    // 120 opens the gallery, 129 takes a picture
    private fun handleSourceChoice(optionId: Int) {
        when (optionId) {
            120 -> activity?.let { launchGalleryWithPermission() }
            129 -> activity?.let { launchCameraWithPermission() }
        }
    }

    protected fun launchCameraWithPermission() {
        // 121 is the request code that onRequestPermissionsResult matches to relaunch the camera
        // once the permission is granted.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.CAMERA),
                121
            )
        } else {
            launchCamera(activity!!)
        }
    }

    protected fun launchGalleryWithPermission() {
        // 122 is matched in onRequestPermissionsResult to open the gallery once storage access is
        // no longer needed.
        if (PermissionUtils.needsStoragePermission(requireActivity())) {
            PermissionUtils.requestPermission(
                requireActivity(),
                122
            )
        } else {
            launchGallery(activity!!)
        }
    }

    private fun launchCamera(activity: Activity) {
        CredentialManager.ShareTrackerPrefs.markExternalLaunch(activity)
        tmpPictureName = createTempFileName()
        try {
            // The file sits in the app's external Pictures directory, which is also where
            // getPicturesDir places the saved copy under the same name.
            val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), tmpPictureName)
            // The authority must match the FileProvider declared for this package, built as
            // packageName plus ".fileprovider".
            captureImgUri = FileProvider.getUriForFile(activity, getFileProviderAuthority(), file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, captureImgUri)
                putExtra("return-data", true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // 282 is the request code onActivityResult uses to pick the camera path.
            activity.startActivityForResult(intent, 282)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun launchGallery(activity: Activity) {
        CredentialManager.ShareTrackerPrefs.markExternalLaunch(activity)
        tmpPictureName = createTempFileName()
        val intent = Intent().apply {
            setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "image/*")
            // The persistable flag lets onActivityResult call takePersistableUriPermission on the
            // returned Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addCategory(Intent.CATEGORY_OPENABLE)
            action = Intent.ACTION_OPEN_DOCUMENT
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        }
        // 283 selects the gallery path in onActivityResult.
        activity.startActivityForResult(intent, 283)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results return before any field is touched.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == 282) {
            // Bound to the main looper, so onImageReady runs on the UI thread even though the
            // image work happens on a worker.
            val handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(inputMessage: Message) {
                    super.handleMessage(inputMessage)
                    onImageReady(capturedImgFile, reScaledBitmap)
                }
            }
            // If decoding gives null, the worker stops, the message is never sent and
            // onImageReady is not called.
            val saveAndHandlePicture = Thread { loadCapturedImage(this, handler) }
            saveAndHandlePicture.start()
        }

        if (requestCode == 283 && data != null && data.data != null) {
            // Overwrites captureImgUri with the picked document so decodeImage reads it in the
            // non-Photos branch of loadPickedImage.
            captureImgUri = data.data!!

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Keeps read access to the document beyond this result, relying on the persistable
                // flag added at launch.
                context!!.contentResolver.takePersistableUriPermission(captureImgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(inputMessage: Message) {
                    super.handleMessage(inputMessage)
                    // Unlike the camera path, scaling for display happens here on the main thread,
                    // because loadPickedImage does not fill reScaledBitmap.
                    reScaledBitmap = scaleToDisplay(capturedBitmap)
                    onImageReady(capturedImgFile, reScaledBitmap)
                }
            }
            val saveAndHandlePicture = Thread { loadPickedImage(data, this, handler) }
            saveAndHandlePicture.start()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadCapturedImage(fragment: PhotoCaptureFragment, handler: Handler) {
        val context = fragment.requireContext()
        // An undecodable image ends the worker here, so no file is written and no message is
        // posted.
        fragment.capturedBitmap = fragment.decodeImage(context, fragment.captureImgUri) ?: return
        // Before Android 13 the decode branches do not rotate, so this is where EXIF orientation
        // is applied; on 13 and later rotateByExif returns the bitmap unchanged.
        fragment.capturedBitmap = fragment.rotateByExif(fragment.capturedBitmap, fragment.captureImgUri)
        fragment.capturedImgFile = File(fragment.getPicturesDir(), fragment.tmpPictureName)
        fragment.saveJpeg(fragment.capturedImgFile, fragment.capturedBitmap)
        fragment.reScaledBitmap = fragment.scaleToDisplay(fragment.capturedBitmap)
        handler.sendEmptyMessage(1)
    }

    private fun loadPickedImage(data: Intent, fragment: PhotoCaptureFragment, handler: Handler) {
        val urlString = data.data!!

        // Content Uris from the Google Photos provider are decoded once, inserted into MediaStore,
        // and the new MediaStore Uri is decoded instead.
        if (urlString.scheme == "content" && data.data.toString().startsWith(
                "content://com.google.android.apps.photos.content"
            )
        ) {
            val saveUri = fragment.context?.let { fragment.resolvePickedImageUri(it, data.data!!) }
            val context = fragment.context
            val bitmap = if (context != null && saveUri != null) {
                fragment.decodeImage(context, saveUri)
            } else {
                null
            }
            // Returning without posting means onImageReady is never called when no bitmap could be
            // produced.
            fragment.capturedBitmap = bitmap ?: return
        } else {
            val bitmap = fragment.context?.let { fragment.decodeImage(it, fragment.captureImgUri) }
            fragment.capturedBitmap = bitmap ?: return
        }

        fragment.capturedImgFile = File(fragment.getPicturesDir(), fragment.tmpPictureName)
        fragment.saveJpeg(fragment.capturedImgFile, fragment.capturedBitmap)
        // The message content is ignored; any message tells the handler that capturedBitmap and
        // capturedImgFile are ready.
        handler.sendEmptyMessage(1)
    }

    /**
     * Returns null only if the fallback BitmapFactory decode fails; the other branches throw on
     * failure instead.
     */
    fun decodeImage(context: Context, imageUri: Uri): Bitmap? {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                val source = ImageDecoder.createSource(context.contentResolver, imageUri)
                var sourceWidth = 0
                var sourceHeight = 0
                // This first pass only records the source size from the header callback; the
                // decoded bitmap is discarded and the second pass uses the size to keep the aspect
                // ratio.
                ImageDecoder.decodeBitmap(source) { _, info, _ ->
                    sourceWidth = info.size.width
                    sourceHeight = info.size.height
                }
                val decodedBitmap = ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    val targetWidthPx = targetWidth()
                    val targetHeightPx = targetHeight()
                    if (targetWidthPx > 0 && targetHeightPx > 0) {
                        // Example: 4000x3000 with target 1000x1000 gives ratio 1.33 and height
                        // 1000/1.33 = 750, so 1000x750; a 3000x4000 source gives width 1000*0.75 =
                        // 750, so 750x1000.
                        val aspectRatio = sourceWidth.toFloat() / sourceHeight
                        var width = targetWidthPx
                        var height = targetHeightPx
                        if (sourceWidth > sourceHeight) {
                            height = (width / aspectRatio).toInt()
                        } else {
                            width = (height * aspectRatio).toInt()
                        }
                        decoder.setTargetSize(width, height)
                    }
                }
                rotateByExif(decodedBitmap, imageUri)
            }

            targetHeight() > 0 && targetWidth() > 0 -> {
                // get() blocks until Glide finishes loading, which is why decodeImage is only
                // called from the worker threads.
                Glide.with(context).load(imageUri).fitCenter()
                    .submit(targetWidth(), targetHeight()).get().toBitmap()
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                val source = ImageDecoder.createSource(context.contentResolver, imageUri)
                ImageDecoder.decodeBitmap(source)
            }

            else -> {
                context.contentResolver.openInputStream(imageUri).use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }
        }
    }

    private fun scaleToDisplay(bitmap : Bitmap) : Bitmap {
        return fitToMaxSize(bitmap)
    }

    // Scales the bitmap so that its longer side becomes 1500 px
    private fun fitToMaxSize(bitmap: Bitmap): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        return when {
            // Square images take the landscape branch.
            bitmap.width >= bitmap.height -> scaleLandscape(bitmap, originalWidth, originalHeight)
            else -> scalePortrait(bitmap, originalWidth, originalHeight)
        }
    }

    private fun scaleLandscape(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        // Example: 3000x2000 gives factor 0.5, so 1500x1000; smaller images are enlarged, so
        // 1000x500 becomes 1500x750.
        val farm = 1500f / width
        val scaledHeight = height * farm
        val scaledWidth = 1500f
        return createScaledBitmap(scaledHeight, scaledWidth, bitmap)
    }

    private fun scalePortrait(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        // Example: 2000x4000 gives factor 0.375, so 750x1500.
        val farm = 1500f / height
        val scaledWidth = width * farm
        val scaledHeight = 1500f
        return createScaledBitmap(scaledHeight, scaledWidth, bitmap)
    }

    /**
     * Takes height before width, so callers pass scaledHeight first; the float sizes are truncated
     * to whole pixels and no filtering is applied.
     */
    private fun createScaledBitmap(
        height: Float,
        width: Float,
        bitmap: Bitmap
    ): Bitmap = Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), false)

    /**
     * Millisecond timestamps keep names from successive captures distinct.
     */
    private fun createTempFileName(): String = "tmp_${System.currentTimeMillis()}.jpg"

    private fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // insertImage adds the bitmap to the shared MediaStore images and returns its content Uri
        // as a string, which is parsed back into a Uri.
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }

    private fun resolvePickedImageUri(context: Context, uri: Uri): Uri? {
        var imageStream: InputStream? = null
        var saveUri: Uri? = null
        // Without an authority the Uri is not opened and null is returned.
        if (uri.authority != null) {
            try {
                imageStream = context.contentResolver.openInputStream(uri)
                // An undecodable stream returns null; the finally block still closes the stream.
                val bmp = BitmapFactory.decodeStream(imageStream) ?: return null
                saveUri = getImageUri(context, bmp)
            } catch (e: FileNotFoundException) {
                Log.e("TC: AF", "Error while getting image URI : ${e.message}")
            } finally {
                try {
                    imageStream?.close()
                } catch (e: IOException) {
                    Log.e("TC: AF", "Error while getting image URI : ${e.message}")
                }
            }
        }
        return saveUri
    }

    private fun rotateByExif(bitmap: Bitmap, uri: Uri): Bitmap {
        var rotated = bitmap
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requireContext().contentResolver.openInputStream(uri)
                ?.use { stream ->
                val exif = ExifInterface(stream)
                // Orientations other than the three plain rotations, such as mirrored ones, leave
                // the bitmap as it is.
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotated = rotateBitmap(rotated, 90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotated = rotateBitmap(rotated, 180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotated = rotateBitmap(rotated, 270f)
                    else -> {}
                }
            }
        }
        return rotated
    }

    private fun rotateBitmap(original: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        // Rotating by 90 or 270 swaps width and height; the filter flag smooths the resampled
        // pixels.
        return Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
    }

    protected fun saveJpeg(destinationFile: File, bitmap: Bitmap) {
        // createNewFile returns false if the file already exists; the stream below then overwrites
        // it either way.
        destinationFile.createNewFile()
        val bos = ByteArrayOutputStream()
        // Quality 50 makes the saved file smaller than the bitmap in memory; the whole JPEG is
        // built in memory before one write.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos)
        val bitmapData = bos.toByteArray()
        FileOutputStream(destinationFile).use { fos ->
            fos.write(bitmapData)
            fos.flush()
        }
    }

    /**
     * Returns null when the fragment is not attached.
     */
    private fun getPicturesDir(): File? {
        val activity = activity
        return activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    private fun getFileProviderAuthority(): String {
        return "${context!!.packageName}.fileprovider"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both branches check the current permission state again instead of reading grantResults.
        when (requestCode) {
            121 -> {
                if (activity != null && ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    activity?.let { launchCamera(it) }
                }
            }

            122 -> {
                // requireContext would throw if detached, but the activity null check comes first
                // and short-circuits.
                if (activity != null && !PermissionUtils.needsStoragePermission(requireContext())) {
                    activity?.let { launchGallery(it) }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so they are not held after the fragment's view is destroyed.
        viewCache.clear()
    }

    open val viewCache = mutableMapOf<Int, View>()
}
