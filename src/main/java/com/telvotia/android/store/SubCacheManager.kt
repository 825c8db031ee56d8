package com.telvotia.android.store

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.telvotia.android.api.CachedData
import java.io.File
import kotlinx.serialization.json.Json

/** The subscriptions of the last login, kept in memory and in an encrypted file. */
class SubCacheManager(val context: Context) {

    companion object {
        /** A cache is worth keeping when some package has nodes. */
        fun isValid(data: CachedData): Boolean = data.packages.any { it.summary.nodeCount > 0 }
    }

    val cacheFile = File(context.filesDir, "telvotia_cache.bin")

    val masterKey: MasterKey by lazy {
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    }

    val json = Json { ignoreUnknownKeys = true }

    @Volatile
    var memCache: CachedData? = null

    /** The cached data, or null when there is none or it cannot be read. */
    fun load(): CachedData? = memCache ?: synchronized(this) {
        memCache ?: try {
            if (!cacheFile.exists()) return null
            val text = EncryptedFile.Builder(
                context, cacheFile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
            ).build().openFileInput().use { it.readBytes().toString(Charsets.UTF_8) }
            json.decodeFromString(CachedData.serializer(), text).also { memCache = it }
        } catch (t: Throwable) {
            Log.w("TelvoTia.Cache", "load failed: ${t.javaClass.simpleName}")
            null
        }
    }
}
