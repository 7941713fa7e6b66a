/*
 * Lets the user pick a server URL, check it and sign in to it, then stores the resulting session
 * through AppPrefs. Each button first runs validateAndNormalizeUrl, then setTestingUi locks the
 * form while a plain Thread calls CloudClient. Results go back through runOnUiThread, so views and
 * preferences are only touched on the UI thread. A successful login saves the session, sets
 * RESULT_OK and closes the screen; a failure unlocks the form and shows the error. The view fields
 * are bound in onCreate, and every other method relies on that having happened first.
 */
package com.evdaro.bessmobile

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class SettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var serverUrlInput: EditText
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var hintText: TextView
    private lateinit var saveButton: Button
    private lateinit var testServerButton: Button
    private lateinit var serverTestStatus: TextView
    private lateinit var localPresetButton: Button
    private lateinit var clearButton: Button
    /**
     * Used when the URL field is blank and in place of a saved tunnel URL.
     */
    private val defaultPublicServer = BuildConfig.DEFAULT_BASE_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        toolbar = findViewById(R.id.settingsToolbar)
        serverUrlInput = findViewById(R.id.serverUrlInput)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        hintText = findViewById(R.id.settingsHint)
        saveButton = findViewById(R.id.saveServerButton)
        testServerButton = findViewById(R.id.testServerButton)
        serverTestStatus = findViewById(R.id.serverTestStatus)
        localPresetButton = findViewById(R.id.localPresetButton)
        clearButton = findViewById(R.id.clearServerButton)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.server_settings_title)

        // Saved tunnel URLs are replaced by the default public server.
        val savedUrl = AppPrefs.getBaseUrl(this)
        serverUrlInput.setText(if (savedUrl.contains("trycloudflare.com")) defaultPublicServer else savedUrl)
        usernameInput.setText(AppPrefs.getUsername(this))
        hintText.text = getString(R.string.server_settings_hint)

        saveButton.setOnClickListener {
            loginAndSave()
        }

        testServerButton.setOnClickListener {
            testServerUrl()
        }

        // Only fills the fields; nothing is stored until a later Save succeeds.
        localPresetButton.setOnClickListener {
            serverUrlInput.setText("http://10.0.2.2:8700")
            usernameInput.setText("platform-admin")
            passwordInput.setText("PASSWORD_PLACEHOLDER")
        }

        // The URL and the session are cleared. RESULT_OK tells the caller that the settings
        // changed.
        clearButton.setOnClickListener {
            AppPrefs.clearAll(this)
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Closes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Checks run in order: URL, then username, then password, and any failure returns before
     * network work starts. The username is trimmed but the password is not, so inner and edge
     * spaces are kept while an all-space password is still rejected.
     */
    private fun loginAndSave() {
        val normalized = validateAndNormalizeUrl() ?: return
        val username = usernameInput.text?.toString().orEmpty().trim()
        val password = passwordInput.text?.toString().orEmpty()

        if (username.isBlank()) {
            usernameInput.error = getString(R.string.required_field)
            return
        }
        if (password.isBlank()) {
            passwordInput.error = getString(R.string.required_field)
            return
        }

        // Locks every control so a second click cannot start another thread. Only the failure path
        // unlocks it, because success finishes the activity.
        setTestingUi(true, getString(R.string.login_running))
        Thread {
            val result = runCatching {
                // The resolved base may differ from the typed URL. It is paired with the login
                // result so the value that is saved and displayed is the one that worked.
                val normalizedBase = CloudClient.resolveBaseUrl(normalized)
                normalizedBase to CloudClient.loginResolvedBaseUrl(normalizedBase, username, password)
            }
            runOnUiThread {
                result.onSuccess { (normalizedBase, user) ->
                    AppPrefs.saveSession(
                        context = this,
                        baseUrl = normalizedBase,
                        sessionToken = user.token,
                        userId = user.userId,
                        username = user.username,
                        displayName = user.displayName,
                        role = user.role
                    )
                    serverUrlInput.setText(normalizedBase)
                    Toast.makeText(this, getString(R.string.login_ok, user.displayName), Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
                result.onFailure {
                    // Falls back to "unknown" when the exception has no message.
                    setTestingUi(false, getString(R.string.login_failed, it.message ?: "unknown"))
                }
            }
        }.start()
    }

    /**
     * Returns null and marks the field when the URL is rejected. Otherwise it clears the error,
     * writes the sanitized URL back into the field and returns it. A blank field is replaced by
     * defaultPublicServer before it is sanitized.
     */
    private fun validateAndNormalizeUrl(): String? {
        val raw = serverUrlInput.text?.toString().orEmpty().trim().ifBlank { defaultPublicServer }
        val normalized = AppPrefs.sanitizeUrl(raw)
        // A parse failure becomes null, which gives an empty host and therefore a rejection.
        val uri = runCatching { Uri.parse(normalized) }.getOrNull()
        val host = uri?.host.orEmpty()
        // Accept domain-like hosts or known local/emulator addresses.
        val isValidHost = host.isNotBlank() && ((host.contains(".") && host.length >= 4) || host == "localhost" || host == "10.0.2.2" || host.startsWith("192.168.") || host.startsWith("127."))

        if (!isValidHost) {
            serverUrlInput.error = getString(R.string.invalid_url)
            return null
        }

        serverUrlInput.error = null
        serverUrlInput.setText(normalized)
        return normalized
    }

    private fun testServerUrl() {
        val normalized = validateAndNormalizeUrl() ?: return
        setTestingUi(true, getString(R.string.server_test_running))
        Thread {
            val result = runCatching {
                val normalizedBase = CloudClient.resolveBaseUrl(normalized)
                // On success the pair carries the resolved base together with the health status
                // text.
                normalizedBase to CloudClient.checkHealth(normalizedBase)
            }
            runOnUiThread {
                result.onSuccess { (normalizedBase, status) ->
                    serverUrlInput.setText(normalizedBase)
                    // The status resource is filled with the health status, and the resolved base
                    // is appended after a space.
                    setTestingUi(false, getString(R.string.server_test_ok, status) + " $normalizedBase")
                }
                result.onFailure {
                    setTestingUi(false, getString(R.string.server_test_failed, it.message ?: "unknown"))
                }
            }
        }.start()
    }

    /**
     * The status line becomes visible and never hides again. Later calls only change its text.
     */
    private fun setTestingUi(testing: Boolean, status: String) {
        testServerButton.isEnabled = !testing
        saveButton.isEnabled = !testing
        localPresetButton.isEnabled = !testing
        clearButton.isEnabled = !testing
        serverUrlInput.isEnabled = !testing
        usernameInput.isEnabled = !testing
        passwordInput.isEnabled = !testing
        serverTestStatus.text = status
        serverTestStatus.visibility = View.VISIBLE
    }
}
