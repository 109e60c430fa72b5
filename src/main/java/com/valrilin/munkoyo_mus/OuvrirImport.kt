/*
 * Runs an audio import while a busy flag is raised, then refreshes the library and notifies the
 * user on success, or stores the returned error text.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * A null return from importerAudio means success; occupe is cleared before that check, so the busy
 * flag drops whichever result comes back.
 */
suspend fun ouvrirImport(ctx: Context, uri: Uri, occupe: MutableState<Boolean>, erreur: MutableState<String?>) { occupe.value=true; erreur.value=null; val err=importerAudio(ctx,uri); occupe.value=false; if(err==null){Bibliotheque.rafraichir();Toaster.montrer("Fichier ajouté à Ma musique");Notifs.afficher(ctx,"Fichier importé","Ajouté à Ma musique")}else erreur.value=err }
