package com.dalverix.prec

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dalverix.prec.ui.SplashActivity
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the backend replacement on a free local port, then the app as Android starts it,
 * BaseApplication and the launcher SplashActivity, in Robolectric. Prints what the screen it reaches shows
 * and writes a screenshot. Run on its own with -Dtest=StartApp; the test runs leave it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        println("backend replacement at ${server.baseUrl}")
        val screen = follow(launch(SplashActivity::class.java))
        val root = screen.window.decorView
        println("screen: ${screen.javaClass.simpleName}")
        visibleTexts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
