/*
 * Scans config text for rule-provider path entries and writes a small placeholder rule file for
 * each distinct path under the pending providers directory of the given id. Files that already
 * exist are left alone, and paths resolving outside that directory are skipped. A failure on one
 * file is logged without stopping the rest.
 */
package com.telvotia.android.profile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import kotlin.io.CloseableKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/**
 * Creates placeholder files under {@code pending/<uuid>/providers/} for every
 * rule-provider {@code path:} found in a config, skipping files that already exist.
 */
public abstract class RuleProviderSeeder {
    private static final String TAG = "TelvoTia.Seeder";

    /** Minimal rule payload written into each placeholder file. */
    private static final String SENTINEL_PAYLOAD = "payload:\n  - \"DOMAIN,placeholder.rules.example\"\n";

    /**
     * Multiline, so each line is tested alone; for the line path: "./rules/ads.yaml" group 1
     * captures rules/ads.yaml, without quotes or a leading ./.
     */
    public static final Regex PATH_REGEX = new Regex(
            "(?m)^\\s*path:\\s*[\"']?(?:\\./)?([^\"'\\s]+\\.(?:yaml|yml|mrs|txt))[\"']?\\s*$"
    );

    public static void seedForCommit(Context context, UUID uuid, String config) {
        File providersDir = new File(context.getFilesDir(), "pending/" + uuid + "/providers");
        int seeded = 0;

        // All matches of PATH_REGEX, mapped to the captured relative path.
        Sequence<MatchResult> matches = PATH_REGEX.findAll(config, 0);
        Sequence<String> paths = SequencesKt.map(matches, match -> match.getGroupValues().get(1));

        // Collecting into a set means a path listed twice is written once.
        for (String rel : SequencesKt.toSet(paths)) {
            File target = new File(providersDir, rel);
            if (target.exists()) {
                continue;
            }
            try {
                // The trailing separator makes a sibling such as providers2/x fail the prefix
                // test, just as a ../ path does.
                String base = providersDir.getCanonicalPath() + File.separator;
                if (!target.getCanonicalPath().startsWith(base)) {
                    Log.w(TAG, "skipping path outside providers dir: " + rel);
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }

                OutputStream outputStream = new FileOutputStream(target);
                Throwable th = null;
                try {
                    outputStream.write(SENTINEL_PAYLOAD.getBytes(Charsets.UTF_8));
                } catch (Throwable t) {
                    th = t;
                    throw t;
                } finally {
                    // Closes the stream and, if writing failed, attaches any close error to that
                    // failure.
                    CloseableKt.closeFinally(outputStream, th);
                }
                // Sets the modification time to one millisecond after the epoch.
                target.setLastModified(1L);
                seeded++;
            } catch (Throwable t) {
                // Only the exception class name is logged, not its message.
                Log.w(TAG, "seed failed for " + rel + ": " + t.getClass().getSimpleName());
            }
        }

        if (seeded > 0) {
            Log.i(TAG, "seeded " + seeded + " rule-provider placeholder(s) at " + providersDir);
        }
    }
}
