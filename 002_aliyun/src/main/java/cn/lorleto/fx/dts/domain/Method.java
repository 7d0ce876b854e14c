package cn.lorleto.fx.dts.domain;

/**
 * Kind of change
 */
public enum Method {
    INSERT,
    UPDATE,
    DELETE
}
