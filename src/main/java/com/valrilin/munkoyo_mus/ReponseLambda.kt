/*
 * A click handler object: invoking it marks this message as the one being answered and fills the
 * reply text with its existing answer.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

// « Répondre » d'une carte : ouvre la boîte de réponse, pré-remplie de la réponse déjà donnée.
class ReponseLambda(
    private val message: Messages.Message,
    private val enReponse: MutableState<String?>,
    private val texteReponse: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        enReponse.value = message.id
        texteReponse.value = message.reponse
    }
}
