/*
 * Robolectric tests of SettingsActivity against a StubServer. Each test fills the form through its
 * EditTexts and clicks buttons, and waitFor lets background server calls finish. Then the tests
 * check the status text, field errors, saved AppPrefs values, the activity result and toasts. They
 * cover prefilling from a saved session, the server test, login success and refusal, the local
 * preset, and clearing the server.
 */
package com.evdaro.bessmobile

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = StubServer()

    @After
    fun stop() = stub.server.stop()

    /**
     * setup() brings the activity to resumed, so its fields are already filled from the saved
     * prefs when this returns.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * All three inputs are set on every call, so a second fill replaces everything an earlier one
     * typed.
     */
    private fun SettingsActivity.fill(url: String, username: String, password: String) {
        findViewById<EditText>(R.id.serverUrlInput).setText(url)
        findViewById<EditText>(R.id.usernameInput).setText(username)
        findViewById<EditText>(R.id.passwordInput).setText(password)
    }

    private fun SettingsActivity.status() = findViewById<TextView>(R.id.serverTestStatus).text.toString()

    @Test
    fun opensWithSavedServerAndUser() {
        AppPrefs.saveSession(app, "https://quiet-lake.trycloudflare.com", "t", "u-2", "operator", "An", "manager")
        val screen = open()
        assertEquals("energy-portal.example", screen.findViewById<EditText>(R.id.serverUrlInput).text.toString())
        assertEquals("operator", screen.findViewById<EditText>(R.id.usernameInput).text.toString())
    }

    @Test
    fun testServerShowsResolvedUrlOrInvalidHost() {
        val screen = open()
        // A host and port with a trailing slash but no scheme must resolve back to the stub's full
        // http URL, which is shown after the status code 200.
        screen.fill(stub.url.removePrefix("http://") + "/", "", "")
        screen.findViewById<TextView>(R.id.testServerButton).performClick()
        // Waiting for the button to be enabled again, and not only for status text, means the
        // check has ended.
        waitFor { screen.status().isNotBlank() && screen.findViewById<TextView>(R.id.testServerButton).isEnabled }
        assertEquals(app.getString(R.string.server_test_ok, 200) + " " + stub.url, screen.status())

        // A bare word is rejected at once as an invalid URL and set as the field error. The
        // assertion follows the click with no waitFor.
        screen.fill("bess", "", "")
        screen.findViewById<TextView>(R.id.testServerButton).performClick()
        assertEquals(app.getString(R.string.invalid_url), screen.findViewById<EditText>(R.id.serverUrlInput).error)
    }

    @Test
    fun loginSavesSessionAndReturns() {
        val screen = open()
        // These credentials exist in the shipped stub data. Success finishes the activity with
        // RESULT_OK, saves the base URL and username, and shows a toast with the user's display
        // name.
        screen.fill(stub.url, "operator", "vanhanh2026")
        screen.findViewById<TextView>(R.id.saveServerButton).performClick()
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(stub.url, AppPrefs.getBaseUrl(app))
        assertEquals("operator", AppPrefs.getUsername(app))
        assertTrue(AppPrefs.isReady(app))
        assertEquals(app.getString(R.string.login_ok, "Nguyễn Văn An"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginRefusesBlankFieldsAndWrongPassword() {
        val screen = open()
        // A password that is a single space counts as blank and is caught before any request is
        // made.
        screen.fill(stub.url, "operator", " ")
        screen.findViewById<TextView>(R.id.saveServerButton).performClick()
        assertEquals(app.getString(R.string.required_field), screen.findViewById<EditText>(R.id.passwordInput).error)

        // A wrong password gets a 401 from the stub, and that code is shown through login_failed.
        // The activity stays open and no session is saved.
        screen.fill(stub.url, "operator", "wrong")
        screen.findViewById<TextView>(R.id.saveServerButton).performClick()
        waitFor { screen.findViewById<TextView>(R.id.saveServerButton).isEnabled }
        assertEquals(app.getString(R.string.login_failed, "401"), screen.status())
        assertFalse(screen.isFinishing)
        assertFalse(AppPrefs.isReady(app))
    }

    @Test
    fun localPresetFillsTheForm() {
        val screen = open()
        // The preset only fills the form with the emulator's host address and the admin account.
        // It neither signs in nor closes the screen.
        screen.findViewById<TextView>(R.id.localPresetButton).performClick()
        assertEquals("http://10.0.2.2:8700", screen.findViewById<EditText>(R.id.serverUrlInput).text.toString())
        assertEquals("platform-admin", screen.findViewById<EditText>(R.id.usernameInput).text.toString())
        assertEquals("PASSWORD_PLACEHOLDER", screen.findViewById<EditText>(R.id.passwordInput).text.toString())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun clearServerForgetsServerAndSession() {
        stub.signIn(app)
        val screen = open()
        // Clear finishes the screen at once and drops the session, which leaves the base URL at
        // its fixed default.
        screen.findViewById<TextView>(R.id.clearServerButton).performClick()
        assertTrue(screen.isFinishing)
        assertFalse(AppPrefs.isReady(app))
        assertEquals("https://bess-controller.example", AppPrefs.getBaseUrl(app))
    }
}
