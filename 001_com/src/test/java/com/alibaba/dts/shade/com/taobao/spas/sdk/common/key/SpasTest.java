/*
 * Tests EncryptService with and without a registered key centre, and the SpasHttpUtils settings
 * read from system properties. The SSL factory is built even when the trust cert path does not
 * exist.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.key;

import com.alibaba.dts.shade.com.taobao.spas.sdk.common.utils.SpasHttpUtils;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.jupiter.api.Assertions.*;

class SpasTest {

    @Test
    void encryptServiceRoundTripsWithAKeyCentreAndPassesThroughWithout() {
        // The key centre gives a key only for "peer". A stranger's data passes through
        // unencrypted, and decrypting under an unregistered app returns the input as is.
        EncryptService.registerKeyCenter("app", (peer, params) -> "peer".equals(peer) ? "a key of twenty-four byte" : null);
        String secret = EncryptService.encryptData("app", "peer", "data 1", null);
        assertNotEquals("data 1", secret);
        assertEquals("data 1", EncryptService.decryptData("app", "peer", secret, null));
        assertEquals("data 1", EncryptService.encryptData("app", "stranger", "data 1", null));
        assertEquals(secret, EncryptService.decryptData("no-app", "peer", secret, null));
    }

    @Test
    void httpUtilsReadTheSpasConfigAndBuildTheSslFactory() {
        // Only the connect timeout is set, so the read timeout stays 10000. These properties are
        // global to the JVM, so they stay set for any test that runs later.
        System.setProperty("spas.http.conn.timeout", "1234");
        System.setProperty("tls.enable", "Y");
        System.setProperty("tls.client.authServer", "true");
        System.setProperty("tls.client.trustCertPath", "/no/such/cert.pem");
        assertEquals(1234, SpasHttpUtils.getConnTimeout());
        assertEquals(10000, SpasHttpUtils.getReadTimeout());
        assertTrue(SpasHttpUtils.isHttpsEnabled());
        assertTrue(SpasHttpUtils.isClientAuthEnabled());
        assertNotNull(SpasHttpUtils.getSSLSocketFactory());
        // an ip host gets no pass: its certificate must name it
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("10.0.0.1", null));
    }
}
