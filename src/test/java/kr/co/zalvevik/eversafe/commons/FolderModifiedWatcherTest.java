/*
 * Starts a FolderModifiedWatcher on a temp folder for the "info" extension and records each
 * callback into a queue as the mode letter and file name. It then checks, in order, one create,
 * one modify and one delete event. Files of other extensions and the file already present at init
 * must produce nothing.
 */
package kr.co.zalvevik.eversafe.commons;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class FolderModifiedWatcherTest {

    @Test
    public void reportsNewChangedAndRemovedFilesOfItsExtension() throws Exception {
        File folder = Files.createTempDirectory("apps").toFile();
        File old = new File(folder, "old.info");
        // old.info exists before init, so it must not be reported as created; the first expected
        // event is for new.info.
        Files.write(old.toPath(), "{}".getBytes());
        // The callback runs on the watcher's thread; the blocking queue hands events to the test
        // thread, where poll waits up to its timeout.
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        FolderModifiedWatcher watcher = new FolderModifiedWatcher();
        watcher.init(folder.getPath(), "info", 1, new FolderModifiedWatcher.OnModifiedCallbackHandler() {
            @Override
            public void onModified(File file, String mode, String folderPath) {
                events.add(mode + " " + file.getName());
            }
        });
        try {
            Files.write(new File(folder, "new.info").toPath(), "{}".getBytes());
            // other.txt has another extension, so it must never appear; the final empty poll
            // checks this.
            Files.write(new File(folder, "other.txt").toPath(), "{}".getBytes());
            assertEquals("c new.info", events.poll(5, TimeUnit.SECONDS));
            Files.write(old.toPath(), "{\"apps\": []}".getBytes());
            assertEquals("m old.info", events.poll(5, TimeUnit.SECONDS));
            assertTrue(old.delete());
            assertEquals("d old.info", events.poll(5, TimeUnit.SECONDS));
            // Two quiet seconds prove no extra or repeated events follow.
            assertNull(events.poll(2, TimeUnit.SECONDS));
        } finally {
            // Stops the watcher even when an assertion fails.
            watcher.cancel();
        }
    }
}
