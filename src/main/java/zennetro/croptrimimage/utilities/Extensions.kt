package zennetro.croptrimimage.utilities

import android.graphics.Bitmap
import android.util.Log
import java.io.File

fun log(message: Any?) {
    Log.d("CropTrimImage", message.toString())
}

/**
 * Writes the bitmap as PNG into [dir] and returns the file's path, or null when writing fails.
 */
fun Bitmap.saveToCache(dir: File): String? =
    File(dir, "crop_${System.currentTimeMillis()}.png").path.takeIf { Util.saveBitmapAsPng(this, it) }
