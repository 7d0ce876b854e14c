/*
 * Callback that DPath.notifyRule hands the current rules as a JSON string.
 */
package com.alibaba.dts.shade.com.ali.dpath;

public interface DPathRuleListener {
    void onChanged(String rawRule);
}
