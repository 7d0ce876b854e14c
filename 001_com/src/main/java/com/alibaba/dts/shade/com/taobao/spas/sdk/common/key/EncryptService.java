/*
 * Encrypts or decrypts strings through DESedeUtils, using a key fetched from a key center
 * registered per application name. Each call looks up the center for appName, then asks it for the
 * key belonging to the peer.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.key;

import com.alibaba.dts.shade.com.taobao.spas.sdk.common.sec.DESedeUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class EncryptService {

    private static ConcurrentHashMap<String,EncryptKeyCenter> keyCenters = new ConcurrentHashMap<String,EncryptKeyCenter>();

    public static void registerKeyCenter(String appName, EncryptKeyCenter keyCenter) {
        // Registering the same appName again replaces the earlier center.
        keyCenters.put(appName, keyCenter);
    }

    public static String encryptData(String appName, String peer, String data, Map<String,String> params) {
        EncryptKeyCenter keyCenter = keyCenters.get(appName);
        String key = keyCenter == null ? null : keyCenter.getEncryptKey(peer, params);
        // With no center or a null key, data returns unchanged.
        if (key == null) {
            return data;
        }

        // A new cipher helper is built per call.
        DESedeUtils encoder = new DESedeUtils();
        encoder.init(Cipher.ENCRYPT_MODE, key);
        return encoder.encrypt(data);
    }

    public static String decryptData(String appName, String peer, String data, Map<String,String> params) {
        EncryptKeyCenter keyCenter = keyCenters.get(appName);
        String key = keyCenter == null ? null : keyCenter.getEncryptKey(peer, params);
        if (key == null) {
            return data;
        }

        DESedeUtils decoder = new DESedeUtils();
        decoder.init(Cipher.DECRYPT_MODE, key);
        return decoder.decrypt(data);
    }
}
