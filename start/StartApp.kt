// The start: Robolectric is this Android app's host here. StartApp launches the app's launcher
// activity as the manifest declares it and does the host's part only: it runs the main looper so the
// app's background requests complete, prints the visible texts of the screen that shows and writes a
// PNG of it. Given a user and password it types them, with the server URL, into the settings screen
// that the app opens by itself and presses its login button. The server is the stand-in from stubs/
// on the data file -Ddata (stubs/cloud-data.json by default), or a running server at -Dserver.
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.evdaro.bessmobile.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.CloudServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val given = System.getProperty("server").orEmpty()
        val stub = if (given.isBlank()) CloudServer(File(System.getProperty("data") ?: "stubs/cloud-data.json"), 0) else null
        val server = given.ifBlank { stub!!.url }
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        runLooper()
        var shown = main.get()
        val next = shadowOf(shown).nextStartedActivityForResult
        if (next != null) {
            val settings = Robolectric.buildActivity(Class.forName(next.intent.component!!.className) as Class<Activity>, next.intent).setup()
            shown = settings.get()
            val user = System.getProperty("user")
            if (user != null) {
                shown.findViewById<EditText>(R.id.serverUrlInput).setText(server)
                shown.findViewById<EditText>(R.id.usernameInput).setText(user)
                shown.findViewById<EditText>(R.id.passwordInput).setText(System.getProperty("password").orEmpty())
                shown.findViewById<View>(R.id.saveServerButton).performClick()
                runLooper()
                if (shown.isFinishing) {
                    shadowOf(main.get()).receiveResult(next.intent, shadowOf(shown).resultCode, shadowOf(shown).resultIntent)
                    runLooper()
                    shown = main.get()
                }
            }
        }
        println("---- ${shown.javaClass.simpleName} ----")
        printTexts(shown.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("---- dialog ----")
            printTexts(it.window!!.decorView)
        }
        val root = shown.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/${shown.javaClass.simpleName}.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $png")
        stub?.stop()
    }

    private fun runLooper() {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is EditText && view.text.isBlank() && !view.hint.isNullOrBlank()) println("[${view.hint}]")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
