/*
 * Writes config values with write and waits with await until the static switches DayStressSwitch,
 * InterceptGlobalSwitch, RationControl, ShadowTbapi and SplitEnvUtil, plus the DiamondUtil keys,
 * have taken them. It then writes new values and waits for each switch to follow. The second test
 * sets a known state and checks that a non-numeric or blank update keeps the last value. Values
 * are written before anything waits on them, because an earlier test may already have loaded the
 * classes.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.tmq.common.util.DiamondUtil;
import org.junit.jupiter.api.Test;

import static com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles.await;
import static com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles.write;
import static org.junit.jupiter.api.Assertions.*;

class ConfigSwitchesTest {

    @Test
    void switchesTakeTheFileAndFollowItsChanges() throws Exception {
        write("DEFAULT_GROUP", DayStressSwitch.DATA_ID, "1");
        // The surrounding spaces do not stop this from counting as enabled.
        write("DEFAULT_GROUP", InterceptGlobalSwitch.DATA_ID, " 1 ");
        // Only "a:30" survives: "b" has no ratio and "c:x" has no number, as the checks below
        // confirm.
        write("fulllinkstresstesting", "ratio-control", "a:30;b;c:x");
        // The trailing space is trimmed off the stored URL.
        write("shadowtbapi", "com.taobao.csp.shadowtbapi.url", "http://localhost:1/gw ");
        write("DEFAULT_GROUP", "com.taobao.moses.env_yace", "1");
        write("DEFAULT_GROUP", "tmq.flag", "true");
        write("DEFAULT_GROUP", "tmq.name", "first");
        // With the yace environment on, these properties make needIntercept true and
        // needStartMetaq false.
        System.setProperty("interceptionAllowed_yace", "1");
        System.setProperty("unStartMetaq_yace", "1");
        DiamondUtil.addListener("tmq.flag");
        DiamondUtil.addListener("tmq.name");
        // a key with no config yet is listened to all the same
        String later = "tmq.later." + System.nanoTime();
        DiamondUtil.addListener(later);
        assertNull(DiamondUtil.getStringVal(later));
        // the classes may have been loaded by an earlier test: then their listeners bring the values
        await(() -> DayStressSwitch.SWITCH_VALUE == 1 && InterceptGlobalSwitch.globalEnable()
                && RationControl.RATIO_CONTROL.containsKey("a") && SplitEnvUtil.isYaceEnv()
                && ShadowTbapi.URL_VALUE.endsWith(":1/gw"));

        assertEquals("[a]", RationControl.RATIO_CONTROL.keySet().toString());
        assertEquals(30, RationControl.RATIO_CONTROL.get("a").getRatio());
        assertEquals("http://localhost:1/gw", ShadowTbapi.URL_VALUE);
        assertTrue(SplitEnvUtil.isYaceEnv());
        assertTrue(SplitEnvUtil.needIntercept());
        assertFalse(SplitEnvUtil.needStartMetaq());
        assertTrue(SplitEnvUtil.needStartDTS());
        assertFalse(SplitEnvUtil.needStartDtsOnlyByEnv());
        assertTrue(DiamondUtil.getBooleanVal("tmq.flag"));
        assertEquals("first", DiamondUtil.getStringVal("tmq.name"));

        // A second round of writes flips every switch.
        write("DEFAULT_GROUP", DayStressSwitch.DATA_ID, "0");
        write("DEFAULT_GROUP", InterceptGlobalSwitch.DATA_ID, "2");
        write("fulllinkstresstesting", "ratio-control", "b:5");
        write("shadowtbapi", "com.taobao.csp.shadowtbapi.url", "http://localhost:2/gw");
        write("DEFAULT_GROUP", "com.taobao.moses.env_yace", "0");
        write("DEFAULT_GROUP", "tmq.flag", "false");
        write("DEFAULT_GROUP", "tmq.name", "second");
        write("DEFAULT_GROUP", later, "true");
        await(() -> DayStressSwitch.SWITCH_VALUE == 0 && !InterceptGlobalSwitch.globalEnable()
                && RationControl.RATIO_CONTROL.containsKey("b") && ShadowTbapi.URL_VALUE.endsWith(":2/gw")
                && !SplitEnvUtil.isYaceEnv() && !DiamondUtil.getBooleanVal("tmq.flag")
                && "second".equals(DiamondUtil.getStringVal("tmq.name")) && DiamondUtil.getBooleanVal(later));
        // With the yace environment off, interception stops, Metaq starts and
        // needStartDtsOnlyByEnv turns true.
        assertFalse(SplitEnvUtil.needIntercept());
        assertTrue(SplitEnvUtil.needStartMetaq());
        assertTrue(SplitEnvUtil.needStartDtsOnlyByEnv());
    }

    @Test
    void blankOrBadUpdatesKeepTheLastValue() throws Exception {
        // A known starting state, since values may be left over from the other test.
        write("DEFAULT_GROUP", DayStressSwitch.DATA_ID, "1");
        write("fulllinkstresstesting", "ratio-control", "k:40");
        write("DEFAULT_GROUP", "com.taobao.moses.env_yace", "1");
        await(() -> DayStressSwitch.SWITCH_VALUE == 1 && RationControl.RATIO_CONTROL.containsKey("k")
                && SplitEnvUtil.isYaceEnv());

        // A non-numeric switch value and a blank ratio string must both be ignored. They are
        // checked only after the env_yace writes that follow have been seen.
        write("DEFAULT_GROUP", DayStressSwitch.DATA_ID, "x");
        write("fulllinkstresstesting", "ratio-control", "  ");
        // the listener trims as the start does: "1" with a line end enables
        write("DEFAULT_GROUP", "com.taobao.moses.env_yace", "0");
        await(() -> !SplitEnvUtil.isYaceEnv());
        // A trailing line end still enables.
        write("DEFAULT_GROUP", "com.taobao.moses.env_yace", "1\n");
        await(SplitEnvUtil::isYaceEnv);
        assertEquals(1, DayStressSwitch.SWITCH_VALUE);
        assertTrue(RationControl.RATIO_CONTROL.containsKey("k"));
    }
}
