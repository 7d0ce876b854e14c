/*
 * Classifies the current call and the ids it carries as stress-test or normal traffic. The call's
 * flags are read from EagleEye trace user data: key "t" equal to "1" marks a test flow. Ids at or
 * above fixed thresholds count as test ids. The isIllegalVia* checks compare that flag with the id
 * classification, and log through EagleEye.selfLog and return true when the two disagree. Other
 * helpers strip test-range offsets from ids, derive isolated service names and keys, and bound the
 * Ju id ranges.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;
import com.alibaba.dts.shade.org.apache.commons.lang.StringUtils;

import java.util.Arrays;

public class StressTestingUtil {
    /**
     * Lower bounds of the id ranges. Each FUNC_* bound is above its TEST_* bound, so [TEST, FUNC)
     * forms one range and [FUNC, max] a second one. The is* checks use only the TEST_* bound, so
     * both ranges count as test ids.
     */
    private static final long TEST_USER_ID_BEGIN = 9223370014720000000L;
    private static final long FUNC_USER_ID_BEGIN = 9223372000000000000L;
    private static final long TEST_ITEM_ID_BEGIN = 900000000000000000L;
    private static final long FUNC_ITEM_ID_BEGIN = 5000000000000000000L;
    private static final int TEST_SHOP_ID_BEGIN = 1536000000;

    public static boolean isTestUser(long userId) {
        return userId >= TEST_USER_ID_BEGIN;
    }

    public static boolean isTestItem(long itemId) {
        return itemId >= TEST_ITEM_ID_BEGIN;
    }

    /**
     * Only acts when "t" is non-empty, so any non-empty value counts here, not just "1". It maps a
     * test id back by subtracting the base of the range it falls in. For example,
     * TEST_ITEM_ID_BEGIN + 42 gives 42. Ids below the test base come back unchanged.
     */
    public static long testItemConvert(long itemId) {
        if (StringUtils.isEmpty(EagleEye.getUserData("t"))) {
            EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", is not test flow, return! itemId=" + itemId);
            return itemId;
        }
        // The upper bound keeps an id at or above FUNC_ITEM_ID_BEGIN out of this branch, so it has
        // FUNC_ITEM_ID_BEGIN subtracted rather than TEST_ITEM_ID_BEGIN.
        if (itemId >= TEST_ITEM_ID_BEGIN && itemId < FUNC_ITEM_ID_BEGIN) {
            return itemId - TEST_ITEM_ID_BEGIN;
        }
        if (itemId >= FUNC_ITEM_ID_BEGIN) {
            return itemId - FUNC_ITEM_ID_BEGIN;
        }
        return itemId;
    }

    /**
     * Same mapping as testItemConvert, using the user thresholds. For example, FUNC_USER_ID_BEGIN
     * + 7 becomes 7 on a flagged call.
     */
    public static long testUserConvert(long userId) {
        if (StringUtils.isEmpty(EagleEye.getUserData("t"))) {
            EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", is not test flow, return! userId=" + userId);
            return userId;
        }
        if (userId >= TEST_USER_ID_BEGIN && userId < FUNC_USER_ID_BEGIN) {
            return userId - TEST_USER_ID_BEGIN;
        }
        if (userId >= FUNC_USER_ID_BEGIN) {
            return userId - FUNC_USER_ID_BEGIN;
        }
        return userId;
    }

    public static boolean isTestShop(long shopId) {
        return shopId >= TEST_SHOP_ID_BEGIN;
    }

    /**
     * 判断当前读链路调用是否为压测请求
     * 
     * @return
     */
    public static boolean isTestFlow() {
        // Only the exact value "1" matches. A missing key gives false, because "1".equals(null) is
        // false.
        return "1".equals(EagleEye.getUserData("t"));
    }

    /**
     * 判断当前读链路调用是否为功能全链路压测请求
     * 
     * @return
     */
    public static boolean isFuncTestFlow() {
        // Needs both the test flag and a non-empty "f" value. Either one alone gives false.
        if ("1".equals(EagleEye.getUserData("t")) && StringUtils.isNotEmpty(EagleEye.getUserData("f"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前请求是否为预览流量
     * 
     * @return
     */
    public static boolean isPreviewFlow() {
        if ("1".equals(EagleEye.getUserData("t")) && StringUtils.isNotEmpty(EagleEye.getUserData("p"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断压测请求（标识为"1"或"2"）
     * 
     * @return
     */
    public static boolean isTestFlowAll() {
        // Reads "t" once and accepts either "1" or "2".
        String t = EagleEye.getUserData("t");
        return "1".equals(t) || "2".equals(t);
    }

    /**
     * 读链路功能全链路通过USERID和ITEMID判断了流量是否符合规范。
     * 
     * @param userId
     * @param itemId
     * @return
     */
    public static boolean isIllegalViaUserIdItemId(long userId, long itemId) {
        // Returns false when the flag and both ids agree, either all test or all normal. Any
        // partial match is logged and returns true. For example, a test flow with a user id below
        // TEST_USER_ID_BEGIN is illegal, and so is a normal flow carrying a test item.
        boolean isTestFlow = isTestFlow();
        if (isTestFlow || isTestUser(userId) || isTestItem(itemId)) {
            // 测试流量userId,itemId？
            if (isTestFlow && isTestUser(userId) && isTestItem(itemId)) {
                return false;
            } else {
                EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId
                        + ", itemId=" + itemId);
                return true;
            }
        }
        return false;
    }

    /**
     * 读链路功能全链路通过USERID和ITEMID判断了流量是否符合规范。
     * 
     * @param userId
     * @param itemIds
     * @return
     */
    public static boolean isIllegalViaUserIdItemId(long userId, long[] itemIds) {
        // A null array is illegal whatever the flag, and it is rejected before the flag is even
        // read.
        if (itemIds == null) {
            EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId
                    + ", itemIds=null");
            return true;
        }
        boolean isTestFlow = isTestFlow();
        if (isTestFlow || isTestUser(userId)) {
            if (isTestFlow && isTestUser(userId)) {
                // Every item must be a test item. The first normal item makes the call illegal. An
                // empty array returns false.
                for (long id : itemIds) {
                    if (!isTestItem(id)) {
                        EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId="
                                + userId + ", itemIds=" + Arrays.toString(itemIds));
                        return true;
                    }
                }
                return false;
            } else {
                EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId
                        + ", itemIds=" + Arrays.toString(itemIds));
                return true;
            }
        } else {
            // On a normal flow with a normal user, any test item makes the call illegal. An empty
            // array passes.
            for (long id : itemIds) {
                if (isTestItem(id)) {
                    EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId
                            + ", itemIds=" + Arrays.toString(itemIds));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 读链路功能全链路通过USERID判断了流量是否符合规范。
     * 
     * @param userId
     * @return
     */
    public static boolean isIllegalViaUserId(long userId) {
        // Same agreement rule as the two-argument check, applied to the user id alone.
        boolean isTestFlow = isTestFlow();
        if (isTestFlow || isTestUser(userId)) {
            // 测试流量userId？
            if (isTestFlow && isTestUser(userId)) {
                return false;
            } else {
                EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId);
                return true;
            }
        }
        return false;
    }

    /**
     * TDDL链路通过buyerId判断流量是否符合规范。
     * 
     * @param buyerId
     * @return
     */
    public static boolean isTDDLIllegalFlow(long buyerId) {
        // Same decision as isIllegalViaUserId. Only the log text differs: it is tagged TDDL and
        // names the value buyerId.
        boolean isTestFlow = isTestFlow();
        if (isTestFlow || isTestUser(buyerId)) {
            // 测试流量buyerId？
            if (isTestFlow && isTestUser(buyerId)) {
                return false;
            } else {
                EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", TDDL illegal flow, buyerId="
                        + buyerId);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * 读链路功能全链路通过ITEMID判断了流量是否符合规范。
     * 
     * @param itemId
     * @return
     */
    public static boolean isIllegalViaItemId(long itemId) {
        // Flag and item classification must agree. A mismatch in either direction is logged and
        // returns true.
        boolean isTestFlow = isTestFlow();
        if (isTestFlow || isTestItem(itemId)) {
            // 测试流量itemId？
            if (isTestFlow && isTestItem(itemId)) {
                return false;
            } else {
                EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, itemId=" + itemId);
                return true;
            }
        }
        return false;
    }

    /**
     * 读链路功能全链路通过shopId判断了流量是否符合规范。
     * 
     * @param shopId
     * @return
     */
    public static boolean isIllegalViaShopId(long shopId) {
        // Shop ids use the int threshold TEST_SHOP_ID_BEGIN. For example, shop 123456789 is below
        // it, so a test flow carrying it is illegal.
        boolean isTestFlow = isTestFlow();
        if (isTestFlow || isTestShop(shopId)) {
            // 测试流量shopId？
            if (isTestFlow && isTestShop(shopId)) {
                return false;
            } else {
                EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, shopId=" + shopId);
                return true;
            }
        }
        return false;
    }

    public static boolean isUseTestGroup() {

        // Accepts "t" as "1" or "2", the same set as isTestFlowAll. The test group is used only
        // when DayStressSwitch.SWITCH_VALUE is also 1.
        boolean isDayStressTest = "1".equals(EagleEye.getUserData("t")) || "2".equals(EagleEye.getUserData("t"));
        boolean useTestVtag = DayStressSwitch.SWITCH_VALUE == 1;
        return isDayStressTest && useTestVtag;
    }

    /**
     * 是否是隔离流量
     *
     * @return
     */
    public static boolean isIsolationFlow() {
        // Reads a separate key, "geli", independent of "t".
        return "1".equals(EagleEye.getUserData("geli"));
    }

    /**
     * 获取隔离环境的vipserver的key
     *
     * @param originVipserverKey
     * @return
     */
    public static String getStressVipserverKey(String originVipserverKey) {
        // Appends the suffix unconditionally, so calling it twice doubles the suffix. A null key
        // becomes "null_yace" through string concatenation.
        return originVipserverKey + "_yace";
    }

    /**
     * 获取隔离环境的服务名
     *
     * @param originDomain
     * @return
     */
    public static String getIsolationDomain(String originDomain) {
        // Inserts "-yace" after the first dot-separated label. For example, "order.a.b" becomes
        // "order-yace.a.b". If that label already contains "-yace", the name is returned
        // unchanged, so repeated calls are stable. A null name or one without a dot is returned as
        // is.
        int pos = -1;
        if (originDomain != null && (pos = originDomain.indexOf(".")) > -1) {
            String firPart = originDomain.substring(0, pos);
            if (firPart.contains("-yace")) {
                // 当前域名已经是隔离环境的服务名
                return originDomain;
            } else {
                return firPart + "-yace" + originDomain.substring(pos);
            }
        }

        return originDomain;
    }

    /**
     * 判断当前请求是否为不响应的全链路压测请求
     * @param key
     * @return
     */
    public static boolean isTestFlowMissRatio(String key) {
        // A non-test flow returns false before RationControl is consulted, so its state is only
        // touched on test flows.
        if (!isTestFlow()) {
            return false;
        }

        return RationControl.missRation(key);
    }

    /***
     * 获取tbapi在影子环境的URL
     * @return
     */
    public static String getShadowTbapiUrl() {
        return ShadowTbapi.URL_VALUE;
    }

    public static boolean isTestJuId(long juId) {
        // Ids outside 1..limit count as test ids, so zero and negatives are test ids too. The
        // other Ju checks follow the same pattern with smaller limits.
        return juId < 1 || juId > 9999999999999999L ? true : false;
    }

    public static boolean isTestJuSignRecordId(long signRecordId) {
        return signRecordId < 1 || signRecordId > 9999999999L ? true : false;
    }

    public static boolean isTestJuShowPitId(long showPitId) {
        return showPitId < 1 || showPitId > 9999999999L ? true : false;
    }

    public static boolean isTestJuActivityId(long activityId) {
        return activityId < 1 || activityId > 99999999 ? true : false;
    }

    public static boolean isTestJuBusinessId(long businessId) {
        return businessId < 1 || businessId > 9999999 ? true : false;
    }

    public static boolean isTestJuChannelId(long channelId) {
        return channelId < 1 || channelId > 99999 ? true : false;
    }

    public static boolean isTestJuSalesSiteId(long salesSiteId) {
        return salesSiteId < 1 || salesSiteId > 99999 ? true : false;
    }
}
