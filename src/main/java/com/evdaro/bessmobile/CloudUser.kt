/*
 * Immutable record holding a user's identifiers, display name, role and token.
 */
package com.evdaro.bessmobile

data class CloudUser(
    val userId: String,
    val username: String,
    val displayName: String,
    val role: String,
    val token: String,
)
