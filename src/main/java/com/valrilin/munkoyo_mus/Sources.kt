/*
 * Keeps two title-keyed JSON maps in the private preferences file "sources": "liste" holds each
 * title's video id and artist, and "urls" holds its audio link. Each write parses the stored
 * string, puts or replaces the title's entry and saves the whole map back. @Synchronized on the
 * object keeps these read-modify-write steps from interleaving. Parse or storage errors are
 * swallowed, and reads then return null.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import org.json.JSONObject

/**
 * Registre local : associe un titre à l'id vidéo d'origine et à son artiste,
 * ainsi qu'à son lien audio.
 */
object Sources {

    data class Source(val videoId: String, val artiste: String) {
        val id: String
            get() = videoId
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("sources", Context.MODE_PRIVATE)

    @Synchronized
    fun enregistrer(ctx: Context, titre: String, videoId: String, artiste: String) {
        // Blank titles are skipped, and a repeated title overwrites its earlier entry.
        if (titre.isBlank()) return
        try {
            val json = JSONObject(prefs(ctx).getString("liste", "{}") ?: "{}")
            json.put(titre, JSONObject().put("id", videoId).put("artiste", artiste))
            prefs(ctx).edit().putString("liste", json.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Garde le lien audio direct d'un titre en mémoire persistante.
     */
    @Synchronized
    fun enregistrerUrl(ctx: Context, titre: String, url: String) {
        if (titre.isBlank() || url.isBlank()) return
        try {
            val json = JSONObject(prefs(ctx).getString("urls", "{}") ?: "{}")
            json.put(titre, url)
            prefs(ctx).edit().putString("urls", json.toString()).apply()
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun urlAudio(ctx: Context, titre: String): String? = try {
        // optString gives an empty string for a missing key, so takeIf returns null for an absent
        // or blank link.
        JSONObject(prefs(ctx).getString("urls", "{}") ?: "{}")
            .optString(titre).takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        null
    }

    @Synchronized
    fun lire(ctx: Context, titre: String): Source? = try {
        val json = JSONObject(prefs(ctx).getString("liste", "{}") ?: "{}")
        json.optJSONObject(titre)?.let {
            // A missing field becomes an empty string, not null.
            Source(it.optString("id"), it.optString("artiste"))
        }
    } catch (_: Exception) {
        null
    }
}
