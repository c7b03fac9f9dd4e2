// Stand-in for the SnappyDB library (served, but its natives load only on Android): opens the
// app's key-value store, kept in the app's files so values survive a restart.
package com.snappydb

import android.content.Context
import java.io.File

object DBFactory {
    fun open(context: Context): DB = DB(File(context.filesDir, "snappydb").apply { mkdirs() })
}
