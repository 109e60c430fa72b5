/*
 * Renders one row of a lazy staff list as a rounded, clickable card showing an avatar, the name, a
 * subtitle line and an optional role badge. The class holds the list and the open callback. invoke
 * takes an index that must be within items. Tapping the card passes that row's StaffAvecRole to
 * onOuvrir.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ListeStaffsItem(
    private val items: List<StaffAvecRole>,
    private val onOuvrir: (StaffAvecRole) -> Unit
){
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {

        val s = items[index]
        // Keeps the click lambda across recompositions, keyed on both the callback and the item,
        // so a new lambda is built only when either one changes.
        val ouvrir = remember(onOuvrir, s) { { onOuvrir(s) } }
        // Order matters here. The first padding leaves a 5dp vertical gap outside the card. The
        // clip comes before background and clickable, so the fill and the ripple both follow the
        // 24dp corners. The last 12dp padding sits inside the clickable area.
        val modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(marineMoyen)
            .clickable(onClick = ouvrir)
            .padding(12.dp)


        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarStaff(image = s.staff.image, nom = s.staff.nom, taille = 54.dp)
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives this column only the width left after the avatar and the badge, so
            // a long name is cut with an ellipsis instead of pushing the badge out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = s.staff.nom,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A blank description, including one made only of spaces, falls back to "Toi : "
                // followed by monNom.
                Text(
                    text = if (s.staff.description.isBlank()) "Toi : ${s.monNom}" else s.staff.description,
                    color = texteDoux,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Petit badge role a droite
            if (Roles.peutAdministrer(s.role)) {
                // Every role accepted by Roles.peutAdministrer other than "createur" is labelled
                // Admin.
                val label = if (s.role == "createur") "Créateur" else "Admin"
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(ciel)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = marine,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

}
