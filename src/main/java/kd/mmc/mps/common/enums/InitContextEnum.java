/*
 * Names the kinds of initialization data and resolves a stored localized type name back to one of
 * them.
 */
package kd.mmc.mps.common.enums;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 初始化数据类型
 */
public enum InitContextEnum {

    /** 算法模块：计算方案配置、业务方案、算法注册 */
    AlgoModule("算法模块");

    private final String name;

    InitContextEnum(String name) {
        this.name = name;
    }

    /**
     * 按初始化类型名称（或枚举名）取枚举，找不到返回 null
     */
    public static InitContextEnum fromName(ILocaleString name) {
        if (name == null) {
            return null;
        }
        String value = name.getLocaleValue();
        for (InitContextEnum item : values()) {
            // Accepts either the Chinese display name or the constant name, compared with the
            // string from getLocaleValue; any other text gives null.
            if (item.name.equals(value) || item.name().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
