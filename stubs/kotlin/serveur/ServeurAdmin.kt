// Stand-in for the app's admin server (Admin.URL_SERVEUR) and its file storage: an HTTP server on loopback.
package serveur

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valrilin.munkoyo_mus.Compte
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ServeurAdmin {
    private class Refus(val code: Int, message: String) : Exception(message)

    private var serveur: HttpServer? = null
    private lateinit var base: String
    private val dossier by lazy { Files.createTempDirectory("munkoyo-stockage").toFile() }
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val hasard = SecureRandom()
    private val db get() = FirebaseFirestore.getInstance()

    /** Starts the server on 127.0.0.1 with a free port (once) and returns its base URL. */
    @Synchronized fun demarrer(): String {
        if (serveur == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { traiter(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "serveur-admin").apply { isDaemon = true } }
            s.start()
            base = "http://127.0.0.1:${s.address.port}"
            serveur = s
        }
        return base
    }

    @Synchronized fun arreter() {
        serveur?.stop(0)
        serveur = null
    }

    private fun traiter(ex: HttpExchange) {
        try {
            val chemin = ex.requestURI.path
            when {
                chemin.startsWith("/fichiers/") -> fichier(ex, chemin.removePrefix("/fichiers/"))
                ex.requestMethod != "POST" -> throw Refus(405, "Méthode non prise en charge.")
                else -> {
                    val jeton = FirebaseAuth.lireJeton(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: "")
                        ?: throw Refus(401, "Session invalide ou expirée. Reconnecte-toi.")
                    val corps = try { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
                        catch (e: Exception) { throw Refus(400, "Requête illisible.") }
                    if (chemin.startsWith("/api/admin/") && !jeton.optString("email").equals(Compte.EMAIL_ADMIN, ignoreCase = true))
                        throw Refus(403, "Réservé à l'administrateur.")
                    val reponse = when (chemin) {
                        "/api/staff/notifier" -> notifier(jeton.getString("uid"), corps)
                        "/api/staff/image-url" -> lienDepot(corps, "image/", "staffs", "jpg")
                        "/api/staff/audio-url" -> lienDepot(corps, "audio/", "karaoke", "m4a")
                        "/api/staff/fichier-url" -> lienLecture(corps)
                        "/api/admin/mise-a-jour" -> publierMiseAJour(corps)
                        else -> throw Refus(404, "Route inconnue.")
                    }
                    repondre(ex, 200, reponse)
                }
            }
        } catch (e: Refus) {
            repondre(ex, e.code, JSONObject().put("detail", e.message))
        } catch (e: Exception) {
            repondre(ex, 500, JSONObject().put("detail", "Erreur du serveur : ${e.message}"))
        } finally {
            ex.close()
        }
    }

    private fun repondre(ex: HttpExchange, code: Int, json: JSONObject) {
        val octets = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, octets.size.toLong())
        ex.responseBody.write(octets)
    }

    private fun texte(corps: JSONObject, cle: String) =
        corps.optString(cle).trim().ifEmpty { throw Refus(400, "Champ « $cle » manquant.") }

    /** A staff event (new message, new member) pushed to the staff's topic, from a member only. */
    private fun notifier(uid: String, corps: JSONObject): JSONObject {
        val type = texte(corps, "type")
        val staffId = texte(corps, "staffId")
        val staff = db.collection("munkoyo_staffs").document(staffId)
        val s = staff.get().result
        if (!s.exists()) throw Refus(404, "Ce staff n'existe plus.")
        val membre = staff.collection("membres").document(uid).get().result
        if (!membre.exists()) throw Refus(403, "Tu n'es pas membre de ce staff.")
        val data = mutableMapOf("type" to type, "staffId" to staffId)
        val message = when (type) {
            "message" -> {
                val mid = texte(corps, "mid")
                val m = staff.collection("messages").document(mid).get().result
                if (!m.exists()) throw Refus(404, "Ce message n'existe plus.")
                data["mid"] = mid
                val chanson = m.getString("chanson.titre")
                "${m.getString("auteurNom") ?: ""} : " + (m.getString("texte")?.ifBlank { null } ?: "🎵 ${chanson ?: ""}")
            }
            "arrivee" -> "${membre.getString("nomAffichage") ?: corps.optString("nom")} a rejoint le staff."
            else -> throw Refus(400, "Type de notification inconnu.")
        }
        val titre = s.getString("nom") ?: "Staff"
        data["titre"] = titre
        data["message"] = message
        val livree = FirebaseMessaging.getInstance().livrer("staff_$staffId", data, titre, message)
        return JSONObject().put("ok", true).put("livree", livree)
    }

    /** A signed upload link for a new object key, and the object's URL. */
    private fun lienDepot(corps: JSONObject, prefixe: String, dossierCle: String, ext: String): JSONObject {
        val type = texte(corps, "type")
        if (!type.startsWith(prefixe)) throw Refus(400, "Type de fichier non accepté : $type.")
        if (corps.optLong("taille", 0) <= 0) throw Refus(400, "Taille du fichier manquante.")
        val alnum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val cle = "$dossierCle/" + (1..24).map { alnum[hasard.nextInt(alnum.length)] }.joinToString("") + ".$ext"
        return JSONObject().put("uploadUrl", signer("PUT", cle, type, 15 * 60_000L)).put("publicUrl", "$base/fichiers/$cle")
    }

    /** A readable link (one hour) for a stored file, given its URL. */
    private fun lienLecture(corps: JSONObject): JSONObject {
        val cle = Regex("/fichiers/((?:staffs|karaoke)/[A-Za-z0-9]+\\.(?:jpg|m4a))$").find(texte(corps, "url"))?.groupValues?.get(1)
            ?: throw Refus(400, "Ce lien n'est pas un fichier du stockage.")
        if (!File(dossier, cle).isFile) throw Refus(404, "Ce fichier n'existe pas.")
        return JSONObject().put("url", signer("GET", cle, "", 60 * 60_000L))
    }

    private fun signature(methode: String, cle: String, type: String, expire: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$methode\n$cle\n$type\n$expire".toByteArray()))
    }

    private fun signer(methode: String, cle: String, type: String, duree: Long): String {
        val expire = System.currentTimeMillis() + duree
        return "$base/fichiers/$cle?expire=$expire&sig=${signature(methode, cle, type, expire)}"
    }

    /** Storage: PUT (upload link) writes the file, GET (readable link) reads it; both need a valid, unexpired signature. */
    private fun fichier(ex: HttpExchange, cle: String) {
        if (!Regex("(staffs|karaoke)/[A-Za-z0-9]+\\.(jpg|m4a)").matches(cle)) throw Refus(404, "Fichier inconnu.")
        val params = (ex.requestURI.rawQuery ?: "").split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val expire = params["expire"]?.toLongOrNull() ?: throw Refus(403, "Lien non signé.")
        val type = if (ex.requestMethod == "PUT") ex.requestHeaders.getFirst("Content-Type") ?: "" else ""
        val attendue = signature(ex.requestMethod, cle, type, expire).toByteArray()
        if (!MessageDigest.isEqual(attendue, (params["sig"] ?: "").toByteArray())) throw Refus(403, "Signature invalide.")
        if (expire < System.currentTimeMillis()) throw Refus(403, "Lien expiré.")
        val f = File(dossier, cle)
        when (ex.requestMethod) {
            "PUT" -> {
                f.parentFile.mkdirs()
                val tmp = File(f.parentFile, f.name + ".part")
                tmp.outputStream().use { ex.requestBody.copyTo(it) }
                tmp.renameTo(f)
                ex.sendResponseHeaders(200, -1)
            }
            "GET" -> {
                if (!f.isFile) throw Refus(404, "Ce fichier n'existe pas.")
                ex.responseHeaders.set("Content-Type", if (cle.endsWith(".jpg")) "image/jpeg" else "audio/mp4")
                ex.sendResponseHeaders(200, f.length())
                f.inputStream().use { it.copyTo(ex.responseBody) }
            }
            else -> throw Refus(405, "Méthode non prise en charge.")
        }
    }

    /** Publishes the update notice: the config the app listens to, an announcement, and a push to every device. */
    private fun publierMiseAJour(corps: JSONObject): JSONObject {
        val code = corps.optLong("versionCode", 0)
        if (code <= 0) throw Refus(400, "Numéro de version manquant.")
        val nom = texte(corps, "versionName")
        val message = texte(corps, "message")
        val url = corps.optString("url").takeIf { it.startsWith("https://") }
        val maintenant = System.currentTimeMillis()
        val config = mutableMapOf<String, Any?>(
            "actif" to true, "versionCode" to code, "versionName" to nom, "message" to message,
            "obligatoire" to corps.optBoolean("obligatoire", false), "date" to maintenant,
        )
        if (url != null) config["url"] = url
        val titre = "Mise à jour $nom disponible"
        db.batch().apply {
            set(db.collection("munkoyo_config").document("mise_a_jour"), config)
            set(db.collection("munkoyo_annonces").document(), mapOf("titre" to titre, "message" to message, "date" to maintenant))
        }.commit().result
        FirebaseMessaging.getInstance().livrer("tous", mapOf("type" to "update", "titre" to titre, "message" to message), titre, message)
        return JSONObject().put("ok", true)
    }
}
