/*
 * Ties servlet requests to EagleEye tracing. It resolves a client IP from proxy headers and picks
 * a trace id from the current RPC context, the query string, a header or a new one. It then starts
 * the trace with the request URL and the incoming rpc id, and records user data from the query
 * string. endTrace closes the trace that startTrace opened through EagleEye.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

import com.alibaba.dts.shade.javax.servlet.http.HttpServletRequest;
import com.alibaba.dts.shade.javax.servlet.http.HttpServletResponse;

import java.net.URLDecoder;

/**
 * Http请求的调用链路跟踪， 供要接入EagleEye的服务使用
 *
 */
public class EagleEyeRequestTracer {

    /**
     * Headers are tried in array order and the first whose value passes checkIP wins, so
     * reordering changes which proxy's value is used.
     */
    private static final String[] IP_HEADERS = { // 从上往下代表优先级
            "X-Forwarded-For", //
            "Proxy-Client-IP", //
            "WL-Proxy-Client-IP", //
            "X-Real-IP", //
            "NS-Client-IP", //
    };




    /**
     * Eagleeye的traceId的参数名
     */
    public static final String EAGLEEYE_TRACEID_PARAM_KEY = "tb_eagleeye_traceid";

    /**
     * Eagleeye的用户自定义的参数名
     */
    public static final String EAGLEEYE_USERDATA_PARAM_KEY = "tb_eagleeyex_";

    /**
     * Eagleeye的traceId的HTTP header名
     */
    public static final String EAGLEEYE_TRACEID_HEADER_KEY = "EagleEye-TraceId";

    /**
     * rpcId的HTTP header名
     */
    public static final String EAGLEEYE_RPCID_HEADER_KEY = "EagleEye-RpcId";

    /**
     * 用来区分不同的URL
     */
    public static final String EAGLEEYE_URL_CLASSIFIER_KEY = "i";

    /**
     * root的名字，一般来说是IP
     */
    public static final String EAGLEEYE_ROOT_CLASSIFIER_KEY = "r";

    // 以该字符串开头的traceid, 是本地服务产生的
    private static final String LOCAL_TRACE_ID_PREFIX = EagleEye.generateTraceId(null).substring(0, 8);

    /**
     * 判断IP是否有效
     * 
     * @param ip
     * @return
     */
    private static final boolean checkIP(String ip) {
        // Null, empty and "unknown" in any case are rejected; any other text counts as valid, even
        // if it is malformed.
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * 获取客户端IP地址
     * 
     * @param request
     * @return
     */
    public static final String getRemoteAddress(HttpServletRequest request) {
        String ip = null;
        boolean valid = false;

        // 先看优先级高的HEADER
        for (String header : IP_HEADERS) {
            ip = request.getHeader(header);
            valid = checkIP(ip);
            if (valid) {
                break;
            }
        }

        // With no usable header, the peer address from getRemoteAddr is used.
        if (!valid) {
            ip = request.getRemoteAddr();
        }

        // A header may carry a comma list: "A, B" becomes "A" if the trimmed first entry passes
        // checkIP; otherwise the whole list is returned.
        int index = ip.indexOf(',');
        if (index != -1) {
            String firstIp = ip.substring(0, index).trim();
            if (checkIP(firstIp)) {
                ip = firstIp;
            }
        }

        return ip;
    }

    /**
     * 优先获取request header 中的traceid. 如果请求参数中有"tb_eagleeye_traceid",那么使用此数值
     * 
     * @param request
     * @return
     */
    public static final String getTraceId(HttpServletRequest request) {
        return getTraceId(request, null);
    }

    /**
     * 优先获取request header 中的traceid. 如果请求参数中有"tb_eagleeye_traceid",那么使用此数值
     * 
     * @param httpRequest
     * @param ip
     * @return
     */
    public static final String getTraceId(HttpServletRequest httpRequest, String ip) {
        // An id already present in the current RPC context takes priority over anything in the
        // request.
        String traceId = EagleEyeRequestTracer.getThreadLocalTraceId();
        if (!EagleEyeCoreUtils.isBlank(traceId)) {
            return traceId;
        }

        String queryString = httpRequest.getQueryString();
        traceId = getParamFromUrl(queryString, EAGLEEYE_TRACEID_PARAM_KEY);
        // A query parameter is used only if it is non-blank and shorter than 64 characters; longer
        // ones fall through to the header.
        if (!EagleEyeCoreUtils.isBlank(traceId) && traceId.length() < 64) {
            return traceId;
        }

        // The header value is trimmed, then any non-null value under 64 characters is accepted.
        traceId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_TRACEID_HEADER_KEY));
        if (traceId != null && traceId.length() < 64) {
            return traceId;
        }

        // A new id is generated only when every source fails; ip is null when called through the
        // one-argument overload.
        return TraceIdGenerator.generate(ip);
    }

    /**
     * Matches the first occurrence of paramKey anywhere, requiring '=' right after it and a
     * non-empty value. For "a=1&tb_eagleeye_traceid=abc&b=2", left is 4 and keyEnd is 4+19+1=24,
     * so "abc" is read up to the next '&'.
     */
    static final String getParamFromUrl(String queryString, String paramKey) {
        if (queryString != null) {
            int left = queryString.indexOf(paramKey);
            int keyEnd = left + paramKey.length() + 1;
            if (left != -1 && keyEnd < queryString.length() && queryString.charAt(keyEnd - 1) == '='
                    && queryString.charAt(keyEnd) != '&') {
                int right = queryString.indexOf('&', keyEnd);
                if (right != -1) {
                    return queryString.substring(keyEnd, right);
                }
                return queryString.substring(keyEnd);
            }
        }
        return null;
    }

    /**
     * 获取当前的traceId
     * 
     * @return
     */
    public static final String getThreadLocalTraceId() {
        // Returns null when there is no current RPC context.
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx != null ? ctx.traceId : null;
    }

    /**
     * 开始跟踪
     * 
     * @param traceId
     * @param httpRequest
     * @param httpResponse
     */
    public static final void startTrace(String traceId, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // The full request URL is preferred; the URI is used when getRequestURL returns null.
        String url;
        StringBuffer sb = httpRequest.getRequestURL();
        if (sb != null) {
            url = sb.toString();
        }
        else {
            url = httpRequest.getRequestURI();
        }

        // An rpc id from the incoming header, if present, is handed to startTrace along with the
        // trace id.
        String rpcId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_RPCID_HEADER_KEY));
        EagleEye.startTrace(traceId, rpcId, url);

        processUserData(url, httpRequest);

        // Ids lacking the 8-character local prefix came from elsewhere; for those, the local
        // address is stored under "r" unless a root value already exists.
        if (traceId != null && traceId.startsWith(LOCAL_TRACE_ID_PREFIX) == false) {
            RpcContext_inner rpcContext = EagleEye.getRpcContext();
            if (rpcContext != null && rpcContext.getUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY) == null) {
                rpcContext.putUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY, EagleEyeCoreUtils.getLocalAddress());
            }
        }
    }

    private static final void processUserData(String url, HttpServletRequest httpRequest) {
        // With user data disabled, neither the URL hash nor the query parameters are recorded.
        if (!EagleEye.isUserDataEnabled()) {
            return;
        }

        if (url != null) {
            String uri = getUriFromUrl(url);
            // The path is stored under "i" as the hex of its hashCode; a hash of 255 becomes "ff".
            EagleEye.putUserData(EAGLEEYE_URL_CLASSIFIER_KEY, Integer.toHexString(uri.hashCode()));
        }

        parseQueryString(httpRequest.getQueryString());
    }

    static void parseQueryString(String queryString) {
        // A string under 15 characters cannot hold the 13-character prefix, a key character and
        // '='.
        if (queryString == null || queryString.length() < EAGLEEYE_USERDATA_PARAM_KEY.length() + 2) {
            return;
        }
        int left = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY);
        int mapSize = 0;
        // 防止用户从页面传过来一个涨的queryString
        final int MAX_QUERY_STRING_NUM = 64;
        // Each "tb_eagleeyex_k=v" becomes user data k=v. At most 64 entries are stored, so a long
        // query string cannot grow the map without bound.
        while (left != -1 && mapSize < MAX_QUERY_STRING_NUM) {
            left += EAGLEEYE_USERDATA_PARAM_KEY.length();
            int eq = queryString.indexOf('=', left);
            // A missing '=' or an empty key stops parsing of all remaining parameters.
            if (eq <= left) {
                return;
            }

            String key = queryString.substring(left, eq);
            int right = queryString.indexOf('&', eq + 1);
            String value;
            if (right != -1) {
                value = queryString.substring(eq + 1, right);
                // The next search starts after the '&', so prefix text inside this value is
                // skipped.
                left = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY, right + 1);
            }
            else {
                value = queryString.substring(eq + 1);
                left = -1;
            }

            try {
                // A value that fails to decode is kept in its raw encoded form.
                value = URLDecoder.decode(value, "UTF-8");
            }
            catch (Exception e) {
                // ignore
            }

            // key t is reserved for 'cluster test'
            if (key.length() == 1 && key.charAt(0) == 't') {
                // Key "t" is stored only when cluster testing is enabled; otherwise it is dropped
                // and not counted.
                if (EagleEye.isClusterTestEnabled()) {
                    EagleEye.putUserData(key, value);
                    mapSize++;
                }
            }
            else {
                EagleEye.putUserData(key, value);
                mapSize++;
            }

        }
    }

    /**
     * 从完整的URL中，提取出URI的部分
     */
    static String getUriFromUrl(String url) {
        final int len = url.length();
        // URLs of seven characters or fewer are returned unchanged.
        if (len <= 7) {
            return url;
        }

        int start;
        if (url.startsWith("http://")) {
            start = 7;
        }
        else if ((start = url.indexOf("://")) != -1) {
            start += 3;
        }
        else {
            start = 0;
        }

        int end = url.charAt(len - 1) == '/' ? len - 1 : len;
        int istart = url.indexOf('/', start);
        if (istart >= 0 && istart < end) {
            return url.substring(istart, end);
        }
        else {
            return url.substring(start, end);
        }
    }

    /**
     * 结束跟踪
     * 
     * @param httpRequest
     * @param httpResponse
     */
    public static final void endTrace(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // Neither request nor response is read; only EagleEye's current trace is ended.
        EagleEye.endTrace();
    }

    /**
     * 结束跟踪
     * 
     * @param httpRequest
     * @param httpResponse
     * @param resultCode
     * @param type
     */
    public static final void endTrace(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            String resultCode, int type) {
        // resultCode and type are passed to EagleEye unchanged.
        EagleEye.endTrace(resultCode, type);
    }
}
