/*
 * Immutable record of one site's identity, connection flags, battery, grid and temperature
 * readings, finance data and events, with one derived fault flag.
 */
package com.evdaro.bessmobile

/**
 * Finance and events have defaults, so callers may omit them.
 */
data class CloudSite(
    val siteId: String,
    val siteName: String,
    val ownerName: String,
    val deviceType: String,
    val deviceId: String,
    val registrationCode: String,
    val lanIp: String,
    val online: Boolean,
    val commandable: Boolean,
    val status: String,
    val liveLabel: String,
    val updatedAt: String,
    val socPct: Double,
    val totalVoltageV: Double,
    val totalCurrentA: Double,
    val cellMaxMv: Int,
    val cellMinMv: Int,
    val cellDeltaMv: Int,
    val gridPowerKw: Double,
    val loadPowerKw: Double,
    val bessPowerKw: Double,
    val alarmCount: Int,
    val gridVoltageV: Double,
    val gridCurrentA: Double,
    val gridFrequencyHz: Double,
    val maxTempC: Double,
    val remainingKwh: Double,
    val finance: CloudFinance = CloudFinance(),
    val events: List<CloudEvent> = emptyList(),
) {
    /**
     * Any one condition suffices: for example, alarmCount 0, status "Normal" and online false
     * still yields true.
     */
    val isFault: Boolean
        get() = alarmCount > 0 || status.equals("fault", ignoreCase = true) || !online
}
