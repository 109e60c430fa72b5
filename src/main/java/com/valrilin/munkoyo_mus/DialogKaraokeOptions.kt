/*
 * Lists the three end-of-karaoke choices as OptionFin rows separated by inset dividers. The first
 * two rows both call enregistrerEn with the same source text, context and state holders, and
 * differ only in the final boolean: false for the mix with the user's voice, true for the
 * instrumental alone. The third row only sets voirPartage to true, and any composable that reads
 * that state shows the sharing step. The states are passed as MutableState holders, so
 * enregistrerEn can write busy flags, progress, errors, the final title, lyrics, the result file
 * and its location into state the caller observes.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class DialogKaraokeOptions(
    private val scope: CoroutineScope,
    private val titreSource: String,
    private val artisteSource: String,
    private val ctx: Context,
    private val mention: String,
    private val instru: MutableState<Karaoke.Instrumental?>,
    private val occupe: MutableState<Boolean>,
    private val erreurFin: MutableState<String?>,
    private val progression: MutableState<Int>,
    private val titreFinal: MutableState<String>,
    private val paroles: MutableState<String>,
    private val resultat: MutableState<File?>,
    private val emplacement: MutableState<String?>,
    private val voirPartage: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        // The click lambdas are remembered with only the plain parameters as keys. The
        // MutableState holders are not keys, so each lambda keeps the holders it captured first,
        // even if new holder objects are passed in later.
        OptionFin(
            "Avec ma voix", "La musique et ta voix mélangées.", Icons.Rounded.Mic, ciel,
            remember(this.scope, titreSource, artisteSource, ctx, mention) {
                {
                    enregistrerEn(this.scope, instru, occupe, erreurFin, artisteSource, ctx, titreSource, mention, progression, titreFinal, paroles, resultat, emplacement, false)
                }
            }
        )
        HorizontalDivider(modifier = Modifier.padding(horizontal = 10.dp), color = Separateur)
        OptionFin(
            "Instrumentale seule", "La musique sans voix, sans ton enregistrement.", Icons.Rounded.MusicNote, Color.White,
            remember(this.scope, titreSource, artisteSource, ctx, mention) {
                {
                    enregistrerEn(this.scope, instru, occupe, erreurFin, artisteSource, ctx, titreSource, mention, progression, titreFinal, paroles, resultat, emplacement, true)
                }
            }
        )
        HorizontalDivider(modifier = Modifier.padding(horizontal = 10.dp), color = Separateur)
        OptionFin(
            "Partager dans un staff", "Ton karaoké et ses paroles seront envoyés au staff.", Icons.Rounded.Groups, ciel,
            remember {
                {
                    voirPartage.value = true
                }
            }
        )
    }
}
