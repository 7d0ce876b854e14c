/*
 * Checks that DtsConfiguration reads from the static configMap, which every instance shares,
 * falling back to defaults for absent keys, and that AssembledMonitor.addNotifier appends a
 * notifier carrying both ids.
 */
package com.alibaba.dts.common.domain;

import com.alibaba.dts.common.domain.store.assemble.AssembledMonitor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DtsConfigurationTest {

    @Test
    void readsTheSharedMapWithDefaults() {
        // configMap is static, so these entries stay for any later test in the JVM.
        DtsConfiguration.configMap.put("list", " a, b ");
        DtsConfiguration.configMap.put("int", "7");
        DtsConfiguration.configMap.put("long", "8000000000");
        DtsConfiguration.configMap.put("null", null);
        DtsConfiguration configuration = new DtsConfiguration();
        // The expected array shows the outer spaces trimmed before the split on commas, while the
        // space after the comma stays.
        assertArrayEquals(new String[]{"a", " b"}, configuration.getStringArray("list"));
        // An absent key gives an empty array, not null.
        assertArrayEquals(new String[0], configuration.getStringArray("none"));
        assertEquals(7, configuration.getInt("int", 1));
        assertEquals(1, configuration.getInt("none", 1));
        assertEquals(8000000000L, configuration.getLong("long", 1L));
        assertEquals("d", configuration.getString("none", "d"));
        // A key mapped to null returns null, so the default applies only to absent keys.
        assertNull(configuration.getString("null", "d"));
        // Without a default, an absent key throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> configuration.getInt("none"));
    }

    @Test
    void monitorAddsNotifiers() {
        AssembledMonitor monitor = new AssembledMonitor();
        monitor.addNotifier("m1", "w1");
        assertEquals(1, monitor.getNotifiers().size());
        assertEquals("m1", monitor.getNotifiers().get(0).getMobileId());
        assertEquals("w1", monitor.getNotifiers().get(0).getWwId());
    }
}
