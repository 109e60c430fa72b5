package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Rouge du cœur "J'aime" quand le message est déjà aimé.
private val RougeDroits = Color(0xFFFF5252)

// Bleu un peu distinct du bleu ciel habituel, pour différencier visuellement
// ses propres messages de ceux des autres.
private val BleuMoi = Color(0xFF0369A1)

// Formatteur d'heure réutilisé plutôt qu'instancié à chaque message affiché.
private val formatHeureStaff = SimpleDateFormat("HH:mm", Locale.FRANCE)

/**
 * Draws one staff message as a chat bubble. It keeps no state: like status, counts and permissions
 * all come from the caller, and every tap goes to a callback.
 */
@Composable
private fun CarteMessageStaff(
    staff: MessageStaff,
    likeDejaFait: Boolean,
    cestMoi: Boolean,
    evAdmin: Boolean,
    onLike: () -> Unit,
    onOuvrirComments: () -> Unit,
    onSupprimer: () -> Unit
) {
    // Bulle en forme : coins arrondis sauf un coin du bas
    // (bas droit pour moi, bas gauche pour les autres), qui reste pointu.
    val bulleForme = RoundedCornerShape(
        topStart = 20.dp,
        topEnd = 20.dp,
        bottomStart = if (cestMoi) 20.dp else 4.dp,
        bottomEnd = if (cestMoi) 4.dp else 20.dp
    )
    val fondBulle = if (cestMoi) {
        Brush.linearGradient(listOf(cielFonce, BleuMoi))
    } else {
        // A gradient made of one colour twice gives a solid fill. This lets both branches produce
        // a Brush for the same background call.
        Brush.linearGradient(listOf(marineMoyen, marineMoyen))
    }
    val aChanson = staff.chanson != null
    // On my blue gradient the actions use translucent white. Other bubbles use texteDoux.
    val couleurAction = if (cestMoi) Color.White.copy(alpha = 0.75f) else texteDoux

    // Aligner toute la rangée à droite pour mes messages, à gauche pour les autres.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = if (cestMoi) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Mini-avatar à gauche pour les messages des autres.
        if (!cestMoi) {
            AvatarStaff(initiale = "", nom = staff.auteurNom, taille = 30.dp)
            Spacer(Modifier.width(6.dp))
        }

        // A bubble with a song takes a fixed share of the row width (86% for mine, 80% for others)
        // so song cards line up. A text-only bubble shrinks to its content, up to 300dp.
        Column(
            modifier = Modifier
                .then(
                    if (aChanson) {
                        // Largeur fixe pour avoir une taille uniforme.
                        Modifier.fillMaxWidth(if (cestMoi) 0.86f else 0.80f)
                    } else {
                        Modifier.widthIn(max = 300.dp)
                    }
                )
                .clip(bulleForme)
                .background(fondBulle)
                .padding(if (aChanson) 8.dp else 10.dp)
        ) {
            // The author's name appears only on other people's messages, since alignment already
            // marks mine.
            if (!cestMoi) {
                Text(
                    staff.auteurNom,
                    color = ciel,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    // Coupe proprement par "..." si le pseudo dépasse
                    // la largeur de la bulle.
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 2.dp)
                )
            }

            // Texte affiché seulement s'il n'est pas vide.
            if (staff.texte.isNotBlank()) {
                // isNotBlank also skips whitespace-only text, so a message carrying only a song
                // shows no empty line.
                Text(
                    staff.texte,
                    color = Color.White,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp)
                )
            }

            // Aperçu compact d'une éventuelle chanson partagée,
            // affiché avant la ligne d'actions (like/commentaires/heure).
            val chanson = staff.chanson
            if (chanson != null) {
                CarteChansonStaff(chanson = chanson)
            }

            // Ligne du bas : actions sociales + heure à droite.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bouton cœur : icône + compteur sur le même bouton.
                Row(
                    modifier = Modifier
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.10f))
                        .clickable(onClick = onLike)
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // When liked, the heart is filled and red; otherwise it is an outline in the
                    // action colour. The content description stays "J'aime" in both states.
                    Icon(
                        if (likeDejaFait) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        "J'aime",
                        tint = if (likeDejaFait) RougeDroits else couleurAction,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // The counter is just the size of likes. likeDejaFait comes from the caller
                    // and is never checked against this list here, so the two can disagree.
                    Text(
                        staff.likes.size.toString(),
                        color = couleurAction,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.width(6.dp))
                // Bouton commentaires : idem au like (icône + compteur).
                Row(
                    modifier = Modifier
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.10f))
                        .clickable(onClick = onOuvrirComments)
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        Icons.Rounded.ChatBubbleOutline,
                        "Commentaires",
                        tint = couleurAction,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        staff.nbCommentaires.toString(),
                        color = couleurAction,
                        fontSize = 12.sp
                    )
                }
                // Bouton supprimer, affiché seulement si autorisé.
                if (evAdmin) {
                    // Only evAdmin controls the delete button. Authorship is not checked here, so
                    // the author of a message gets no delete button unless evAdmin is also true.
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onSupprimer),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Rounded.Delete, "Supprimer", tint = couleurAction, modifier = Modifier.size(16.dp))
                    }
                }
                // Poussée à droite pour séparer les actions de l'heure.
                Spacer(Modifier.weight(1f))
                // staff.date is read as epoch milliseconds. The formatter sets no time zone, so
                // the device's default zone applies. "HH:mm" drops the day, so messages from
                // different days can show the same time.
                Text(
                    formatHeureStaff.format(Date(staff.date)),
                    color = couleurAction,
                    fontSize = 11.sp
                )
                // Double coche après l'heure, sur mes messages seulement.
                if (cestMoi) {
                    // The double check is drawn on every message of mine. It does not depend on
                    // any delivery or read state.
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        Icons.Rounded.DoneAll,
                        null,
                        tint = Color.White.copy(alpha = 0.85f),
                        modifier = Modifier.size(15.dp)
                    )
                }
            }
        }
    }
}
