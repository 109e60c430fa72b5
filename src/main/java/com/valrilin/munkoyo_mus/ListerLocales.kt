/*
 * Returns the local tracks by delegating straight to Bibliotheque.lister.
 */
package com.valrilin.munkoyo_mus

import android.content.Context

fun listerLocales(ctx: Context): List<Piste> = Bibliotheque.lister(ctx)
