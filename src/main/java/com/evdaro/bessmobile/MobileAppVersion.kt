/*
 * Holds the app version on offer for one platform, with its update and download details.
 */
package com.evdaro.bessmobile

data class MobileAppVersion(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minimumSupportedVersionCode: Int,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val releaseNotes: List<String>,
)
