/*
 * Sends URL-encoded form posts and reads response bodies, both in UTF-8, through one shared
 * default Apache HttpClient.
 */
package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts forms to the sign-on server; the caller closes each response.
 */
public class HttpClientUtil {

    /**
     * HttpClients.createDefault pools connections, so an unclosed response keeps its connection
     * leased.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    public static CloseableHttpResponse post(String url, Map<String, String> params) throws IOException {
        RequestBuilder request = RequestBuilder.post(url).setCharset(StandardCharsets.UTF_8);
        params.forEach(request::addParameter);
        return CLIENT.execute(request.build());
    }

    public static String getResult(CloseableHttpResponse response) throws IOException {
        // Reading consumes the entity, so a body can be read only once; UTF-8 applies only when
        // the response names no charset.
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }
}
