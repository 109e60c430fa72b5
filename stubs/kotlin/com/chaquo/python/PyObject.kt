// Stand-in for Chaquopy's PyObject: a module of the python3 child, or a value it returned (as JSON).
package com.chaquo.python

class PyObject internal constructor(private val python: Python, private val module: String?, private val valeur: Any?) {

    // Appelle module.key(*args) dans le processus python3 et attend son retour.
    fun callAttr(key: String, vararg args: Any?): PyObject? {
        // Works on modules only, whereas Chaquopy's callAttr works on any Python object.
        val r = python.appeler(checkNotNull(module) { "callAttr: only modules here" }, key, args)
        return r?.let { PyObject(python, null, it) }
    }

    override fun toString(): String = module?.let { "<module '$it'>" } ?: valeur.toString()
}
