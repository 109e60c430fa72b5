package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

// « Répondre » d'une carte : ouvre la boîte de réponse, pré-remplie de la réponse déjà donnée.
class ReponseLambda(
    private val message: Messages.Message,
    private val enReponseDelegate: MutableState<String?>,
    private val texteReponseDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        enReponseDelegate.value = message.id
        texteReponseDelegate.value = message.reponse
    }
}
