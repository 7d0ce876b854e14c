package com.alibaba.dts.common.util;

import com.alibaba.dts.common.exception.InitException;

import java.util.regex.Pattern;

public class GroupIdUtil {

    /** A group id names a ZooKeeper node, so it is one path segment of plain characters. */
    private static final Pattern GROUP_ID = Pattern.compile("[\\w.-]+");

    /**
     * An empty group id passes: it may still be fetched from the console.
     */
    public static void checkGroupId(String groupId) throws InitException {
        if (StringUtil.isEmpty(groupId)) {
            return;
        }
        if (!GROUP_ID.matcher(groupId).matches()) {
            throw new InitException("[GroupIdUtil]: groupId is malformed, only letters, digits, '_', '.' and '-' are allowed, groupId:" + groupId);
        }
    }
}
