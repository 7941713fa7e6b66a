/*
 * Keeps the app's server address and login session in one private SharedPreferences file, so every
 * screen reads the same values. saveSession writes the address, token and user fields in one edit.
 * The getters return trimmed strings, with blank meaning "not set", and clearAll wipes everything.
 * Each base URL passes through sanitizeUrl on both write and read, so callers get an address with
 * a scheme and no trailing slash. isReady is the one check that both an address and a token are
 * stored.
 */
package com.evdaro.bessmobile

import android.content.Context

object AppPrefs {
    /**
     * All keys live in this one preferences file; a new key also has to be added to clearAll, or
     * logout will leave it behind.
     */
    private const val PREF_NAME = "evdaro_bess_mobile"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_SESSION_TOKEN = "session_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_ROLE = "role"
    private const val KEY_SELECTED_SITE_ID = "selected_site_id"

    fun getBaseUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return sanitizeUrl(prefs.getString(KEY_BASE_URL, "bess-controller.example").orEmpty().trim())
    }

    fun saveBaseUrl(context: Context, url: String) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following getBaseUrl already sees the new address.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, sanitizeUrl(url))
            .apply()
    }

    fun getSessionToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SESSION_TOKEN, "").orEmpty().trim()
    }

    fun getUsername(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_USERNAME, "").orEmpty().trim()
    }

    fun getDisplayName(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DISPLAY_NAME, "").orEmpty().trim()
    }

    fun getRole(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ROLE, "").orEmpty().trim()
    }

    fun getSelectedSiteId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SELECTED_SITE_ID, "").orEmpty().trim()
    }

    fun saveSelectedSiteId(context: Context, siteId: String) {
        val clean = siteId.trim()
        val editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        // A blank id removes the key instead of storing an empty string, so getSelectedSiteId then
        // returns its empty default.
        if (clean.isBlank()) editor.remove(KEY_SELECTED_SITE_ID) else editor.putString(KEY_SELECTED_SITE_ID, clean)
        editor.apply()
    }

    fun saveSession(
        context: Context,
        baseUrl: String,
        sessionToken: String,
        userId: String,
        username: String,
        displayName: String,
        role: String
    ) {
        // One editor applies all six fields together; each is trimmed, and the URL is sanitized
        // the same way saveBaseUrl does it.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, sanitizeUrl(baseUrl))
            .putString(KEY_SESSION_TOKEN, sessionToken.trim())
            .putString(KEY_USER_ID, userId.trim())
            .putString(KEY_USERNAME, username.trim())
            .putString(KEY_DISPLAY_NAME, displayName.trim())
            .putString(KEY_ROLE, role.trim())
            .apply()
    }

    /**
     * Removes every stored key, including the token and site selection.
     */
    fun clearAll(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_BASE_URL)
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_DISPLAY_NAME)
            .remove(KEY_ROLE)
            .remove(KEY_SELECTED_SITE_ID)
            .apply()
    }

    fun isReady(context: Context): Boolean {
        return getBaseUrl(context).isNotBlank() && getSessionToken(context).isNotBlank()
    }

    fun sanitizeUrl(raw: String): String {
        var clean = raw.trim().replace("\\s+".toRegex(), "")
        val lower = clean.lowercase()
        // Correct a known misspelling of the default host.
        if (lower == "bess-controler.example" || lower == "www.bess-controler.example") {
            clean = lower.replace("bess-controler.example", "bess-controller.example")
        }
        if (clean.startsWith("//")) clean = "https:$clean"
        if (!clean.startsWith("http://", ignoreCase = true) && !clean.startsWith("https://", ignoreCase = true)) {
            val host = clean.substringBefore('/').substringBefore('?')
            val port = host.substringAfterLast(':', "")
            val isLocalDev = host == "localhost" || host == "10.0.2.2" || host.startsWith("127.") || host.startsWith("192.168.") || host.matches(Regex("172\\.(1[6-9]|2[0-9]|3[0-1])\\..*"))
            val scheme = if (isLocalDev || (port.isNotBlank() && port != "443")) "http://" else "https://"
            clean = scheme + clean
        }
        while (clean.endsWith("/")) clean = clean.dropLast(1)
        return clean
    }
}
