package com.pelrinex.brainlinktune

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (not part of the test run: surefire's default names skip it). Starts the backend
 * replacement on 127.0.0.1, points the app at it, and has Robolectric create TuneApplication and
 * launch MainActivity as the launcher would; prints the view tree and writes target/start-main.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = TestSupport.useBackend()
        println("backend replacement at ${backend.baseUrl}")
        // A phone creates the manifest's providers at start; Robolectric leaves that to its host.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.pelrinex.brainlinktune.com.squareup.picasso")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        TestSupport.waitUntil { true }
        val root = activity.window.decorView
        printTree(root, "")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start-main.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/start-main.png")
        backend.stop()
    }

    private fun printTree(view: View, indent: String) {
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${if (view.visibility == View.VISIBLE) "" else " (hidden)"}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
