package com.alibaba.dts.shade.com.taobao.spas.sdk.common.sign;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the access-key client's signer: HmacSHA1 of the UTF-8 data under the secret key, in
 * Base64.
 */
public class SpasSigner {

    public static String sign(String data, String key) {
        try {
            String algorithm = SigningAlgorithm.HmacSHA1.name();
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("sign failed", e);
        }
    }
}
