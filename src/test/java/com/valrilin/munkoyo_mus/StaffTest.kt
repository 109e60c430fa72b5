/*
 * Exercises staffs end to end. One UI test has two accounts create and join a staff, then chat,
 * like, comment and share a song. It also follows a notification and an invitation link, changes
 * settings and roles, and deletes the staff. The other test calls Staffs directly for code entry,
 * rejoining and failure cases, where each call returns a result and an error message as a pair.
 * The compte helper switches accounts by returning to Ma musique, signing out, signing in and
 * reopening Staff. Stored documents are read back to confirm what the screens saved.
 */
package com.valrilin.munkoyo_mus

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StaffTest {
    @get:Rule val regle = createEmptyComposeRule()
    private lateinit var sc: ActivityScenario<MainActivity>
    /**
     * A getter, so each use reads the application currently held by Lancement.
     */
    private val app get() = Lancement.app

    /**
     * Substring match on any visible text; absent below waits until no text contains it.
     */
    private fun voir(t: String) = Lancement.attendre(regle) { Lancement.textes(regle).any { t in it } }
    private fun absent(t: String) = Lancement.attendre(regle) { Lancement.textes(regle).none { t in it } }
    /**
     * Waits for a match, then fires the OnClick action on the first one instead of a touch, so the
     * node need not be on screen.
     */
    private fun toucher(m: SemanticsMatcher) {
        Lancement.attendre(regle) { regle.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        regle.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Matches clickable nodes by visible text or by content description.
     */
    private fun toucher(t: String) = toucher(hasClickAction() and (hasText(t) or hasContentDescription(t)))
    private fun saisir(m: SemanticsMatcher, valeur: String) {
        Lancement.attendre(regle) { regle.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        regle.onAllNodes(m)[0].performTextReplacement(valeur)
    }
    /**
     * Finds the editable field whose text includes the given label.
     */
    private fun saisir(etiquette: String, valeur: String) = saisir(hasSetTextAction() and hasText(etiquette), valeur)
    /**
     * Targets the first editable field in the tree.
     */
    private fun ecrire(t: String) = saisir(hasSetTextAction(), t)
    /**
     * Scrolls the single scrollable container until the matching node is composed.
     */
    private fun defiler(m: SemanticsMatcher) = regle.onNode(hasScrollToNodeAction()).performScrollToNode(m)

    /** Le bouton [desc] du message dont le texte est [texte] (le plus proche sous ce texte). */
    private fun sous(texte: String, desc: String): Int {
        // Takes the top edge of the first node with this text, then returns the index of the
        // nearest desc node strictly below it. minBy throws when none lies below.
        val y = regle.onAllNodes(hasText(texte))[0].fetchSemanticsNode().boundsInRoot.top
        return regle.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().withIndex()
            .filter { it.value.boundsInRoot.top > y }.minBy { it.value.boundsInRoot.top }.index
    }
    private fun toucherSous(texte: String, desc: String) {
        // Retries until sous stops throwing, then computes the index again because the layout may
        // have moved meanwhile.
        Lancement.attendre(regle) { runCatching { sous(texte, desc) }.isSuccess }
        regle.onAllNodes(hasContentDescription(desc))[sous(texte, desc)].performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Compares the joined Text semantics of that button with the expected value, for example a
     * like counter of 1.
     */
    private fun compteurSous(texte: String, desc: String, attendu: String) = Lancement.attendre(regle) {
        runCatching { regle.onAllNodes(hasContentDescription(desc))[sous(texte, desc)].fetchSemanticsNode() }.getOrNull()
            ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } == attendu
    }

    /** Un titre WAV rangé dans Music/Munkoyo, comme après un téléchargement direct (sans id vidéo). */
    private fun chansonSurLeTelephone(titre: String) {
        // Writes the output of wav(FREQ, 1) with every sample set to 0 under downloads, using the
        // same file name that is registered next.
        File(app.filesDir, "downloads").apply { mkdirs() }.resolve("partage_$titre.wav").writeBytes(wav(FREQ, 1) { _, _ -> 0 })
        assertTrue(PontAndroid(app).enregistrerDansMusique("partage_$titre.wav", titre, "", "Les Testeurs").startsWith("OK:"))
    }

    /** Répond au sélecteur de photos avec une image unie. */
    private fun choisirImage(couleur: Int) {
        // The colour is part of the file name, so the red and blue pictures never overwrite each
        // other.
        val f = File(app.cacheDir, "photo$couleur.png")
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(couleur) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        sc.onActivity { a ->
            val demande = shadowOf(a).nextStartedActivityForResult
            // Answers the latest activity started for a result, which must be the picker opened
            // just before.
            shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
    }

    private fun compte(uid: String) {
        // Waits on Ma musique before switching accounts, so Staff is reopened under the new
        // account.
        toucher("Ma musique"); voir("titre(s)")
        FirebaseAuth.getInstance().signOut()
        connecterCompte(uid)
        toucher("Staff")
    }

    private fun bibliotheque() = Bibliotheque.lister(app).map { it.titre }

    @Test fun deuxComptesDansUnStaff() {
        sc = Lancement.lancer(regle)
        // The song is on the phone before sign-in, and Alice stores lyrics for it so they can be
        // checked later from Bruno's side.
        chansonSurLeTelephone("Ma chanson"); Bibliotheque.rafraichir()
        connecterCompte("alice")
        assertNull(runBlocking { Paroles.enregistrer("Ma chanson", "Les Testeurs", "Refrain du samedi", null) })
        toucher("Ma musique"); toucher("Ma chanson")
        // Playing it makes it the current song that the + button later shares.
        Lancement.attendre(regle) { LecteurPartage.lecteur?.titre == "Ma chanson" }

        // Alice crée le staff ; un nom d'une lettre est refusé.
        toucher("Staff"); toucher("Créer")
        saisir("Ton nom d'affichage", "A"); saisir("Nom du staff", "Les Amis"); saisir("Description (facultative)", "Rumba du samedi")
        toucher("Choisir une image"); choisirImage(Color.RED); voir("Changer l'image")
        // The one-letter display name is refused only on submit, with every other field already
        // filled.
        toucher("Créer le staff"); voir("Choisis ton nom d'affichage (au moins 2 lettres).")
        saisir("Ton nom d'affichage", "Alice"); toucher("Créer le staff"); voir("Staff créé !")
        val s = Staffs.mesStaffs.single().staff
        assertEquals(listOf("Les Amis", "Rumba du samedi", "createur"), listOf(s.nom, s.description, Staffs.mesStaffs[0].role))
        // The chosen image was uploaded, since its stored reference resolves to a link.
        assertNotNull(Stockage.lienLisibleBloquant(s.image))
        val lien = Staffs.lienInvitation(s.code)
        voir(s.code); voir(lien)
        toucher("Copier le lien")
        // Copier le lien puts exactly the invitation link on the clipboard.
        sc.onActivity { assertEquals(lien, it.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text) }
        toucher("Partager")
        // Walks the started activities until the chooser; the text of its wrapped intent must
        // contain both the code and the link.
        val choix = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION") val texte = choix.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(s.code in texte && lien in texte)
        toucher("Ouvrir"); voir("Aucun message pour le moment. Écris le premier !")

        // Alice partage la chanson en cours (sans id vidéo : le fichier est envoyé), puis écrit.
        toucher("+"); voir("« Ma chanson »"); toucher("Envoyer"); voir("Partagé !"); toucher("OK"); voir("Les Testeurs")
        // The share card has already shown the artist; Alice then posts a text message.
        ecrire("Bonjour de Alice"); toucher("➤"); voir("Bonjour de Alice")
        defiler(hasText("Aujourd'hui")); voir("Aujourd'hui")
        // Le téléphone de Bruno n'a pas cette chanson, et son lecteur joue autre chose.
        Bibliotheque.supprimer(app, Bibliotheque.lister(app).first { it.titre == "Ma chanson" })
        // Deleting the local copy and playing a different song leaves Bruno's phone without the
        // shared song.
        chansonSurLeTelephone("Autre chanson"); Bibliotheque.rafraichir()
        toucher("Ma musique"); toucher("Autre chanson")
        Lancement.attendre(regle) { LecteurPartage.lecteur?.titre == "Autre chanson" }

        // Bruno : un mauvais code est refusé, le bon fait entrer.
        compte("bruno"); voir("Tu n'es dans aucun staff pour le moment.")
        // ZZZZZZZZ has the right length but matches no staff.
        toucher("Rejoindre")
        saisir("Code d'invitation (8 caractères)", "ZZZZZZZZ"); saisir("Ton nom d'affichage", "Bruno")
        toucher("Rejoindre"); voir("Aucun staff ne correspond à ce code.")
        // The code typed in lowercase is still accepted.
        saisir("Code d'invitation (8 caractères)", s.code.lowercase()); toucher("Rejoindre")
        voir("Bonjour de Alice"); voir("2 membres")
        // A plain member sees no delete button on another member's message.
        assertEquals(0, regle.onAllNodes(hasContentDescription("Supprimer")).fetchSemanticsNodes().size)
        toucherSous("Bonjour de Alice", "J'aime"); compteurSous("Bonjour de Alice", "J'aime", "1")
        toucherSous("Bonjour de Alice", "Commentaires"); voir("Aucun commentaire")
        ecrire("Bravo Alice"); toucher("Envoyer"); voir("Bravo Alice"); toucher("Retour")
        compteurSous("Bonjour de Alice", "Commentaires", "1")
        ecrire("Message à effacer"); toucher("➤"); voir("Message à effacer")
        toucherSous("Message à effacer", "Supprimer"); voir("Supprimer ce message ?")
        // The clickable text Supprimer is the dialog's confirm button; the icons carry it only as
        // a description.
        toucher(hasClickAction() and hasText("Supprimer")); absent("Message à effacer")
        ecrire("Salut de Bruno"); toucher("➤"); voir("Salut de Bruno")

        // La chanson partagée : ajout à Ma musique, écoute (téléchargée puis jouée), paroles.
        defiler(hasContentDescription("Ajouter à Ma musique")); toucher("Ajouter à Ma musique")
        // Adding the shared song downloads it into the local library.
        Lancement.attendre(regle) { "Ma chanson" in bibliotheque() }
        // « Lecture » (téléchargée puis jouée) : EcouteStaffTest, dont les coroutines reprennent sur le fil principal.
        toucher("Paroles"); voir("Refrain du samedi"); toucher("Fermer")

        // La notification du staff (poussée par le serveur sur le sujet du staff) ouvre ce staff.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits for a staff-channel notification whose android.text extra contains Bruno's
        // message; the last matching one is used.
        Lancement.attendre(regle) { nm.allNotifications.any { it.channelId == "staff" && "Salut de Bruno" in "${it.extras.getCharSequence("android.text")}" } }
        val notif = nm.allNotifications.last { it.channelId == "staff" && "Salut de Bruno" in "${it.extras.getCharSequence("android.text")}" }
        // The notification's saved intent carries staffId, and delivering it as a new intent from
        // Ma musique must open this staff.
        val ouverture = shadowOf(notif.contentIntent).savedIntent
        assertEquals(s.id, ouverture.getStringExtra("staffId"))
        toucher("Ma musique"); voir("titre(s)")
        sc.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, ouverture) }
        voir("2 membres")

        // Bruno, simple membre, voit les réglages sans pouvoir les changer ; il quitte, puis revient par le lien.
        toucher("⋮"); voir("Bruno (toi)")
        // A plain member sees neither the save nor the delete action.
        assertTrue(Lancement.textes(regle).none { it == "Enregistrer les modifications" || it == "Supprimer le staff" })
        toucher("Quitter le staff"); toucher(hasClickAction() and hasText("Quitter")); voir("Tu n'es dans aucun staff pour le moment.")
        // The link, as a browsable VIEW intent, resolves to MainActivity; delivered as a new
        // intent, it opens the join form showing the code.
        val ouvrirLien = Intent(Intent.ACTION_VIEW, Uri.parse(lien)).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(ouvrirLien, 0)!!.activityInfo.name)
        toucher("Ma musique"); voir("titre(s)")
        sc.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, ouvrirLien) }
        voir(s.code); saisir("Ton nom d'affichage", "Bruno"); toucher("Rejoindre"); voir("2 membres")

        // Alice aime puis n'aime plus, commente, règle le staff (écriture réservée aux admins) et nomme Bruno admin.
        compte("alice"); toucher("Les Amis")
        // Two taps toggle the like on and off, so the counter goes from 1 back to 0.
        toucherSous("Salut de Bruno", "J'aime"); compteurSous("Salut de Bruno", "J'aime", "1")
        toucherSous("Salut de Bruno", "J'aime"); compteurSous("Salut de Bruno", "J'aime", "0")
        toucherSous("Bonjour de Alice", "Commentaires"); voir("Bravo Alice")
        ecrire("Merci Bruno"); toucher("Envoyer"); voir("Merci Bruno"); toucher("Retour")
        toucher("⋮"); voir("Membres (2)")
        saisir("Nom du staff", "Les Amis du samedi"); saisir("Description", "Rumba et soukous")
        toucher("Changer la photo"); choisirImage(Color.BLUE); voir("Image envoyée")
        // The only toggleable control switches off free writing.
        toucher(isToggleable()); voir("Seuls les admins peuvent écrire.")
        toucher("Enregistrer les modifications"); voir("Paramètres enregistrés.")
        // The staff document is read back: the new name, the new description and ecritureLibre
        // false are saved, and the image reference has changed.
        val doc = Donnees.db.collection("munkoyo_staffs").document(s.id).get().result
        assertEquals(listOf("Les Amis du samedi", "Rumba et soukous", false), listOf(doc.getString("nom"), doc.getString("description"), doc.getBoolean("ecritureLibre")))
        assertTrue(doc.getString("image") != s.image)
        toucher("Nommer admin"); voir("Retirer admin")

        // Bruno, admin, écrit malgré la restriction et supprime le message d'Alice.
        compte("bruno"); toucher("Les Amis du samedi"); voir("Écris un message…")
        // As admin, Bruno still gets the message field despite the restriction and can delete
        // Alice's message.
        toucherSous("Bonjour de Alice", "Supprimer"); toucher(hasClickAction() and hasText("Supprimer")); absent("Bonjour de Alice")

        // Redevenu membre, il ne peut plus écrire ; de nouveau admin, il supprime le staff, qui disparaît aussi chez Alice.
        compte("alice"); toucher("Les Amis du samedi"); toucher("⋮"); toucher("Retirer admin"); voir("Nommer admin")
        compte("bruno"); toucher("Les Amis du samedi"); voir("Seuls les admins peuvent écrire dans ce staff.")
        compte("alice"); toucher("Les Amis du samedi"); toucher("⋮"); toucher("Nommer admin"); voir("Retirer admin")
        compte("bruno"); toucher("Les Amis du samedi"); toucher("⋮"); toucher("Supprimer le staff")
        toucher(hasClickAction() and hasText("Supprimer")); voir("Tu n'es dans aucun staff pour le moment.")
        // Deleting the staff removes its document.
        assertFalse(Donnees.db.collection("munkoyo_staffs").document(s.id).get().result.exists())
        compte("alice"); voir("Tu n'es dans aucun staff pour le moment.")
    }

    /**
     * No screens here; brancherReseau runs first, then the Staffs calls are checked through their
     * result and message pair.
     */
    @Test fun codeSaisiRoleEtCommentaire() = runBlocking {
        Lancement.brancherReseau()
        connecterCompte("regis")
        // The name is trimmed before the two-letter check, so " a " counts as one letter.
        assertEquals("Choisis ton nom d'affichage (au moins 2 lettres).", Staffs.creer(app, " a ", "Club", "", "").second)
        val staff = Staffs.creer(app, "Régis", "Club", "", "").first!!
        FirebaseAuth.getInstance().signOut(); connecterCompte("ines")
        // Les caractères hors de l'alphabet des codes tombent : un 0 laisse 7 caractères.
        assertEquals("Ce code n'est pas valide : il contient 8 caractères.", Staffs.rejoindre(app, staff.code.take(7) + "0", "Inès").second)
        // Surrounding spaces, lowercase and a dash every four characters all still resolve to the
        // same staff.
        val tape = " " + staff.code.lowercase().chunked(4).joinToString("-") + " "
        assertEquals(staff.id, Staffs.rejoindre(app, tape, "Inès").first?.id)
        // Revenir avec le même code garde l'adhésion d'origine.
        assertEquals(staff.id, Staffs.rejoindre(app, staff.code, "Autre nom").first?.id)
        val membres = Donnees.db.collection("munkoyo_staffs").document(staff.id).collection("membres")
        // The display name stored on first joining stays, not Autre nom.
        assertEquals("Inès", membres.document("ines").get().result.getString("nomAffichage"))
        // Changer le rôle d'un inconnu échoue sans créer de membre ; un commentaire sur un message absent n'est pas écrit.
        assertNotNull(Staffs.changerRole(staff.id, "inconnu", true))
        assertFalse(membres.document("inconnu").get().result.exists())
        assertNotNull(Staffs.commenter(staff.id, "absent", "Inès", "Bravo"))
        // Nothing was written under the comments of the missing message.
        val commentaires = Donnees.db.collection("munkoyo_staffs").document(staff.id).collection("messages")
            .document("absent").collection("commentaires").get().result
        assertTrue(commentaires.documents.isEmpty())
    }
}
