// Stand-in for Chaquopy's AndroidPlatform: holds the app context handed to Python.start.
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val context: Context)
