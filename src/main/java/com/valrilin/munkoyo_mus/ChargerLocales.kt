package com.valrilin.munkoyo_mus

import android.content.Context

// Charge toutes les chansons locales.
internal suspend fun chargerLocales(ctx: Context): List<Piste> = Bibliotheque.lister(ctx)
