package com.telvotia.android.version

object VersionGate {
    /** Major, minor and patch of "major.minor.patch", or null when [version] does not parse. */
    fun parseVersion(version: String): IntArray? {
        val parts = version.trim().split('.')
        if (parts.size != 3) return null
        return IntArray(3) { parts[it].toIntOrNull()?.takeIf { n -> n >= 0 } ?: return null }
    }
}
