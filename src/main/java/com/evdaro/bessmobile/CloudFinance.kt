package com.evdaro.bessmobile

/**
 * Every figure is in VND and null when the server sent none of its keys.
 */
data class CloudFinance(
    val revenueTodayVnd: Double? = null,
    val avgRevenueDayVnd: Double? = null,
    val monthRevenueVnd: Double? = null,
    val totalRevenueVnd: Double? = null,
    val chargeCostTodayVnd: Double? = null,
    val avgChargeCostDayVnd: Double? = null,
    val monthChargeCostVnd: Double? = null,
    val totalChargeCostVnd: Double? = null,
    val netProfitTodayVnd: Double? = null,
    val avgNetProfitDayVnd: Double? = null,
    val monthNetProfitVnd: Double? = null,
    val totalNetProfitVnd: Double? = null,
)
