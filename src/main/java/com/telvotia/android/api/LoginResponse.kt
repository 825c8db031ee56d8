package com.telvotia.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every field has a default, so a reply carrying only some keys, such as just an error, still
 * decodes instead of failing.
 */
@Serializable
data class LoginResponse(
    val token: String = "",
    val name: String = "",
    val email: String = "",
    val packages: List<PackageSummary> = emptyList(),
    val subUrls: Map<String, List<String>> = emptyMap(),
    val minVersion: String = "",
    val downloadUrl: String = "",
    val error: String? = null,
    val captchaRequired: Boolean = false,
    // Not part of the wire format; true for any decoded response
    @Transient
    val serverReachable: Boolean = true,
) {
    /** Convenience secondary constructor for the unreachable-server error path */
    constructor(error: String) : this(error = error, serverReachable = false)
}
