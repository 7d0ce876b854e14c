/*
 * Maps each account system to a fixed numeric id and resolves a constant back from that id or from
 * its exact name.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

/**
 * 账号系统定义
 */
public enum AccountSourceEnum {

    /**
     * 默认账号系统
     */
    DEFAULT(0),

    /**
     * aliyun账号系统
     */
    ALIYUN(1),

    /**
     * 使用top的账号系统
     */
    TOP(4);

    private int id;

    private AccountSourceEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids are not contiguous, so an unlisted id such as 2 returns null.
     */
    public static AccountSourceEnum getSourceById(int id) {
        for (AccountSourceEnum source : AccountSourceEnum.values()) {
            if (source.id == id) {
                return source;
            }
        }
        return null;
    }

    /**
     * The name match is case-sensitive, so "aliyun" or null returns null.
     */
    public static AccountSourceEnum getSourceByName(String name) {
        for (AccountSourceEnum source : AccountSourceEnum.values()) {
            if (source.name().equals(name)) {
                return source;
            }
        }
        return null;
    }
}
