/*
 * Draws one comment from a list as a chat bubble in a lazy list row, aligned right and filled with
 * a gradient when its author uid equals moi, and aligned left with a flat fill otherwise. The
 * caller builds the object once with the whole list and the current uid, then calls it with each
 * item index. Inside the bubble the author name comes first, then the comment text, then a time
 * formatted from the comment's date.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date

class CommentaireStaffItem(
    private val items: List<Commentaire>,
    private val moi: String
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {

        // i must be a valid index into items, or this lookup throws.
        val commentaire = items[i]
        val estMoi = commentaire.auteurUid == moi

        // The bottom corner on the sender's side shrinks to 4.dp, the bottom-right for own bubbles
        // and the bottom-left for others, so each bubble's tail points toward the edge it is
        // aligned to.
        val shape = RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
            bottomStart = if (estMoi) 18.dp else 4.dp,
            bottomEnd = if (estMoi) 4.dp else 18.dp
        )

        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            horizontalArrangement = if (estMoi) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(shape)
                    .background(
                        Brush.linearGradient(
                            if (estMoi) listOf(cielFonce, BleuMoi) else listOf(
                                marineMoyen,
                                marineMoyen
                            )
                        )
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // The author name appears only on others' bubbles, since own bubbles are already
                // set apart by their right alignment and gradient.
                if (!estMoi) {
                    Text(
                        commentaire.auteurNom,
                        color = ciel,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Text(
                    commentaire.texte,
                    color = Color.White,
                    fontSize = 14.sp
                )

                // Date(commentaire.date) reads the value as epoch milliseconds, and
                // align(Alignment.End) pins the time to the bubble's right edge.
                Text(
                    text = formatHeureStaff.format(Date(commentaire.date)),
                    color = if (estMoi) Color.White.copy(alpha = 0.75f) else texteDoux,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}
