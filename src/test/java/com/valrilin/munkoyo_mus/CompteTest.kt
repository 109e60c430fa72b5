/*
 * Robolectric end-to-end tests run against the app launched through Lancement and the Firestore it
 * uses. The long scenario chains a user, the admin and the user again, so each step relies on data
 * and notifications left by the earlier ones: the message sent, the reply, the published update
 * and the messages posted while the activity is stopped. The helpers wait for text, type into a
 * field found by its current text, count collections on the server and deliver a posted
 * notification's intent to the running activity. Two shorter tests cover the update alert rules
 * and the daily statistics.
 */
package com.valrilin.munkoyo_mus

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import appareil.CompteGoogle
import com.google.firebase.firestore.AggregateSource
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompteTest {
    @get:Rule val regle = createEmptyComposeRule()

    /**
     * Waits until any displayed text contains texte, as a substring.
     */
    private fun voir(texte: String) = Lancement.attendre(regle) { Lancement.textes(regle).any { texte in it } }

    // Le toucher passe par l'action de clic du bouton : le compte défile au-delà de l'écran.
    private fun toucher(texte: String) = regle.onAllNodesWithText(texte)[0].performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The field is found by its text-setting action and its matching text, so it must still show
     * champ when this is called.
     */
    private fun saisir(champ: String, texte: String) = regle.onNode(hasSetTextAction() and hasText(champ)).performTextReplacement(texte)

    /**
     * Counts documents with a server-side aggregate query and reads the Task result directly,
     * returning it as a string to compare with the figures on the dashboard.
     */
    private fun nombre(collection: String) = Donnees.db.collection(collection).count().get(AggregateSource.SERVER).result.count.toString()

    private fun notifications(): List<Notification> =
        shadowOf(Lancement.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun titres() = notifications().map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Touche la notification [titre] : son intent arrive à MainActivity, déjà ouverte. MainActivity en fait son intent
     * (setIntent) : ActivityScenario ne la suit plus, aucun moveToState ne vient donc après.
     */
    private fun toucherNotification(scenario: ActivityScenario<MainActivity>, titre: String) {
        // The shadow of the content PendingIntent keeps the Intent it was built with. A copy is
        // delivered to the activity on its own thread as a new intent, as a real tap would.
        val intent = shadowOf(notifications().first { it.extras.getString(Notification.EXTRA_TITLE) == titre }.contentIntent).savedIntent
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(intent)) }
    }

    /** La boîte de réception (EcranMessages, à la place du compte) montre [texte]. */
    private fun boiteDeReception(texte: String) =
        Lancement.attendre(regle) { Lancement.textes(regle).let { t -> "Retour" in t && "Mon compte" !in t && t.any { texte in it } } }

    private fun retour() = regle.onAllNodesWithContentDescription("Retour")[0].performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Sets the versionCode and versionName the app reads from the package manager for the steps
     * that follow.
     */
    private fun version(code: Long, nom: String) =
        shadowOf(Lancement.app.packageManager).getInternalMutablePackageInfo(Lancement.app.packageName).apply {
            longVersionCode = code; versionName = nom
        }

    @Test fun compteMessagesAdminEtAnnonces() {
        val scenario = Lancement.lancer(regle)
        // Connexion annulée : un simple toast.
        CompteGoogle.annuler = true
        toucher("Compte")
        // A cancelled sign-in only shows Compte.ANNULEE as a toast; no screen text changes.
        Lancement.attendre(regle) { ShadowToast.getTextOfLatestToast() == Compte.ANNULEE }
        CompteGoogle.annuler = false
        // Un utilisateur : profil enregistré, onglet 2 avec « Nous écrire ».
        CompteGoogle.compte = CompteGoogle.Compte("u1", "ami@test.example", "Ami Kabila")
        toucher("Compte")
        voir("Nous écrire")
        assertTrue("ami@test.example" in Lancement.textes(regle))
        // Signing in also writes a profile document under the uid, and its email field must match
        // the account.
        assertEquals("ami@test.example", Donnees.db.collection("munkoyo_utilisateurs").document("u1").get().result.getString("email"))
        saisir("Ton message", "ab")
        toucher("Envoyer")
        // A two-character message is refused before sending.
        voir("Écris au moins quelques mots")
        saisir("Ton message", "Bonjour, la recherche est très lente ce soir.")
        toucher("Envoyer")
        voir("Message envoyé")
        voir("Mes messages")
        saisir("Ton message", "Un autre message tout de suite.")
        toucher("Envoyer")
        // A second send right after the first is refused with a wait message.
        voir("Patiente quelques secondes")
        toucher("Se déconnecter")
        // Both the signed-out state and the absence of the account screen are awaited before
        // another account signs in.
        Lancement.attendre(regle) { Compte.utilisateur == null && "Mon compte" !in Lancement.textes(regle) }

        // L'admin (appareil en version 2.0) : tableau de bord, messages, lu, réponse, avis de mise à jour.
        version(2, "2.0")
        // Signing in with Compte.EMAIL_ADMIN opens the dashboard in the account tab, which lists
        // the message sent above.
        CompteGoogle.compte = CompteGoogle.Compte("a1", Compte.EMAIL_ADMIN, "Admin")
        toucher("Compte")
        voir("Tableau de bord")
        voir("Bonjour, la recherche est très lente ce soir.")
        voir("Comptes")
        val t = Lancement.textes(regle)
        // Each figure is displayed just before its label, so the element preceding the label is
        // compared with the server count.
        assertEquals(nombre("munkoyo_utilisateurs"), t[t.indexOf("Comptes") - 1])
        assertEquals(nombre("munkoyo_installations"), t[t.indexOf("Installations") - 1])
        toucher("Marquer lu")
        // Once the message is marked read, its button is no longer offered.
        Lancement.attendre(regle) { "Marquer lu" !in Lancement.textes(regle) }
        toucher("Répondre")
        voir("Réponse à Ami Kabila")
        saisir("Ta réponse (visible par l'utilisateur)", "Merci, c'est corrigé.")
        toucher("Envoyer la réponse")
        voir("Ta réponse : Merci, c'est corrigé.")
        // Un nouveau message pendant que l'app est cachée : notification pour l'admin.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(BoiteReception.appVisible)
        // Written straight into the collection as if another account had sent it, with statut
        // nouveau.
        Donnees.db.collection("munkoyo_messages").add(mapOf("uid" to "u2", "nom" to "Béa", "texte" to "Salut", "date" to 1L, "statut" to "nouveau"))
        Lancement.attendre(regle) { "Nouveau message de Béa" in titres() }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Un avis sans texte : le serveur le refuse comme incomplet.
        toucher("Publier la mise à jour")
        voir("Publier la version 2.0 ?")
        toucher("Publier")
        voir("Les informations saisies sont incomplètes. Vérifie puis réessaie.")
        saisir("Ce qui change", "Recherche plus rapide")
        toucher("Publier la mise à jour")
        voir("Publier la version 2.0 ?")
        toucher("Publier")
        voir("Version 2.0 publiée")
        // Le serveur a poussé l'avis au sujet « tous ».
        Lancement.attendre(regle) { "Mise à jour 2.0 disponible" in titres() }
        // The device itself reports 2.0, so publishing 2.0 raises no in-app alert even though the
        // push notification was posted.
        assertNull(MiseAJour.alerte)
        toucher("Se déconnecter")
        Lancement.attendre(regle) { Compte.utilisateur == null }

        // De retour en utilisateur (version 1.0) : la réponse, puis une réponse reçue app cachée.
        version(1, "1.0")
        CompteGoogle.compte = CompteGoogle.Compte("u1", "ami@test.example", "Ami Kabila")
        toucher("Compte")
        voir("Merci, c'est corrigé.")
        // The user's inbox must hold only this account's own message before its id is taken.
        Lancement.attendre(regle) { BoiteReception.messages.map { it.uid } == listOf("u1") }
        val mid = BoiteReception.messages.single().id
        scenario.moveToState(Lifecycle.State.CREATED)
        // The reply is written directly while the activity is stopped, so it arrives as a
        // notification.
        runBlocking { Messages.repondre(mid, "Et la version 2.0 arrive.") }
        Lancement.attendre(regle) { "Studio Exemple a répondu à ton message" in titres() }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Touchée depuis un autre onglet, elle ouvre la boîte de réception avec la réponse.
        toucher("Ma musique"); voir("titre(s)")
        toucherNotification(scenario, "Studio Exemple a répondu à ton message")
        boiteDeReception("Et la version 2.0 arrive.")
        retour()
        // Toucher l'avis de mise à jour : l'alerte s'affiche et le site s'ouvre.
        toucherNotification(scenario, "Mise à jour 2.0 disponible")
        voir("La version 2.0 est disponible.")
        // Drains every activity start recorded so far; one of them must open MiseAJour.urlSite.
        assertTrue(generateSequence { shadowOf(Lancement.app).nextStartedActivity }.any { it.dataString == MiseAJour.urlSite })
        toucher("Plus tard")
        Lancement.attendre(regle) { MiseAJour.alerte == null }
        // Un push de la console au sujet « tous » (après le toucher : les annonces partagent leur PendingIntent).
        assertTrue(FirebaseMessaging.getInstance().livrer("tous", mapOf("type" to "info"), "Concert samedi", "À Lubumbashi"))
        Lancement.attendre(regle) { "Concert samedi" in titres() }

        // L'admin de retour : la notification de Béa, touchée, ouvre sa boîte de réception.
        toucher("Compte"); voir("Se déconnecter"); toucher("Se déconnecter")
        Lancement.attendre(regle) { Compte.utilisateur == null }
        CompteGoogle.compte = CompteGoogle.Compte("a1", Compte.EMAIL_ADMIN, "Admin")
        toucher("Compte")
        voir("Tableau de bord")
        toucherNotification(scenario, "Nouveau message de Béa")
        boiteDeReception("Salut")
    }

    /**
     * Drives MiseAJour through the mise_a_jour config document. An inactive version, or one that
     * is not newer, gives no alert, and plusTard dismisses only the current version, so
     * republishing it stays silent while version 3 alerts again. The http address leaves urlSite
     * at URL_SITE, while the https one replaces it.
     */
    @Test fun alerteSelonLaVersionEnLigne() {
        val config = Donnees.db.collection("munkoyo_config").document("mise_a_jour")
        fun publier(code: Long, actif: Boolean = true, url: String? = null) {
            config.set(mapOf("actif" to actif, "versionCode" to code, "versionName" to "v$code", "url" to url))
            attendre()
        }
        publier(1)
        MiseAJour.ecouter(Lancement.app)
        attendre()
        assertNull(MiseAJour.alerte) // la version installée (1)
        MiseAJour.plusTard() // sans alerte : plus rien d'écarté
        publier(2, actif = false)
        assertNull(MiseAJour.alerte)
        publier(2, url = "http://pas-sur.example")
        assertEquals("v2", MiseAJour.alerte?.versionName)
        assertEquals(MiseAJour.URL_SITE, MiseAJour.urlSite)
        MiseAJour.plusTard()
        publier(2, url = "https://autre.example")
        assertNull(MiseAJour.alerte) // écartée
        assertEquals("https://autre.example", MiseAJour.urlSite)
        publier(3)
        assertEquals(3L, MiseAJour.alerte?.versionCode)
        // Deleted so that later tests in the same JVM start without a published update.
        config.delete()
        attendre()
        MiseAJour.plusTard() // rien d'écarté pour les autres tests de cette JVM
    }

    /**
     * Checks that envoyerSiBesoin records the device as active for the day and creates its
     * installation document only once, both keyed by the id kept in the statistiques preferences.
     */
    @Test fun statistiquesEtInstallationUneFois() {
        val app = Lancement.app
        Statistiques.envoyerSiBesoin(app)
        attendre()
        val prefs = app.getSharedPreferences("statistiques", Context.MODE_PRIVATE)
        val id = prefs.getString("id", null)!!
        assertTrue(Donnees.db.collection("munkoyo_stats").document(Donnees.jour()).collection("actifs").document(id).get().result.exists())
        val installation = Donnees.db.collection("munkoyo_installations").document(id)
        assertTrue(installation.get().result.exists())
        // Le lendemain : un nouvel enregistrement du jour, mais pas de nouvelle installation.
        installation.delete()
        // A dernier_envoi value other than today's makes the next call send again. The
        // installation document is not rewritten even though it was deleted.
        prefs.edit().putString("dernier_envoi", "hier").commit()
        Donnees.db.collection("munkoyo_stats").document(Donnees.jour()).collection("actifs").document(id).delete()
        Statistiques.envoyerSiBesoin(app)
        attendre()
        assertTrue(Donnees.db.collection("munkoyo_stats").document(Donnees.jour()).collection("actifs").document(id).get().result.exists())
        assertFalse(installation.get().result.exists())
    }
}
