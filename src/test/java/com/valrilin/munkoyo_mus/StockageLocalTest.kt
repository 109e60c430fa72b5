/*
 * Robolectric tests, drawing and decoding real bitmaps through native graphics, of two on-device
 * stores: Sources, keyed by title, and Couvertures, which saves an image file as a square cover.
 * Each test writes through one function and reads back through others on the same application
 * context. image() builds inputs whose only blue area is the centred square that a correct crop
 * keeps.
 */
package com.valrilin.munkoyo_mus

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Registre des sources et couvertures : ce que l'app garde sur l'appareil. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StockageLocalTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun registreDesSources() {
        Sources.enregistrer(ctx, "Titre", "abc123", "Artiste")
        Sources.enregistrer(ctx, "Titre", "def456", "Autre")
        Sources.enregistrer(ctx, " ", "zzz", "Personne")
        // A later write for a title replaces the earlier one, and a blank title is not stored at
        // all.
        assertEquals(Sources.Source("def456", "Autre"), Sources.lire(ctx, "Titre"))
        assertNull(Sources.lire(ctx, " "))
        // An empty URL must read back as null.
        Sources.enregistrerUrl(ctx, "Titre", "")
        assertNull(Sources.urlAudio(ctx, "Titre"))
        Sources.enregistrerUrl(ctx, "Titre", "http://127.0.0.1/a.mp3")
        assertEquals("http://127.0.0.1/a.mp3", Sources.urlAudio(ctx, "Titre"))
    }

    private fun image(largeur: Int, hauteur: Int): File {
        // Bandes rouges sur les côtés, centre bleu : seul le centre doit rester.
        val b = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        Canvas(b).apply {
            drawColor(Color.RED)
            // For 1920×1080 the blue square spans x=420 to 1500 over the full height; callers pass
            // landscape sizes.
            drawRect((largeur - hauteur) / 2f, 0f, (largeur + hauteur) / 2f, hauteur.toFloat(), Paint().apply { color = Color.BLUE })
        }
        return File.createTempFile("source", ".png").apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test fun couvertureRecadreeEnCarreCentre() {
        assertTrue(Couvertures.enregistrer(ctx, "Large", image(1920, 1080)))
        val chemin = Couvertures.fichier(ctx, "Large")!!.path
        val large = BitmapFactory.decodeFile(chemin)
        assertEquals(512, large.width); assertEquals(512, large.height)
        // The 1080-pixel square is scaled down to 512, so the probes at x=2 and 509 would turn red
        // if any side band survived the crop.
        for (x in listOf(2, 256, 509)) assertTrue(Color.blue(large.getPixel(x, 256)) > 200 && Color.red(large.getPixel(x, 256)) < 60)
        assertEquals(256, Couvertures.charger(chemin)!!.width)

        assertTrue(Couvertures.enregistrer(ctx, "Petite", image(300, 100)))
        val petite = BitmapFactory.decodeFile(Couvertures.fichier(ctx, "Petite")!!.path)
        // A 100-pixel-high source gives a 100-pixel square and is not enlarged to 512.
        assertEquals(100, petite.width); assertEquals(100, petite.height)

        assertFalse(Couvertures.enregistrer(ctx, "Illisible", File.createTempFile("illisible", ".jpg").apply { writeText("pas une image") }))
        assertNull(Couvertures.fichier(ctx, "Illisible"))
        // Remplacée puis supprimée : l'image affichée suit le fichier.
        assertTrue(Couvertures.enregistrer(ctx, "Large", image(300, 100)))
        // The cover keeps its path when replaced, and charger must read the new file rather than
        // return the 256-wide bitmap from before.
        assertEquals(100, Couvertures.charger(chemin)!!.width)
        Couvertures.supprimer(ctx, "Large")
        assertNull(Couvertures.fichier(ctx, "Large"))
        assertNull(Couvertures.charger(chemin))
    }
}
