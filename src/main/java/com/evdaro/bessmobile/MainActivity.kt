/*
 * Hosts a two-mode dashboard for battery storage sites: a native manager view filled from
 * CloudClient calls, and a technical view that loads the web console in a WebView. In manager
 * mode, loadSites fetches the site list on a background thread and picks a site by saved id, then
 * by last index, then the first entry. loadSiteDetail then fetches that site, and updateDashboard
 * writes its values into the views. A main-looper handler repeats the list fetch every 10 seconds,
 * but only while manager mode is active and setup is ready. openTechnical switches mode, passes
 * the stored session token to the WebView as a cookie and loads a devices page for the selected
 * site. The mode field decides what refresh, retry, back and menu actions do, and a one-time
 * version check may show an update dialog.
 */
package com.evdaro.bessmobile

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.net.URLEncoder
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * MANAGER shows nativeDashboard with pull-to-refresh enabled; TECHNICAL shows the WebView with
     * pull-to-refresh disabled, and most handlers below branch on this value.
     */
    private enum class Mode {
        MANAGER,
        TECHNICAL
    }

    private lateinit var toolbar: MaterialToolbar
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var nativeDashboard: View
    private lateinit var webView: WebView
    private lateinit var errorPanel: View
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button
    private lateinit var settingsButton: Button

    private lateinit var accountText: TextView
    private lateinit var statusPill: TextView
    private lateinit var siteSpinner: Spinner
    private lateinit var siteTitle: TextView
    private lateinit var siteSubtitle: TextView
    private lateinit var energyFlowView: EnergyFlowView
    private lateinit var socValue: TextView
    private lateinit var powerValue: TextView
    private lateinit var gridValue: TextView
    private lateinit var energyValue: TextView
    private lateinit var voltageValue: TextView
    private lateinit var cellValue: TextView
    private lateinit var financeRevenueText: TextView
    private lateinit var financeCostText: TextView
    private lateinit var financeProfitText: TextView
    private lateinit var alertsText: TextView
    private lateinit var refreshNativeButton: Button
    private lateinit var openTechnicalButton: Button
    private lateinit var lastUpdateText: TextView

    /**
     * Last list returned by listSites; spinner positions map one-to-one onto its indexes because
     * updateSpinner builds the labels from it in the same order.
     */
    private var sites: List<CloudSite> = emptyList()
    private var selectedSite: CloudSite? = null
    /**
     * Fallback used when the saved site id is not in a fresh list; it can outlive a shorter list,
     * so readers go through getOrNull or coerceIn.
     */
    private var selectedSiteIndex: Int = 0
    /**
     * Set while updateSpinner rebuilds the adapter; onItemSelected returns early whenever it is
     * true.
     */
    private var updatingSpinner = false
    private var mode: Mode = Mode.MANAGER
    /**
     * Pending WebView file request, held between onShowFileChooser and the picker result; every
     * path that drops it first answers it, either with a value or with null.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Limits the version check to one attempt per activity instance, even though loadSites calls
     * it on every load and poll.
     */
    private var versionCheckDone = false

    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself on every run whatever the mode, so polling lasts for the activity's life;
     * a run only does work in manager mode with ready prefs, and onDestroy removes it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (mode == Mode.MANAGER && AppPrefs.isReady(this@MainActivity)) {
                // showBusy false keeps background polls from showing the refresh indicator or
                // opening settings.
                loadSites(showBusy = false)
            }
            pollHandler.postDelayed(this, 10000L)
        }
    }

    /**
     * Runs on return from settings whatever the result code, going back to manager mode and
     * reloading, since base URL or token may have changed.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        showManager()
        loadSites(showBusy = true)
    }

    /**
     * Only a single picked URI is passed on; a cancelled pick carries no data and yields an empty
     * array, which ends the WebView request with no files.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback ?: return@registerForActivityResult
        val uri = result.data?.data
        callback.onReceiveValue(
            if (uri == null) emptyArray() else arrayOf(uri)
        )
        // Cleared after answering, so onShowFileChooser and onDestroy do not answer the same
        // callback a second time.
        fileChooserCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before any other step here, because every step after it reads the lateinit
        // views.
        bindViews()
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.app_name)
        setupWebView()
        setupActions()
        showManager()
        loadSites(showBusy = true)
        // The first poll is delayed the full 10 seconds because loadSites has just run.
        pollHandler.postDelayed(pollRunnable, 10000L)
        // In technical mode, back walks the WebView history and returns to the native dashboard
        // once it reaches the start; in manager mode, back closes the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (mode == Mode.TECHNICAL) {
                        if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            showManager()
                        }
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Assigns every lateinit view from the layout; reading any of them before this call throws
     * UninitializedPropertyAccessException.
     */
    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.pageProgress)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        nativeDashboard = findViewById(R.id.nativeDashboard)
        webView = findViewById(R.id.webView)
        errorPanel = findViewById(R.id.errorPanel)
        errorTitle = findViewById(R.id.errorTitle)
        errorMessage = findViewById(R.id.errorMessage)
        retryButton = findViewById(R.id.retryButton)
        settingsButton = findViewById(R.id.settingsButton)

        accountText = findViewById(R.id.accountText)
        statusPill = findViewById(R.id.statusPill)
        siteSpinner = findViewById(R.id.siteSpinner)
        siteTitle = findViewById(R.id.siteTitle)
        siteSubtitle = findViewById(R.id.siteSubtitle)
        energyFlowView = findViewById(R.id.energyFlowView)
        socValue = findViewById(R.id.socValue)
        powerValue = findViewById(R.id.powerValue)
        gridValue = findViewById(R.id.gridValue)
        energyValue = findViewById(R.id.energyValue)
        voltageValue = findViewById(R.id.voltageValue)
        cellValue = findViewById(R.id.cellValue)
        financeRevenueText = findViewById(R.id.financeRevenueText)
        financeCostText = findViewById(R.id.financeCostText)
        financeProfitText = findViewById(R.id.financeProfitText)
        alertsText = findViewById(R.id.alertsText)
        refreshNativeButton = findViewById(R.id.refreshNativeButton)
        openTechnicalButton = findViewById(R.id.openTechnicalButton)
        lastUpdateText = findViewById(R.id.lastUpdateText)
    }

    private fun setupActions() {
        // Returning true means the visible content can still scroll up, which blocks the pull; so
        // a refresh only starts when the WebView or the dashboard is at its top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            when (mode) {
                Mode.TECHNICAL -> webView.canScrollVertically(-1)
                Mode.MANAGER -> nativeDashboard.canScrollVertically(-1)
            }
        }

        swipeRefresh.setOnRefreshListener {
            if (mode == Mode.TECHNICAL) {
                webView.reload()
            } else {
                loadSites(showBusy = true)
            }
        }

        retryButton.setOnClickListener {
            if (mode == Mode.TECHNICAL) {
                openTechnical()
            } else {
                loadSites(showBusy = true)
            }
        }
        settingsButton.setOnClickListener { openSettings() }
        refreshNativeButton.setOnClickListener { loadSites(showBusy = true) }
        openTechnicalButton.setOnClickListener { openTechnical() }

        siteSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The bounds check rejects a position that no longer fits sites after the list was
                // replaced.
                if (updatingSpinner || position < 0 || position >= sites.size) {
                    return
                }
                selectedSiteIndex = position
                val site = sites[position]
                // A user pick is saved right away, so the next loadSites prefers this site over
                // selectedSiteIndex.
                AppPrefs.saveSelectedSiteId(this@MainActivity, site.siteId)
                loadSiteDetail(site, showBusy = true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupWebView() {
        // Cookies must be accepted so the session cookie set in openTechnical is sent with the
        // WebView's requests.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Compatibility mode lets the WebView load some plain-http content inside https pages
            // instead of blocking all of it.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // The appended token makes requests from this WebView distinguishable in the user
            // agent the server receives.
            userAgentString = "$userAgentString EvdaroBESSAndroid/2.0"
        }

        webView.isNestedScrollingEnabled = true
        // Keep the pull-to-refresh container from stealing gestures while the page is touched.
        webView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    swipeRefresh.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    swipeRefresh.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves the event to the WebView's own handling; the listener only
            // toggles interception by the refresh container.
            false
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows while a page is between 1 and 99 percent or while a refresh runs;
                // at 100, visibility is computed before refreshing is cleared, so the later
                // callback or showError hides it.
                progressBar.visibility = when {
                    newProgress in 1..99 -> View.VISIBLE
                    swipeRefresh.isRefreshing -> View.VISIBLE
                    else -> View.GONE
                }
                progressBar.progress = newProgress
                if (newProgress >= 100) {
                    swipeRefresh.isRefreshing = false
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A new request replaces an unanswered one, and the old callback is answered with
                // null first so WebView is not left waiting on it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                return try {
                    fileChooserLauncher.launch(Intent.createChooser(intent, getString(R.string.pick_file)))
                    true
                } catch (_: ActivityNotFoundException) {
                    fileChooserCallback = null
                    Toast.makeText(this@MainActivity, R.string.no_file_picker, Toast.LENGTH_LONG).show()
                    false
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request with no URL stays with the WebView.
                val uri = request?.url ?: return false
                // http and https stay in the WebView; the listed non-web schemes go to
                // openExternal and are consumed; any other scheme also stays with the WebView.
                return when (uri.scheme?.lowercase(Locale.ROOT)) {
                    "http", "https" -> false
                    "mailto", "", "intent" -> {
                        openExternal(uri)
                        true
                    }
                    else -> false
                }
            }

            // Runs in both modes to stop the refresh indicator, but hides the error panel only in
            // technical mode, so manager-mode errors stay visible.
            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefresh.isRefreshing = false
                if (mode == Mode.TECHNICAL) {
                    hideError()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures in technical mode show the panel; failed images,
                // scripts and other subresources are ignored.
                if (mode == Mode.TECHNICAL && request != null && request.isForMainFrame) {
                    showError(
                        getString(R.string.cannot_connect_title),
                        error?.description?.toString().orEmpty()
                    )
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Same main-frame filter as above; a missing response puts status 0 into the
                // message.
                if (mode == Mode.TECHNICAL && request != null && request.isForMainFrame) {
                    showError(
                        getString(R.string.server_error_title),
                        getString(R.string.server_error_message, errorResponse?.statusCode ?: 0)
                    )
                }
            }
        }

        // Hands each download to DownloadManager, saving into the public Downloads folder under a
        // name guessed from URL, Content-Disposition and MIME type, and forwards the page's user
        // agent.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType)
                )
            }
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Without ready prefs, shows the setup error and opens settings only for user-triggered loads,
     * so polls never pop up the settings screen.
     */
    private fun loadSites(showBusy: Boolean) {
        if (!AppPrefs.isReady(this)) {
            showError(getString(R.string.setup_needed_title), getString(R.string.setup_needed_message))
            if (showBusy) {
                openSettings()
            }
            return
        }

        // The version check runs here because this is the first point where prefs are known to be
        // ready.
        checkAppVersionInBackground()
        showManager()
        if (showBusy) {
            swipeRefresh.isRefreshing = true
        }

        // A new client is built for each call from current prefs, so changes made in settings take
        // effect on the next load.
        val client = CloudClient(AppPrefs.getBaseUrl(this), AppPrefs.getSessionToken(this))
        Thread {
            // runCatching turns any exception from the network call into a failure result, which
            // is then handled back on the UI thread.
            val result = runCatching { client.listSites() }
            runOnUiThread {
                result
                    .onSuccess { loadedSites ->
                        sites = loadedSites
                        val savedSiteId = AppPrefs.getSelectedSiteId(this)
                        // With saved id B and list A, B, C, B is chosen; if B is gone and
                        // selectedSiteIndex is 5, getOrNull yields null and A is used; an empty
                        // list yields null.
                        val site = loadedSites.firstOrNull { it.siteId == savedSiteId }
                            ?: loadedSites.getOrNull(selectedSiteIndex)
                            ?: loadedSites.firstOrNull()
                        if (site == null) {
                            // An empty list shows the placeholder state and stops the indicator
                            // here, because no detail load will follow to stop it.
                            updateDashboard(null)
                            swipeRefresh.isRefreshing = false
                        } else {
                            // site came from loadedSites, so indexOf finds it; coerceAtLeast keeps
                            // the index non-negative regardless.
                            selectedSiteIndex = loadedSites.indexOf(site).coerceAtLeast(0)
                            loadSiteDetail(site, showBusy = false)
                        }
                        // After selectedSiteIndex is set, so the spinner selects the saved site.
                        updateSpinner()
                    }
                    .onFailure { error ->
                        swipeRefresh.isRefreshing = false
                        // A null exception message is replaced with the text unknown before
                        // formatting.
                        showError(
                            getString(R.string.cannot_connect_title),
                            getString(R.string.site_load_failed, error.message ?: "unknown")
                        )
                    }
            }
        }.start()
    }

    /**
     * Shows the list summary at once, then replaces it with the full detail; if the detail call
     * fails, it redraws the summary without showing an error.
     */
    private fun loadSiteDetail(site: CloudSite, showBusy: Boolean) {
        selectedSite = site
        AppPrefs.saveSelectedSiteId(this, site.siteId)
        updateDashboard(site)
        if (showBusy) {
            swipeRefresh.isRefreshing = true
        }

        val client = CloudClient(AppPrefs.getBaseUrl(this), AppPrefs.getSessionToken(this))
        Thread {
            val result = runCatching { client.getSite(site.siteId) }
            runOnUiThread {
                // Cleared for both outcomes, including loads started with showBusy false during
                // polling.
                swipeRefresh.isRefreshing = false
                result
                    .onSuccess {
                        selectedSite = it
                        updateDashboard(it)
                    }
                    .onFailure {
                        updateDashboard(site)
                    }
            }
        }.start()
    }

    /**
     * Rebuilds the adapter from sites on every call and then restores the selection from
     * selectedSiteIndex.
     */
    private fun updateSpinner() {
        updatingSpinner = true
        val labels = sites.map { site ->
            val owner = if (site.ownerName.isBlank()) "" else site.ownerName
            "${site.siteName}$owner"
        }
        siteSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            labels
        )
        if (sites.isNotEmpty()) {
            // The clamp keeps a stale index in range; for example, index 4 with three sites
            // selects position 2.
            siteSpinner.setSelection(selectedSiteIndex.coerceIn(0, sites.lastIndex), false)
        }
        updatingSpinner = false
    }

    /**
     * Hides any error first, so a successful draw clears an earlier failure; the account line
     * falls back to the username when the display name is blank.
     */
    private fun updateDashboard(site: CloudSite?) {
        hideError()
        val displayName = AppPrefs.getDisplayName(this).ifBlank { AppPrefs.getUsername(this) }
        val role = AppPrefs.getRole(this)
        accountText.text = buildString {
            append(displayName)
            if (role.isNotBlank()) {
                append("")
                append(role)
            }
        }

        // The flow view receives the site, or null, directly on every redraw.
        energyFlowView.site = site

        // A null site resets every text to a placeholder and shows the loading status in amber.
        if (site == null) {
            siteTitle.text = getString(R.string.no_site_selected)
            siteSubtitle.text = ""
            setStatus(getString(R.string.status_loading), Color.rgb(255, 197, 66))
            updateFinance(null)
            alertsText.text = getString(R.string.no_alerts)
            lastUpdateText.text = ""
            return
        }

        siteTitle.text = site.siteName
        // Blank parts are filtered out before joining, so missing fields add nothing to the
        // subtitle.
        siteSubtitle.text = listOf(
            site.ownerName,
            site.deviceType.uppercase(Locale.ROOT),
            site.deviceId,
            site.lanIp,
            site.registrationCode
        ).filter { it.isNotBlank() }.joinToString("")

        // Offline takes precedence over fault: a site that is offline and faulted shows the red
        // offline status, not the amber fault status.
        when {
            !site.online -> setStatus(getString(R.string.status_offline), Color.rgb(255, 77, 79))
            site.isFault -> setStatus(getString(R.string.status_fault), Color.rgb(255, 197, 66))
            else -> setStatus(getString(R.string.status_online), Color.rgb(46, 212, 122))
        }

        // fmt gives one decimal in US format; for example, 12.34 shows as 12.3.
        socValue.text = "${fmt(site.socPct)} %"
        powerValue.text = "BESS\n${fmt(site.bessPowerKw)}"
        gridValue.text = fmt(site.gridPowerKw)
        energyValue.text = fmt(site.remainingKwh)
        voltageValue.text = fmt(site.totalVoltageV)
        // Cell readings are shown raw in max, min, delta order, with no unit conversion.
        cellValue.text = "Cell\n${site.cellMaxMv}/${site.cellMinMv}/${site.cellDeltaMv}"
        updateFinance(site.finance)
        alertsText.text = buildAlertText(site)
        lastUpdateText.text = site.updatedAt.ifBlank { "--" }
    }

    /**
     * A null finance object gives blank figures through fmtVnd(null), while each label stays in
     * place.
     */
    private fun updateFinance(finance: CloudFinance?) {
        financeRevenueText.text = financeLine(
            label = "Doanh thu",
            today = finance?.revenueTodayVnd,
            month = finance?.monthRevenueVnd,
            total = finance?.totalRevenueVnd
        )
        financeCostText.text = financeLine(
            label = "",
            today = finance?.chargeCostTodayVnd,
            month = finance?.monthChargeCostVnd,
            total = finance?.totalChargeCostVnd
        )
        financeProfitText.text = financeLine(
            label = "",
            today = finance?.netProfitTodayVnd,
            month = finance?.monthNetProfitVnd,
            total = finance?.totalNetProfitVnd
        )
    }

    /**
     * Builds two lines: today's figure after the label, then month and total on the second line.
     */
    private fun financeLine(
        label: String,
        today: Double?,
        month: Double?,
        total: Double?
    ): String {
        return "$label${fmtVnd(today)}\n" +
            "Th\u00e1ng ${fmtVnd(month)} | T\u1ed5ng ${fmtVnd(total)}"
    }

    /**
     * When the site has events, this shows the last four in list order, with the level defaulting
     * to INFO and the source used when the message is blank.
     */
    private fun buildAlertText(site: CloudSite): String {
        if (site.events.isNotEmpty()) {
            return site.events.takeLast(4).joinToString("\n") { event ->
                val level = event.level.ifBlank { "INFO" }
                val source = if (event.message.isBlank()) event.source else event.message
                "$level$source"
            }
        }

        // Without events, local checks run in order: offline, alarm count, then a cell delta above
        // 80.
        val alerts = buildList {
            if (!site.online) {
                add("Thi\u1ebft b\u1ecb \u0111ang offline. Ki\u1ec3m tra Internet, ngu\u1ed3n c\u1ea5p v\u00e0 gateway.")
            }
            if (site.alarmCount > 0) {
                add("${site.alarmCount}")
            }
            if (site.cellDeltaMv > 80) {
                add("L\u1ec7ch cell ${site.cellDeltaMv}")
            }
        }
        // Only the first match is shown; for example, an online site with 2 alarms and a delta of
        // 95 shows only the alarm line.
        return alerts.firstOrNull() ?: getString(R.string.no_alerts)
    }

    /**
     * A fresh rounded drawable is built on each call, so the pill background always matches the
     * color passed in.
     */
    private fun setStatus(text: String, color: Int) {
        statusPill.text = text
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 36f
            setColor(color)
        }
        statusPill.background = drawable
    }

    /**
     * Switches views only, without reloading; the WebView stays loaded but hidden, and callers
     * follow with loadSites when fresh data is needed.
     */
    private fun showManager() {
        mode = Mode.MANAGER
        swipeRefresh.isEnabled = true
        nativeDashboard.visibility = View.VISIBLE
        webView.visibility = View.GONE
        supportActionBar?.title = getString(R.string.app_name)
    }

    /**
     * Needs both base URL and token; if either is blank, it opens settings directly, even from a
     * menu or button tap.
     */
    private fun openTechnical() {
        val baseUrl = AppPrefs.getBaseUrl(this)
        val token = AppPrefs.getSessionToken(this)
        if (baseUrl.isBlank() || token.isBlank()) {
            showError(getString(R.string.setup_needed_title), getString(R.string.setup_needed_message))
            openSettings()
            return
        }

        mode = Mode.TECHNICAL
        swipeRefresh.isEnabled = false
        hideError()
        nativeDashboard.visibility = View.GONE
        webView.visibility = View.VISIBLE
        supportActionBar?.title = "${getString(R.string.app_name)} - ${getString(R.string.technical_mode)}"

        // The cookie is set and flushed before loadUrl, so the first page request already carries
        // the session.
        CookieManager.getInstance().setCookie(baseUrl, "bess_session=$token; Path=/")
        CookieManager.getInstance().flush()
        val siteId = selectedSite?.siteId ?: ""
        // With a selected site, its id is URL-encoded into the devices path, so an id with a space
        // becomes a plus sign; with no site, the root page with view=devices is loaded.
        val targetUrl = if (siteId.isBlank()) {
            "$baseUrl/?view=devices"
        } else {
            "$baseUrl/devices?view=devices&site_id=${URLEncoder.encode(siteId, "UTF-8")}&open_native=1"
        }
        webView.loadUrl(targetUrl)
    }

    private fun checkAppVersionInBackground() {
        // Runs at most once per instance, and a failed check is ignored because only onSuccess is
        // handled.
        if (versionCheckDone || !AppPrefs.isReady(this)) {
            return
        }
        versionCheckDone = true
        val baseUrl = AppPrefs.getBaseUrl(this)
        Thread {
            val result = runCatching { CloudClient.mobileAppVersion(baseUrl) }
            runOnUiThread {
                result.onSuccess { version ->
                    val needsUpdate = BuildConfig.VERSION_CODE < version.latestVersionCode ||
                        BuildConfig.VERSION_CODE < version.minimumSupportedVersionCode
                    if (needsUpdate) {
                        showAppUpdateDialog(version)
                    }
                }
            }
        }.start()
    }

    private fun showAppUpdateDialog(version: MobileAppVersion) {
        // When the update is required, there is no negative button and the dialog is not
        // cancelable, leaving the update button as the only choice.
        val mustUpdate = version.forceUpdate || BuildConfig.VERSION_CODE < version.minimumSupportedVersionCode
        // Uses at most three non-blank release notes, one per line.
        val notes = version.releaseNotes.filter { it.isNotBlank() }.take(3).joinToString("\n")
        val message = buildString {
            append("Ban dang dung ")
            append(BuildConfig.VERSION_NAME)
            append("")
            append(version.latestVersionName.ifBlank { version.latestVersionCode.toString() })
            if (notes.isNotBlank()) {
                append("\n\n")
                append(notes)
            }
        }

        val builder = AlertDialog.Builder(this)
            .setTitle("Cap nhat ung dung")
            .setMessage(message)
            .setPositiveButton("Cap nhat") { _, _ ->
                openExternal(resolveDownloadUri(version.downloadUrl))
            }
        if (!mustUpdate) {
            builder.setNegativeButton("De sau", null)
        }
        builder.create().apply {
            setCancelable(!mustUpdate)
            show()
        }
    }

    /**
     * Absolute http or https URLs are kept as they are; anything else is treated as a path on the
     * base URL, with a leading slash added, so apk/app.apk becomes the base followed by
     * /apk/app.apk.
     */
    private fun resolveDownloadUri(downloadUrl: String): Uri {
        val cleanUrl = downloadUrl.trim()
        if (cleanUrl.startsWith("http://", ignoreCase = true) || cleanUrl.startsWith("https://", ignoreCase = true)) {
            return Uri.parse(cleanUrl)
        }
        val path = if (cleanUrl.startsWith("/")) cleanUrl else "/$cleanUrl"
        return Uri.parse(AppPrefs.getBaseUrl(this) + path)
    }

    /**
     * Shows the panel above the current content, stops the refresh and progress indicators, and
     * swaps a blank message for the generic text.
     */
    private fun showError(title: String, message: String) {
        errorPanel.visibility = View.VISIBLE
        errorTitle.text = title
        errorMessage.text = message.ifBlank { getString(R.string.generic_error_message) }
        swipeRefresh.isRefreshing = false
        progressBar.visibility = View.GONE
    }

    private fun hideError() {
        errorPanel.visibility = View.GONE
    }

    private fun currentBaseUrl(): String = AppPrefs.getBaseUrl(this)

    /**
     * Any failure to start the view intent, including having no handler app, ends in a short toast
     * instead of a crash.
     */
    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openSettings() {
        settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
    }

    /**
     * Always US locale with one decimal, so the decimal separator does not depend on device
     * settings.
     */
    private fun fmt(value: Double): String = String.format(Locale.US, "%.1f", value)

    /**
     * Tiers are chosen by absolute value, so losses scale like gains; for example, 2,500,000 gives
     * 2.50 with the middle suffix, 950 gives 950 VND, and null gives an empty string.
     */
    private fun fmtVnd(value: Double?): String {
        if (value == null) {
            return ""
        }
        return when {
            kotlin.math.abs(value) >= 1_000_000_000 -> String.format(Locale.US, "%.2f t\u1ef7", value / 1_000_000_000)
            kotlin.math.abs(value) >= 1_000_000 -> String.format(Locale.US, "%.2f tri\u1ec7u", value / 1_000_000)
            else -> String.format(Locale.US, "%.0f VND", value)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_actions, menu)
        return true
    }

    /**
     * Refresh follows the current mode; home returns to manager mode and reloads quietly;
     * open-in-browser uses the current page in technical mode, otherwise the base URL, and opens
     * settings when that is blank.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                if (mode == Mode.TECHNICAL) {
                    webView.reload()
                } else {
                    loadSites(showBusy = true)
                }
                true
            }
            R.id.action_home -> {
                showManager()
                loadSites(showBusy = false)
                true
            }
            R.id.action_open_browser -> {
                val url = if (mode == Mode.TECHNICAL) webView.url ?: currentBaseUrl() else currentBaseUrl()
                if (url.isBlank()) {
                    openSettings()
                } else {
                    openExternal(Uri.parse(url))
                }
                true
            }
            R.id.action_settings -> {
                openSettings()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Stops polling, answers any pending file request with null, and destroys the WebView before
     * the activity itself is torn down.
     */
    override fun onDestroy() {
        pollHandler.removeCallbacksAndMessages(null)
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        webView.destroy()
        super.onDestroy()
    }
}
