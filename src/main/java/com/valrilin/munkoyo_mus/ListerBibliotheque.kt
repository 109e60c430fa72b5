/*
 * Suspending shortcut that gets the track library from Bibliotheque.lister.
 */
package com.valrilin.munkoyo_mus

import android.content.Context

suspend fun listerBibliotheque(ctx: Context): List<Piste> = Bibliotheque.lister(ctx)
