/*
 * Builds the Compose screens for staffs, groups with members, messages and comments: a list,
 * creation and join forms, a message channel, a comment thread and a settings page. EcranStaff
 * keeps the current screen in one VueStaff state and swaps screens when child callbacks assign a
 * new value; Back climbs one level. Each screen keeps its form in remembered MutableState holders
 * and passes those holders to plain or suspend helpers, which write progress, error and result
 * values back from coroutines. Live data comes from Staffs listeners opened in DisposableEffect
 * blocks and closed on dispose. Songs shared in messages are fetched into the local library and
 * played through LecteurPartage.lecteur.
 */
package com.valrilin.munkoyo_mus

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Rouge du cœur "J'aime" et des actions de droits ; bleu de mes propres bulles.
internal val RougeDroits     = Color(0xFFFF5252)
internal val BleuMoi         = Color(0xFF0369A1)
/**
 * Built once at file level and reused by every CarteMessageStaff, so each bubble formats its time
 * with this one instance instead of creating a formatter per message.
 */
internal val formatHeureStaff = SimpleDateFormat("HH:mm", Locale.FRANCE)

/** Clé du jour d'une date (ms), pour grouper les messages par jour. */
internal fun cleJour(date: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(Date(date))

/** Libellé du jour d'une date (ms) : « Aujourd'hui », « Hier », sinon le jour en toutes lettres. */
internal fun libelleJour(date: Long): String {
    // Day keys are compared instead of raw milliseconds, so any two instants on the same calendar
    // day in the device's zone give the same key and the same label.
    val jour = cleJour(date)
    val maintenant = System.currentTimeMillis()
    return when (jour) {
        cleJour(maintenant) -> "Aujourd'hui"
        // Yesterday's key comes from the current instant minus 86 400 000 ms, one 24-hour span.
        // Any message whose day key equals that key is labelled "Hier"; everything older falls
        // through to the full weekday, day, month and year in French.
        cleJour(maintenant - 86_400_000L) -> "Hier"
        else -> SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRANCE).format(Date(date))
    }
}

// Replaces characters not allowed in file names, collapses whitespace and caps the length at 100.
fun nettoyerTitre(t: String): String =
    t.replace(Regex("[\\\\/:*?\"<>|]"), " ").replace(Regex("\\s+"), " ").trim().take(100)

/**
 * Lists the whole library on the IO dispatcher and returns the first track whose titre equals the
 * given string exactly, or null. Callers in this file pass a title already run through
 * nettoyerTitre, so both sides must use that same form for a match.
 */
suspend fun trouverPiste(ctx: Context, titre: String): Piste? =
    withContext(Dispatchers.IO) { Bibliotheque.lister(ctx).firstOrNull { it.titre == titre } }

/* ===============================================================
   BOUTONS STAFF
   =============================================================== */
@Composable private fun couleursChamp(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    cursorColor = ciel,
    focusedBorderColor = ciel, unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
    focusedLabelColor = ciel,
)

/**
 * When lignes is 1 the field is single-line; any larger value allows several lines and sets
 * minLines to it, so lignes = 3 opens a field three lines tall. Shape and colours come from
 * couleursChamp, so every staff form field looks the same.
 */
@Composable internal fun ChampStaff(
    valeur: String, onValeurChange: (String) -> Unit, etiquette: String, lignes: Int = 1
) {
    OutlinedTextField(
        value = valeur, onValueChange = onValeurChange, label = { Text(etiquette) },
        singleLine = lignes == 1, minLines = lignes,
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        colors = couleursChamp()
    )
}

/**
 * Fixed 52 dp height. When actif is false the Button is disabled and drawn with a faint white
 * container and content instead of ciel and marine. The creation and join forms pass !envoi, so a
 * running request greys the button out and ignores taps.
 */
@Composable internal fun BoutonCiel(
    onClick: () -> Unit, modifier: Modifier = Modifier, actif: Boolean = true,
    contenu: @Composable RowScope.() -> Unit
) {
    Button(
        onClick = onClick, enabled = actif, shape = RoundedCornerShape(20.dp),
        modifier = modifier.height(52.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ciel, contentColor = marine,
            disabledContainerColor = Color.White.copy(alpha = 0.10f),
            disabledContentColor = Color.White.copy(alpha = 0.40f)
        ),
        content = contenu
    )
}

/**
 * Same 52 dp height and corner radius as BoutonCiel, so the two line up when ListeStaffs places
 * them side by side with equal weight. bordure defaults to a faint white; the settings screen
 * passes a faded red for its leave button.
 */
@Composable internal fun BoutonContour(
    onClick: () -> Unit, modifier: Modifier = Modifier,
    bordure: Color = Color.White.copy(alpha = 0.22f),
    contenu: @Composable RowScope.() -> Unit
) {
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, bordure),
        content = contenu
    )
}

// --- Primitives réutilisées ---
@Composable
private fun CarteDouce(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier is applied before fillMaxWidth, clip, background and inner padding. A
    // padding passed in, as ReglagesStaff does for its invitation card, therefore sits outside the
    // rounded background rather than inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(marineMoyen)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
@Composable
private fun EnteteStaff(titre: String, onClick: () -> Unit, icon: @Composable () -> Unit = {}) {
    // Back arrow on the left, title in the middle, optional trailing slot on the right.
    Row(Modifier
        .fillMaxWidth()
        .padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick) {
            Icon(
                Icons.Filled.ArrowBackIosNew,
                contentDescription = "Retour",
                tint = Color.White
            )
        }
        // weight(1f) gives the title all the width left between the back arrow and the trailing
        // slot; a long title is cut with an ellipsis on a single line instead of pushing the slot
        // off screen.
        Text(titre, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f),overflow = TextOverflow.Ellipsis, maxLines = 1)
        // icon defaults to an empty lambda, so screens that pass nothing get no trailing action
        // and the title takes the freed space.
        icon()
    }
}
@Composable
private fun DialogueArrondie(
    titre: String,
    onDismiss: () -> Unit,
    contenu: @Composable ColumnScope.() -> Unit,
    boutons: @Composable RowScope.() -> Unit
) {
    // onDismiss fires on outside taps and on Back while the dialog is open; every caller in this
    // file uses it to clear the flag or target that made the dialog appear.
    Dialog(onDismissRequest = onDismiss) {
        // The card content is wrapped in MaterialTheme with schema, so TextButtons placed in
        // boutons take their colours from that scheme.
        MaterialTheme(colorScheme = schema) {
            // Carte du dialogue : titre, contenu, puis rangée de boutons
            Column(
                Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(marineMoyen)
                    .padding(20.dp)
            ) {
                Text(titre, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                contenu()
                // Buttons are pushed to the right edge in the order given; callers put the
                // cancelling action first and the confirming one last, so the confirming one ends
                // up rightmost.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    boutons()
                }
            }
        }
    }
}

/** Photo de profil si l'image est renseignée, sinon l'initiale du nom sur un dégradé. */
@Composable
fun AvatarStaff(image: String, nom: String, taille: Dp) {
    // Any non-blank image string goes to PhotoProfil at the requested size. Callers that pass no
    // image, such as message bubbles and member rows, always get the initial on the ciel gradient.
    if (image.isNotBlank()) PhotoProfil(image, Modifier.size(taille))
    else Box(
        modifier = Modifier.size(taille).clip(CircleShape)
            .background(Brush.linearGradient(listOf(ciel, cielFonce))),
        contentAlignment = Alignment.Center
    ) {
        // Example: nom "  marin" trims to "marin", take(1) gives "m" and uppercase gives "M". A
        // blank name yields nothing after take, and ifEmpty replaces it with "?".
        val initiale = nom.trim().take(1).uppercase().ifEmpty { "?" }
        // The initial scales with the avatar: 42 dp gives about 17.6 sp, 30 dp about 12.6 sp, so
        // it fills roughly the same share of the circle at every size.
        Text(initiale, color = marine, fontWeight = FontWeight.Black,
            fontSize = (taille.value * 0.42f).sp)
    }
}

/** Charge une image distante en arrière-plan ; un fond uni s'affiche tant qu'elle manque. */
@Composable
fun ImageUrl(url: String, modifier: Modifier) {
    // The producer runs on a coroutine tied to url, so a different url starts a new load on the IO
    // dispatcher.
    val bmp = produceState<ImageBitmap?>(initialValue = null, url) {
    value = withContext(Dispatchers.IO) {
        // runCatching turns a malformed URL, a network failure or a stream error into null instead
        // of an exception reaching the UI. decodeStream returning null for data it cannot decode
        // also ends as null, so every failure shows the plain box below.
        runCatching {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        }.getOrNull()
    }
    }.value
    // Crop fills the given bounds and trims overflow, so square avatars and covers stay filled
    // whatever the source proportions.
    if (bmp != null) Image(bmp, null, modifier = modifier, contentScale = ContentScale.Crop)
    else Box(modifier.background(marineClair))
}

/**
 * Places the text on the system clipboard as a plain-text clip labelled "MUNKOYO", replacing
 * whatever was there.
 */
private fun copierTexte(ctx: Context, texte: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("MUNKOYO", texte))
}

/** Ouvre la feuille de partage avec le code + le lien d'invitation. */
private fun partagerInvitation(ctx: Context, staff: Staff) {
    // The shared text has three lines: the invitation with the staff name, the code, then the link
    // built from the same code by Staffs.lienInvitation.
    val texte = "Rejoins mon staff « ${staff.nom} » sur MUNKOYO MUSIQUE !\n" +
        "Code d'invitation : ${staff.code}\n${Staffs.lienInvitation(staff.code)}"
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, texte)
    }
    // createChooser makes the system show its share picker each time. FLAG_ACTIVITY_NEW_TASK lets
    // startActivity succeed when ctx is not an Activity context.
    ctx.startActivity(Intent.createChooser(send, "Partager l'invitation").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
fun EcranStaff(onConnexion: () -> Unit, modifier: Modifier = Modifier) {
    // vue is the only navigation state: each VueStaff case maps to one screen in the when below.
    // It is remembered, so it survives recomposition but is lost when EcranStaff leaves the
    // composition.
    var vue by remember { mutableStateOf<VueStaff>(VueStaff.Liste) }
    // Set after a successful creation; while non-null the invitation dialog is drawn over the
    // list.
    var staffPropose by remember { mutableStateOf<Staff?>(null) }
    // Reading Staffs.codeDemande here and using it as the effect key restarts the effect whenever
    // a new pending invitation code arrives.
    val codeDemande = Staffs.codeDemande
    LaunchedEffect(codeDemande) {
        // The value is read again inside the effect; after switching to the join form it is set
        // back to null, so the request is consumed once and a later recomposition does not reopen
        // the form.
        val code = Staffs.codeDemande
        if (code != null) {
            vue = VueStaff.Rejoindre(code)
            Staffs.codeDemande = null
        }
    }
    // Same pattern as the code request: the pending staff id keys the effect and is cleared once
    // handled.
    val ouvrir = Staffs.ouvrirStaffDemande
    LaunchedEffect(ouvrir) {
        val id = Staffs.ouvrirStaffDemande
        if (id != null) {
            // A blank id is cleared without navigating; only a non-blank id switches to that
            // staff's channel.
            if (id.isNotBlank()) vue = VueStaff.Canal(id)
            Staffs.ouvrirStaffDemande = null
        }
    }

    // Both effects above run before this check, so a pending code or staff id is consumed and
    // stored in vue even while the sign-in gate is shown; the return skips the Back handler and
    // every screen.
    if (!Compte.estConnecte) {
        PorteConnexion(onClick = onConnexion, modifier = modifier)
        return
    }

    // Back goes up one level: comments and settings return to their channel, the rest to the list.
    BackHandler(enabled = vue !is VueStaff.Liste) {
        // Example: from Commentaires with staffId "a", Back gives Canal("a"); a second Back gives
        // Liste, where the handler is disabled and Back passes to whatever handles it outside this
        // screen.
        vue = when (val v = vue) {
            is VueStaff.Commentaires -> VueStaff.Canal(v.staffId)
            is VueStaff.Reglages -> VueStaff.Canal(v.id)
            else -> VueStaff.Liste
        }
    }

    Box(modifier.fillMaxSize()) {
        // Children never navigate by themselves: each callback only assigns vue. Creation returns
        // to the list and raises staffPropose; joining opens the new channel. A comment view
        // receives the message text, or the shared song's title when the text is blank.
        when (val v = vue) {
            is VueStaff.Liste -> ListeStaffs(
                onCreerStaff = { vue = VueStaff.Creer },
                onRejoindre = { vue = VueStaff.Rejoindre("") },
                onOuvrirStaff = { vue = VueStaff.Canal(it) }
            )
            is VueStaff.Creer -> CreerStaff(
                onRetour = { vue = VueStaff.Liste },
                onCree = { staff ->
                    staffPropose = staff
                    vue = VueStaff.Liste
                }
            )
            is VueStaff.Rejoindre -> RejoindreStaff(
                codeInitial = v.code,
                onRetour = { vue = VueStaff.Liste },
                onRejoint = { staff ->
                    vue = VueStaff.Canal(staff.id)
                }
            )
            is VueStaff.Canal -> CanalStaff(
                v.id,
                onRetour = { vue = VueStaff.Liste },
                onOuvrir = { vue = VueStaff.Reglages(v.id) },
                onCommentaire = { message ->
                    vue = VueStaff.Commentaires(
                        staffId = v.id,
                        msgId = message.id,
                        texte = message.texte.ifBlank { message.chanson?.titre.orEmpty() },
                        auteur = message.auteurNom
                    )
                }
            )
            is VueStaff.Reglages -> ReglagesStaff(
                staffId = v.id,
                onRetour = { vue = VueStaff.Canal(v.id) },
                onQuitte = { vue = VueStaff.Liste }
            )
            is VueStaff.Commentaires -> CommentairesStaff(
                commentaires = v,
                onRetour = { vue = VueStaff.Canal(v.staffId) }
            )
        }
    }
    // Drawn after the Box, so the invitation dialog covers whichever view is showing. Fermer only
    // clears staffPropose; Ouvrir clears it and jumps straight to the new staff's channel.
    staffPropose?.let { staff ->
        DialogInvitation(
            staff = staff,
            onFermer = { staffPropose = null },
            onOuvrir = {
                staffPropose = null
                vue = VueStaff.Canal(staff.id)
            }
        )
    }
}

// Sign-in gate shown before the staff screens are reachable.
@Composable
private fun PorteConnexion(onClick: () -> Unit, modifier: Modifier) {
    // Centred column with the logo in a circle, a headline, an explanation and one button; the
    // button only calls onClick, so the caller performs the actual sign-in.
    Column(
        modifier = modifier.fillMaxSize().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(marineMoyen),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_logo_mono),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Les staffs, c'est mieux à plusieurs",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Crée une communauté ou rejoins celle de tes amis. Connecte-toi avec Google : " +
                "ton e-mail n'est jamais visible par les autres membres.",
            color = texteDoux,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(22.dp))
        BoutonCiel(onClick) { Text("Me connecter avec Google") }
    }
}

// Closes the open staff and switches the view to its channel.
private fun selectCanal(staff: Staff, staffOuvert: MutableState<Staff?>, vue: MutableState<VueStaff>) {
    // Both writes go through the holders passed in, so the caller's remembered state changes and
    // its readers recompose.
    staffOuvert.value = null
    vue.value = VueStaff.Canal(staff.id)
}

// Lists the user's staffs: header row, action buttons, error banner,
// empty and loading states, then the scrollable list.
@Composable
private fun ListeStaffs(
    onCreerStaff: () -> Unit,
    onRejoindre: () -> Unit,
    onOuvrirStaff: (String) -> Unit
) {
    // Read from Staffs on every composition; the remember below is keyed on this list, so a new
    // list instance rebuilds the lazy content.
    val liste = Staffs.mesStaffs

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top bar : logo + titre + rafraîchir
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_logo_mono),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(34.dp)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Staffs",
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = 24.sp,
                modifier = Modifier.weight(1f)
            )
            // Refresh only asks Staffs to reload; the list, loading flag and error shown here
            // change through Staffs' own state.
            IconButton(onClick = { Staffs.rafraichir() }) {
                Icon(Icons.Rounded.Refresh, contentDescription = "Rafraîchir", tint = Color.White)
            }
        }

        // Deux actions : Créer (primary) et Rejoindre (outline)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            BoutonCiel(onCreerStaff, Modifier.weight(1f)) {
                Icon(Icons.Rounded.Add, contentDescription = null)
                Text("Créer")
            }
            BoutonContour(onRejoindre, Modifier.weight(1f)) {
                Icon(Icons.Rounded.Login, contentDescription = null)
                Text("Rejoindre")
            }
        }

        // Bandeau d'erreur
        Staffs.erreur?.let {
            Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                // The banner's retry action is the same refresh as the top-bar button.
                BandeauErreur(it, { Staffs.rafraichir() })
            }
        }

        // État vide
        if (liste.isEmpty() && !Staffs.chargement && Staffs.erreur == null) {
            Column(
                Modifier.fillMaxWidth().padding(top = 56.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(marineMoyen),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Rounded.Groups,
                        contentDescription = null,
                        tint = texteDoux,
                        modifier = Modifier.size(52.dp)
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "Tu n'es dans aucun staff pour le moment.",
                    color = texteDoux,
                    fontSize = 14.sp
                )
                Text(
                    "Crée le tien ou rejoins-en un avec un code.",
                    color = texteDoux,
                    fontSize = 12.sp
                )
            }
        }

        // Chargement initial
        if (Staffs.chargement && liste.isEmpty()) {
            // Shown only while loading with an empty list; a refresh with staffs already listed
            // keeps the list visible without any spinner.
            Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ciel, strokeWidth = 3.dp)
            }
        }

        // Liste
        val contenuListe: LazyListScope.() -> Unit = remember(liste, onOuvrirStaff) {
            {
                // Items are keyed by staff id; LazyColumn throws on duplicate keys, so each id
                // must appear once in mesStaffs. ListeStaffsItem returns a function that is called
                // with the item scope and the index.
                items(liste.size, key = { liste[it].staff.id }) { i ->
                    ListeStaffsItem(liste) { onOuvrirStaff(it.staff.id) }(this, i)
                }
            }
        }

        // Takes the height left under the header, buttons and banners; its content comes from the
        // remembered lambda above.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 14.dp, bottom = 24.dp),
            content = contenuListe
        )
    }
}

// Formulaire « Créer un staff » : nom, image de profil, erreur éventuelle et bouton d'envoi.
@Composable
private fun CreerStaff(onRetour: () -> Unit, onCree: (Staff) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each field lives in its own MutableState holder so the holders themselves can be passed to
    // creer and CreerStaffColumnContent, which read and write them outside this function.
    val nomState = remember { mutableStateOf("") }
    var nom by nomState
    val nomStaffState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    val imageUriState = remember { mutableStateOf<Uri?>(null) }
    var imageUri by imageUriState
    val envoiState = remember { mutableStateOf(false) }
    val envoi by envoiState
    val erreurState = remember { mutableStateOf<String?>(null) }
    val erreur by erreurState

    // A cancelled pick returns a null uri, which is stored too, so cancelling after an earlier
    // choice clears that choice.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> imageUri = uri }
    // Restarts whenever imageUri changes and decodes the preview on the IO dispatcher; a null uri
    // gives a null preview.
    val apercuState = produceState<ImageBitmap?>(null, imageUri) {
        value = imageUri?.let { withContext(Dispatchers.IO) { chargerApercuBitmap(context, it) } }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        EnteteStaff("Créer un staff", onRetour)

        Spacer(Modifier.height(10.dp))

        CarteDouce {
            Text("1. Ton nom d'affichage", color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "C'est le nom que les membres verront. Ton e-mail reste toujours caché.",
                color = texteDoux, fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            // The display name is capped at 30 characters as typed: pasting 40 characters keeps
            // the first 30.
            ChampStaff(nom, { nom = it.take(30) }, "Ton nom d'affichage")
        }

        Spacer(Modifier.height(12.dp))

        // The staff name, description and image holders are handed over as holders, so edits made
        // in that card land in the same state creer reads.
        CarteDouce { CreerStaffColumnContent(nomStaffState, descriptionState, launcher, apercuState, imageUriState) }

        // Le bandeau d'erreur propose de relancer la création.
        erreur?.let { message ->
            Box(Modifier.padding(top = 8.dp)) {
                // The banner's retry calls creer with exactly the same holders as the main button.
                BandeauErreur(message, { creer(scope, context, onCree, envoiState, erreurState, imageUriState, nomState, nomStaffState, descriptionState) })
            }
        }

        Spacer(Modifier.height(18.dp))
        // Disabled while envoi is true, so a second creation cannot start from this button while
        // one runs.
        BoutonCiel(
            { creer(scope, context, onCree, envoiState, erreurState, imageUriState, nomState, nomStaffState, descriptionState) },
            Modifier.fillMaxWidth(),
            !envoi
        ) {
            // The small spinner appears inside the button only during creation, before the label.
            if (envoi) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ciel, strokeWidth = 2.dp) }
            Spacer(Modifier.width(8.dp))
            // The label switches to "Création…" for the same duration as the spinner.
            Text(if (envoi) "Création…" else "Créer le staff", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Dialogue affiché après la création d'un staff : code, lien d'invitation, copie et partage. */
@Composable
private fun DialogInvitation(staff: Staff, onFermer: () -> Unit, onOuvrir: () -> Unit) {
    val ctx = LocalContext.current
    DialogueArrondie(
        titre = "Staff créé !",
        onDismiss = onFermer,
        boutons = {
            TextButton(onClick = onFermer) { Text("Fermer") }
            TextButton(onClick = onOuvrir) { Text("Ouvrir", fontWeight = FontWeight.SemiBold) }
        },
        contenu = {
        Text("Invite tes amis avec ce code ou ce lien :", color = Color.White, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(marineMoyen).padding(14.dp),
        ) {
            // The code is shown large in a monospaced font with wide letter spacing, so each
            // character stands apart when read aloud or copied by hand.
            Text(staff.code, color = ciel, fontSize = 28.sp, fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            // The link is derived from the code by Staffs.lienInvitation, the same call used for
            // copying and sharing.
            Text(Staffs.lienInvitation(staff.code), color = texteDoux, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Si la personne a l'application, le lien ouvre le staff. Sinon il l'envoie sur le site pour la télécharger.",
            color = texteDoux, fontSize = 11.sp,
        )
        Row {
            // Copies only the link; the code is not on the clipboard.
            TextButton(onClick = { copierTexte(ctx, Staffs.lienInvitation(staff.code)) }) {
                Text("Copier le lien", fontWeight = FontWeight.SemiBold)
            }
            // Sharing sends the staff name, the code and the link together in one text.
            TextButton(onClick = { partagerInvitation(ctx, staff) }) {
                Text("Partager", fontWeight = FontWeight.SemiBold)
            }
        }
    })
}

/** Rejoindre un staff via un code d'invitation de 8 caractères. */
@Composable
private fun RejoindreStaff(codeInitial: String, onRetour: () -> Unit, onRejoint: (Staff) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key, so codeInitial is read only on first composition and a later different
    // value does not replace the field. The code is uppercased and cut to 8 characters:
    // "abcd1234x" becomes "ABCD1234".
    val codeState = remember { mutableStateOf(codeInitial.uppercase().take(8)) }
    var code by codeState
    val nomState = remember { mutableStateOf("") }
    var nom by nomState
    val envoiState = remember { mutableStateOf(false) }
    val envoi by envoiState
    val erreurState = remember { mutableStateOf<String?>(null) }
    val erreur by erreurState

    // envoi disables the join button while a join runs, so repeated taps cannot start a second one.
    fun rejoindre() = rejoindreStaff(scope, context, onRejoint, envoiState, erreurState, codeState, nomState)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        EnteteStaff("Rejoindre un staff", onRetour)
        Spacer(Modifier.height(10.dp))

        CarteDouce {
            Text(
                "Entre le code d'invitation que le créateur t'a donné.",
                color = texteDoux, fontSize = 13.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Every edit is normalised the same way as the initial code, uppercase and at most 8
            // characters, so the field never holds more than a full code.
            ChampStaff(
                code,
                { code = it.uppercase().take(8) },
                "Code d'invitation (8 caractères)",
            )
        }
        Spacer(Modifier.height(12.dp))
        CarteDouce {
            Text("Choisis ton nom d'affichage", color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "Les membres verront ce nom, jamais ton e-mail.",
                color = texteDoux, fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Same 30-character cap on the display name as in the creation form.
            ChampStaff(nom, { nom = it.take(30) }, "Ton nom d'affichage")
        }

        // Le bandeau d'erreur propose de relancer la tentative
        erreur?.let {
            // The retry runs the same join with the current code and name.
            Box(Modifier.padding(top = 8.dp)) { BandeauErreur(it, { rejoindre() }) }
        }
        Spacer(Modifier.height(18.dp))
        // actif is !envoi, so the button is disabled for as long as a join attempt is running.
        BoutonCiel(
            onClick = { rejoindre() },
            modifier = Modifier.fillMaxWidth(),
            actif = !envoi,
        ) {
            if (envoi) {
                CircularProgressIndicator(
                    Modifier.size(18.dp), color = ciel, strokeWidth = 2.dp,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The label reads "Connexion…" while envoi is true.
            Text(if (envoi) "Connexion…" else "Rejoindre", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Thin readers and writers over MutableState holders; rejoindreStaff uses setEnvoi and setErreur
 * to update the join form's state from its coroutine.
 */
private fun getCode(state: MutableState<String>): String = state.value

private fun getMonNom(state: MutableState<String>): String = state.value

private fun getEnvoi(state: MutableState<Boolean>): Boolean = state.value

private fun setEnvoi(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun getErreur(state: MutableState<String?>): String? = state.value

private fun setErreur(state: MutableState<String?>, valeur: String?) {
    state.value = valeur
}

// Joins the staff for the entered code; on failure the error message is shown instead.
private fun rejoindreStaff(
    scope: CoroutineScope, context: Context, onPret: (Staff) -> Unit,
    envoi: MutableState<Boolean>, erreur: MutableState<String?>,
    code: MutableState<String>, monNom: MutableState<String>
) {
    // Runs in the composable's coroutine scope, so leaving the screen cancels a join still in
    // progress.
    scope.launch {
        // The old error is cleared before the call, so it disappears while the new attempt runs.
        setEnvoi(envoi, true); setErreur(erreur, null)
        // Code and name are read when the coroutine runs. The pair's first part is the joined
        // staff; its second part is the error text used when the staff is null.
        val (staff, err) = Staffs.rejoindre(context, code.value, monNom.value)
        // On success a notification names the staff, then onPret runs; in EcranStaff that opens
        // the staff's channel.
        if (staff != null) { Notifs.afficher(context, "Staff rejoint", staff.nom); onPret(staff) }
        else setErreur(erreur, err)
        // Reached on both paths, so the join button is enabled again after success or failure.
        setEnvoi(envoi, false)
    }
}

@Composable
private fun CanalStaff(
    staffId: String,
    onRetour: () -> Unit,
    onOuvrir: () -> Unit,
    onCommentaire: (MessageStaff) -> Unit
) {
    // Everything below is recomposed from listener callbacks; staff, members and messages each
    // arrive separately.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Empty when nobody is signed in; it is compared with member uids to find my own entry and to
    // tell my bubbles from others'.
    val uid = Compte.utilisateur?.uid.orEmpty()
    // The cached entry from mesStaffs lets the header and role show before the listeners answer.
    val enCache = Staffs.mesStaffs.firstOrNull { it.staff.id == staffId }

    // Starts from the cached staff so a known staff shows at once instead of the spinner.
    var staff by remember { mutableStateOf(enCache?.staff) }
    var membres by remember { mutableStateOf(emptyList<Membre>()) }
    var messages by remember { mutableStateOf(emptyList<MessageStaff>()) }
    val erreurState = remember { mutableStateOf<String?>(null) }
    var erreur by erreurState
    val brouillonState = remember { mutableStateOf("") }
    var brouillon by brouillonState
    val envoiState = remember { mutableStateOf(false) }
    val envoi by envoiState
    val supprCibleState = remember { mutableStateOf<MessageStaff?>(null) }
    var supprCible by supprCibleState
    val liste = rememberLazyListState()

    // Keyed on staffId: opening another staff removes the three listeners and registers new ones.
    DisposableEffect(staffId) {
        // Staff is reset to the new staff's cached value so the previous staff's header does not
        // stay on screen.
        staff = enCache?.staff
        val arretStaff = Staffs.ecouterStaff(staffId) { staff = it }
        // A member update also clears erreur; message updates clear it and message failures set
        // it, so the banner reflects the latest outcome.
        val arretMembres = Staffs.ecouterMembres(staffId) { membres = it; erreur = null }
        val arretMessages = Staffs.ecouterMessages(staffId,
            { messages = it; erreur = null },
            { erreur = it })
        CanalStaffListenersDisposable(arretStaff, arretMembres, arretMessages)
    }

    // groupBy keeps days in the order they first appear in messages and keeps message order within
    // each day. Example: messages on day A, A, B give group A with two messages, then B with one.
    val groupes = messages.groupBy { cleJour(it.date) }
    // one header per day plus one row per message
    val totalItems = groupes.size + messages.size
    // Keyed on the count, so a new or removed message scrolls to the last row while edits that
    // keep the count, such as likes, do not. Example: two days and five messages give seven rows
    // and a scroll to index 6.
    LaunchedEffect(messages.size) {
        if (totalItems > 0) liste.animateScrollToItem(totalItems - 1)
    }
    // Opens the song-sharing dialog from the "+" button.
    var partage by remember { mutableStateOf(false) }

    // The spinner stays until a cached or live staff exists; the effects above are already
    // registered, so the first snapshot replaces it.
    val st = staff
    if (st == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = ciel)
        }
        return
    }
    // My role comes from the live member list, then from the cached entry, then "membre". Before
    // the members arrive, a cached admin is still treated as admin.
    val monRole = membres.firstOrNull { it.uid == uid }?.role ?: enCache?.role ?: "membre"
    // My display name follows the same order, ending with "Membre"; it is the name sent with new
    // messages.
    val monNom = membres.firstOrNull { it.uid == uid }?.nom ?: enCache?.monNom ?: "Membre"
    // Writing is open to everyone when the staff has ecritureLibre; otherwise only roles accepted
    // by Roles.peutAdministrer may write.
    val peutEcrire = st.ecritureLibre || Roles.peutAdministrer(monRole)

    Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // HEADER
        Row(Modifier.fillMaxWidth().background(Color.Transparent).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Back returns to the staff list.
            IconButton(onClick = onRetour) { Text("←") }
            AvatarStaff(st.image, st.nom, 42.dp)
            Spacer(Modifier.width(10.dp))
            // Tapping the name block or the ⋮ button both open the settings.
            Column(Modifier.weight(1f).clickable { onOuvrir() }, verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(st.nom, color = Color.White, fontWeight = FontWeight.Black, fontSize = 16.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Plural only above one: 0 and 1 give "membre", 2 gives "2 membres".
                Text("${membres.size} membre${if (membres.size > 1) "s" else ""}",
                    color = texteDoux, fontSize = 12.sp)
            }
            IconButton(onClick = onOuvrir) { Text("⋮") }
        }
        erreur?.let {
            Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
                // Dismissing the banner only clears the text; a later listener update can bring it
                // back.
                BandeauErreur(it, { erreur = null })
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = liste,
            contentPadding = PaddingValues(10.dp, 8.dp)) {
            // The empty notice tells members whether they can write, using peutEcrire.
            if (messages.isEmpty()) item { CanalStaffEmptyMessage(peutEcrire) }
            // Day headers use "j-" plus the day key and messages use their id; every key in this
            // list must differ, or LazyColumn throws.
            groupes.forEach { (jour, msgs) ->
                item(key = "j-$jour") { CanalStaffDayHeader(msgs) }
                // erreurState and supprCibleState go in as holders, so the item content can write
                // them; setting supprCibleState opens the delete dialog below.
                items(msgs.size, key = { msgs[it].id },
                    contentType = CanalStaffItemContentType(canalStaffContentType, msgs)) { i ->
                    with(CanalStaffItemContent(msgs, uid, monRole, scope, staffId, onCommentaire,
                        erreurState, supprCibleState)) { content(i) }
                }
            }
        }
        // zone d'écriture / avis si non membre écrivable
        if (peutEcrire) {
            // Composer row, shown only when peutEcrire is true.
            Row(Modifier.fillMaxWidth().background(marine).padding(10.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { partage = true },
                    modifier = Modifier.size(46.dp).clip(CircleShape).background(marineMoyen)) {
                    Text("+")
                }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f).clip(RoundedCornerShape(26.dp)).background(marineMoyen)
                    .padding(horizontal = 18.dp, vertical = 13.dp)) {
                    // The placeholder is drawn underneath the text field in the same Box, so it
                    // shows only while the draft is empty.
                    if (brouillon.isEmpty()) {
                        Text("Écris un message…", color = texteDoux, fontSize = 15.sp)
                    }
                    // The draft is capped at 2000 characters; beyond four visible lines the field
                    // scrolls.
                    BasicTextField(value = brouillon, onValueChange = { brouillon = it.take(2000) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        maxLines = 4,
                        cursorBrush = SolidColor(ciel))
                }
                Spacer(Modifier.width(8.dp))
                // Sending needs a non-blank draft and no send in progress; whitespace alone keeps
                // the button disabled.
                val actif = brouillon.isNotBlank() && !envoi
                // The send routine gets the draft as it is at tap time, my display name, the
                // staff, and the holders for envoi, the draft and the error.
                FilledIconButton(
                    onClick = { scope.launch { CanalStaffSendAction(context, staffId, monNom, brouillon, st, envoiState, brouillonState, erreurState) } },
                    modifier = Modifier.size(46.dp),
                    enabled = actif,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (actif) ciel else marineMoyen,
                        contentColor = if (actif) marine else texteDoux,
                        disabledContainerColor = marineMoyen,
                        disabledContentColor = texteDoux
                    )
                ) {
                    Text("➤")
                }
            }
        } else {
            // Members who cannot write can still like and comment.
            Text("Seuls les admins peuvent écrire dans ce staff. Tu peux aimer et commenter les messages.",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(20.dp)).background(marineMoyen).padding(12.dp),
                color = texteDoux, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
    // Shown only while partage is true.
    if (partage) {
        val lec = LecteurPartage.lecteur
        // Without a share reader nothing is shown, and partage stays true. The playing track is
        // shared, as from the full-screen player.
        if (lec != null) DialogPartageStaff(LecteurPartage.file.find { it.id == lec.idCourant }, lec) { partage = false }
    }
    // sc copies supprCible before the click clears it, so the launched deletion still receives the
    // chosen message.
    val sc = supprCible
    if (sc != null) {
        // Cancelling or dismissing the dialog only clears supprCible; nothing is deleted.
        DialogueArrondie("Supprimer ce message ?", { supprCible = null },
            { Text("Cette action est définitive.", color = texteDoux) }) {
            TextButton(onClick = { supprCible = null }) { Text("Annuler") }
            TextButton(onClick = {
                supprCible = null
                scope.launch { CanalStaffDeleteMessageAction(staffId, sc, erreurState) }
            }) { Text("Supprimer") }
        }
    }
}

/**
 * Plain readers and writers over MutableState holders; each returns or sets value with no other
 * effect.
 */
private fun getStaff(state: MutableState<Staff?>) = state.value

private fun getMembres(state: MutableState<List<Membre>>) = state.value

private fun getMessages(state: MutableState<List<MessageStaff>>) = state.value

private fun getText(state: MutableState<String>) = state.value

private fun getFlag(state: MutableState<Boolean>) = state.value

fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMessage(state: MutableState<MessageStaff?>) = state.value

// ============ ÉCOUTE TEMPS RÉEL ============
private fun DisposableEffectScope.listenerEffect(
    staffId: String,
    staffState: MutableState<Staff?>,
    membresState: MutableState<List<Membre>>,
    messagesState: MutableState<List<MessageStaff>>,
    erreurState: MutableState<String?>,
): DisposableEffectResult {
    // The staff listener replaces the staff in the holder on each snapshot.
    val registrationStaff = Staffs.ecouterStaff(staffId) { staffState.value = it }
    // Here a member update only stores the list; only a message update clears the error.
    val registrationMembres = Staffs.ecouterMembres(staffId) { membresState.value = it }
    val registrationMessages = Staffs.ecouterMessages(
        staffId,
        { messagesState.value = it; erreurState.value = null },
        { erreurState.value = it },
    )
    // Les trois écoutes Firestore sont retirées quand l'écran quitte la composition
    return onDispose {
        registrationStaff.remove()
        registrationMembres.remove()
        registrationMessages.remove()
    }
}

/**
 * Plain reader and writer for a Boolean holder.
 */
private fun getEnabled(state: MutableState<Boolean>) = state.value

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun CarteMessageStaff(
    message: MessageStaff,
    likeDejaFait: Boolean,
    cestMoi: Boolean,
    peutSupprimer: Boolean,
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
    // My bubbles get a cielFonce to BleuMoi gradient. Others get a two-stop gradient of one
    // colour, which draws as a flat fill, so both cases use the same Brush type.
    val fondBulle = if (cestMoi) {
        Brush.linearGradient(listOf(cielFonce, BleuMoi))
    } else {
        Brush.linearGradient(listOf(marineMoyen, marineMoyen))
    }
    // A shared song changes the bubble's width rule and padding below.
    val aChanson = message.chanson != null
    // Action icons, counters and the time use a softened white on my blue bubbles and texteDoux on
    // others.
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
            // No image is passed, so the mini avatar always shows the author's initial.
            AvatarStaff(image = "", nom = message.auteurNom, taille = 30.dp)
            Spacer(Modifier.width(6.dp))
        }

        Column(
            modifier = Modifier
                .then(
                    if (aChanson) {
                        // Largeur fixe pour avoir une taille uniforme.
                        Modifier.fillMaxWidth(if (cestMoi) 0.86f else 0.80f)
                    } else {
                        // Text-only bubbles wrap their content up to 300 dp, while song bubbles
                        // take a fixed share of the row, 86 % for mine and 80 % for others.
                        Modifier.widthIn(max = 300.dp)
                    }
                )
                .clip(bulleForme)
                .background(fondBulle)
                .padding(if (aChanson) 8.dp else 10.dp)
        ) {
            // The author's name is shown only on other people's messages; my own bubbles need no
            // name.
            if (!cestMoi) {
                Text(
                    message.auteurNom,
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
            if (message.texte.isNotBlank()) {
                // A message with only a shared song skips this text entirely.
                Text(
                    message.texte,
                    color = Color.White,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp)
                )
            }

            // Aperçu compact d'une éventuelle chanson partagée,
            // affiché avant la ligne d'actions (like/commentaires/heure).
            val chanson = message.chanson
            if (chanson != null) {
                // The song card comes before the action row.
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
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.10f))
                        .clickable(onClick = onLike)
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Filled red heart when likeDejaFait is true, outline otherwise; the counter
                    // is the number of entries in message.likes.
                    Icon(
                        if (likeDejaFait) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        "J'aime",
                        tint = if (likeDejaFait) RougeDroits else couleurAction,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // Counter text follows couleurAction whether liked or not; only the heart
                    // turns red.
                    Text(
                        message.likes.size.toString(),
                        color = couleurAction,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.width(6.dp))
                // Bouton commentaires : idem au like (icône + compteur).
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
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
                    // The comment count comes from the message's own counter, not from loading its
                    // comments.
                    Text(
                        message.nbCommentaires.toString(),
                        color = couleurAction,
                        fontSize = 12.sp
                    )
                }
                // Bouton supprimer, affiché seulement si autorisé.
                if (peutSupprimer) {
                    // Only peutSupprimer controls the delete button. Authorship is not checked here, so
                    // the author of a message gets no delete button unless peutSupprimer is also true.
                    Spacer(Modifier.width(6.dp))
                    // A 28 dp circular tap target; tapping it only calls onSupprimer, and the
                    // caller decides whether to confirm.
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
                // message.date is read as epoch milliseconds. The formatter sets no time zone, so
                // the device's default zone applies. "HH:mm" drops the day, so messages from
                // different days can show the same time.
                Text(
                    formatHeureStaff.format(Date(message.date)),
                    color = couleurAction,
                    fontSize = 11.sp
                )
                // Double coche après l'heure, sur mes messages seulement.
                if (cestMoi) {
                    Spacer(Modifier.width(3.dp))
                    // Drawn on each of my messages without condition; nothing here depends on
                    // delivery or reading.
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

/* ------------------------------------------------------------------ */
/*  Carte de chanson : pochette aux bords arrondis, actions en verre,
    titre et artiste, barre de progression et lecteur verre.             */
/* ------------------------------------------------------------------ */

@Composable
private fun CarteChansonStaff(chanson: ChansonPartagee) {
    // The card keeps its own download status, error and lyrics flag; each song card in the list
    // has separate state.
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    val musique = LecteurPartage.lecteur // état en direct
    // statut is "" when idle and "cours" while a download or play preparation runs; the buttons
    // below read it to disable themselves.
    val statut = remember { mutableStateOf("") }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Opens the lyrics dialog at the end of this function.
    val voirParoles = remember { mutableStateOf(false) }

    // The cleaned title is the key for the library lookup, the player match and the local cover;
    // the raw chanson.titre is still what the card displays.
    val titre = nettoyerTitre(chanson.titre)
    // Cette chanson est-elle celle qui est préparée dans le lecteur ?
    val estPrete = musique != null && musique.aMedia && musique.titre == titre
    // Playing is true only when this song is the one prepared in the player and the player reports
    // playback.
    val enLecture = estPrete && musique != null && musique.enLecture

    // Pochette locale, chargée en arrière-plan.
    val pochette = produceState<ImageBitmap?>(initialValue = null, titre) {
        // The local cover load restarts when the cleaned title changes; it runs even when a video
        // thumbnail is shown instead.
        value = withContext(Dispatchers.IO) { chargerPochetteLocale(contexte, titre) }
    }

    // Progression : on met la position à jour toutes les ~0,4 s tant que la chanson est dans le lecteur.
    LaunchedEffect(estPrete) {
        // estPrete is captured when the effect starts, so the condition is fixed inside; the loop
        // ends when estPrete changes and the effect is cancelled during delay. Each pass refreshes
        // the player's position, about 2.5 times a second.
        while (estPrete && musique != null) {
            musique.majPosition()
            delay(400)
        }
    }
    // At least 1 ms so the division below never divides by zero; when the song is not prepared the
    // duration is 1.
    val duree = (if (estPrete && musique != null) musique.duree else 0L).coerceAtLeast(1L)
    // Example: position 30 000 ms of 120 000 ms gives 0.25; when not prepared the bar stays at 0.
    val frac = if (estPrete && musique != null) {
        (musique.position.toFloat() / duree).coerceIn(0f, 1f)
    } else 0f

    val formeArrondie = RoundedCornerShape(20.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ---- Carte pochette (bords arrondis) ----
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(formeArrondie)
                .border(1.dp, Color.White.copy(alpha = 0.18f), formeArrondie)
                .background(Brush.linearGradient(listOf(marineClair, marine)))
        ) {
            // Pochette : miniature YouTube d'abord, sinon pochette locale.
            val vid = chanson.videoId
            // Picture order: the video thumbnail when videoId is set, then the local cover, then a
            // music-note placeholder. A failed thumbnail load shows ImageUrl's plain box; the
            // local cover is not tried in that case.
            when {
                !vid.isNullOrBlank() -> ImageUrl(
                    url = "https://i.ytimg.com/vi/$vid/hqdefault.jpg",
                    modifier = Modifier.fillMaxSize()
                )
                // This branch is only reached when the cover value was non-null at the check.
                pochette.value != null -> Image(
                    bitmap = pochette.value!!,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                else -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.radialGradient(listOf(ciel.copy(alpha = 0.35f), Color.Transparent))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(110.dp),
                        tint = Color.White.copy(alpha = 0.55f)
                    )
                }
            }

            // Voile pour la lisibilité des boutons et du panneau de contrôle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.28f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.55f)
                            )
                        )
                    )
            )

            // Boutons d'action en haut (téléchargement + paroles).
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Téléchargement seulement si la chanson n'est pas déjà dans le lecteur.
                if (!estPrete) {
                    // Download is offered only while the song is not already in the player, and it
                    // is disabled while statut is "cours".
                    BoutonVerre(
                        vector = Icons.Rounded.Download,
                        label = "Ajouter à Ma musique",
                        taille = 38.dp,
                        actif = statut.value != "cours",
                        onClick = { carteChansonStaffTelechargerSeul(scope, statut, erreur, contexte, titre, chanson) }
                    )
                } else {
                    // A same-sized spacer keeps the lyrics button pinned to the right by
                    // SpaceBetween.
                    Spacer(Modifier.size(38.dp))
                }

                // Lyrics button only when the shared song carries non-blank lyrics.
                if (chanson.paroles.isNotBlank()) {
                    BoutonVerre(
                        vector = Icons.Rounded.Lyrics,
                        label = "Paroles",
                        taille = 38.dp,
                        onClick = { voirParoles.value = true }
                    )
                } else {
                    Spacer(Modifier.size(38.dp))
                }
            }

            // ---- Panneau de contrôle en bas ----
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(8.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(marine.copy(alpha = 0.50f))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.16f),
                                Color.White.copy(alpha = 0.06f)
                            )
                        )
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.20f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Titre + artiste
                Text(
                    text = chanson.titre,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A blank artist shows the placeholder "Artiste".
                Text(
                    text = chanson.artiste.ifBlank { "Artiste" },
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.height(6.dp))

                // Barre de progression + temps écoulé / durée
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Elapsed time comes from the player only for the prepared song; any other
                    // card shows "0:00".
                    Text(
                        text = if (estPrete && musique != null) formatTemps(musique.position) else "0:00",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp
                    )
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(50)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.25f)
                    )
                    // Total time is the player's duration for the prepared song, otherwise the
                    // shared duration text, or "0:00" when that is blank.
                    Text(
                        text = if (estPrete && musique != null) formatTemps(musique.duree)
                               else chanson.duree.ifBlank { "0:00" },
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp
                    )
                }

                Spacer(Modifier.height(6.dp))

                // Lecteur verre : -10 s, lecture/pause (ciel), +10 s
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Seeking back 10 s is only enabled for the prepared song.
                    BoutonVerre(
                        vector = Icons.Rounded.Replay10,
                        label = "-10 s",
                        taille = 40.dp,
                        actif = estPrete,
                        onClick = { musique?.decaler(-10_000) }
                    )

                    // Bouton lecture / pause central (fond ciel).
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(ciel)
                            .clickable(enabled = statut.value != "cours" && musique != null) {
                                // Préparé → bascule lecture/pause ; sinon lance l'écoute.
                                if (estPrete) musique?.basculerLecture()
                                else carteChansonStaffEcouter(musique, scope, contexte, titre, statut, erreur, chanson)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // While statut is "cours" the play icon is replaced by a spinner and the
                        // button ignores taps.
                        if (statut.value == "cours") {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = marine,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Pause icon only when this card's song is playing; a paused or other
                            // song shows play.
                            Icon(
                                imageVector = if (enLecture) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = "Lecture",
                                modifier = Modifier.size(30.dp),
                                tint = marine
                            )
                        }
                    }

                    // Seeking forward 10 s, enabled like the backward button.
                    BoutonVerre(
                        vector = Icons.Rounded.Forward10,
                        label = "+10 s",
                        taille = 40.dp,
                        actif = estPrete,
                        onClick = { musique?.decaler(10_000) }
                    )
                }
            }
        }

        // Bandeau d'erreur ; un clic relance l'écoute.
        erreur.value?.let { msg ->
            Box(modifier = Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                // The retry always runs the listen routine, which downloads if needed and then
                // plays, even when the error came from a download-only tap.
                BandeauErreur(
                    message = msg,
                    onReessayer = {
                        carteChansonStaffEcouter(musique, scope, contexte, titre, statut, erreur, chanson)
                    }
                )
            }
        }
    }

    // Dialogue des paroles avec scroll (ouvert via le bouton ci-dessus).
    if (voirParoles.value) {
        // The lyrics scroll inside a column limited to 380 dp, so long lyrics do not stretch the
        // dialog.
        DialogueArrondie(
            titre = "Paroles",
            onDismiss = { voirParoles.value = false },
            contenu = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = chanson.paroles,
                        color = Color.White,
                        fontSize = 14.sp,
                        lineHeight = 22.sp
                    )
                }
            },
            boutons = {
                TextButton(onClick = { voirParoles.value = false }) { Text("Fermer") }
            }
        )
    }
}

// State helpers for the shared-song card, the coroutine routines that fetch and play a shared
// song, and the round glass button composable.
private fun setStatut(etat: MutableState<String>, valeur: String) { etat.value = valeur }
private fun setErreurChanson(erreur: MutableState<String?>, valeur: String?) { erreur.value = valeur }
/**
 * Plain reads and writes of the card's holders.
 */
private fun carteChansonStaffLambda211(etat: MutableState<String>) = etat.value
private fun carteChansonStaffLambda214(etat: MutableState<String>) = etat.value
private fun carteChansonStaffLambda217(etat: MutableState<Boolean>) = etat.value
private fun carteChansonStaffLambda218(etat: MutableState<Boolean>, valeur: Boolean) { etat.value = valeur }

/** S’assure que la chanson partagée existe en local (déjà présente, ou téléchargée) ;
 *  met à jour la bibliothèque si nécessaire. Renvoie null si OK, sinon un message d’erreur. */
private suspend fun carteChansonStaffAssurerLocale(
    context: Context, nomFichier: String, partagee: ChansonPartagee
): String? {
    // Déjà présente en local ? (par nom de fichier)
    if (trouverPiste(context, nomFichier) != null) return null

    // A blank audioUrl falls back to downloading by videoId; otherwise the file is fetched
    // directly from audioUrl with the shared title and artist. Both branches yield an error
    // message or null.
    val erreur = if (partagee.audioUrl.isBlank()) {
        // Ancien lien : téléchargement par identifiant vidéo
        val vid = partagee.videoId
        // With neither a direct link nor a video id there is nothing to fetch, so a fixed message
        // asks the member to share the song again.
        if (vid.isNullOrBlank()) "Cette chanson n'a pas de fichier partagé. Demande à la personne de la renvoyer."
        else TelechargementLocal.telecharger(context, vid)
    } else {
        // Lien direct vers le fichier audio
        TelechargementDirect.telecharger(context, partagee.audioUrl, partagee.titre, partagee.artiste)
    }
    // The library is refreshed only after success; an error string skips the refresh and is
    // returned as is.
    if (erreur == null) Bibliotheque.rafraichir()
    return erreur
}

/** 1) Téléchargement si nécessaire, puis lecture. */
private fun carteChansonStaffEcouter(
    controleur: LecteurControleur?,
    scope: CoroutineScope,
    context: Context,
    nomFichier: String,
    etat: MutableState<String>,
    erreur: MutableState<String?>,
    partagee: ChansonPartagee
) {
    // Without a player controller nothing happens and the status is left untouched; the play
    // button is only clickable when the player exists anyway.
    if (controleur == null) return
    scope.launch {
        // Marks the card busy and clears any old error before the download check starts.
        setStatut(etat, "cours")
        setErreurChanson(erreur, null)
        // A download error resets the status and shows the message; playback is not attempted.
        val err = carteChansonStaffAssurerLocale(context, nomFichier, partagee)
        if (err != null) {
            setStatut(etat, "")
            setErreurChanson(erreur, err)
            return@launch
        }
        // The library is searched again because a successful download does not by itself prove a
        // track with this exact cleaned title exists.
        val piste = trouverPiste(context, nomFichier)
        setStatut(etat, "")
        // When the track is found, the controller plays a one-track list starting at index 0.
        if (piste == null) setErreurChanson(erreur, "Chanson introuvable après téléchargement.")
        else controleur.jouerListe(listOf(piste), 0)
    }
}

/** 2) Téléchargement seul, sans lecture. */
private fun carteChansonStaffTelechargerSeul(
    scope: CoroutineScope,
    etat: MutableState<String>,
    erreur: MutableState<String?>,
    context: Context,
    nomFichier: String,
    partagee: ChansonPartagee
) {
    // Same busy marking and local check as listening, but nothing is played.
    scope.launch {
        setStatut(etat, "cours")
        setErreurChanson(erreur, null)
        val err = carteChansonStaffAssurerLocale(context, nomFichier, partagee)
        // The status is reset before reporting, so the buttons re-enable whether the download
        // failed or succeeded.
        setStatut(etat, "")
        // Success is reported with a toast instead of playback.
        if (err != null) setErreurChanson(erreur, err)
        else Toaster.montrer("Ajoutée à Ma musique")
    }
}

// Bouton rond translucide ; atténué et non cliquable quand inactif.
@Composable
private fun BoutonVerre(
    vector: ImageVector,
    label: String,
    taille: Dp,
    actif: Boolean = true,
    onClick: () -> Unit
) {
    // The icon is half the button size, so 38 dp gives a 19 dp icon. Inactive buttons drop to
    // fainter fill, border and icon, and clickable is disabled so taps are ignored.
    Box(
        modifier = Modifier
            .size(taille)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = if (actif) 0.16f else 0.07f))
            .border(1.dp, Color.White.copy(alpha = if (actif) 0.25f else 0.1f), CircleShape)
            .clickable(enabled = actif, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(vector, label, modifier = Modifier.size(taille * 0.5f),
            tint = Color.White.copy(alpha = if (actif) 1f else 0.4f))
    }
}

/*
 * Comments view of the Staff screen: it shows the comments of one
 * message, a list with a field to send a new comment.
 */

@Composable
private fun CommentairesStaff(commentaires: VueStaff.Commentaires, onRetour: () -> Unit) {
    // Sending runs in this screen's scope, so leaving cancels a send in progress.
    val scope = rememberCoroutineScope()
    // role is the first mesStaffs entry whose staff id matches, or null; it is passed unchanged to
    // envoyerCommentaire.
    val role = Staffs.mesStaffs.firstOrNull { it.staff.id == commentaires.staffId }
    // My uid, empty when signed out, tells each comment row whether it is mine.
    val moi = Compte.utilisateur?.uid.orEmpty()
    var liste by remember { mutableStateOf(emptyList<Commentaire>()) }
    val texteState = remember { mutableStateOf("") }
    var texte by texteState
    val erreurState = remember { mutableStateOf<String?>(null) }
    var erreur by erreurState
    val envoiState = remember { mutableStateOf(false) }
    val envoi by envoiState

    // Keyed on msgId; opening another message's comments removes the old listener and starts a new
    // one.
    DisposableEffect(commentaires.msgId) {
        val sub = Staffs.ecouterCommentaires(commentaires.staffId, commentaires.msgId) { liste = it }
        CommentairesStaffDisposable(sub)
    }

    // Original message at the top, comment list in the middle, error banner and composer at the
    // bottom.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        EnteteStaff("Commentaires", onRetour)
        Spacer(Modifier.height(4.dp))
        // message d'origine, en haut
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(marineMoyen)
                .padding(14.dp)
        ) {
            // The original message is limited to four lines with an ellipsis, so a long message
            // cannot push the comment list away.
            Text(commentaires.auteur, color = ciel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                commentaires.texte,
                color = Color.White,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4
            )
        }
        // liste des commentaires
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // The "Aucun commentaire" item shows until the listener delivers a non-empty list.
            if (liste.isEmpty()) {
                item { Text("Aucun commentaire", color = texteDoux, fontSize = 13.sp) }
            }
            // Rows are keyed by comment id; CommentaireStaffItem returns a function called with
            // the item scope and the index.
            items(liste.size, key = { liste[it].id },
                contentType = CommentairesStaffItemContentType(CommentairesStaffNullType, liste)) { i ->
                CommentaireStaffItem(liste, moi)(this, i)
            }
        }
        // bandeau d'erreur
        erreur?.let { BandeauErreur(it, { erreur = null }) }
        // saisie commentaire
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Comments are capped at 500 characters, with up to three visible lines.
            OutlinedTextField(
                value = texte,
                onValueChange = { texte = it.take(500) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Commenter…") },
                maxLines = 3,
                shape = RoundedCornerShape(26.dp),
                colors = couleursChamp()
            )
            Spacer(Modifier.width(8.dp))
            // saisi captures the text at tap time, so the coroutine sends exactly what was typed
            // even if the field changes afterwards.
            IconButton(
                onClick = {
                    val saisi = texte
                    scope.launch { envoyerCommentaire(role, commentaires, saisi, envoiState, texteState, erreurState) }
                },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (texte.isNotBlank()) ciel else marineMoyen),
                enabled = texte.isNotBlank() && !envoi
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.Send,
                    contentDescription = "Envoyer",
                    tint = if (texte.isNotBlank()) marine else texteDoux
                )
            }
        }
    }
}

// =====================================================================================================================
// PARAMÈTRES DU STAFF
// =====================================================================================================================
@Composable
private fun ReglagesStaff(staffId: String, onRetour: () -> Unit, onQuitte: () -> Unit) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    val uid = Compte.utilisateur?.uid.orEmpty()

    // The staff starts as null even if cached, so the screen waits for the first listener
    // snapshot.
    val staff = remember { mutableStateOf<Staff?>(null) }
    val membres = remember { mutableStateOf<List<Membre>>(emptyList()) }
    val nom = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Defaults to true only until the listener fills the form for the first time.
    val ecritureLibre = remember { mutableStateOf(true) }
    val photo = remember { mutableStateOf("") }
    // Set once the form has been filled from the first staff snapshot; later snapshots update the
    // staff but not the fields.
    val initialise = remember { mutableStateOf(false) }
    val resultatState = remember { mutableStateOf<String?>(null) }
    val resultat by resultatState
    // echec decides the colour of the result text: red for a failure, ciel for success.
    val echecState = remember { mutableStateOf(false) }
    val echec by echecState
    // True while a picked photo is being uploaded.
    val envoiPhoto = remember { mutableStateOf(false) }
    val confirmerQuitterState = remember { mutableStateOf(false) }
    var confirmerQuitter by confirmerQuitterState
    var confirmerSupprimer by remember { mutableStateOf(false) }

    // Both listeners are tied to staffId and removed when it changes or the screen leaves, so no
    // callback writes state after disposal.
    // The form fields are filled only once, so edits in progress are not overwritten.
    DisposableEffect(staffId) {
        ecouterReglages(staffId, staff, initialise, nom, description, ecritureLibre, photo, membres)
    }

    // The uploaded value only replaces the form's photo. It reaches the staff record when
    // "Enregistrer" passes it to Staffs.modifierStaff.
    val lanceur = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        // envoiPhoto disables the save button while an upload runs, so a save cannot send the old
        // photo.
        if (uri != null) scope.launch { ReglagesStaffChoisir(contexte, uri, envoiPhoto, photo, resultatState, echecState)() }
    }

    // The page needs the staff record; until the first snapshot only a spinner is shown.
    val s = staff.value
    if (s == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ciel) }
        return
    }
    // My entry comes only from the live member list, with no cached fallback, so until members
    // arrive my role is "membre" and admin controls stay hidden.
    val moi = membres.value.firstOrNull { it.uid == uid }
    val monRole = moi?.role ?: "membre"
    // Roles.peutAdministrer decides which form ReglagesStaffContent shows and whether the delete
    // button appears.
    val peutAdministrer = Roles.peutAdministrer(monRole)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        EnteteStaff("Paramètres du staff", onRetour)
        Spacer(Modifier.height(8.dp))

        CarteDouce {
            // ReglagesStaffContent returns a function that is called with this card's column
            // scope; it receives the form holders, the photo picker and the result holders.
            ReglagesStaffContent(peutAdministrer, scope, staffId, s, lanceur, photo, nom, description, ecritureLibre,
                envoiPhoto, echecState, resultatState)(this)
            // Admins see the result in the form; members only get the result of leaving.
            if (!peutAdministrer) resultat?.let { Text(it, color = if (echec) RougeDroits else ciel, fontSize = 12.sp) }
        }

        Spacer(Modifier.height(18.dp))
        Text("Invitation", Modifier.padding(start = 4.dp), color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        CarteDouce(Modifier.padding(top = 6.dp)) {
            // Same code and link display as the invitation dialog, read from the live staff
            // record.
            Text(s.code, color = ciel, fontSize = 26.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            Text(Staffs.lienInvitation(s.code), color = texteDoux, fontSize = 11.sp)
            Row {
                TextButton(onClick = { copierTexte(contexte, Staffs.lienInvitation(s.code)) }) { Text("Copier le lien", color = ciel) }
                TextButton(onClick = { partagerInvitation(contexte, s) }) { Text("Partager", color = ciel) }
            }
        }

        Spacer(Modifier.height(18.dp))
        Text("Membres (${membres.value.size})", Modifier.padding(start = 4.dp), color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Members are shown in the order the listener delivers them.
        membres.value.forEach { m ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(marineMoyen)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarStaff("", m.nom, 38.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // "(toi)" marks my own row by uid.
                    Text(m.nom + if (m.uid == uid) " (toi)" else "", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Only "createur" and "admin" have labels of their own; any other role value
                    // reads "Membre".
                    Text(
                        when (m.role) {
                            "createur" -> "Créateur"
                            "admin" -> "Admin"
                            else -> "Membre"
                        },
                        color = texteDoux, fontSize = 11.sp
                    )
                }
                // Only the creator can change roles, and never the creator's own; each tap toggles
                // between admin and member for that row.
                if (monRole == "createur" && m.role != "createur") {
                    TextButton(onClick = {
                        scope.launch { changerRoleReglage(staffId, m, resultatState, echecState) }
                    }) {
                        Text(if (m.role == "admin") "Retirer admin" else "Nommer admin", color = ciel, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // The delete button is shown to anyone Roles.peutAdministrer accepts, behind a
        // confirmation.
        if (peutAdministrer) {
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = { confirmerSupprimer = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = RougeDroits, contentColor = Color.White)
            ) { Text("Supprimer le staff", fontWeight = FontWeight.Bold) }
        }
        // The creator cannot leave; everyone else gets the leave button, also behind a
        // confirmation.
        if (monRole != "createur") {
            Spacer(Modifier.height(14.dp))
            BoutonContour(
                { confirmerQuitter = true },
                Modifier.fillMaxWidth(),
                RougeDroits.copy(alpha = 0.5f)
            ) { Text("Quitter le staff", color = RougeDroits, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(24.dp))
    }

    if (confirmerSupprimer) {
        // Cancelling or dismissing only clears the flag; nothing is deleted.
        DialogueArrondie("Supprimer « ${s.nom} » ?", { confirmerSupprimer = false }, {
            Text("Tous les événements du staff seront supprimés.", color = texteDoux, modifier = Modifier.padding(horizontal = 16.dp))
        }) {
            TextButton(onClick = { confirmerSupprimer = false }) { Text("Annuler") }
            // The dialog closes before the deletion starts; supprimerStaffReglage receives
            // onQuitte and the result holders.
            TextButton(onClick = {
                confirmerSupprimer = false
                scope.launch { supprimerStaffReglage(staffId, onQuitte, resultatState, echecState) }
            }) { Text("Supprimer", color = RougeDroits, fontWeight = FontWeight.Bold) }
        }
    }
    if (confirmerQuitter) {
        DialogueArrondie("Quitter « ${s.nom} » ?", { confirmerQuitter = false }, {
            Text("Tu ne verras plus ses soirées.", color = texteDoux, modifier = Modifier.padding(horizontal = 16.dp))
        }) {
            // ReglagesStaffRowButtons returns a function called with this button row's scope; it
            // receives the flag that closes the dialog and the holders for the result.
            ReglagesStaffRowButtons(scope, staffId, onQuitte, confirmerQuitterState, resultatState, echecState)(this)
        }
    }
}

// Écoute le staff et ses membres. Le formulaire des réglages n'est rempli qu'une fois,
// à la première réception du staff, pour ne pas écraser la saisie en cours.
private fun DisposableEffectScope.ecouterReglages(
    staffId: String,
    staff: MutableState<Staff?>,
    initialise: MutableState<Boolean>,
    nom: MutableState<String>,
    description: MutableState<String>,
    ecritureLibre: MutableState<Boolean>,
    image: MutableState<String>,
    membres: MutableState<List<Membre>>
): DisposableEffectResult {
    // Every staff snapshot replaces the stored staff, so the header, code and link stay live even
    // after the form has been filled.
    val arretStaff = Staffs.ecouterStaff(staffId) { s ->
        staff.value = s
        // Only the first snapshot copies name, description, write mode and image into the form;
        // initialise then stays true.
        if (!initialise.value) {
            nom.value = s.nom
            description.value = s.description
            ecritureLibre.value = s.ecritureLibre
            image.value = s.image
            initialise.value = true
        }
    }
    // The member list is replaced whole on each snapshot.
    val arretMembres = Staffs.ecouterMembres(staffId) {
        membres.value = it
    }
    // The two listener handles go to ReglagesStaffDisposable, whose result is returned as the
    // effect's dispose result.
    return ReglagesStaffDisposable(arretStaff, arretMembres)
}

// Enregistre les réglages du staff ; modifierStaff renvoie un message d'erreur, ou null en cas de succès.
internal fun reglagesStaffEnregistrer(
    scope: CoroutineScope,
    staffId: String,
    envoi: MutableState<Boolean>,
    nom: MutableState<String>,
    description: MutableState<String>,
    image: MutableState<String>,
    ecritureLibre: MutableState<Boolean>,
    echec: MutableState<Boolean>,
    resultat: MutableState<String?>
) {
    // Runs in the given scope; the form holders are read when the coroutine runs.
    scope.launch {
        envoi.value = true
        // All four form values are sent together; modifierStaff returns an error message, or null
        // on success.
        val erreur = Staffs.modifierStaff(staffId, nom.value, description.value, image.value, ecritureLibre.value)
        // echec is true exactly when an error came back, so the result text turns red.
        echec.value = erreur != null
        // resultat holds either the error text or the fixed success message.
        resultat.value = erreur ?: "Paramètres enregistrés."
        // Reset after both outcomes, so the form becomes usable again.
        envoi.value = false
    }
}
