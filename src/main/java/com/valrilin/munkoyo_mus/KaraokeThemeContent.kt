/*
 * Applies the app's colour scheme through MaterialTheme and renders KaraokeSurfaceContent inside
 * it, forwarding each constructor value unchanged. It is the outer step of a chain of theme, then
 * surface, then sheet. Each step is a class whose @Composable invoke builds the next one and calls
 * it straight away. Shared state travels down as MutableState references, so the caller and the
 * innermost sheet read and write the same holders. Plain values are copied into each layer as they
 * stand.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter mirrors KaraokeSurfaceContent exactly and is stored only to be passed on, so the
 * two lists must change in step.
 */
internal class KaraokeThemeContent(
    private val indexEtape: Int,
    private val scrollState: ScrollState,
    private val fermetureActive: Boolean,
    private val onClose: () -> Unit,
    private val titreSource: String,
    private val sessionState: MutableState<Karaoke.Session?>,
    private val mention: String,
    private val etapeState: MutableState<EtapeKaraoke>,
    private val fileChooser: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val importUriState: MutableState<Uri?>,
    private val importNomState: MutableState<String>,
    private val parolesState: MutableState<String>,
    private val progressionState: MutableState<Int>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val instruState: MutableState<Karaoke.Instrumental?>,
    private val gainVoixState: MutableState<Float>,
    private val resultatState: MutableState<File?>,
    private val titreFinalState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val volumeState: MutableState<Float>,
    private val dureeMsState: MutableState<Long>,
    private val total: Long,
    private val lignesParoles: List<String>,
    private val linesState: LazyListState,
    private val indexParole: Int,
    private val artisteSource: String,
    private val occupeState: MutableState<Boolean>,
    private val erreurFinState: MutableState<String?>,
    private val emplacementState: MutableState<String?>,
    private val voirPartageState: MutableState<Boolean>,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val piste: Piste?,
    private val player: LecteurControleur?
) {
    // Must be called from composition, like any @Composable, since it emits MaterialTheme and the
    // surface.
    @Composable
    operator fun invoke() {
        // Everything composed in this lambda resolves MaterialTheme.colorScheme to schema,
        // including the surface's default content colour, which is derived from its container
        // colour.
        MaterialTheme(
            colorScheme = schema
        ) {
            // A fresh KaraokeSurfaceContent is built on each recomposition of this scope; it only
            // stores references, and its invoke() is called at once.
            KaraokeSurfaceContent(
                indexEtape = indexEtape,
                scrollState = scrollState,
                fermetureActive = fermetureActive,
                onClose = onClose,
                titreSource = titreSource,
                sessionState = sessionState,
                mention = mention,
                etapeState = etapeState,
                fileChooser = fileChooser,
                importUriState = importUriState,
                importNomState = importNomState,
                parolesState = parolesState,
                progressionState = progressionState,
                context = context,
                scope = scope,
                instruState = instruState,
                gainVoixState = gainVoixState,
                resultatState = resultatState,
                titreFinalState = titreFinalState,
                messageState = messageState,
                volumeState = volumeState,
                dureeMsState = dureeMsState,
                total = total,
                lignesParoles = lignesParoles,
                linesState = linesState,
                indexParole = indexParole,
                artisteSource = artisteSource,
                occupeState = occupeState,
                erreurFinState = erreurFinState,
                emplacementState = emplacementState,
                voirPartageState = voirPartageState,
                permission = permission,
                piste = piste,
                player = player
            )()
        }
    }
}
