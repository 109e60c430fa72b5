package com.valrilin.munkoyo_mus

import android.webkit.WebView
import android.webkit.WebViewClient

class HistoriqueWebViewClient : WebViewClient() {
    private var historiqueNettoye = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Vide la pile d'historique une seule fois, à la fin du premier chargement local.
        if (!historiqueNettoye && url != null && url.startsWith("http://127.0.0.1")) {
            // The flag is set even when view is null, so no later local page clears the history.
            historiqueNettoye = true
            view?.clearHistory()
        }
    }
}
