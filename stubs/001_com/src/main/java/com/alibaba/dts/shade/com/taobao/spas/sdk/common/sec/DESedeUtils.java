package com.alibaba.dts.shade.com.taobao.spas.sdk.common.sec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Stand-in for the access-key client's triple-DES helper: the JDK's DESede cipher (ECB, PKCS5
 * padding). The key is the UTF-8 key text cut or zero-padded to 24 bytes; cipher text is Base64.
 */
public class DESedeUtils {
    private Cipher cipher;

    /** mode 1 encrypts, 2 decrypts (Cipher.ENCRYPT_MODE / DECRYPT_MODE). */
    public void init(int mode, String key) {
        try {
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
            cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(keyBytes)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DESede init failed", e);
        }
    }

    public String encrypt(String data) {
        try {
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DESede encrypt failed", e);
        }
    }

    public String decrypt(String data) {
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DESede decrypt failed", e);
        }
    }
}
