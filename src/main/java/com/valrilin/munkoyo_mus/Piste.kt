package com.valrilin.munkoyo_mus

import android.net.Uri
import java.io.File

// Une piste audio, avec sa pochette éventuelle.
data class Piste(
    val id: String,
    val uri: Uri,
    val titre: String,
    val artiste: String?,
    val dureeMs: Long,
    val couverture: File? = null,
)
