/*
 * Starts the app through AppRun with an optional region and login taken from system properties and
 * gives it time to settle. It then lays the window out at 1080×1920 and writes the shown texts,
 * fragment names and server request log to a text file, and the drawn window to a PNG.
 */
package com.garrorel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the stand-in server, then the app from its launcher intent; optionally the
 * region (-Dstart.region=Europe:RU) and a login (-Dstart.login=1000001:anna2024). Writes the texts
 * the screen shows to target/start-screen.txt and a screenshot to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowStart : AppTest() {
    @Test
    fun show() {
        // "Europe:RU" splits to [Europe, RU] and becomes the pair Europe to RU; the value needs a
        // colon, or it[1] throws.
        val region = System.getProperty("start.region")?.split(":")
        app = AppRun(region?.let { it[0] to it[1] })
        System.getProperty("start.login")?.split(":")?.let { app.login(it[0], it[1]) }
        app.settle()
        // Each condition sleeps 100 ms and returns true, so the 20 calls add about 2 s of wall
        // time for replies to arrive.
        repeat(20) { app.waitFor("the answers") { Thread.sleep(100); true } }

        val root = app.activity.window.decorView
        // An exact size makes the layout match the 1080×1920 bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val texts = ArrayList<String>()
        fun collect(view: View) {
            // Skips a hidden view together with its whole subtree, so only texts the screenshot
            // can show are listed.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        val out = File(System.getProperty("start.out", "target")).apply { mkdirs() }
        File(out, "start-screen.txt").writeText(
            "screens: ${app.fragments().map { it.javaClass.simpleName }}\nserver: ${app.server.requests}\n" + texts.joinToString("\n") + "\n")
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
