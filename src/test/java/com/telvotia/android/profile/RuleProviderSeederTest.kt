/*
 * Checks that seedForCommit writes one placeholder per distinct rule-provider path under
 * pending/<uuid>/providers, whatever the quoting or leading ./. Files already present are kept.
 * Nothing is written for the ../ path or the .png path.
 */
package com.telvotia.android.profile

import com.telvotia.android.AppTest
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleProviderSeederTest : AppTest() {

    @Test
    fun seedsOnePlaceholderPerProviderPath() {
        val context = app
        val uuid = UUID.randomUUID()
        val providers = File(context.filesDir, "pending/$uuid/providers")
        // A file that already exists must keep its own content.
        File(providers, "kept.yaml").apply { parentFile!!.mkdirs(); writeText("mine") }
        val config = """
            rule-providers:
              ads:
                path: "./rules/ads.yaml"
              ads-again:
                path: ./rules/ads.yaml
              cn:
                path: 'geo/cn.mrs'
              kept:
                path: kept.yaml
              escape:
                path: ../../escape.txt
              image:
                path: ./icons/logo.png
        """.trimIndent()
        RuleProviderSeeder.seedForCommit(context, uuid, config)

        val seeded = providers.walk().filter { it.isFile }.map { it.relativeTo(providers).path }.toSortedSet()
        assertEquals(sortedSetOf("geo/cn.mrs", "kept.yaml", "rules/ads.yaml"), seeded)
        assertEquals("mine", File(providers, "kept.yaml").readText())
        // New placeholders are stamped with modification time 1.
        assertEquals(1L, File(providers, "rules/ads.yaml").lastModified())
        assertEquals(true, File(providers, "geo/cn.mrs").readText().startsWith("payload:"))
        // The ../../ path would resolve into pending/<uuid>; nothing may appear there.
        assertFalse(File(context.filesDir, "pending/$uuid/escape.txt").exists())
    }
}
