/*
 * Renders one staff-channel message as a card in a lazy list. It works out the viewer's flags from
 * the current user id and role, and routes the card's like, comments and delete taps to action
 * objects. content(index) is called once for each list position.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class CanalStaffItemContent(
    private val items: List<MessageStaff>,
    private val moi: String,
    private val role: String,
    private val scope: CoroutineScope,
    private val staffId: String,
    private val onCommentaires: (MessageStaff) -> Unit,
    private val erreur: MutableState<String?>,
    private val aSupprimer: MutableState<MessageStaff?>,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        // index must lie within items, or this lookup throws.
        val m = items[index]
        // The like counts as already done when moi is in m.likes. Deletion is offered to the
        // author or when Roles.peutAdministrer(role) is true.
        CarteMessageStaff(
            message = m,
            likeDejaFait = moi in m.likes,
            cestMoi = m.auteurUid == moi,
            peutSupprimer = m.auteurUid == moi || Roles.peutAdministrer(role),
            onLike = remember(scope, staffId, m, moi) {
                {
                    // Keyed on scope, staffId, m and moi, so a change to any of them rebuilds this
                    // lambda.
                    CanalStaffLikeAction(
                        scope = scope,
                        staffId = staffId,
                        m = m,
                        moi = moi,
                        erreur = erreur
                    )
                }
            },
            onOuvrirComments = remember(onCommentaires, m) {
                {
                    // Rebuilt only when the callback or the message changes.
                    CanalStaffCommentsAction(
                        onCommentaires = onCommentaires,
                        m = m
                    )
                }
            },
            onSupprimer = remember(m) {
                {
                    // Keyed on m alone, so the same lambda is reused while this position shows the
                    // same message.
                    CanalStaffDeleteAction(
                        m = m,
                        aSupprimer = aSupprimer
                    )
                }
            },
        )
    }
}
