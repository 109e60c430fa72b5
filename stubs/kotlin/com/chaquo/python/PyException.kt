// Stand-in for Chaquopy's PyException: a Python exception raised in the python3 child.
package com.chaquo.python

class PyException(message: String) : RuntimeException(message)
