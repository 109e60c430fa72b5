package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// « Marquer lu » d'une carte de la boîte de réception : l'admin marque le message lu,
// l'utilisateur marque la réponse lue. Un échec s'affiche dans erreurAction.
class ErreurActionLambda(
    private val scope: CoroutineScope,
    private val message: Messages.Message,
    private val erreurAction: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                if (Compte.estAdmin) Messages.marquerLu(message.id)
                else Donnees.db.collection("munkoyo_messages").document(message.id).update("reponse_lue", true).await()
            }.onFailure { erreurAction.value = Erreurs.message(it) }
        }
    }
}
