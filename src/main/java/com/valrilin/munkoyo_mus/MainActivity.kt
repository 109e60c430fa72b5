package com.valrilin.munkoyo_mus

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var lecteur: LecteurControleur
    private lateinit var pont: PontAndroid

    private val onglet = mutableIntStateOf(0)
    private val webViewRef = mutableStateOf<WebView?>(null)
    private val demarrageTermine = mutableStateOf(false)
    private val erreurUi = mutableStateOf<String?>(null)

    /**
     * Registered as a property so it exists before the activity starts. The callback runs whatever
     * the user answered, so the library refresh also happens after a refusal.
     */
    private val demandePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { Bibliotheque.rafraichir() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen() est appelé une seule fois, tout en haut d'onCreate, AVANT le super.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Animation de sortie du splash : fondu en douceur, puis on retire la vue pour révéler l'application.
        splashScreen.setOnExitAnimationListener { fe ->
            fe.view.animate()
                .alpha(0f)
                .setDuration(250L) // une transition courte et fluide
                .withEndAction { fe.remove() }
                .start()
        }
        // L'interface occupe tout l'écran, jusque sous les barres du système.
        enableEdgeToEdge()
        Telechargements.init(this)
        Annonces.init(this)
        Historique.init(this)
        Compte.init()
        MiseAJour.ecouter(this)
        lecteur = LecteurControleur(this)
        lecteur.connecter()
        pont = PontAndroid(this)
        ServeurLocal.demarrer(this)
        // Runs before setContent, so a tab from the launch intent applies to the first frame.
        gererIntent(intent)
        demanderPermissions()
        setContent {
            // Calque : l'app principale en dessous, l'écran de démarrage par-dessus tant qu'il n'est pas terminé.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                MunkoyoApp(
                    onglet = onglet, lecteur = lecteur, webViewRef = webViewRef, pont = pont,
                    onOuvrirProfil = ::ouvrirProfil, onDeconnecter = ::deconnecter, onQuitter = ::finish
                )
                // The first action clears the error and tries signing in again. The second only
                // dismisses it. Drawn after the app and before the splash, so the splash still
                // covers it.
                erreurUi.value?.let { DialogErreur(it, { erreurUi.value = null; ouvrirProfil() }) { erreurUi.value = null } }
                if (!demarrageTermine.value) {
                    EcranDemarrage { demarrageTermine.value = true }
                }
            }
        }
    }

    // Photo de profil cliquable : déclenche la connexion (Compte.connecter). Retour :
    //  - connecté : on bascule directement sur l'onglet Compte ;
    //  - annulation : simple toast « Connexion annulée. » ;
    //  - vraie erreur : on ouvre DialogErreur (affiché dans le calque de setContent).
    private fun ouvrirProfil() {
        if (Compte.estConnecte) { onglet.intValue = 2; return }
        if (Compte.connexionEnCours) return // une demande est déjà en route : on n'en relance pas une
        lifecycleScope.launch {
            val erreur = Compte.connecter(this@MainActivity)
            when {
                erreur == null -> onglet.intValue = 2
                // Cancellation is recognised only by this exact text. Any other message, even a
                // reworded one, opens the error dialog instead of a toast.
                erreur == Compte.ANNULEE -> Toast.makeText(this@MainActivity, erreur, Toast.LENGTH_SHORT).show()
                else -> erreurUi.value = erreur
            }
        }
    }

    private fun deconnecter() {
        // Coroutines in lifecycleScope are cancelled when the activity is destroyed. The tab
        // switch happens only once deconnecter returns.
        lifecycleScope.launch {
            Compte.deconnecter(this@MainActivity)
            onglet.intValue = 0 // revient au premier onglet
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent as the activity's own, so the extra removed in gererIntent is
        // removed from the intent later reads of `intent` will see.
        setIntent(intent)
        gererIntent(intent)
    }

    private fun gererIntent(intent: Intent?) {
        // -1 marks a missing extra. A negative value leaves the current tab unchanged.
        intent?.getIntExtra("onglet", -1)?.takeIf { it >= 0 }?.let { onglet.intValue = it }
        // Une notification de staff ouvre ce staff ; un lien d'invitation ouvre « Rejoindre » avec son code.
        intent?.getStringExtra("staffId")?.let { Staffs.ouvrirStaffDemande = it; onglet.intValue = 4 }
        intent?.data?.takeIf { it.path?.startsWith("/staff/") == true }?.lastPathSegment?.let { Staffs.codeDemande = it; onglet.intValue = 4 }
        // Un tap sur l'annonce d'une mise à jour ouvre le panneau correspondant.
        // Le drapeau est consommé pour ne pas se redéclencher.
        if (intent?.getStringExtra("type") == "update") {
            intent.removeExtra("type")
            MiseAJour.ouvrirSiNecessaire(this)
        }
        // Une notification de la boîte de réception (réponse ou nouveau message, sans staff) ouvre la boîte de réception.
        if (intent?.hasExtra("staffId") == false && intent.getStringExtra("type") in listOf("message", "reponse")) { onglet.intValue = 2; BoiteReception.ouvrirDemande = true }
    }

    private fun demanderPermissions() {
        // Android 13+ : notifications et lecture de l'audio ; Android 10 à 12 : lecture du stockage externe.
        // Seules les permissions pas encore accordées sont demandées.
        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS); add(Manifest.permission.READ_MEDIA_AUDIO)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // With nothing left to ask, no request is launched, so the callback and its library
        // refresh do not run.
        if (permissions.isNotEmpty()) demandePermissions.launch(permissions.toTypedArray())
    }

    override fun onResume() {
        super.onResume()
        // À chaque retour au premier plan : envoie les statistiques si besoin.
        Statistiques.envoyerSiBesoin(this)
    }

    override fun onDestroy() {
        lecteur.liberer()
        super.onDestroy()
    }
}
