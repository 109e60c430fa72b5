/*
 * Shared by the tests. preparerAppareil registers the device services and permissions the app
 * expects, and lancer always calls it before starting MainActivity through its launcher intent.
 * lancer then waits out the splash screen. attendre steps the app's clocks by hand until a
 * condition holds, reading the screen through textes, which lists every text shown. capture draws
 * the activity window into a PNG.
 */
package com.valrilin.munkoyo_mus

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.credentials.ICredentialManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import appareil.CompteGoogle
import com.google.firebase.auth.FirebaseAuth
import appareil.FournisseurMedias
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import serveur.ServeurAdmin
import java.io.File
import java.time.Duration

/**
 * Le lancement, part de l'hôte : les doublures de l'appareil, puis MainActivity par l'intent de
 * lancement du manifeste, jusqu'à la fin de l'écran de démarrage.
 */
object Lancement {
    /**
     * The Robolectric application for the current test.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Ce qu'Android fournirait : réseau, compte Google de l'appareil, fournisseur de médias,
     * permissions accordées, service de lecture lié ; et le serveur d'administration sur cette machine.
     */
    fun preparerAppareil() {
        // Starts the admin server and publishes the value that demarrer returns under this system
        // property.
        System.setProperty("munkoyo.serveur.admin", ServeurAdmin.demarrer())
        // Un appareil neuf : aucune session ouverte.
        FirebaseAuth.getInstance().signOut()
        // The credential service answers through CompteGoogle.service.
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, CompteGoogle.service)
        brancherReseau()
        // Registers FournisseurMedias under the authority "media".
        Robolectric.setupContentProvider(FournisseurMedias::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO)
        // Binding the MediaSessionService interface intent to LecteurService returns the binder of
        // this one created service, so the app binds to this instance.
        val service = Robolectric.buildService(LecteurService::class.java).create().get()
        val liaison = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, LecteurService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            liaison, ComponentName(app, LecteurService::class.java), service.onBind(liaison),
        )
    }

    /** Un réseau avec accès à Internet, comme le rapporte Android. */
    fun brancherReseau() {
        val reseau = app.getSystemService(ConnectivityManager::class.java)
        val capacites = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network reports the internet capability.
        shadowOf(reseau).setNetworkCapabilities(reseau.activeNetwork, capacites)
    }

    /** Lance l'app comme le lanceur d'Android et attend la fin de l'écran de démarrage. */
    fun lancer(regle: ComposeTestRule): ActivityScenario<MainActivity> {
        preparerAppareil()
        // The launcher intent declared in the manifest; !! fails if the package declares none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Waits until the local server reports "PRET" and the splash text is gone.
        attendre(regle, 60_000) { ServeurLocal.etat == "PRET" && "Ta musique, partout avec toi" !in textes(regle) }
        return scenario
    }

    /** Fait avancer l'horloge de l'app par pas de 100 ms jusqu'à [condition] (au plus [limiteMs] de temps réel). */
    fun attendre(regle: ComposeTestRule, limiteMs: Long = 30_000, condition: () -> Boolean) {
        // The limit is wall-clock time, not app time.
        val fin = System.currentTimeMillis() + limiteMs
        // The compose clock now moves only through this loop, and it stays manual after the loop
        // returns.
        regle.mainClock.autoAdvance = false
        // The condition is checked first, so an already true condition returns at once.
        while (!condition()) {
            // Fails with an IllegalStateException that lists what the screen shows.
            check(System.currentTimeMillis() < fin) { "Attente trop longue ; écran : ${textes(regle)}" }
            // Applies pending state changes before the frame advances.
            Snapshot.sendApplyNotifications()
            regle.mainClock.advanceTimeBy(100)
            // Runs the main looper's tasks that fall due within the same 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Gives real time to background threads. Each round sleeps at least 10 ms, so a 30 s
            // limit allows at most 3000 rounds, or 300 s of app time.
            Thread.sleep(10)
        }
    }

    /** Les textes que l'écran montre (textes, champs, descriptions). */
    fun textes(regle: ComposeTestRule): List<String> {
        val liste = mutableListOf<String>()
        // Walks the unmerged tree depth first.
        fun lire(n: SemanticsNode) {
            // A Text property may hold several strings.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { liste += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { liste += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { liste += it }
            n.children.forEach(::lire)
        }
        // Reads every root, so dialogs and popups, which are separate roots, are read too.
        regle.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::lire)
        return liste
    }

    /** Dessine la fenêtre de l'activité dans un PNG. */
    fun capture(scenario: ActivityScenario<MainActivity>, fichier: File) = scenario.onActivity { a ->
        val vue = a.window.decorView
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        // Creates missing parent directories.
        fichier.parentFile?.mkdirs()
        fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
