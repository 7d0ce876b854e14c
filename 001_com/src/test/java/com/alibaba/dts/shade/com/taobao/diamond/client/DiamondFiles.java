/*
 * Writes config files into the group folders under the diamond.dir system property, then polls
 * until a condition that the new config should bring about holds.
 */
package com.alibaba.dts.shade.com.taobao.diamond.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper: writes configs into the folder that diamond.dir names (set by the surefire config). */
public class DiamondFiles {

    public static void write(String group, String dataId, String content) throws Exception {
        Path dir = Files.createDirectories(Paths.get(System.getProperty("diamond.dir"), group));
        Path tmp = Files.write(dir.resolve(dataId + ".tmp"), content.getBytes(StandardCharsets.UTF_8));
        // Writing to a ".tmp" file first and then moving it atomically over the target means a
        // watcher never reads a half-written config.
        Files.move(tmp, dir.resolve(dataId), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for at most 5 s; the final check runs the condition once more, so a
        // condition that becomes true right at the deadline still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "not reached within 5 s");
    }
}
