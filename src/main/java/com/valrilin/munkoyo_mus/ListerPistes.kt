package com.valrilin.munkoyo_mus

import android.content.Context

// Liste les pistes de la bibliothèque.
suspend fun listerPistes(ctx: Context): List<Piste> =
    Bibliotheque.lister(ctx)
