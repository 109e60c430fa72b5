// Stand-in for com.google.firebase (firebase-common): FirebaseNetworkException, plus the task and main-thread helpers of the stand-ins.
package com.google.firebase

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

// FirebaseException itself is the real one, from play-services-basement.
class FirebaseNetworkException(message: String) : FirebaseException(message)

/** Runs [bloc] at once and gives its result (or its exception) as a completed Task. */
internal fun <T> tache(bloc: () -> T?): Task<T> {
    val tcs = TaskCompletionSource<T>()
    /**
     * The task is complete before this returns, whereas real Firebase calls complete their tasks
     * later.
     */
    try { tcs.setResult(bloc()) } catch (e: Exception) { tcs.setException(e) }
    return tcs.task
}

/** Posts [bloc] to the main thread, as the real clients call their listeners. */
internal fun surPrincipal(bloc: () -> Unit) {
    Handler(Looper.getMainLooper()).post(bloc)
}
