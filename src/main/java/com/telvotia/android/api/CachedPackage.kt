/*
 * One CachedData.packages entry; with no defaults, JSON decoding needs all four keys.
 */
package com.telvotia.android.api

import kotlinx.serialization.Serializable

@Serializable
data class CachedPackage(
    val index: Int,
    val summary: PackageSummary,
    val subClash: String,
    val subV2rayN: String
)
