/*
 * Builds the app's credential store, API client, subscription cache, profile importer and local
 * server once in onCreate, passing the store and cache into the importer and server. It then
 * starts the server and publishes the instance through sInstance.
 */
package com.telvotia.android

import android.app.Application
import android.util.Log
import com.telvotia.android.api.ApiClient
import com.telvotia.android.profile.ProfileImporter
import com.telvotia.android.server.LocalServer
import com.telvotia.android.store.CredentialStore
import com.telvotia.android.store.SubCacheManager

/** The application: builds the module's parts once and starts the local subscription server. */
class TelvoTia : Application() {

    companion object {
        @Volatile
        var sInstance: TelvoTia? = null
            private set
    }

    lateinit var credentialStore: CredentialStore
    lateinit var api: ApiClient
    lateinit var cacheManager: SubCacheManager
    lateinit var profileImporter: ProfileImporter
    lateinit var localServer: LocalServer

    override fun onCreate() {
        super.onCreate()
        credentialStore = CredentialStore(this)
        api = ApiClient()
        cacheManager = SubCacheManager(this)
        profileImporter = ProfileImporter(this, credentialStore)
        localServer = LocalServer(cacheManager, credentialStore)
        // A start failure is logged and swallowed so the app still comes up; running is then left
        // unset here, and tests read it to tell whether the server is up.
        try {
            localServer.start()
            localServer.running = true
        } catch (t: Throwable) {
            Log.w("TelvoTia", "local server failed to start: ${t.message}")
        }
        sInstance = this
    }
}
