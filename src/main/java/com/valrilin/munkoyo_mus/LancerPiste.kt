/*
 * Wraps starting playback at one position of a filtered track list as a reusable callback.
 */
package com.valrilin.munkoyo_mus

class LancerPiste(
    private val lecteur: LecteurControleur,
    private val filtrees: List<Piste>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        LecteurPartage.jouer(lecteur, filtrees, index)
    }
}
