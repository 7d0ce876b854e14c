/*
 * Lists authorization outcome codes, each pairing a number with a fixed English message. The
 * numbers are grouped by hundreds: 1xx for passes, 2xx for failures and 3xx for rejected request
 * parameters.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

public enum SpasAuthorityCode {

    PASS_AUTHORIZED(100, "Resource is authorized"),
    PASS_WHITE_LIST(101, "Client is in white list"),
    /**
     * 102 is not assigned, so codes within a group are not contiguous.
     */
    PASS_RESOURCE_UNRESTRICTED(103, "Resource is unrestricted"),
    PASS_AUTHORIZATION_OFF(104, "Authorization is turned off"),
    PASS_WARN_UNAUTHORIZED(105, "WARN: Resource is unauthorized"),
    PASS_APPNAME_UNRESTRICTED(106, "Client is not restricted"),
    PASS_OWNER(107, "Client is resource owner"),
    PASS_ACTION_UNRESTRICTED(108, "Action is unrestricted"),
    PASS_IP_WHITE(109, "IP is in white list"),
    FAIL_UNAUTHORIZED(200, "Resource is unauthorized"),
    FAIL_ACCESSKEY_UNKNOWN(201, "AccessKey is unknown"),
    FAIL_SYSTEM_ERROR(202, "Internal system failure"),
    FAIL_BLACK_LIST(203, "Client is in black list"),
    FAIL_RESOURCE_UNKNOWN(204, "Resource unknown"),
    FAIL_EXPLICIT_DENY(205, "Explicit deny"),
    FAIL_IP_BLACK(206, "IP is in black list"),
    FAIL_IP_LIMITED(207, "IP is not in limited list"),
    FAIL_TOKEN_INVALID(208, "Token is invalid"),
    /**
     * For access key, resource, action and owner, the 3xx codes tell a null value apart from an
     * empty one, and 300 covers the general missing case.
     */
    BADPARAM_MISSING_REQUIRED(300, "Missing required parameter"),
    BADPARAM_ACCESSKEY_NULL(301, "AccessKey is null"),
    BADPARAM_ACCESSKEY_EMPTY(302, "AccessKey is empty"),
    BADPARAM_RESOURCE_NULL(303, "Resource is null"),
    BADPARAM_RESOURCE_EMPTY(304, "Resource is empty"),
    BADPARAM_ACTION_NULL(305, "Action is null"),
    BADPARAM_ACTION_EMPTY(306, "Action is empty"),
    BADPARAM_OWNER_NULL(307, "Resource owner is null"),
    BADPARAM_OWNER_EMPTY(308, "Resource owner is empty");
    /**
     * The enum offers no lookup from a number back to its constant.
     */
    private int code;
    private String message;

    private SpasAuthorityCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
