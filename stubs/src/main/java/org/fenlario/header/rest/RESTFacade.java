// Stands in for the platform's RESTFacade: JSON over HTTP with Spring's RestTemplate.
package org.fenlario.header.rest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.fenlario.core.Platform;
import org.fenlario.header.errorcode.OperationFailureException;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class RESTFacade {
    public <T> T syncJsonPost(String url, String body, Class<T> returnClass, TimeUnit unit, long timeout) {
        return call(HttpMethod.POST, url, body, null, returnClass, unit, timeout);
    }

    public <T> T syncJsonPut(String url, String body, Map<String, String> headers, Class<T> returnClass, TimeUnit unit, long timeout) {
        return call(HttpMethod.PUT, url, body, headers, returnClass, unit, timeout);
    }

    private <T> T call(HttpMethod method, String url, String body, Map<String, String> headers, Class<T> returnClass, TimeUnit unit, long timeout) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout((int) unit.toMillis(timeout));
        factory.setReadTimeout((int) unit.toMillis(timeout));
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        if (headers != null) {
            headers.forEach(httpHeaders::set);
        }
        try {
            // a 4xx or 5xx answer throws Spring's HttpStatusCodeException
            String answer = new RestTemplate(factory).exchange(url, method, new HttpEntity<>(body, httpHeaders), String.class).getBody();
            return JSONObjectUtil.toObject(answer, returnClass);
        } catch (ResourceAccessException e) {
            throw new OperationFailureException(Platform.operr("unable to reach %s: %s", url, e.getMessage()));
        }
    }
}
