package com.valrilin.munkoyo_mus

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Service global pour afficher des petits messages en bas d'écran
object Toaster {
    var message by mutableStateOf<String?>(null)
        private set
    private val handler = Handler(Looper.getMainLooper())

    // Affiche un message puis le fait disparaître au bout de quelques secondes
    fun montrer(texte: String) {
        // Posting to the main looper lets any thread call this.
        handler.post {
            message = texte
            // Clears only if that text is still shown, so a newer message keeps its full 2.6 s.
            handler.postDelayed({ if (message == texte) message = null }, 2600)
        }
    }
}
