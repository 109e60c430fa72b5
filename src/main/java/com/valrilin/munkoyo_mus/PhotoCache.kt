/*
 * Downloads an image with 8-second connect and read timeouts, decodes it to an ImageBitmap and
 * keeps it in a map keyed by URL, so repeat calls skip the network; any failure returns null.
 */
package com.valrilin.munkoyo_mus

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

// Cache mémoire des photos téléchargées, indexé par URL.
internal object PhotoCache {
    private val cache = HashMap<String, ImageBitmap>()

    fun charger(url: String): ImageBitmap? {
        cache[url]?.let { return it }
        return try {
            val co = URL(url).openConnection() as HttpURLConnection
            co.connectTimeout = 8000; co.readTimeout = 8000
            val bmp = co.inputStream.use { BitmapFactory.decodeStream(it) }
            val img = bmp?.asImageBitmap()
            // A null decode is not cached, so a later call for that URL downloads again.
            if (img != null) cache[url] = img
            img
        } catch (_: Exception) { null }
    }
}
