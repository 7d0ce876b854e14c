package com.alibaba.dts.client.service;

import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.shade.com.google.gson.Gson;
import com.alibaba.dts.shade.com.google.gson.reflect.TypeToken;
import com.alibaba.dts.shade.com.mashape.unirest.http.HttpResponse;
import com.alibaba.dts.shade.com.mashape.unirest.http.Unirest;
import com.alibaba.tmq.common.domain.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

/**
 * The console's calls over HTTP: the group id of an application, the check of the access key, and
 * plain requests such as a warning message. The console answers a Result as JSON.
 */
public class HttpService {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(HttpService.class);

    private static final Type STRING_RESULT = new TypeToken<Result<String>>() {}.getType();

    private volatile boolean useHttps = true;

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    public Result<String> acquireGroupID(String domainName, String serviceGroupId, String regionName) {
        return requestResult(apiUrl(domainName, "acquire_group_id") + "&serviceGroupId=" + encode(serviceGroupId)
            + "&regionName=" + encode(regionName), STRING_RESULT);
    }

    /**
     * @param sign the signature of signData, already URL-encoded
     */
    public Result<String> securityCheck(String domainName, String accessKey, String resource, String signData,
        String sign) {
        return requestResult(apiUrl(domainName, "security_check") + "&accessKey=" + encode(accessKey) + "&resource="
            + encode(resource) + "&signData=" + encode(signData) + "&sign=" + sign, STRING_RESULT);
    }

    /**
     * A GET of the URL: the HTTP status and the body, or -1 and null when the request fails.
     */
    public KeyValuePair<Integer, Object> request(String url) {
        try {
            HttpResponse<String> response = Unirest.get(url).asString();
            return new KeyValuePair<Integer, Object>(response.getStatus(), response.getBody());
        } catch (Exception e) {
            logger.error("[HttpService]: request error, url:" + url, e);
            return new KeyValuePair<Integer, Object>(-1, null);
        }
    }

    /**
     * A GET of the URL whose answer is a Result as JSON, read as resultType; FAILURE when the request
     * fails or the answer is unreadable.
     */
    public <T> Result<T> requestResult(String url, Type resultType) {
        KeyValuePair<Integer, Object> answer = request(url);
        if (answer.getKey() != 200 || answer.getValue() == null) {
            logger.error("[HttpService]: request failed, url:" + url + ", status:" + answer.getKey());
            return new Result<T>(ResultCode.FAILURE);
        }
        try {
            return new Gson().fromJson((String) answer.getValue(), resultType);
        } catch (RuntimeException e) {
            logger.error("[HttpService]: unreadable answer, url:" + url + ", answer:" + answer.getValue(), e);
            return new Result<T>(ResultCode.FAILURE);
        }
    }

    public String apiUrl(String domainName, String event) {
        return (useHttps ? "https://" : "http://") + domainName
            + "/dts-console/apiManager.do?action=ApiAction&event_submit_do_" + event + "=1";
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
