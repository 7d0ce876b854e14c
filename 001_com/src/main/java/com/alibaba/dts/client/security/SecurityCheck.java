/*
 * Picks the access key and secret key the client uses and signs requests with the secret key. init
 * lets keys from the client config replace the credentials obtained from the SPAS SDK. It then
 * rejects a missing key and writes the chosen access key back into the config. The credentials are
 * static, so the signing methods see whatever keys init chose. getSignatureStr signs the group id
 * plus a connect time, but only in the SchedulerX environment. doSecurityCheck signs a
 * service-group string with the current time and asks the HTTP service to verify it.
 */
package com.alibaba.dts.client.security;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.shade.com.taobao.spas.sdk.client.SpasSdkClientFacade;
import com.alibaba.dts.shade.com.taobao.spas.sdk.client.identity.Credentials;
import com.alibaba.dts.shade.com.taobao.spas.sdk.common.sign.SpasSigner;

import java.net.URLEncoder;

public class SecurityCheck implements Constants {
    private static final Logger logger = SchedulerXLoggerFactory.getLogger(SecurityCheck.class);
    private final ClientContextImpl clientContext;
    /**
     * Static, so every SecurityCheck instance shares and changes the same credentials object, and
     * init on one instance changes the keys for all of them.
     */
    private static Credentials credentials = SpasSdkClientFacade
        .getCredential();

    public SecurityCheck(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public void init () throws InitException {
        // 用户配置的AK/SK优先
        String userSpecifiedAK = clientContext.getClientConfig().getAccessKey();
        String userSpecifiedSK = clientContext.getClientConfig().getSecretKey();

        // Both user keys must be set for the override to happen; if only one is set, the SDK pair
        // stays as it is.
        if (userSpecifiedAK != null && userSpecifiedSK != null) {
            credentials.setAccessKey(userSpecifiedAK);
            credentials.setSecretKey(userSpecifiedSK);
        }
        if (credentials.getAccessKey() == null || credentials.getSecretKey() == null) {
            throw new InitException("[SecurityCheck]: AK or SK is Null!");
        }
        // Writes the access key back because doSecurityCheck reads it from the config, which keeps
        // it matched to the secret key used for signing.
        clientContext.getClientConfig().setAccessKey(credentials.getAccessKey());
    }

    public String getSignatureStr(long connectTime) {
        // Outside the SchedulerX environment no signature is made and an empty string is returned.
        if("SchedulerX".equals(clientContext.getClientConfig().getEnvironment())) {
            if (credentials.getAccessKey() != null && credentials.getSecretKey() != null) {
                // The signed data is the group id and the connect time joined as text, so group id
                // "g" and time 42 give "g42".
                String signdata = clientContext.getClientConfig().getGroupId() + connectTime;
                return SpasSigner.sign(signdata, credentials.getSecretKey());
            }
            // Missing keys are reported to the caller as a fixed marker string, not as an
            // exception.
            return "Invalid AKSK";
        } else {
            return "";
        }
    }

    public void doSecurityCheck() throws InitException {
        // The timestamp makes each signed payload differ, and the payload and the URL-encoded
        // signature are both sent so the server can check one against the other.
        String signdata = "schedulerX:" + clientContext.getClientConfig().getServiceGroup() + System.currentTimeMillis();
        String sign = SpasSigner.sign(signdata, credentials.getSecretKey());
        Result<String> result = clientContext.getHttpService().securityCheck(
            clientContext.getClientConfig().getDomainName(), clientContext.getClientConfig().getAccessKey(),
            "schedulerX:" + clientContext.getClientConfig().getServiceGroup(), signdata, URLEncoder.encode(sign));

        // A null result code and a non-success code both fail initialization, each with its own
        // message.
        if (result.getResultCode() == null) {
            throw new InitException("[SecurityCheck]: check ak error, return null!");
        }
        if (result.getResultCode() != ResultCode.SUCCESS) {
            throw new InitException("[SecurityCheck]: check ak error," + result.getResultCode().getInformation());
        }
    }

}
