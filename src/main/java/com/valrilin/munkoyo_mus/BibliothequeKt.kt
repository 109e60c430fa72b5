@file:JvmName("BibliothequeKt")

package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/**
 * A missing artist is shown as "MUNKOYO MUSIQUE". Without a cover, the artwork URI stays null.
 */
fun Piste.versMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(titre)
                .setArtist(artiste ?: "MUNKOYO MUSIQUE")
                .setArtworkUri(couverture?.let { Uri.fromFile(it) })
                .build()
        )
        .build()
