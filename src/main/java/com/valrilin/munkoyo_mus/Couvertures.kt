package com.valrilin.munkoyo_mus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/**
 * Couvertures de titres.
 *
 * Chaque couverture est recadrée en carré centré puis enregistrée dans le
 * stockage privé de l'application, sur cet appareil uniquement.
 */
object Couvertures {

    /** Cache des couvertures déjà décodées, pour ne pas relire le disque. */
    private val cache = LruCache<String, ImageBitmap>(40)

    private fun dossier(ctx: Context): File =
        File(ctx.filesDir, "couvertures").apply { mkdirs() }

    /** Fichier de la couverture du titre, ou null si elle n'existe pas. */
    fun fichier(ctx: Context, titre: String): File? =
        File(dossier(ctx), "$titre.jpg").takeIf { it.exists() }

    /**
     * Enregistre l'image source comme couverture du titre : elle est
     * recadrée en carré centré puis réduite à une taille raisonnable.
     * Retourne false en cas d'échec de lecture ou d'écriture.
     */
    fun enregistrer(ctx: Context, titre: String, source: File): Boolean {
        return try {
            val original = BitmapFactory.decodeFile(source.absolutePath) ?: return false
            val (largeur, hauteur) = original.width to original.height

            // Carré centré, de côté au plus les 9/16 de la largeur et au plus la hauteur
            // The side is 9/16 of the width, capped by the height. For 1920×1080: 1080, so x
            // starts at (1920−1080)/2 = 420 and y at 0, and the crop is then scaled down to 512.
            val hauteurCadre = (largeur * 9f / 16f).toInt().coerceAtMost(hauteur)
            val taille = min(largeur, hauteurCadre)
            val recadree = Bitmap.createBitmap(
                original,
                (largeur - taille) / 2,
                (hauteur - taille) / 2,
                taille,
                taille
            )
            // Réduction à une taille raisonnable pour l'affichage
            val finale = if (taille > 512) {
                Bitmap.createScaledBitmap(recadree, 512, 512, true)
            } else recadree

            // This overwrites any existing cover for the same title.
            FileOutputStream(File(dossier(ctx), "$titre.jpg")).use { out ->
                finale.compress(Bitmap.CompressFormat.JPEG, 88, out)
            }
            oublier(ctx, titre)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun supprimer(ctx: Context, titre: String) {
        File(dossier(ctx), "$titre.jpg").delete()
        oublier(ctx, titre)
    }

    /** Retire du cache les images décodées de la couverture du titre, à toutes les tailles. */
    private fun oublier(ctx: Context, titre: String) {
        val prefixe = File(dossier(ctx), "$titre.jpg").absolutePath + "@"
        cache.snapshot().keys.filter { it.startsWith(prefixe) }.forEach { cache.remove(it) }
    }

    /**
     * Image du fichier [chemin], prête à afficher (décodage réduit, mis en cache).
     */
    fun charger(chemin: String, taille: Int = 256): ImageBitmap? {
        // The key includes the size, so each requested size of the same file is cached separately.
        // The LruCache counts entries, up to 40 images.
        val cleCache = "$chemin@$taille"
        cache.get(cleCache)?.let { return it }
        return try {
            // Pré-lecture des dimensions pour décoder à une taille réduite
            val reglages = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(chemin, reglages)
            var facteur = 1
            // Takes the largest power of two that keeps the decoded width at or above taille. For
            // width 2000 and taille 256 this gives 4, so the image decodes at 500 wide. On an
            // unreadable file outWidth is negative, the loop never runs, and decoding returns
            // null.
            while (reglages.outWidth / (facteur * 2) >= taille) facteur *= 2
            val lecture = BitmapFactory.Options().apply { inSampleSize = facteur }
            val image = BitmapFactory.decodeFile(chemin, lecture)?.asImageBitmap()
                ?: return null
            cache.put(cleCache, image)
            image
        } catch (e: Exception) {
            null
        }
    }
}
