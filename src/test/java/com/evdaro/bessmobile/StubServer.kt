package com.evdaro.bessmobile

import android.os.Looper
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.CloudServer

// The stand-in on a copy of the shipped data file, which a test may edit.
class StubServer {
    val data: File = File.createTempFile("cloud-data", ".json").apply {
        deleteOnExit()
        writeText(File("stubs/cloud-data.json").readText())
    }
    val server = CloudServer(data, 0)
    val url = server.url

    fun edit(change: JSONObject.() -> Unit) = data.writeText(JSONObject(data.readText()).apply(change).toString())

    fun site(json: JSONObject, index: Int): JSONObject = json.getJSONArray("sites").getJSONObject(index)

    fun signIn(context: android.content.Context, username: String = "platform-admin", password: String = "PASSWORD_PLACEHOLDER") {
        val user = CloudClient.login(url, username, password)
        AppPrefs.saveSession(context, url, user.token, user.userId, user.username, user.displayName, user.role)
    }
}

// Runs the main looper until the app's background requests have put their result on screen.
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
