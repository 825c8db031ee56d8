package com.telvotia.android.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes; cachedAt is zero then.
 */
@Serializable
data class CachedData(
    val name: String = "",
    val email: String = "",
    val packages: List<CachedPackage> = emptyList(),
    val cachedAt: Long = 0,
    val minVersion: String = "",
    val downloadUrl: String = ""
)
