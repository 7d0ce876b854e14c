/*
 * Collects the string keys under which SPAS settings are named, from config and server hosts to
 * HTTP timeouts, logging, key caching, strictness and HTTPS/TLS switches; the class holds no
 * logic, only constants that other code passes when looking values up.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.config;

public class ConfigConstants {
    public static final String ENV_CONFIG_DISABLE = "spas.config.disable";
    public static final String ENV_DIAMOND_HOST = "spas.diamond.host";
    public static final String ENV_DIAMOND_UNIT = "spas.diamond.unit";
    public static final String ENV_DIAMOND_MULTI = "spas.diamond.multi";
    public static final String ENV_KEY_FILE = "spas.identity";
    /**
     * Unlike the other keys, this one has no "spas." prefix.
     */
    public static final String ENV_APP_NAME = "project.name";
    public static final String ENV_HTTP_CONN_TIMEOUT = "spas.http.conn.timeout";
    public static final String ENV_HTTP_READ_TIMEOUT = "spas.http.read.timeout";
    public static final String ENV_LOG_LEVEL = "spas.log.level";
    public static final String ENV_LOG_SIZE = "spas.log.size";
    public static final String ENV_LOG_BACKUP = "spas.log.backup";
    public static final String ENV_KEY_CACHE = "spas.key.cache";
    public static final String ENV_KEY_EXPIRE = "spas.key.expire";
    public static final String ENV_KEY_SERVER = "spas.key.server";
    public static final String ENV_AUTH_STRICT = "spas.auth.strict";
    public static final String ENV_HTTPS_ENABLE = "spas.https.enable";
    /**
     * These three TLS keys also sit outside the "spas." prefix.
     */
    public static final String ENV_TLS_ENABLE = "tls.enable";
    public static final String ENV_CLIENT_AUTH = "tls.client.authServer";
    public static final String ENV_CLIENT_TRUST_CERT = "tls.client.trustCertPath";
}
