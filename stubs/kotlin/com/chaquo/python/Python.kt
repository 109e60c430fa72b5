// Stand-in for Chaquopy's Python: runs the modules of src/main/python with the machine's python3 in a child process.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

// Protocole : une ligne JSON par message ; JVM -> python3 sur stdin, python3 -> JVM sur son stdout d'origine
// (le print() des modules part sur stderr). Les objets Java passés à Python y deviennent {"java": n}.
class Python private constructor() {
    private val processus: Process
    private val entree: java.io.Writer
    private val attentes = ConcurrentHashMap<Long, CompletableFuture<JSONObject>>()
    private val ids = AtomicLong()
    private val objets = ArrayList<Any>()
    @Volatile private var ferme = false

    init {
        val chemin = System.getProperty("chaquopy.path", "src/main/python" + File.pathSeparator + "stubs/python")
            .split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath }
        // Python runs as a separate python3 process taken from the PATH and is reached in JSON
        // over pipes, while Chaquopy runs its interpreter inside the app process.
        val pb = ProcessBuilder("python3", "-u", "-c", AMORCE)
        pb.environment()["PYTHONPATH"] = chemin
        processus = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { processus.destroy() })
        entree = processus.outputStream.bufferedWriter(Charsets.UTF_8)
        thread(isDaemon = true, name = "python3-stderr") {
            // Python's output goes to System.err, where Chaquopy writes it to Logcat.
            processus.errorStream.bufferedReader(Charsets.UTF_8).forEachLine { System.err.println(it) }
        }
        thread(isDaemon = true, name = "python3-lecteur") { lire() }
    }

    // Importe le module dans python3 (PyException s'il manque).
    fun getModule(name: String): PyObject {
        appeler(name, null, emptyArray())
        return PyObject(this, name, null)
    }

    internal fun appeler(module: String, fn: String?, args: Array<out Any?>): Any? {
        val id = ids.incrementAndGet()
        val attente = CompletableFuture<JSONObject>()
        attentes[id] = attente
        val m = JSONObject().put("op", "appel").put("id", id).put("module", module)
        if (fn != null) m.put("fn", fn).put("args", JSONArray().apply { args.forEach { put(versJson(it)) } })
        if (ferme) attente.complete(fin()) else ecrire(m)
        val r = attente.get()
        attentes.remove(id)
        if (r.has("erreur")) throw PyException(r.getString("erreur"))
        // Results arrive as JSON values, with values that cannot be encoded turned into their
        // str(), and never as live Python objects as in Chaquopy.
        return r.opt("valeur").takeUnless { it == JSONObject.NULL }
    }

    private fun lire() {
        processus.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { ligne ->
            val m = JSONObject(ligne)
            if (m.getString("op") == "resultat") attentes[m.getLong("id")]?.complete(m)
            else thread(isDaemon = true, name = "python3-appel-java") { repondre(m) }
        }
        ferme = true
        attentes.values.forEach { it.complete(fin()) }
    }

    private fun fin() = JSONObject().put("erreur", "python3 s'est arrêté (code ${processus.waitFor()})")

    // Appel d'une méthode d'un objet Java venu de Python : par réflexion, réponse renvoyée sous le même id.
    private fun repondre(m: JSONObject) {
        val r = JSONObject().put("op", "reponse").put("id", m.getLong("id"))
        try {
            val obj = synchronized(objets) { objets[m.getInt("obj")] }
            val nom = m.getString("methode")
            val args = m.getJSONArray("args")
            // The first public method with this name and argument count is taken, without
            // Chaquopy's choice among overloads by argument type.
            val methode = obj.javaClass.methods.firstOrNull { it.name == nom && it.parameterCount == args.length() }
                ?: throw NoSuchMethodException("${obj.javaClass.name}.$nom (${args.length()} arguments)")
            val valeurs = Array(args.length()) { versJava(args.get(it), methode.parameterTypes[it]) }
            r.put("valeur", versJson(methode.invoke(obj, *valeurs)))
        } catch (e: Throwable) {
            r.put("erreur", ((e as? InvocationTargetException)?.targetException ?: e).toString())
        }
        ecrire(r)
    }

    private fun ecrire(m: JSONObject) = synchronized(entree) {
        entree.write(m.toString())
        entree.write("\n")
        entree.flush()
    }

    private fun versJson(o: Any?): Any = when (o) {
        null, Unit -> JSONObject.NULL
        is Number, is String, is Boolean -> o
        is Char -> o.toString()
        else -> JSONObject().put("java", synchronized(objets) {
            objets.indexOfFirst { it === o }.takeIf { it >= 0 } ?: objets.size.also { objets.add(o) }
        })
    }

    private fun versJava(v: Any?, type: Class<*>): Any? = when {
        v == JSONObject.NULL -> null
        v is JSONObject && v.has("java") -> synchronized(objets) { objets[v.getInt("java")] }
        v !is Number -> v
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> v.toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> v.toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> v.toDouble()
        else -> v
    }

    companion object {
        private var instance: Python? = null

        @JvmStatic @Synchronized fun isStarted(): Boolean = instance != null

        @JvmStatic @Synchronized fun start(platform: AndroidPlatform) {
            check(instance == null) { "Python already started" }
            // The platform is ignored, and modules come from the chaquopy.path system property or
            // the default folders.
            instance = Python()
        }

        /**
         * Throws when start was never called, whereas Chaquopy's getInstance then starts Python
         * itself with a GenericPlatform.
         */
        @JvmStatic @Synchronized fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")

        // Côté python3 : lit les appels sur stdin, exécute chacun dans son thread, relaie les objets Java.
        private val AMORCE = """
            import sys, os, json, threading, importlib, traceback
            sys.path.pop(0)
            sortie = os.fdopen(os.dup(1), "w", encoding="utf-8")
            os.dup2(2, 1); sys.stdout = sys.stderr
            verrou = threading.Lock(); attentes = {}; compteur = [0]
            class ObjetJava:
                def __init__(self, h): self._h = h
                def __getattr__(self, nom):
                    if nom.startswith("__"): raise AttributeError(nom)
                    def appel(*args):
                        ev = threading.Event()
                        with verrou:
                            compteur[0] += 1; i = compteur[0]; attentes[i] = [ev, None]
                        envoyer({"op": "java", "id": i, "obj": self._h, "methode": nom, "args": args})
                        ev.wait(); r = attentes.pop(i)[1]
                        if "erreur" in r: raise RuntimeError(r["erreur"])
                        return depuis(r.get("valeur"))
                    return appel
            def depuis(v): return ObjetJava(v["java"]) if isinstance(v, dict) and "java" in v else v
            def envoyer(m):
                ligne = json.dumps(m, default=lambda o: {"java": o._h} if isinstance(o, ObjetJava) else str(o))
                with verrou: sortie.write(ligne + "\n"); sortie.flush()
            def executer(m):
                try:
                    v = importlib.import_module(m["module"])
                    v = getattr(v, m["fn"])(*[depuis(a) for a in m["args"]]) if "fn" in m else None
                    envoyer({"op": "resultat", "id": m["id"], "valeur": v})
                except BaseException as e:
                    traceback.print_exc()
                    envoyer({"op": "resultat", "id": m["id"], "erreur": type(e).__name__ + ": " + str(e)})
            for ligne in sys.stdin.buffer:
                m = json.loads(ligne)
                if m["op"] == "reponse":
                    a = attentes[m["id"]]; a[1] = m; a[0].set()
                else:
                    threading.Thread(target=executer, args=(m,), daemon=True).start()
            os._exit(0)
        """.trimIndent()
    }
}
