/*
 * Turns a song into a karaoke instrumental, records a voice over it, mixes the two and files the
 * result in the music library. preparer decodes the source (WAV read directly, other formats
 * through MediaCodec), cancels what both stereo channels share and writes a 16-bit PCM WAV to the
 * cache. A Session plays that file while the microphone records a raw mono voice file, frame for
 * frame. mixer then joins voice and instrumental, and enregistrerDansMusique copies a WAV with a
 * fresh header and tags into Music/Munkoyo. The top-level functions drive these steps from Compose
 * state, one EtapeKaraoke at a time.
 */
package com.valrilin.munkoyo_mus

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Étapes du dialogue karaoké, dans l'ordre où il les parcourt (ERREUR à part). */
enum class EtapeKaraoke { ACCORD, PAROLES, PREPARATION, PRET, ENREGISTREMENT, MIXAGE, FIN, ERREUR }

/**
 * Studio karaoké : instrumental tiré d'une chanson (voix centrale retirée), voix enregistrée
 * par-dessus, mixage et enregistrement en WAV (PCM 16 bits) dans Music/Munkoyo.
 */
object Karaoke {
    /**
     * Every WAV header and PCM sample is read and written little-endian, as the RIFF format
     * requires.
     */
    private val LE = ByteOrder.LITTLE_ENDIAN

    /** Instrumental préparé : WAV PCM 16 bits à en-tête de 44 octets, dans le cache. */
    class Instrumental(val fichier: File, val frequence: Int, val canaux: Int) {
        /**
         * A frame is one 16-bit sample per channel. For example, 44 + 176400 bytes in stereo gives
         * 176400 / 4 = 44100 frames.
         */
        val images: Long get() = (fichier.length() - 44) / (2 * canaux)
        /**
         * At 44100 Hz, 44100 frames give 1000 ms.
         */
        val dureeMs: Long get() = images * 1000 / frequence
    }

    /** Une prise : l'instrumental joué au volume choisi pendant que le micro enregistre la voix. */
    class Session(private val ctx: Context, val instru: Instrumental, volume: Float) {
        /** Voix brute : PCM 16 bits mono, à la fréquence de l'instrumental, image par image. */
        val voix = File(ctx.cacheDir, "karaoke_voix.pcm")
        /**
         * Volatile because the UI thread changes it during a take. It is read later by terminer
         * for the mix.
         */
        @Volatile var volume = volume
            private set
        @Volatile private var actif = true
        /**
         * Holds the live track only while enregistrer runs, so volumeInstrumental can reach it
         * from another thread. It is cleared before release, so later changes only store the
         * value.
         */
        @Volatile private var sortie: AudioTrack? = null
        /**
         * Set by demarrerEnregistrement to the coroutine that runs enregistrer. attendre joins it.
         */
        var travail: Job? = null

        fun volumeInstrumental(v: Float) {
            volume = v
            sortie?.setVolume(v)
        }

        /**
         * Only raises a flag. The record loop sees it at the start of its next block and ends
         * normally, which closes both files.
         */
        fun arreter() { actif = false }

        suspend fun attendre() { travail?.join() }

        /** Joue et enregistre jusqu'à la fin de l'instrumental ou [arreter]. Le micro cadence la prise. */
        suspend fun enregistrer(surDuree: (Long) -> Unit) = withContext(Dispatchers.IO) {
            // The permission is checked before any AudioRecord is built, so a missing grant
            // surfaces as this message rather than as a device error.
            check(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                "Le micro n'est pas autorisé."
            }
            val f = instru.frequence
            val c = instru.canaux
            // A block is 50 ms of frames. At 44100 Hz that is 2205 frames.
            val bloc = f / 20
            val pcm = AudioFormat.ENCODING_PCM_16BIT
            // The microphone buffer holds at least bloc * 8 bytes, which is four mono blocks, so
            // short stalls in the loop do not drop input.
            val micro = AudioRecord(
                MediaRecorder.AudioSource.MIC, f, AudioFormat.CHANNEL_IN_MONO, pcm,
                maxOf(AudioRecord.getMinBufferSize(f, AudioFormat.CHANNEL_IN_MONO, pcm), bloc * 8),
            )
            val masque = if (c == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            // The track buffer holds two blocks of the instrumental's frames. In stream mode write
            // blocks once it is full, so playback and capture advance together.
            val piste = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(f).setEncoding(pcm).setChannelMask(masque).build())
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(f, masque, pcm), bloc * c * 4))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            sortie = piste
            try {
                // This check runs inside try, so the track and the recorder are still released
                // when the microphone fails to initialise.
                check(micro.state == AudioRecord.STATE_INITIALIZED) { "Le micro est indisponible." }
                piste.setVolume(volume)
                piste.play()
                micro.startRecording()
                val musique = ByteArray(bloc * c * 2)
                val chant = ShortArray(bloc)
                val octets = ByteArray(bloc * 2)
                var total = 0L
                instru.fichier.inputStream().buffered().use { e ->
                    voix.outputStream().buffered().use { s ->
                        e.remplir(ByteArray(44))
                        // isActive ends the loop on coroutine cancellation, and actif ends it on
                        // arreter. Either way the loop exits normally.
                        while (actif && isActive) {
                            // n counts whole frames. A short read means the end of the
                            // instrumental, and zero ends the take.
                            val n = e.remplir(musique) / (2 * c)
                            if (n == 0) break
                            var lus = 0
                            // Exactly n voice samples are gathered for n music frames, so the
                            // voice file stays aligned with the instrumental frame by frame.
                            while (lus < n) {
                                val k = micro.read(chant, lus, n - lus)
                                check(k >= 0) { "Lecture du micro impossible ($k)." }
                                // A zero read ends the wait. The missing samples are filled with
                                // silence on the next line.
                                if (k == 0) break
                                lus += k
                            }
                            chant.fill(0, lus, n)
                            piste.write(musique, 0, n * 2 * c)
                            // The shorts are turned into little-endian bytes, because the raw
                            // voice file has no header and mixer reads it the same way.
                            ByteBuffer.wrap(octets).order(LE).asShortBuffer().put(chant, 0, n)
                            s.write(octets, 0, n * 2)
                            total += n
                            // Reports elapsed time in ms. For example, after 20 blocks of 2205
                            // frames at 44100 Hz it reports 1000.
                            surDuree(total * 1000 / f)
                        }
                    }
                }
            } finally {
                sortie = null
                micro.release()
                piste.release()
            }
        }
    }

    /** Décode [uri], retire la voix (ce qui est commun aux deux canaux) et écrit l'instrumental. */
    suspend fun preparer(ctx: Context, uri: Uri, progres: (Int) -> Unit): Instrumental = withContext(Dispatchers.IO) {
        // Écrit à part : un échec ne touche pas l'instrumental déjà prêt.
        val partiel = File(ctx.cacheDir, "karaoke_instrumental.part")
        // The PCM goes into a .part file behind 44 blank bytes. The header is filled in at the
        // end, once the data length is known.
        val (freq, canaux) = RandomAccessFile(partiel, "rw").use { raf ->
            raf.setLength(0)
            raf.write(ByteArray(44))
            var freq = 0
            var canaux = 0
            // Callback shared by both decoders. It keeps the last sample rate and channel count it
            // saw, cancels the voice in place and appends the block as little-endian bytes.
            val bloc = { pcm: ShortArray, n: Int, f: Int, c: Int ->
                freq = f
                canaux = c
                retirerVoix(pcm, n, c)
                val b = ByteArray(n * 2)
                ByteBuffer.wrap(b).order(LE).asShortBuffer().put(pcm, 0, n)
                raf.write(b)
            }
            // A BufferedInputStream is used because mark/reset lets the first 12 bytes be peeked
            // and then handed back intact to lireWav.
            val entree = BufferedInputStream(ctx.contentResolver.openInputStream(uri) ?: error("Impossible d'ouvrir ce fichier."))
            entree.use {
                val tete = ByteArray(12)
                it.mark(12)
                val lu = it.remplir(tete)
                it.reset()
                // WAV PCM : lu directement ; autres formats : décodeur de l'appareil.
                if (lu == 12 && String(tete, 0, 4) == "RIFF" && String(tete, 8, 4) == "WAVE") lireWav(it, progres, bloc)
                else decoderMedia(ctx, uri, progres, bloc)
            }
            // Fails when nothing was decoded, either because the callback never ran or because
            // only the blank header was written.
            check(freq > 0 && canaux > 0 && raf.length() > 44) { "Aucun son n'a pu être lu dans ce fichier." }
            raf.seek(0)
            // The header is written over the placeholder with the final data size, which is the
            // file length minus 44.
            raf.write(enteteWav(raf.length() - 44, freq, canaux))
            freq to canaux
        }
        val fichier = File(ctx.cacheDir, "karaoke_instrumental.wav")
        // The name changes only after a complete write, so a failed preparation never leaves a
        // partial karaoke_instrumental.wav.
        check(partiel.renameTo(fichier)) { "Impossible de garder l'instrumental." }
        // Both decoders cap their own reports at 99, so 100 is reached only once the file is in
        // place.
        progres(100)
        Instrumental(fichier, freq, canaux)
    }

    /** Réduction de la voix : chaque canal devient L − R, ce qui est au centre s'annule. */
    private fun retirerVoix(pcm: ShortArray, n: Int, canaux: Int) {
        // With two or more channels, only the first two are used and both are overwritten. Any
        // further channels are left as they are.
        if (canaux < 2) return // en mono, rien ne distingue la voix de la musique
        var i = 0
        while (i + 1 < n) {
            // Short minus Short is computed as Int, then clamped. For example, L = 1000 and R =
            // 900 give 100 on both sides. L = -32768 and R = 32767 give -65535, clamped to -32768.
            val s = (pcm[i] - pcm[i + 1]).coerceIn(-32768, 32767).toShort()
            pcm[i] = s
            pcm[i + 1] = s
            // Steps one frame at a time. For example, with stereo i goes 0, 2, 4…
            i += canaux
        }
    }

    /** Lit un WAV PCM 16 bits (RIFF) et passe ses échantillons entrelacés à [bloc]. */
    private fun lireWav(entree: InputStream, progres: (Int) -> Unit, bloc: (ShortArray, Int, Int, Int) -> Unit) {
        val d = DataInputStream(entree)
        // Skips the RIFF, size and WAVE fields that preparer already checked. After that the
        // stream is read chunk by chunk.
        d.skipBytes(12)
        var freq = 0
        var canaux = 0
        while (true) {
            val id = ByteArray(4).also { d.readFully(it) }.let { String(it) }
            // readInt is big-endian, so the bytes are reversed, and the mask reads the 32-bit
            // chunk size as unsigned.
            val lg = Integer.reverseBytes(d.readInt()).toLong() and 0xffffffffL
            when (id) {
                "fmt " -> {
                    // Fields in "fmt ": format tag at 0, channels at 2, sample rate at 4, bits per
                    // sample at 14.
                    val b = ByteBuffer.wrap(ByteArray(lg.toInt()).also { d.readFully(it) }).order(LE)
                    val format = b.getShort(0).toInt()
                    canaux = b.getShort(2).toInt()
                    freq = b.getInt(4)
                    // Format 1 is PCM. The value -2 is 0xFFFE read as a signed short. In both
                    // cases the samples must be 16-bit.
                    require((format == 1 || format == -2) && b.getShort(14).toInt() == 16) { "Seuls les WAV PCM 16 bits sont pris en charge." }
                    // RIFF chunks are padded to an even length, so an odd "fmt " chunk is followed
                    // by one pad byte.
                    if (lg % 2 == 1L) d.skipBytes(1)
                }
                "data" -> {
                    // The "data" chunk must come after "fmt ". Otherwise the rate and channel
                    // count are still zero.
                    require(freq > 0 && canaux > 0) { "Fichier WAV invalide." }
                    val octets = ByteArray(8192 * canaux)
                    val pcm = ShortArray(octets.size / 2)
                    var lus = 0L
                    while (lus < lg) {
                        // Each read is trimmed to whole frames. For example, with stereo, 8190
                        // bytes become 8188, and the 2-byte tail is dropped.
                        val n = d.remplir(octets, minOf(octets.size.toLong(), lg - lus).toInt()).let { it - it % (2 * canaux) }
                        if (n <= 0) break
                        ByteBuffer.wrap(octets, 0, n).order(LE).asShortBuffer().get(pcm, 0, n / 2)
                        bloc(pcm, n / 2, freq, canaux)
                        lus += n
                        // Progress tops out at 99, and preparer reports 100 itself.
                        progres((lus * 99 / lg).toInt())
                    }
                    // Returns at the first data chunk. If the stream ends before one is found,
                    // readFully throws an EOFException.
                    return
                }
                else -> d.skipBytes((lg + lg % 2).toInt())
            }
        }
    }

    /** Décode avec MediaExtractor/MediaCodec (formats de l'appareil : m4a, mp3, ogg…). */
    private fun decoderMedia(ctx: Context, uri: Uri, progres: (Int) -> Unit, bloc: (ShortArray, Int, Int, Int) -> Unit) {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(ctx, uri, null)
            // Decodes the first track whose MIME type starts with "audio/".
            val num = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: error("Aucune piste audio dans ce fichier.")
            val format = ex.getTrackFormat(num)
            ex.selectTrack(num)
            // The duration is in microseconds, like sampleTime. It is used only to estimate
            // progress and stays 0 when the container does not give one.
            val duree = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            var freq = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var canaux = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var finEntree = false
                while (true) {
                    if (!finEntree) {
                        // Both dequeue calls wait at most 10 ms (10000 µs), so the loop keeps
                        // feeding input and draining output in turn.
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
                            // A negative size means the extractor has no more samples. An empty
                            // buffer flagged end-of-stream tells the decoder to flush.
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                finEntree = true
                            } else {
                                codec.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                                if (duree > 0) progres((ex.sampleTime * 99 / duree).toInt().coerceIn(0, 99))
                                ex.advance()
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, 10_000)
                    // The decoder's real output rate or channel count can differ from the
                    // container's, so later blocks use the new values.
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        freq = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        canaux = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (o >= 0) {
                        val b = codec.getOutputBuffer(o)!!
                        // Only the bytes between offset and offset + size are valid. The decoded
                        // output is read as 16-bit little-endian PCM.
                        b.position(info.offset).limit(info.offset + info.size)
                        val pcm = ShortArray(info.size / 2)
                        b.order(LE).asShortBuffer().get(pcm)
                        if (pcm.isNotEmpty()) bloc(pcm, pcm.size, freq, canaux)
                        codec.releaseOutputBuffer(o, false)
                        // The loop ends only when the decoder returns the end-of-stream flag on
                        // its output, after every remaining frame has been passed on.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                codec.stop()
            } finally {
                codec.release()
            }
        } finally {
            ex.release()
        }
    }

    /** Mixe la voix (× [gain]) et l'instrumental (× [volume]) sur la durée de la prise. */
    suspend fun mixer(instru: Instrumental, voix: File, gain: Float, volume: Float, sortie: File, progres: (Int) -> Unit) =
        withContext(Dispatchers.IO) {
            val c = instru.canaux
            // The voice file is mono 16-bit, so its frame count is the byte count halved. This
            // count sets the length of the mix.
            val images = voix.length() / 2
            check(images > 0) { "Aucune voix n'a été enregistrée." }
            val bloc = 4096
            val musique = ByteArray(bloc * c * 2)
            val chant = ByteArray(bloc * 2)
            val m = ShortArray(bloc * c)
            val v = ShortArray(bloc)
            val o = ByteArray(bloc * c * 2)
            instru.fichier.inputStream().buffered().use { e ->
                voix.inputStream().buffered().use { ev ->
                    sortie.outputStream().buffered().use { s ->
                        e.remplir(ByteArray(44))
                        // The output header is sized for the take: images frames of c channels, 2
                        // bytes each.
                        s.write(enteteWav(images * 2 * c, instru.frequence, c))
                        var faits = 0L
                        while (faits < images) {
                            val n = minOf(bloc.toLong(), images - faits).toInt()
                            // If either file ends early, the rest of the block is filled with
                            // silence on the next lines.
                            val nv = ev.remplir(chant, n * 2) / 2
                            val nm = e.remplir(musique, n * 2 * c) / 2
                            ByteBuffer.wrap(chant, 0, nv * 2).order(LE).asShortBuffer().get(v, 0, nv)
                            ByteBuffer.wrap(musique, 0, nm * 2).order(LE).asShortBuffer().get(m, 0, nm)
                            v.fill(0, nv, n)
                            m.fill(0, nm, n * c)
                            // Each voice sample is added to every channel of its frame, since v[i
                            // / c] is shared by all channels. For example, music 10000 at volume
                            // 0.5 plus voice 20000 at gain 1.5 gives 5000 + 30000 = 35000, clamped
                            // to 32767.
                            for (i in 0 until n * c) m[i] = (m[i] * volume + v[i / c] * gain).toInt().coerceIn(-32768, 32767).toShort()
                            ByteBuffer.wrap(o).order(LE).asShortBuffer().put(m, 0, n * c)
                            s.write(o, 0, n * c * 2)
                            faits += n
                            progres((faits * 100 / images).toInt())
                        }
                    }
                }
            }
        }

    /** Range [source] (WAV du cache) dans Music/Munkoyo sous [titre] ; rend l'emplacement affiché. */
    suspend fun enregistrerDansMusique(
        ctx: Context, source: File, instru: Instrumental, titre: String, artiste: String, mention: String, progres: (Int) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        // Replaces \ / : * ? " < > | with spaces, collapses runs of whitespace and keeps 100
        // characters. An empty result becomes "Karaoke".
        val propre = titre.replace(Regex("[\\\\/:*?\"<>|]"), " ").replace(Regex("\\s+"), " ").trim().take(100).ifEmpty { "Karaoke" }
        val nom = "$propre.wav"
        // Only the PCM is copied. The source's 44-byte header is replaced by one that carries the
        // LIST/INFO tags.
        val donnees = source.length() - 44
        val ecrire = { out: OutputStream ->
            out.write(enteteWav(donnees, instru.frequence, instru.canaux, infoWav("INAM" to titre, "IART" to artiste, "ICMT" to mention)))
            source.inputStream().use { e ->
                e.remplir(ByteArray(44))
                val b = ByteArray(65536)
                var copies = 0L
                while (true) {
                    val n = e.read(b)
                    if (n < 0) break
                    out.write(b, 0, n)
                    copies += n
                    // coerceAtLeast(1) avoids a division by zero when the source has no data.
                    progres((copies * 100 / donnees.coerceAtLeast(1)).toInt())
                }
            }
        }
        val chemin = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android Q, the file goes to the app's own external music folder, or to
            // filesDir when that folder is unavailable.
            val dossier = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: ctx.filesDir
            val dest = File(File(dossier, "Munkoyo").apply { mkdirs() }, nom)
            dest.outputStream().use(ecrire)
            dest.absolutePath
        } else {
            val valeurs = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, nom)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav")
                put(MediaStore.Audio.Media.TITLE, titre)
                put(MediaStore.Audio.Media.ARTIST, artiste)
                put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Munkoyo")
                // IS_PENDING = 1 hides the entry from other apps while it is being written. It is
                // set back to 0 once the copy is done.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, valeurs)
                ?: error("Impossible de créer le fichier.")
            // The same ecrire lambda writes header and data on both paths.
            ctx.contentResolver.openOutputStream(uri)?.use(ecrire) ?: error("Écriture impossible.")
            valeurs.clear()
            valeurs.put(MediaStore.Audio.Media.IS_PENDING, 0)
            ctx.contentResolver.update(uri, valeurs, null, null)
            "Musique/Munkoyo/$nom"
        }
        // Bibliotheque.rafraichir is called on both paths, after the file has been written.
        Bibliotheque.rafraichir()
        chemin
    }

    private fun enteteWav(donnees: Long, freq: Int, canaux: Int, info: ByteArray = ByteArray(0)): ByteArray =
        ByteBuffer.allocate(44 + info.size).order(LE).apply {
            // The RIFF size counts everything after its own field: 36 bytes of fixed header plus
            // the INFO block plus the data.
            put("RIFF".toByteArray()); putInt((36 + info.size + donnees).toInt()); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(canaux.toShort()); putInt(freq)
            // Byte rate and block align. For example, 44100 Hz in stereo gives 176400 bytes/s and
            // 4 bytes per frame.
            putInt(freq * canaux * 2); putShort((canaux * 2).toShort()); putShort(16)
            // The optional LIST/INFO block sits between "fmt " and "data", so a header with tags
            // is 44 + info.size bytes long.
            put(info)
            put("data".toByteArray()); putInt(donnees.toInt())
        }.array()

    /** Bloc LIST/INFO du WAV : titre, artiste et mention restent dans le fichier. */
    private fun infoWav(vararg champs: Pair<String, String>): ByteArray {
        val corps = ByteArrayOutputStream().apply { write("INFO".toByteArray()) }
        // Blank values are left out. With no fields at all, the block still holds LIST, its size
        // and INFO.
        for ((id, valeur) in champs) if (valeur.isNotBlank()) {
            // Each value ends with a NUL that is counted in its size. An odd size gets a pad byte,
            // so "Toi!" takes 5 bytes plus 1.
            val t = valeur.toByteArray() + 0
            corps.write(id.toByteArray())
            corps.write(ByteBuffer.allocate(4).order(LE).putInt(t.size).array())
            corps.write(t)
            if (t.size % 2 == 1) corps.write(0)
        }
        // The LIST size is the body length, including the "INFO" marker.
        return "LIST".toByteArray() + ByteBuffer.allocate(4).order(LE).putInt(corps.size()).array() + corps.toByteArray()
    }

    /** Lit jusqu'à [n] octets (moins seulement en fin de flux). */
    private fun InputStream.remplir(b: ByteArray, n: Int = b.size): Int {
        var lu = 0
        while (lu < n) {
            val k = read(b, lu, n - lu)
            if (k < 0) break
            lu += k
        }
        return lu
    }
}

/** Prépare l'instrumental (fichier importé, sinon la piste en cours) ; PRET ou ERREUR à la fin. */
fun preparer(
    piste: Piste?, lecteur: LecteurControleur?, scope: CoroutineScope, importUri: MutableState<Uri?>, message: MutableState<String>,
    etape: MutableState<EtapeKaraoke>, progression: MutableState<Int>, ctx: Context, instru: MutableState<Karaoke.Instrumental?>,
) {
    // La chanson ne doit pas jouer par-dessus l'instrumental.
    if (lecteur?.enLecture == true) lecteur.basculerLecture()
    // An imported file takes priority over the current track. With neither, the error is raised
    // inside the coroutine and shown as ERREUR.
    val source = importUri.value ?: piste?.uri
    progression.value = 0
    etape.value = EtapeKaraoke.PREPARATION
    scope.launch {
        try {
            instru.value = Karaoke.preparer(ctx, source ?: error("Choisis une chanson de l'app ou importe un fichier.")) { progression.value = it }
            etape.value = EtapeKaraoke.PRET
        } catch (e: Exception) {
            message.value = e.message ?: "Impossible de lire cette chanson."
            etape.value = EtapeKaraoke.ERREUR
        }
    }
}

/** Lance une prise ; à la fin de l'instrumental, l'assemblage suit de lui-même. */
fun demarrerEnregistrement(
    ctx: Context, instru: MutableState<Karaoke.Instrumental?>, scope: CoroutineScope, etape: MutableState<EtapeKaraoke>,
    session: MutableState<Karaoke.Session?>, progression: MutableState<Int>, titreSource: String, gainVoix: MutableState<Float>,
    resultat: MutableState<File?>, titreFinal: MutableState<String>, message: MutableState<String>,
    volumeMusique: MutableState<Float>, dureeMs: MutableState<Long>,
) {
    // Does nothing until an instrumental is ready.
    val i = instru.value ?: return
    // Any earlier take is told to stop before the new session replaces it in the state.
    session.value?.arreter()
    val s = Karaoke.Session(ctx, i, volumeMusique.value)
    session.value = s
    dureeMs.value = 0
    etape.value = EtapeKaraoke.ENREGISTREMENT
    s.travail = scope.launch {
        try {
            s.enregistrer { dureeMs.value = it }
            // Also reached after arreter. If terminer has already moved the step past
            // ENREGISTREMENT, this second call returns at its guard.
            terminer(scope, etape, session, instru, progression, ctx, titreSource, gainVoix, resultat, titreFinal, message)
        } catch (e: Exception) {
            message.value = e.message ?: "L'enregistrement a échoué."
            etape.value = EtapeKaraoke.ERREUR
        }
    }
}

/** Arrête la prise et mixe la voix avec l'instrumental ; FIN avec le résultat, ou ERREUR. */
fun terminer(
    scope: CoroutineScope, etape: MutableState<EtapeKaraoke>, session: MutableState<Karaoke.Session?>,
    instru: MutableState<Karaoke.Instrumental?>, progression: MutableState<Int>, ctx: Context, titreSource: String,
    gainVoix: MutableState<Float>, resultat: MutableState<File?>, titreFinal: MutableState<String>, message: MutableState<String>,
) {
    // Called both by the user and by the recording job when the instrumental ends. The step check
    // makes the first call win.
    val s = session.value ?: return
    val i = instru.value ?: return
    if (etape.value != EtapeKaraoke.ENREGISTREMENT) return
    s.arreter()
    progression.value = 0
    etape.value = EtapeKaraoke.MIXAGE
    scope.launch {
        try {
            // Joins the recording job, so the voice file is closed before mixing. This works even
            // when called from that job, because the join runs in a new coroutine.
            s.attendre()
            val f = File(ctx.cacheDir, "karaoke_resultat.wav")
            // s.volume is the last instrumental volume set during the take, so the mix matches
            // what was heard.
            Karaoke.mixer(i, s.voix, gainVoix.value, s.volume, f) { progression.value = it }
            resultat.value = f
            titreFinal.value = "$titreSource (karaoké)"
            etape.value = EtapeKaraoke.FIN
        } catch (e: Exception) {
            message.value = e.message ?: "L'assemblage a échoué."
            etape.value = EtapeKaraoke.ERREUR
        }
    }
}

/** Enregistre le résultat (ou l'instrumental seul) dans Music/Munkoyo et garde les paroles sous son titre. */
fun enregistrerEn(
    scope: CoroutineScope, instru: MutableState<Karaoke.Instrumental?>, occupe: MutableState<Boolean>, erreurFin: MutableState<String?>,
    artisteSource: String, ctx: Context, titreSource: String, mention: String, progression: MutableState<Int>,
    titreFinal: MutableState<String>, paroles: MutableState<String>, resultat: MutableState<File?>,
    emplacement: MutableState<String?>, instrumentaleSeule: Boolean,
) {
    val i = instru.value ?: return
    // Saving the full result needs a finished mix. Saving the instrumental alone needs only the
    // prepared file.
    val fichier = (if (instrumentaleSeule) i.fichier else resultat.value) ?: return
    // occupe blocks a second save while one is running. It is cleared after success or failure.
    if (occupe.value) return
    occupe.value = true
    erreurFin.value = null
    progression.value = 0
    // A blank final title falls back to the source title. " (instrumentale)" is then appended when
    // saving the instrumental alone.
    val titre = titreFinal.value.trim().ifEmpty { titreSource } + if (instrumentaleSeule) " (instrumentale)" else ""
    scope.launch {
        try {
            emplacement.value = Karaoke.enregistrerDansMusique(ctx, fichier, i, titre, artisteSource, mention) { progression.value = it }
            if (paroles.value.isNotBlank()) {
                // The lyrics are stored under the same title. The id of an existing entry with
                // that exact title is passed along, and the call's result goes to erreurFin.
                erreurFin.value = Paroles.enregistrer(titre, artisteSource, paroles.value, Paroles.liste.find { it.titre == titre }?.id)
            }
        } catch (e: Exception) {
            erreurFin.value = e.message ?: "Enregistrement impossible."
        }
        occupe.value = false
    }
}
