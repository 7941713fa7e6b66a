/*
 * Fetches BESS site data from a backend over HttpURLConnection and turns its JSON into CloudSite,
 * CloudFinance and CloudEvent values. The companion object handles the steps that need no token:
 * it finds a reachable base URL by probing /api/health across scheme and host variants and
 * redirect targets, logs in, and reads the mobile version info. An instance is then built from a
 * base URL and a session token, and it makes bearer-authenticated GET requests through request.
 * Calls block on the network and report failures as exceptions, so they must run off the Android
 * main thread.
 */
package com.evdaro.bessmobile

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.s(key: String, fallback: String = ""): String = optString(key, fallback) ?: ""
private fun JSONObject.d(key: String): Double = optDouble(key, 0.0)
private fun JSONObject.i(key: String): Int = optInt(key, 0)
/**
 * Returns null when the key is absent, JSON null, or not a finite number. Numeric strings convert,
 * so {"x":"12.5"} gives 12.5, while {"x":"abc"} gives NaN and then null. s, d and i fall back to
 * empty or 0 instead, so a missing metric looks like a real zero.
 */
private fun JSONObject.nd(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key, Double.NaN).takeIf { !it.isInfinite() && !it.isNaN() } else null

class CloudClient(
    private val baseUrl: String,
    private val token: String
) {
    fun listSites(): List<CloudSite> {
        // The endpoint must return a bare JSON array; list entries are parsed without events.
        val arr = JSONArray(request("GET", "/api/sites"))
        return List(arr.length()) { idx -> arr.getJSONObject(idx).parseSite() }
    }

    fun getSite(siteId: String): CloudSite {
        // Encoding keeps an id like "a/b" as one path segment ("a%2Fb").
        val encoded = URLEncoder.encode(siteId, StandardCharsets.UTF_8.name())
        return JSONObject(request("GET", "/api/sites/$encoded")).parseSite(includeEvents = true)
    }

    private fun request(method: String, path: String, body: String? = null): String {
        // Unlike the companion calls, this uses the base URL as given apart from trimming a
        // trailing slash; no sanitizing or health probing happens per request.
        val conn = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            // With a blank token the request goes out unauthenticated rather than with an empty
            // Bearer header.
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        // The body must be written before responseCode is read, because reading the status sends
        // the request.
        if (body != null) {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
        }

        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
        // The error body goes into the exception message, and an empty body is replaced by a fixed
        // fallback text.
        if (code !in 200..299) {
            throw IllegalStateException("HTTP $code: ${text.ifBlank { "Không có nội dung phản hồi" }}")
        }
        return text
    }

    private fun JSONObject.parseSite(includeEvents: Boolean = false): CloudSite {
        // A missing summary becomes an empty object, so every live metric defaults to 0, false or
        // "unknown" instead of failing.
        val summary = optJSONObject("summary") ?: JSONObject()
        val tenant = optJSONObject("tenant")
        // Events are parsed only for the single-site call; list entries get an empty list.
        val events = if (includeEvents) optJSONArray("events").parseEvents() else emptyList()
        // The owner name falls back to the tenant's org_name when owner_org_name is blank or
        // missing; finance is read from this same site object through parseFinance.
        return CloudSite(
            siteId = s("site_id"),
            siteName = s("site_name", "Trạm BESS"),
            ownerName = s("owner_org_name").ifBlank { tenant?.s("org_name").orEmpty() },
            deviceType = s("device_type", "device"),
            deviceId = s("device_id"),
            registrationCode = s("registration_code"),
            lanIp = s("lan_ip"),
            online = summary.optBoolean("online", false),
            commandable = summary.optBoolean("commandable", false),
            status = summary.s("status", "unknown"),
            liveLabel = summary.s("live_label"),
            updatedAt = s("updated_at"),
            socPct = summary.d("soc_pct"),
            totalVoltageV = summary.d("total_voltage_v"),
            totalCurrentA = summary.d("total_current_a"),
            cellMaxMv = summary.i("cell_max_mv"),
            cellMinMv = summary.i("cell_min_mv"),
            cellDeltaMv = summary.i("cell_delta_mv"),
            gridPowerKw = summary.d("grid_power_kw"),
            loadPowerKw = summary.d("load_power_kw"),
            bessPowerKw = summary.d("bess_power_kw"),
            alarmCount = summary.i("alarm_count"),
            gridVoltageV = summary.d("grid_voltage_v"),
            gridCurrentA = summary.d("grid_current_a"),
            gridFrequencyHz = summary.d("grid_frequency_hz"),
            maxTempC = summary.d("max_temp_c"),
            finance = parseFinance(),
            events = events,
            remainingKwh = summary.d("remaining_kwh")
        )
    }

    private fun JSONObject.parseFinance(): CloudFinance {
        val summary = optJSONObject("summary") ?: JSONObject()
        val meta = optJSONObject("meta") ?: JSONObject()
        // The candidate objects are listed in priority order: the summary and its nested finance
        // blocks, then the site's top level, then meta. Missing blocks become empty objects, so
        // the list keeps the same shape for every site.
        val objects = listOf(
            summary,
            summary.optJSONObject("finance") ?: JSONObject(),
            summary.optJSONObject("economics") ?: JSONObject(),
            summary.optJSONObject("revenue_summary") ?: JSONObject(),
            summary.optJSONObject("") ?: JSONObject(),
            optJSONObject("finance") ?: JSONObject(),
            optJSONObject("economics") ?: JSONObject(),
            optJSONObject("revenue_summary") ?: JSONObject(),
            optJSONObject("") ?: JSONObject(),
            meta.optJSONObject("finance") ?: JSONObject(),
            meta.optJSONObject("economics") ?: JSONObject(),
            meta.optJSONObject("revenue_summary") ?: JSONObject()
        )
        // Each figure takes the first finite number firstNumber finds across those objects, so a
        // value may arrive in snake_case or camelCase under any of the blocks; a figure found
        // nowhere stays null rather than 0.
        return CloudFinance(
            revenueTodayVnd = objects.firstNumber(
                "energy_revenue_vnd",
                "revenue_today_vnd",
                "today_revenue_vnd",
                "daily_revenue_vnd",
                "dayRevenueVnd",
                "dayDischargeRevenueVnd",
                "dayDischargeRevenue_VND",
                "revenueTodayVnd",
                "todayRevenueVnd",
                "dailyRevenueVnd"
            ),
            avgRevenueDayVnd = objects.firstNumber(
                "avg_daily_revenue_vnd",
                "average_daily_revenue_vnd",
                "avgRevenueDayVnd",
                "avgDailyRevenueVnd"
            ),
            monthRevenueVnd = objects.firstNumber(
                "month_revenue_vnd",
                "monthly_revenue_vnd",
                "revenue_month_vnd",
                "monthRevenueVnd",
                "monthlyRevenueVnd"
            ),
            totalRevenueVnd = objects.firstNumber(
                "total_revenue_vnd",
                "lifetime_revenue_vnd",
                "revenue_total_vnd",
                "totalRevenueVnd",
                "totalDischargeRevenueVnd",
                "totalDischargeRevenue_VND",
                "lifetimeRevenueVnd"
            ),
            chargeCostTodayVnd = objects.firstNumber(
                "energy_cost_vnd",
                "charge_cost_today_vnd",
                "today_charge_cost_vnd",
                "daily_charge_cost_vnd",
                "dayCostVnd",
                "dayChargeCostVnd",
                "dayChargeCost_VND",
                "chargeCostTodayVnd",
                "todayChargeCostVnd"
            ),
            avgChargeCostDayVnd = objects.firstNumber(
                "avg_daily_charge_cost_vnd",
                "average_daily_charge_cost_vnd",
                "avgChargeCostDayVnd",
                "avgDailyChargeCostVnd"
            ),
            monthChargeCostVnd = objects.firstNumber(
                "month_charge_cost_vnd",
                "monthly_charge_cost_vnd",
                "charge_cost_month_vnd",
                "monthChargeCostVnd",
                "monthlyChargeCostVnd"
            ),
            totalChargeCostVnd = objects.firstNumber(
                "total_charge_cost_vnd",
                "lifetime_charge_cost_vnd",
                "charge_cost_total_vnd",
                "totalCostVnd",
                "totalChargeCostVnd",
                "totalChargeCost_VND",
                "lifetimeChargeCostVnd"
            ),
            netProfitTodayVnd = objects.firstNumber(
                "net_profit_vnd",
                "profit_today_vnd",
                "today_profit_vnd",
                "daily_profit_vnd",
                "dayProfitVnd",
                "dayNetProfitVnd",
                "dayNetProfit_VND",
                "netProfitVnd",
                "profitTodayVnd",
                "todayProfitVnd"
            ),
            avgNetProfitDayVnd = objects.firstNumber(
                "avg_daily_net_profit_vnd",
                "average_daily_net_profit_vnd",
                "avg_profit_day_vnd",
                "avgDailyNetProfitVnd",
                "avgProfitDayVnd"
            ),
            monthNetProfitVnd = objects.firstNumber(
                "month_net_profit_vnd",
                "monthly_net_profit_vnd",
                "profit_month_vnd",
                "monthNetProfitVnd",
                "monthProfitVnd"
            ),
            totalNetProfitVnd = objects.firstNumber(
                "total_net_profit_vnd",
                "lifetime_net_profit_vnd",
                "profit_total_vnd",
                "totalNetProfitVnd",
                "totalNetProfit_VND",
                "totalProfitVnd"
            )
        )
    }

    // Exact keys first, then any key that matches once case and punctuation are ignored.
    private fun List<JSONObject>.firstNumber(vararg keys: String): Double? {
        // Built once, so the scan below compares each object key against all aliases in one set
        // lookup.
        val normalizedKeys = keys.map { it.normalizeKey() }.toSet()
        // Object order wins over alias order: an alias listed last but present in summary beats
        // the first alias that is found only in meta.
        for (obj in this) {
            for (key in keys) {
                obj.nd(key)?.let { return it }
            }
            val names = obj.keys()
            while (names.hasNext()) {
                val name = names.next()
                // Example: a key "Month-Revenue_VND" normalizes to "monthrevenuevnd", the same as
                // "month_revenue_vnd" and "monthRevenueVnd", so it matches either alias. A match
                // whose value isn't a finite number is skipped, and the scan goes on.
                if (name.normalizeKey() in normalizedKeys) {
                    obj.nd(name)?.let { return it }
                }
            }
        }
        // Null only after every object was searched without finding a usable number.
        return null
    }

    /**
     * Locale.US keeps lowercasing independent of the device language, and every character that
     * isn't a letter or digit is dropped, so underscores, hyphens and spaces never affect a match.
     */
    private fun String.normalizeKey(): String = lowercase(Locale.US).filter { it.isLetterOrDigit() }

    private fun JSONArray?.parseEvents(): List<CloudEvent> {
        // An absent events array gives an empty list; each element must be a JSON object, or
        // getJSONObject throws.
        val arr = this ?: return emptyList()
        return List(arr.length()) { idx ->
            val obj = arr.getJSONObject(idx)
            CloudEvent(
                level = obj.s("level", "INFO"),
                source = obj.s("source"),
                message = obj.s("message"),
                ts = obj.s("")
            )
        }
    }

    companion object {
        private const val DAIKIMECO_DOMAIN = "bess-portal.example"
        /**
         * Order matters: baseUrlCandidates appends these in this order after the caller's own
         * address and its https twin.
         */
        private val DAIKIMECO_FALLBACK_URLS = listOf(
            "https://bess-portal.example",
            "https://www.bess-portal.example",
            "http://bess-portal.example",
            "http://www.bess-portal.example"
        )

        fun resolveBaseUrl(baseUrl: String): String {
            // First pass: probe each candidate's health endpoint directly and return the first one
            // that answers 2xx. A connection error is stored, and the next candidate is tried.
            val candidates = baseUrlCandidates(baseUrl)
            var lastError: Throwable? = null
            for (candidate in candidates) {
                try {
                    if (healthLooksOk(candidate)) return candidate
                } catch (err: Throwable) {
                    lastError = err
                }
            }
            // The second pass runs only when no candidate passed. It follows redirects from each
            // candidate's root, then probes the candidates built from the origin it lands on. An
            // exception from any of those probes ends that candidate's attempt and moves on to the
            // next candidate.
            for (candidate in candidates) {
                try {
                    val redirected = redirectedOrigin(candidate)
                    if (redirected.isNotBlank()) {
                        for (fallback in baseUrlCandidates(redirected)) {
                            if (healthLooksOk(fallback)) return fallback
                        }
                    }
                } catch (err: Throwable) {
                    lastError = err
                }
            }
            throw IllegalStateException(lastError?.message.orEmpty())
        }

        fun checkHealth(baseUrl: String): Int {
            // Resolves first, then calls the health endpoint once more on the winning address and
            // returns its status code, throwing if that second call isn't 2xx.
            val resolved = resolveBaseUrl(baseUrl)
            val (code, text) = healthResponse(resolved)
            if (code !in 200..299 || !text.contains("", ignoreCase = true)) {
                throw IllegalStateException("May chu khong dung dinh dang Acme BESS (HTTP $code)")
            }
            return code
        }

        fun mobileAppVersion(baseUrl: String): MobileAppVersion {
            val resolved = resolveBaseUrl(baseUrl)
            // Unauthenticated request; the platform is fixed to android in the query string.
            val body = publicGet(resolved, "/api/app/mobile/version?platform=android")
            val obj = JSONObject(body)
            // Absent fields default to 0, false or an empty string, and a missing release_notes
            // array gives an empty list.
            val notesArr = obj.optJSONArray("release_notes")
            return MobileAppVersion(
                latestVersionCode = obj.optInt("latest_version_code", 0),
                latestVersionName = obj.s("latest_version_name"),
                minimumSupportedVersionCode = obj.optInt("minimum_supported_version_code", 0),
                forceUpdate = obj.optBoolean("force_update", false),
                downloadUrl = obj.s("download_url"),
                releaseNotes = if (notesArr == null) emptyList()
                else List(notesArr.length()) { idx -> notesArr.optString(idx).orEmpty() }
            )
        }

        fun login(baseUrl: String, username: String, password: String): CloudUser {
            // Every login re-runs resolution, so the user comes from whichever address passed
            // first; a caller that already holds a resolved URL can call loginResolvedBaseUrl to
            // skip the probing.
            val resolved = resolveBaseUrl(baseUrl)
            return loginResolvedBaseUrl(resolved, username, password)
        }

        fun loginResolvedBaseUrl(baseUrl: String, username: String, password: String): CloudUser {
            val cleanBase = AppPrefs.sanitizeUrl(baseUrl).trimEnd('/')
            // The username is trimmed, but the password is sent exactly as typed.
            val payload = JSONObject()
                .put("username", username.trim())
                .put("password", password)
                .toString()

            val conn = (URL("$cleanBase/api/auth/login").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
            // A failed login throws with only the status code as its message; the error body is
            // read and dropped.
            if (code !in 200..299) {
                throw IllegalStateException("$code")
            }

            val obj = JSONObject(text)
            // A 2xx reply must contain a user object, or getJSONObject throws; the session token
            // is read from the top level, beside user.
            val user = obj.getJSONObject("user")
            return CloudUser(
                userId = user.s("user_id"),
                username = user.s("username"),
                displayName = user.s("display_name"),
                role = user.s("role"),
                token = obj.s("session_token")
            )
        }

        // The given URL, its https twin when it is plain http, and the known portal addresses when it points there.
        // An https address is only ever paired with other https addresses.
        private fun baseUrlCandidates(raw: String): List<String> {
            val first = AppPrefs.sanitizeUrl(raw)
            val out = linkedSetOf(first)
            if (first.startsWith("http://", ignoreCase = true)) {
                out += "https://" + first.substringAfter("://")
            }
            if (first.isDaikimecoDomain()) {
                out += DAIKIMECO_FALLBACK_URLS
            }
            // Each entry is sanitized again, so entries that differ only in form, such as a
            // trailing slash, collapse under distinct.
            val candidates = out.map { AppPrefs.sanitizeUrl(it) }.distinct()
            return if (first.startsWith("https://", ignoreCase = true)) {
                candidates.filter { it.startsWith("https://", ignoreCase = true) }
            } else {
                candidates
            }
        }

        private fun String.isDaikimecoDomain(): Boolean {
            // A parse failure is caught here instead of thrown.
            val host = runCatching { URL(AppPrefs.sanitizeUrl(this)).host.orEmpty().lowercase() }.getOrDefault("")
            return host == DAIKIMECO_DOMAIN || host == "www.$DAIKIMECO_DOMAIN" || host == "bess-portal-alt.example" || host.isEmpty()
        }

        private fun healthLooksOk(baseUrl: String): Boolean {
            val (code, text) = healthResponse(baseUrl)
            // A non-2xx answer returns false, while a connection failure propagates to
            // resolveBaseUrl, which records it and moves on.
            return code in 200..299 && text.contains("", ignoreCase = true)
        }

        private fun healthResponse(baseUrl: String): Pair<Int, String> {
            val cleanBase = AppPrefs.sanitizeUrl(baseUrl).trimEnd('/')
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect comes back as a 3xx code here and fails the probe.
            val conn = (URL("$cleanBase/api/health").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // The error stream can be null, for example on a reply with no body, so it maps to an
            // empty string instead.
            val text = stream?.use { BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText() }.orEmpty()
            conn.disconnect()
            return code to text
        }

        private fun publicGet(baseUrl: String, path: String): String {
            // Same connection setup as healthResponse, but a non-2xx status throws and the body is
            // dropped.
            val cleanBase = AppPrefs.sanitizeUrl(baseUrl).trimEnd('/')
            val conn = (URL("$cleanBase$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText() }.orEmpty()
            conn.disconnect()
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            return text
        }

        // Follows redirects from the given address and returns the origin it finally lands on.
        private fun redirectedOrigin(baseUrl: String): String {
            val cleanBase = AppPrefs.sanitizeUrl(baseUrl)
            val conn = (URL(cleanBase).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "text/html,application/json")
            }
            return try {
                val code = conn.responseCode
                if (code in 200..399) {
                    // The body is read and discarded; only the final URL is used.
                    conn.inputStream?.use { it.readBytes() }
                } else {
                    conn.errorStream?.use { it.readBytes() }
                }
                conn.url.originOf()
            } finally {
                conn.disconnect()
            }
        }

        private fun URL.originOf(): String {
            val portPart = when {
                port == -1 -> ""
                protocol == "http" && port == 80 -> ""
                protocol == "https" && port == 443 -> ""
                else -> ":$port"
            }
            return "$protocol://$host$portPart"
        }
    }
}
