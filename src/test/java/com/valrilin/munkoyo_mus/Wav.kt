/*
 * Builds in-memory PCM WAV files for tests: a 44-byte little-endian header, then interleaved
 * samples, one per channel in each frame.
 */
package com.valrilin.munkoyo_mus

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Fréquence d'échantillonnage des WAV des tests. */
const val FREQ = 8000

/** Un WAV PCM de [images] images sur [canaux] canaux, chaque échantillon donné par [echantillon] (image, canal). */
fun wav(images: Int, canaux: Int, bits: Int = 16, echantillon: (Int, Int) -> Int): ByteArray {
    val octets = images * canaux * bits / 8
    val b = ByteBuffer.allocate(44 + octets).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is the 36 header bytes after it plus the data, and stereo 16-bit gives a byte
    // rate of 32000.
    b.put("RIFF".toByteArray()).putInt(36 + octets).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        .putShort(canaux.toShort()).putInt(FREQ).putInt(FREQ * canaux * bits / 8).putShort((canaux * bits / 8).toShort())
        .putShort(bits.toShort()).put("data".toByteArray()).putInt(octets)
    // Any width other than 16 writes one zero byte per sample.
    for (k in 0 until images) for (c in 0 until canaux) if (bits == 16) b.putShort(echantillon(k, c).toShort()) else b.put(0)
    return b.array()
}
