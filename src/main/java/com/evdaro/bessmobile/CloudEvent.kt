/*
 * Holds one site event: level, source, message and timestamp text.
 */
package com.evdaro.bessmobile

data class CloudEvent(val level: String, val source: String, val message: String, val ts: String)
