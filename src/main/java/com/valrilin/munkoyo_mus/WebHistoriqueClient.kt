package com.valrilin.munkoyo_mus

import android.webkit.WebView
import android.webkit.WebViewClient

// Efface l'historique une seule fois, après le premier chargement d'une page locale.
private class WebHistoriqueClient : WebViewClient() {
    private var historiqueNettoye = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Only the first page loaded from the loopback address clears history. Later loads keep
        // it.
        if (
            !historiqueNettoye &&
            url?.startsWith("http://127.0.0.1") == true
        ) {
            // The flag is set before clearing, so clearing happens at most once.
            historiqueNettoye = true

            view?.clearHistory()
        }
    }
}
