/*
 * Tests crash logging and ZipUtil. An uncaught exception on a new thread must leave exactly one
 * log, holding the stack trace, in the crashlog folder of the external cache. A folder zipped with
 * zipFile must unzip to the same relative paths. An entry whose name climbs out of the target
 * folder must not be written, while later entries still are.
 */
package com.app.devlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.devlib.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /** Job 8: a thread's uncaught exception lands in the crashlog folder with its stack trace. */
    @Test
    public void uncaughtExceptionIsWrittenToCrashlog() throws Exception {
        File dir = new File(App.instance.getExternalCacheDir(), "crashlog");
        Thread t = new Thread(() -> {
            // Nothing catches this, so it reaches the thread's uncaught-exception handling.
            throw new IllegalStateException("boom-8");
        });
        t.start();
        // join returns once the thread has died, and the assertions expect the log file to exist
        // by then.
        t.join();
        File[] logs = dir.listFiles();
        // Exactly one log is expected, so the folder holds nothing else at this point.
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom-8"));
        // The trace must include a frame from this class, so the full stack is written and not
        // only the message.
        assertTrue(text, text.contains("at " + CrashTest.class.getName()));
    }

    /** Job 8: ZipUtil zips a folder and unzips it back; an entry aiming outside the target is skipped. */
    @Test
    public void zipRoundTripAndUnsafeEntry() throws Exception {
        File base = App.instance.getCacheDir();
        File logs = new File(base, "logs/sub");
        logs.mkdirs();
        Files.write(new File(logs.getParentFile(), "a.txt").toPath(), "A".getBytes());
        Files.write(new File(logs, "b.txt").toPath(), "B".getBytes());
        String zip = new File(base, "logs.zip").getPath();
        // Zips the logs folder itself, so entries start with logs/ and the unzip recreates
        // logs/a.txt and logs/sub/b.txt under out.
        ZipUtil.zipFile(new File[]{logs.getParentFile()}, zip);
        File out = new File(base, "out");
        ZipUtil.unzipFile(zip, out.getPath());
        assertArrayEquals("A".getBytes(), Files.readAllBytes(new File(out, "logs/a.txt").toPath()));
        assertArrayEquals("B".getBytes(), Files.readAllBytes(new File(out, "logs/sub/b.txt").toPath()));

        File evil = new File(base, "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
            // This name points one level above the target, which would put it at base/evil.txt.
            // The entry after it shows that unzipping carries on past the skipped one.
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write("x".getBytes());
            z.putNextEntry(new ZipEntry("ok.txt"));
            z.write("ok".getBytes());
        }
        File target = new File(base, "target");
        ZipUtil.unzipFile(evil.getPath(), target.getPath());
        assertFalse(new File(base, "evil.txt").exists());
        assertArrayEquals("ok".getBytes(), Files.readAllBytes(new File(target, "ok.txt").toPath()));
    }
}
