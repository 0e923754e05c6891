package zennetro.croptrimimage.utilities

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

fun log(message: Any?) {
    Log.d("CropTrimImage", message.toString())
}

/**
 * Writes the bitmap as PNG into [dir] and returns the file's path, or null when writing fails.
 */
fun Bitmap.saveToCache(dir: File): String? = try {
    val file = File(dir, "crop_${System.currentTimeMillis()}.png")
    val written = FileOutputStream(file).use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    if (written) file.absolutePath else null
} catch (e: IOException) {
    null
}
