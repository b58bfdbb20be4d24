package com.nordetia.soulshards;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test that runs the plugin in the Bukkit stand-in, in a new folder, and stops the server afterwards.
 */
abstract class ServerTest {
    @TempDir
    Path dir;
    TestServer ts;

    @AfterEach
    void stop() {
        // Only the last server started is stopped here; tests that start several stop the earlier
        // ones themselves.
        ts.stop();
    }
}
