/*
 * Robolectric tests that drive MainActivity against a StubServer over real HTTP. Each test signs
 * in, or saves a session in AppPrefs, launches the activity, and then uses waitFor until the
 * background requests have filled the screen. The tests cover: first start with no session, the
 * formatted dashboard for a saved site, switching sites, the timed refresh, a failing server and
 * retry, the web console with its session cookie and back handling, the options menu, and the
 * update dialog.
 */
package com.evdaro.bessmobile

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub on its own
     * temporary copy of the data file, and changes made with stub.edit never reach another test.
     */
    private val stub = StubServer()

    @After
    fun stop() = stub.server.stop()

    /**
     * setup() takes the activity through create, start and resume. Results of its background
     * requests still have to be awaited with waitFor.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the title names the expected site and the last-update text is non-blank, then
     * returns the same activity so calls can be chained.
     */
    private fun MainActivity.loaded(title: String): MainActivity = apply { waitFor { text(R.id.siteTitle) == title && text(R.id.lastUpdateText).isNotBlank() } }

    /**
     * Robolectric keeps the latest dialog that was created. Polling until that dialog is showing
     * lets the version check finish in the background first.
     */
    private fun updateDialog(): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun startWithoutSessionAsksForSetup() {
        val main = launch()
        // With no session the error panel shows the setup title, and SettingsActivity is also
        // started; the test reads that from the shadow's next started intent.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.errorPanel).visibility)
        assertEquals(app.getString(R.string.setup_needed_title), main.text(R.id.errorTitle))
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun dashboardShowsTheSavedSite() {
        stub.signIn(app)
        // Saving dn-02 before launch checks that the saved choice decides both the spinner
        // position (index 1 of the 3 sites) and the data shown.
        AppPrefs.saveSelectedSiteId(app, "dn-02")
        val main = launch().loaded("Trạm Đà Nẵng")
        assertEquals(3, main.findViewById<Spinner>(R.id.siteSpinner).count)
        assertEquals(1, main.findViewById<Spinner>(R.id.siteSpinner).selectedItemPosition)
        assertEquals("Năng lượng Miền TrungBESSBESS-DN-0002192.168.20.15REG-DN02", main.text(R.id.siteSubtitle))
        assertEquals(app.getString(R.string.status_fault), main.text(R.id.statusPill))
        assertEquals("41.0 %", main.text(R.id.socValue))
        // These expected strings fix the formatting: SoC has one decimal and a spaced percent
        // sign, power keeps its sign with one decimal, and the cell figures are joined by slashes.
        assertEquals("BESS\n-38.6", main.text(R.id.powerValue))
        assertEquals("-8.4", main.text(R.id.gridValue))
        assertEquals("86.1", main.text(R.id.energyValue))
        assertEquals("702.6", main.text(R.id.voltageValue))
        assertEquals("Cell\n3390/3275/115", main.text(R.id.cellValue))
        assertEquals("Doanh thu2.15 tỷ\nTháng 38.50 tỷ | Tổng 412.00 tỷ", main.text(R.id.financeRevenueText))
        assertEquals("950.00 triệu\nTháng 17.20 tỷ | Tổng 188.00 tỷ", main.text(R.id.financeCostText))
        assertEquals("1.20 tỷ\nTháng 21.30 tỷ | Tổng 224.00 tỷ", main.text(R.id.financeProfitText))
        assertEquals("WARNLệch điện áp cell 115 mV\nALARMNhiệt độ tủ PCS cao 44.8 °C", main.text(R.id.alertsText))
        assertEquals("2026-12-17 09:14:40", main.text(R.id.lastUpdateText))
        // The energy flow view is given the loaded site as well, which is checked through its SoC.
        assertEquals(41.0, main.findViewById<EnergyFlowView>(R.id.energyFlowView).site!!.socPct, 0.0)
    }

    @Test
    fun pickingAnotherSiteSavesAndLoadsIt() {
        stub.signIn(app)
        val main = launch().loaded("Trạm Hà Nội")
        // setSelection(2) picks the third site. The activity saves that site's id and loads it,
        // and loaded() waits for the load to finish.
        main.findViewById<Spinner>(R.id.siteSpinner).setSelection(2)
        main.loaded("Trạm TP.HCM")
        assertEquals("hcm-03", AppPrefs.getSelectedSiteId(app))
        assertEquals(app.getString(R.string.status_offline), main.text(R.id.statusPill))
        // An offline site shows the offline status and a fixed hint in place of its alert list.
        assertEquals("Thiết bị đang offline. Kiểm tra Internet, nguồn cấp và gateway.", main.text(R.id.alertsText))
        // The money format depends on size: 0 and 640000 stay as whole VND, while 5.30 carries two
        // decimals and a unit word.
        assertEquals("Doanh thu0 VND\nTháng 640000 VND | Tổng 5.30 triệu", main.text(R.id.financeRevenueText))
    }

    @Test
    fun refreshReloadsOnTheButtonAndEveryTenSeconds() {
        stub.signIn(app)
        val main = launch().loaded("Trạm Hà Nội")
        // stub.edit rewrites the data file. CloudServer reads that file again on every request, so
        // the next load returns the new SoC.
        stub.edit { stub.site(this, 0).getJSONObject("summary").put("soc_pct", 80) }
        main.findViewById<View>(R.id.refreshNativeButton).performClick()
        waitFor { main.text(R.id.socValue) == "80.0 %" }
        stub.edit { stub.site(this, 0).getJSONObject("summary").put("soc_pct", 81) }
        // Advancing the main looper's clock by ten seconds runs the scheduled refresh with no
        // click. The value 81 can only appear if that timer fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor { main.text(R.id.socValue) == "81.0 %" }
    }

    @Test
    fun failingServerShowsTheReasonAndRetries() {
        // A token the server never issued makes the first load fail with HTTP 401, and the error
        // panel must show that code.
        AppPrefs.saveSession(app, stub.url, "expired", "u-2", "operator", "An", "manager")
        val main = launch()
        waitFor { main.findViewById<View>(R.id.errorPanel).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.cannot_connect_title), main.text(R.id.errorTitle))
        assertTrue(main.text(R.id.errorMessage).contains("HTTP 401"))

        // Signing in saves a token the server knows, so the retry succeeds and the error panel is
        // hidden again.
        stub.signIn(app)
        main.findViewById<View>(R.id.retryButton).performClick()
        main.loaded("Trạm Hà Nội")
        assertEquals(View.GONE, main.findViewById<View>(R.id.errorPanel).visibility)
        main.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun technicalModeOpensTheConsoleWithTheSessionCookie() {
        stub.signIn(app)
        AppPrefs.saveSelectedSiteId(app, "dn-02")
        val main = launch().loaded("Trạm Đà Nẵng")
        main.findViewById<View>(R.id.openTechnicalButton).performClick()
        val web = main.findViewById<WebView>(R.id.webView)
        // The console URL carries the site id and an open_native flag. The token is set as the
        // bess_session cookie for the server's origin, and the stub reads exactly that cookie to
        // sign in the web pages.
        assertEquals("${stub.url}/devices?view=devices&site_id=dn-02&open_native=1", shadowOf(web).lastLoadedUrl)
        assertEquals("bess_session=${AppPrefs.getSessionToken(app)}", CookieManager.getInstance().getCookie(stub.url))

        // Back first goes back inside the WebView while it can. Only when it cannot does back
        // close the console and show the native dashboard again.
        shadowOf(web).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(View.VISIBLE, web.visibility)
        shadowOf(web).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nativeDashboard).visibility)
    }

    @Test
    fun menuOpensBrowserSettingsAndHome() {
        stub.signIn(app)
        val main = launch().loaded("Trạm Hà Nội")
        // Open in browser sends an ACTION_VIEW intent whose data is the server URL itself.
        shadowOf(main).clickMenuItem(R.id.action_open_browser)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(stub.url, view.dataString)
        shadowOf(main).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The console is opened first so that action_home has a view to leave.
        main.findViewById<View>(R.id.openTechnicalButton).performClick()
        shadowOf(main).clickMenuItem(R.id.action_home)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nativeDashboard).visibility)
    }

    @Test
    fun newerVersionOffersAnUpdateThatAForcedOneRequires() {
        stub.signIn(app)
        val main = launch()
        val offer = updateDialog()
        // The message ends with the release notes joined by newlines. An update that is not forced
        // keeps its negative button, so the user can dismiss it.
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.endsWith("Sửa lỗi làm mới danh sách trạm\nCảnh báo lệch cell chính xác hơn"))
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle() lets the work started by the click finish before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${stub.url}/downloads/bess-mobile-1.0.12.apk", shadowOf(main).nextStartedActivity.dataString)

        // With force_update set, a fresh launch shows a new dialog that has no negative button and
        // cannot be cancelled.
        stub.edit { getJSONObject("app_versions").getJSONObject("android").put("force_update", true) }
        launch()
        val forced = updateDialog()
        assertFalse(forced === offer)
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(forced as Dialog).isCancelable)
    }
}
