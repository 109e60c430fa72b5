/*
 * Builds the root screen: a dark Scaffold whose bottom bar picks one of five tabs from the shared
 * onglet state, with a passing message and an update alert drawn on top. It publishes the player
 * to LecteurPartage and restarts the live listeners whenever the signed-in uid changes. A
 * lifecycle observer keeps BoiteReception.appVisible in step with whether the activity is started.
 * The search tab hosts a single WebView kept in webViewRef, which is reused across tab switches.
 */
package com.valrilin.munkoyo_mus

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Nom de l'interface JavaScript de [PontAndroid] dans la page du serveur local. */
const val NOM_PONT = "Android"

/**
 * L'application : onglets 0 recherche (page du serveur local), 1 Ma musique, 2 compte,
 * 3 Explorer (playlists), 4 Staff ; messages passagers et alerte de mise à jour par-dessus.
 */
@Composable
fun MunkoyoApp(
    onglet: MutableIntState,
    lecteur: LecteurControleur,
    webViewRef: MutableState<WebView?>,
    pont: PontAndroid,
    onOuvrirProfil: () -> Unit,
    onDeconnecter: () -> Unit,
    onQuitter: () -> Unit,
) {
    // Read during composition, because LocalContext cannot be read inside the effect's coroutine
    // where BoiteReception.demarrer needs it.
    val ctx = LocalContext.current
    // Le lecteur est partagé avec les écrans qui jouent des chansons (staffs, playlists).
    SideEffect { LecteurPartage.lecteur = lecteur }
    // Les écoutes en direct suivent le compte connecté (et s'arrêtent sans compte).
    val uid = Compte.utilisateur?.uid
    // Keyed on uid, so signing in, signing out or switching accounts cancels the previous run and
    // runs the block again. The three listeners restart on every change, even to null, while the
    // inbox starts only with an account.
    LaunchedEffect(uid) {
        Staffs.demarrer()
        Paroles.demarrer()
        Playlists.demarrer()
        if (uid != null) BoiteReception.demarrer(ctx) else BoiteReception.arreter()
    }
    // Les notifications de la boîte de réception ne sont postées que si l'app est cachée.
    val cycle = LocalLifecycleOwner.current.lifecycle
    // addObserver replays events up to the current state, so appVisible is set at once. ON_START
    // targets STARTED and gives true, while ON_STOP targets CREATED and gives false. The observer
    // is removed when the lifecycle changes or the app leaves composition.
    DisposableEffect(cycle) {
        val observateur = LifecycleEventObserver { _, evenement ->
            BoiteReception.appVisible = evenement.targetState.isAtLeast(Lifecycle.State.STARTED)
        }
        cycle.addObserver(observateur)
        onDispose { cycle.removeObserver(observateur) }
    }
    MaterialTheme(colorScheme = schema) {
        Scaffold(
            containerColor = marine,
            bottomBar = { BarreNavigationContenu(onglet, onOuvrirProfil) },
        ) { marges ->
            Box(Modifier.fillMaxSize().padding(marges)) {
                // Only 0 to 3 are matched explicitly; 4 and any other value show the Staff screen.
                when (onglet.intValue) {
                    0 -> PageRecherche(webViewRef, pont)
                    1 -> EcranMaMusique(lecteur, onConnexion = onOuvrirProfil)
                    2 -> EcranProfil(onOuvrirProfil, onDeconnecter, onQuitter)
                    3 -> EcranExplorer(lecteur)
                    else -> EcranStaff(onConnexion = onOuvrirProfil)
                }
                // Declared after the tab content in the same Box, so it is drawn over it. The
                // first padding keeps it off the bottom edge, and the second pads the text inside
                // its rounded background.
                Toaster.message?.let {
                    Text(
                        it, color = Color.White,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
                            .background(marineClair, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
        }
        // Composed after the Scaffold, inside the theme, and only while MiseAJour.alerte is
        // non-null.
        MiseAJour.alerte?.let { AlerteMiseAJour(it) }
    }
}

/** Onglet 0 : la page de recherche et de téléchargement servie par le serveur Python local. */
@Composable
private fun PageRecherche(webViewRef: MutableState<WebView?>, pont: PontAndroid) {
    // Until etat reads exactly PRET, no WebView is built and the state text is shown as it is.
    if (ServeurLocal.etat != "PRET") {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(ServeurLocal.etat, color = texteDoux) }
        return
    }
    // La même WebView est gardée d'un onglet à l'autre, avec sa recherche en cours.
    AndroidView(
        factory = { c ->
            webViewRef.value?.also { (it.parent as? ViewGroup)?.removeView(it) } ?: WebView(c).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = HistoriqueWebViewClient()
                // Registered before loadUrl, so the first page load already sees pont under
                // NOM_PONT.
                addJavascriptInterface(pont, NOM_PONT)
                loadUrl(ServeurLocal.url())
                // Stored so later factory calls reuse this instance instead of loading the page
                // again.
                webViewRef.value = this
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Bottom bar for the five tabs. The account slot calls onProfil instead of onSelect and shows a
 * spinner while signing in, else the loaded photo, else a default icon.
 */
@Composable
fun BarreNavigation(
    ongletActif: Int,
    photoUrl: String?,
    connexionEnCours: Boolean,
    onSelect: (Int) -> Unit,
    onProfil: () -> Unit,
) {
    // Restarts when photoUrl changes. The value stays null while the photo loads on the IO
    // dispatcher, and stays null for a null URL.
    val photo by produceState<ImageBitmap?>(null, photoUrl) {
        value = photoUrl?.let { withContext(Dispatchers.IO) { PhotoCache.charger(it) } }
    }
    val couleurs = NavigationBarItemDefaults.colors(
        selectedIconColor = marine, indicatorColor = ciel, selectedTextColor = ciel,
        unselectedIconColor = texteDoux, unselectedTextColor = texteDoux,
    )
    NavigationBar(containerColor = marineMoyen) {
        // Local helper whose default click passes its own index to onSelect; the account item is
        // written out separately because it needs onProfil and a custom icon.
        @Composable
        fun Onglet(index: Int, libelle: String, icone: ImageVector, onClick: () -> Unit = { onSelect(index) }) =
            NavigationBarItem(
                selected = ongletActif == index, onClick = onClick, colors = couleurs,
                icon = { Icon(icone, contentDescription = libelle) }, label = { Text(libelle) },
            )
        Onglet(0, "Recherche", Icons.Filled.Search)
        Onglet(1, "Ma musique", Icons.Filled.LibraryMusic)
        // Le compte : photo du profil ; un toucher connecte ou ouvre le compte.
        NavigationBarItem(
            selected = ongletActif == 2, onClick = onProfil, colors = couleurs, label = { Text("Compte") },
            icon = {
                val p = photo
                when {
                    // A sign-in in progress takes priority, so the spinner hides the photo even if
                    // one is loaded.
                    connexionEnCours -> CircularProgressIndicator(Modifier.size(24.dp), color = ciel, strokeWidth = 2.dp)
                    p != null -> Image(p, "Compte", Modifier.size(26.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    else -> Icon(Icons.Filled.AccountCircle, contentDescription = "Compte")
                }
            },
        )
        Onglet(3, "Explorer", Icons.Filled.Explore)
        Onglet(4, "Staff", Icons.Filled.Groups)
    }
}
