/*
 * Click action that plays the local tracks, read at click time, from its captured index, and does
 * nothing without a controller.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.State

internal class EcranPageImportJouer(
    private val controleur: LecteurControleur?,
    private val index: Int,
    private val locales: State<List<Piste>>
) : () -> Unit {
    override fun invoke() {
        controleur?.let { c -> LecteurPartage.jouer(c, locales.value, index) }
    }
}
