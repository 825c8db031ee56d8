/*
 * Serializable package usage and traffic summary; every field defaults, so omitted keys still
 * decode.
 */
package com.telvotia.android.api

import kotlinx.serialization.Serializable

@Serializable
data class PackageSummary(
    val name: String = "",
    val traffic: Long = 0,
    val usage: Long = 0,
    val expire: Long = 0,
    val trafficGB: Double = 0.0,
    val usageGB: Double = 0.0,
    val nodeCount: Int = 0,
)
