package com.telvotia.android

object TelvoTiaConfig {
    /** Portal base URLs, tried in order; the host sets them before the first login. */
    @Volatile
    var apiUrls: List<String> = emptyList()

    /** This client's version, "major.minor.patch", checked against the portal's minVersion. */
    const val clientVersion = "1.0.0"
}
