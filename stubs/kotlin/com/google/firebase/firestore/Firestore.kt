// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): an in-memory document store in the JVM.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.surPrincipal
import com.google.firebase.tache
import java.security.SecureRandom
import java.util.Date

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Of these codes only NOT_FOUND is ever raised here, by an update of a missing document, while
     * Firestore also reports the others, for example PERMISSION_DENIED when security rules refuse
     * a request.
     */
    enum class Code { NOT_FOUND, PERMISSION_DENIED, DEADLINE_EXCEEDED, UNAVAILABLE }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

enum class AggregateSource { SERVER }

class SetOptions private constructor() {
    companion object {
        @JvmStatic fun merge() = SetOptions()
    }
}

/** Sentinels resolved against the stored value when a write is applied. */
class FieldValue private constructor(internal val genre: Char, private val pas: Long = 0) {
    /**
     * A server timestamp takes the JVM clock at write time, while Firestore fills in the server's
     * clock.
     */
    internal fun resoudre(ancien: Any?): Any? = when (genre) {
        'i' -> when (ancien) { is Long -> ancien + pas; is Double -> ancien + pas; else -> pas }
        else -> Date()
    }

    companion object {
        @JvmStatic fun increment(l: Long) = FieldValue('i', l)
        @JvmStatic fun delete() = FieldValue('d')
        @JvmStatic fun serverTimestamp() = FieldValue('t')
    }
}

/** Writes commit at once on this store, so snapshots never hold pending writes nor come from a cache. */
class SnapshotMetadata internal constructor(private val enAttente: Boolean, val isFromCache: Boolean) {
    fun hasPendingWrites() = enAttente
}

private val META = SnapshotMetadata(false, false)
private val ABSENT = Any()
private val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
private val hasard = SecureRandom()

/** Stored form of a value: an owned copy, whole numbers as Long, others as Double. */
private fun convertir(v: Any?): Any? = when (v) {
    // Dates stay java.util.Date when read back, where Firestore's get() returns a Timestamp. Java
    // arrays become lists, where Firestore refuses them. Timestamp, GeoPoint, Blob,
    // DocumentReference and custom objects throw here, though Firestore stores them.
    null, is String, is Boolean, is FieldValue -> v
    is Long, is Int, is Short, is Byte -> (v as Number).toLong()
    is Double, is Float -> (v as Number).toDouble()
    is Date -> Date(v.time)
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
        v.forEach { (k, x) -> m[k as? String ?: throw IllegalArgumentException("Map keys must be strings")] = convertir(x) }
    }
    is List<*> -> v.mapTo(ArrayList()) { convertir(it) }
    is Array<*> -> v.mapTo(ArrayList()) { convertir(it) }
    else -> throw IllegalArgumentException("Unsupported type: ${v.javaClass.name}")
}

@Suppress("UNCHECKED_CAST")
private fun racine(data: Map<String, Any?>) = convertir(data) as Map<String, Any?>

private fun lireChemin(d: Map<String, Any?>?, champ: String): Any? {
    var v: Any? = d ?: return ABSENT
    for (p in champ.split('.')) {
        val m = v as? Map<*, *> ?: return ABSENT
        if (!m.containsKey(p)) return ABSENT
        v = m[p]
    }
    return v
}

/** A value written in place of [ancien]: sentinels resolved, maps replaced as a whole. */
private fun resoudre(ancien: Any?, v: Any?): Any? = when (v) {
    is FieldValue -> v.resoudre(ancien)
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
        v.forEach { (k, x) -> if ((x as? FieldValue)?.genre != 'd') m[k as String] = resoudre((ancien as? Map<*, *>)?.get(k), x) }
    }
    else -> convertir(v)
}

/** set with merge: nested maps are merged field by field. */
@Suppress("UNCHECKED_CAST")
private fun fusionner(doc: MutableMap<String, Any?>, neuf: Map<String, Any?>) {
    for ((k, v) in neuf) when {
        (v as? FieldValue)?.genre == 'd' -> doc.remove(k)
        v is Map<*, *> -> doc[k] = ((doc[k] as? MutableMap<String, Any?>) ?: LinkedHashMap()).also { fusionner(it, v as Map<String, Any?>) }
        else -> doc[k] = resoudre(doc[k], v)
    }
}

/** update: keys are field paths, dots reaching into nested maps. */
@Suppress("UNCHECKED_CAST")
private fun mettreAJour(doc: MutableMap<String, Any?>, champs: Map<String, Any?>) {
    for ((chemin, v) in champs) {
        val parts = chemin.split('.')
        var m = doc
        for (p in parts.dropLast(1)) m = (m[p] as? MutableMap<String, Any?>) ?: LinkedHashMap<String, Any?>().also { m[p] = it }
        val f = parts.last()
        if ((v as? FieldValue)?.genre == 'd') m.remove(f) else m[f] = resoudre(m[f], v)
    }
}

private fun rang(v: Any?) = when (v) {
    null -> 0; is Boolean -> 1; is Number -> 2; is Date -> 3; is String -> 4; is List<*> -> 5; is Map<*, *> -> 6; else -> 7
}

/** Firestore's value order: type first, then value (numbers compared across Long and Double). */
private fun comparer(a: Any?, b: Any?): Int {
    val r = rang(a).compareTo(rang(b))
    if (r != 0) return r
    // Strings compare by UTF-16 code units, while Firestore orders them by UTF-8 bytes, so the two
    // disagree when a character above U+FFFF meets one from U+E000 to U+FFFF.
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Date -> a.compareTo(b as Date)
        is String -> a.compareTo(b as String)
        is List<*> -> {
            val l = b as List<*>
            (0 until minOf(a.size, l.size)).map { comparer(a[it], l[it]) }.firstOrNull { it != 0 } ?: a.size.compareTo(l.size)
        }
        is Map<*, *> -> comparer(aplatir(a), aplatir(b as Map<*, *>))
        else -> 0
    }
}

private fun aplatir(m: Map<*, *>) = m.entries.sortedBy { it.key as String }.flatMap { listOf(it.key, it.value) }

internal class Op(val ref: DocumentReference, val genre: Char, val donnees: Map<String, Any?> = emptyMap())

class FirebaseFirestore private constructor() {
    private val verrou = Any()
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val ecoutes = ArrayList<Ecoute<*, *>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    internal fun lire(chemin: String): Map<String, Any?>? =
        synchronized(verrou) { collections[chemin.substringBeforeLast('/')]?.get(chemin.substringAfterLast('/')) }

    internal fun documents(collection: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(verrou) { collections[collection]?.map { it.key to it.value } ?: emptyList() }

    /** Applies all operations or none: each one works on a copy, stored only when all have succeeded. */
    @Suppress("UNCHECKED_CAST")
    internal fun appliquer(ops: List<Op>) = synchronized(verrou) {
        val etat = LinkedHashMap<String, MutableMap<String, Any?>?>()
        for (op in ops) {
            val c = op.ref.chemin
            val avant = if (etat.containsKey(c)) etat[c] else lire(c)?.let { convertir(it) as MutableMap<String, Any?> }
            // A FieldValue.delete() inside a plain set() quietly drops the field, where Firestore
            // rejects it in a set() without merge.
            etat[c] = when (op.genre) {
                'd' -> null
                's' -> LinkedHashMap<String, Any?>().also { fusionner(it, op.donnees) }
                'm' -> (avant ?: LinkedHashMap()).also { fusionner(it, op.donnees) }
                else -> (avant ?: throw FirebaseFirestoreException("No document to update: $c",
                    FirebaseFirestoreException.Code.NOT_FOUND)).also { mettreAJour(it, op.donnees) }
            }
        }
        // No document size is checked, where Firestore rejects documents over 1 MiB.
        for ((c, d) in etat) {
            val col = collections.getOrPut(c.substringBeforeLast('/')) { LinkedHashMap() }
            if (d == null) col.remove(c.substringAfterLast('/')) else col[c.substringAfterLast('/')] = d
        }
        ecoutes.toList().forEach { it.verifier() }
    }

    /** A listener fires at once, then after each write that changes what it watches. */
    internal fun <S, T> ecouter(calcul: () -> S, fabriquer: (S?, S) -> T, auditeur: EventListener<T>): ListenerRegistration =
        synchronized(verrou) { Ecoute(calcul, fabriquer, auditeur).also { it.verifier(); ecoutes.add(it) } }

    internal inner class Ecoute<S, T>(
        private val calcul: () -> S,
        private val fabriquer: (S?, S) -> T,
        private val auditeur: EventListener<T>,
    ) : ListenerRegistration {
        @Volatile private var actif = true
        private var premier = true
        private var dernier: S? = null

        fun verifier() {
            val neuf = calcul()
            if (!premier && neuf == dernier) return
            val snap = fabriquer(if (premier) null else dernier, neuf)
            premier = false
            dernier = neuf
            surPrincipal { if (actif) auditeur.onEvent(snap, null) }
        }

        override fun remove() {
            actif = false
            synchronized(verrou) { ecoutes.remove(this) }
        }
    }

    companion object {
        private val unique by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance() = unique
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val chemin: String,
    private val filtres: List<Pair<String, Any?>> = emptyList(),
    private val tris: List<Pair<String, Direction>> = emptyList(),
    private val limite: Long? = null,
    private val depuisFin: Boolean = false,
) {
    enum class Direction { ASCENDING, DESCENDING }

    init {
        require(chemin.split('/').let { s -> s.size % 2 == 1 && s.none { it.isEmpty() } }) { "Invalid collection path: $chemin" }
    }

    fun whereEqualTo(field: String, value: Any?) = Query(db, chemin, filtres + (field to convertir(value)), tris, limite, depuisFin)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, chemin, filtres, tris + (field to direction), limite, depuisFin)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(db, chemin, filtres, tris, limit, false)
    }

    fun limitToLast(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(db, chemin, filtres, tris, limit, true)
    }

    fun count() = AggregateQuery(this)

    fun get(): Task<QuerySnapshot> = tache { instantane(null, resultats()) }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.ecouter({ resultats() }, ::instantane, listener)

    /** Matching documents in query order: orderBy leaves out documents without the field, ties go by id. */
    internal fun resultats(): List<Pair<String, Map<String, Any?>>> {
        check(!depuisFin || tris.isNotEmpty()) { "limitToLast() queries require specifying at least one orderBy() clause" }
        val sens = if (tris.lastOrNull()?.second == Direction.DESCENDING) -1 else 1
        val ordre = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((champ, dir) in tris) {
                val c = comparer(lireChemin(a.second, champ), lireChemin(b.second, champ))
                if (c != 0) return@Comparator if (dir == Direction.DESCENDING) -c else c
            }
            sens * a.first.compareTo(b.first)
        }
        val l = db.documents(chemin)
            .filter { (_, d) -> filtres.all { (champ, v) -> lireChemin(d, champ).let { it !== ABSENT && comparer(it, v) == 0 } } }
            .filter { (_, d) -> tris.all { lireChemin(d, it.first) !== ABSENT } }
            .sortedWith(ordre)
        val n = limite?.toInt() ?: return l
        return if (depuisFin) l.takeLast(n) else l.take(n)
    }

    private fun instantane(ancien: List<Pair<String, Map<String, Any?>>>?, neuf: List<Pair<String, Map<String, Any?>>>): QuerySnapshot {
        val docs = neuf.map { QueryDocumentSnapshot(it.first, it.second) }
        val avant = ancien.orEmpty().toMap()
        val ids = neuf.map { it.first }.toSet()
        val retires = ancien.orEmpty().filter { it.first !in ids }
            .map { DocumentChange(DocumentChange.Type.REMOVED, QueryDocumentSnapshot(it.first, it.second)) }
        val autres = docs.zip(neuf).mapNotNull { (d, p) ->
            when {
                !avant.containsKey(p.first) -> DocumentChange(DocumentChange.Type.ADDED, d)
                avant[p.first] != p.second -> DocumentChange(DocumentChange.Type.MODIFIED, d)
                else -> null
            }
        }
        return QuerySnapshot(docs, retires + autres, META)
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, chemin: String) : Query(db, chemin) {
    /** A reference with a new 20-character auto id. */
    fun document() = document((1..20).map { ALNUM[hasard.nextInt(ALNUM.length)] }.joinToString(""))

    fun document(documentPath: String) = DocumentReference(db, "$chemin/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val d = racine(data)
        val ref = document()
        return tache { db.appliquer(listOf(Op(ref, 's', d))); ref }
    }
}

class DocumentReference internal constructor(internal val db: FirebaseFirestore, internal val chemin: String) {
    init {
        require(chemin.split('/').let { s -> s.size % 2 == 0 && s.none { it.isEmpty() } }) { "Invalid document path: $chemin" }
    }

    val id: String get() = chemin.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$chemin/$collectionPath")

    fun get(): Task<DocumentSnapshot> = tache { DocumentSnapshot(id, db.lire(chemin)) }

    fun set(data: Map<String, Any?>) = ecrire(Op(this, 's', racine(data)))

    fun set(data: Map<String, Any?>, options: SetOptions) = ecrire(Op(this, 'm', racine(data)))

    fun update(data: Map<String, Any?>) = ecrire(Op(this, 'u', racine(data)))

    fun update(field: String, value: Any?) = update(mapOf(field to value))

    fun delete() = ecrire(Op(this, 'd'))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.ecouter({ db.lire(chemin) }, { _, d -> DocumentSnapshot(id, d) }, listener)

    private fun ecrire(op: Op): Task<Void> = tache { db.appliquer(listOf(op)); null }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val ops = ArrayList<Op>()
    private var envoye = false

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = ajouter(Op(documentRef, 's', racine(data)))

    fun update(documentRef: DocumentReference, field: String, value: Any?) =
        ajouter(Op(documentRef, 'u', racine(mapOf(field to value))))

    fun delete(documentRef: DocumentReference) = ajouter(Op(documentRef, 'd'))

    fun commit(): Task<Void> {
        check(!envoye) { "A write batch can no longer be used after commit() has been called." }
        envoye = true
        return tache { db.appliquer(ops); null }
    }

    private fun ajouter(op: Op): WriteBatch {
        check(!envoye) { "A write batch can no longer be used after commit() has been called." }
        ops.add(op)
        return this
    }
}

/** Holds its own copy of the data; each read hands out a fresh copy. */
open class DocumentSnapshot internal constructor(val id: String, donnees: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    private val donnees = donnees?.let { convertir(it) as Map<String, Any?> }
    val metadata: SnapshotMetadata get() = META

    fun exists() = donnees != null

    fun get(field: String): Any? = lireChemin(donnees, field).takeIf { it !== ABSENT }?.let { convertir(it) }

    fun getString(field: String): String? = typer(field)

    fun getBoolean(field: String): Boolean? = typer(field)

    fun getLong(field: String): Long? = typer<Number>(field)?.toLong()

    private inline fun <reified T> typer(field: String): T? {
        val v = get(field) ?: return null
        return v as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QueryDocumentSnapshot internal constructor(id: String, donnees: Map<String, Any?>) : DocumentSnapshot(id, donnees)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(
    val documents: List<DocumentSnapshot>,
    val documentChanges: List<DocumentChange>,
    val metadata: SnapshotMetadata,
)

class AggregateQuery internal constructor(private val query: Query) {
    fun get(source: AggregateSource): Task<AggregateQuerySnapshot> = tache { AggregateQuerySnapshot(query.resultats().size.toLong()) }
}

class AggregateQuerySnapshot internal constructor(val count: Long)
