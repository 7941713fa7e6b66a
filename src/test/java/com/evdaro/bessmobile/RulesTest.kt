/*
 * Plain JUnit tests, run without Robolectric, of rules in AppPrefs and CloudClient against a
 * StubServer. They cover how a typed address becomes a base URL, how finance figures are found
 * under varied keys, when a site counts as a fault, how resolveBaseUrl treats HTTPS and redirects,
 * and how an HTTP error surfaces.
 */
package com.evdaro.bessmobile

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val stub = StubServer()

    @After
    fun stop() = stub.server.stop()

    /**
     * Each call to this helper signs in again as the platform admin and builds a client on the new
     * token.
     */
    private fun adminClient() = CloudClient(stub.url, CloudClient.login(stub.url, "platform-admin", "PASSWORD_PLACEHOLDER").token)

    @Test
    fun sanitizeUrlChoosesTheSchemeAndTidies() {
        assertEquals("http://localhost:8700", AppPrefs.sanitizeUrl(" localhost:8700/ "))
        assertEquals("http://172.20.0.5", AppPrefs.sanitizeUrl("172.20.0.5"))
        assertEquals("https://172.32.0.5", AppPrefs.sanitizeUrl("172.32.0.5"))
        assertEquals("http://portal.example:8443", AppPrefs.sanitizeUrl("portal.example:8443"))
        assertEquals("https://portal.example:443", AppPrefs.sanitizeUrl("portal.example:443"))
        assertEquals("https://www.bess-controller.example", AppPrefs.sanitizeUrl("WWW.bess-controler.example"))
        assertEquals("https://portal.example/app", AppPrefs.sanitizeUrl("//portal.example/app//"))
        assertEquals("HTTP://portal.example", AppPrefs.sanitizeUrl("HTTP://portal.example/"))
    }

    @Test
    fun financeTakesTheFirstNumberUnderAnyKnownKey() {
        // A key with odd case and separators must still match. The null and "NaN" values are
        // skipped, so the month and total figures come from economics and from
        // meta.revenue_summary instead.
        stub.edit {
            val site = stub.site(this, 0)
            site.getJSONObject("summary").put("finance", JSONObject("""{"Revenue-Today_VND": 1500, "month_revenue_vnd": null, "total_revenue_vnd": "NaN"}"""))
            site.put("economics", JSONObject("""{"MonthlyRevenueVnd": 7}"""))
            site.put("meta", JSONObject("""{"revenue_summary": {"lifetime_revenue_vnd": 9}}"""))
        }
        val finance = adminClient().getSite("hn-01").finance
        assertEquals(1500.0, finance.revenueTodayVnd!!, 0.0)
        assertEquals(7.0, finance.monthRevenueVnd!!, 0.0)
        assertEquals(9.0, finance.totalRevenueVnd!!, 0.0)
        assertNull(finance.chargeCostTodayVnd)
    }

    @Test
    fun siteIsFaultWhenOfflineAlarmedOrFlaggedInAnyCase() {
        // In the shipped data the first site is healthy and the other two are faults. An
        // upper-case FAULT status must count as a fault as well.
        assertEquals(listOf(false, true, true), adminClient().listSites().map { it.isFault })
        stub.edit { stub.site(this, 0).getJSONObject("summary").put("status", "FAULT") }
        assertTrue(adminClient().getSite("hn-01").isFault)
    }

    @Test
    fun resolveBaseUrlKeepsHttpsAndFollowsARedirect() {
        // The stub speaks plain HTTP only, so the https form cannot be reached and resolveBaseUrl
        // must throw.
        assertThrows(IllegalStateException::class.java) { CloudClient.resolveBaseUrl(stub.url.replace("http:", "https:")) }
        // This second server answers / with a 302 to the stub and gives 404 for any other path.
        // The redirect target is expected back without its trailing slash.
        val redirect = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        redirect.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/") exchange.responseHeaders.set("Location", stub.url + "/")
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/") 302 else 404, -1)
            exchange.close()
        }
        redirect.start()
        try {
            assertEquals(stub.url, CloudClient.resolveBaseUrl("http://127.0.0.1:${redirect.address.port}"))
        } finally {
            redirect.stop(0)
        }
    }

    @Test
    fun requestFailsWithTheHttpCode() {
        // A token unknown to the server gets a 401, which surfaces as an IllegalStateException
        // whose message starts with the code.
        val error = assertThrows(IllegalStateException::class.java) { CloudClient(stub.url, "expired").listSites() }
        assertTrue(error.message!!.startsWith("HTTP 401: "))
    }
}
