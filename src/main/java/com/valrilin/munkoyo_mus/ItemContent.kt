/*
 * Draws one message card per list row: invoke reads the message at the given index, flags it as
 * new when its id is in nouveauxIds, and hands CarteMessage two remembered action lambdas built
 * over the shared error, reply-target and reply-text states.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Renders one message card of the inbox list.
class ItemContent(
    private val items: List<Messages.Message>,
    private val admin: Boolean,
    private val coroutineScope: CoroutineScope,
    private val nouveauxIds: MutableState<Set<String>>,
    private val erreurAction: MutableState<String?>,
    private val enReponse: MutableState<String?>,
    private val texteReponse: MutableState<String>
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        // index must lie inside items, otherwise the list lookup throws.
        val message = items[index]
        val estNouveau = message.id in nouveauxIds.value
        // Rebuilt only when the scope or the message changes, so recompositions reuse the same
        // lambda.
        val onMarquerLu = remember(coroutineScope, message) {
            ErreurActionLambda(coroutineScope, message, erreurAction)
        }
        // Keyed on message alone, so changed states keep the earlier lambda.
        val onRepondre = remember(message) {
            ReponseLambda(message, enReponse, texteReponse)
        }
        CarteMessage(
            message = message,
            estAdmin = admin,
            estNouveau = estNouveau,
            onMarquerLu = onMarquerLu,
            onRepondre = onRepondre
        )
    }
}
