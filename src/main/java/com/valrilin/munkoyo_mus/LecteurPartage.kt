/*
 * Holds the player controller and the queue it plays as Compose state, so every screen reads the
 * same pair; jouer records both before asking the controller to start at index.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Lecteur partagé entre les écrans : le contrôleur de l'app et la file qu'il joue. */
object LecteurPartage {
    var lecteur by mutableStateOf<LecteurControleur?>(null)
    var file by mutableStateOf<List<Piste>>(emptyList())
        private set

    /** Remplace la file par [pistes] et lance la lecture à [index]. */
    fun jouer(controleur: LecteurControleur, pistes: List<Piste>, index: Int) {
        lecteur = controleur
        file = pistes
        controleur.jouerListe(pistes, index)
    }
}
