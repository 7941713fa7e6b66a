package com.evdaro.bessmobile

import org.json.JSONObject

private fun JSONObject.s(key: String, fallback: String = ""): String = optString(key, fallback) ?: ""
private fun JSONObject.d(key: String): Double = optDouble(key, 0.0)
private fun JSONObject.i(key: String): Int = optInt(key, 0)
/**
 * Returns null when the key is absent, JSON null, non-numeric, NaN or infinite. d and i return 0
 * instead.
 */
private fun JSONObject.nd(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key, Double.NaN).takeIf { !it.isInfinite() && !it.isNaN() } else null
