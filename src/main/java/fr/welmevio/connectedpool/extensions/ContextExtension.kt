/*
 * Context helpers: one resolves a theme attribute to a color int, the other creates an empty,
 * uniquely named JPEG file in the external cache directory.
 */
package fr.welmevio.connectedpool.extensions

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

@ColorInt
fun Context.getColorResCompat(@AttrRes id: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(id, value, true)
    // A nonzero resourceId means the attribute points to a color resource, which is then looked
    // up; otherwise the color is stored inline in data.
    return if(value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

@Throws(IOException::class)
fun Context.createImageFile(): File {
    // Create an image file name
    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    // externalCacheDir may be null, and createTempFile then falls back to the default temporary
    // directory.
    val storageDir: File? = externalCacheDir
    // createTempFile inserts random characters between prefix and suffix, so two calls in the same
    // second still give distinct files.
    return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
    )
}
