/*
 * Sends one HTTP request back into the running application over localhost. The URL is built from
 * the embedded server's current port, the servlet context path and the caller's path and query.
 * The token travels in the x-api-key header, and every request asks for JSON. The status and body
 * text come back unchanged as an ApiResponse, whatever the status is.
 */
package com.zaldetra.controlm.services.server.McpApi.execution;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Calls one REST operation of this same running application, on localhost at its own port and
 * context path, with the caller's API token.
 */
public class ApiInvoker {

    private static final Logger log = LoggerFactory.getLogger(ApiInvoker.class);

    private final WebApplicationContext webApplicationContext;
    /**
     * One client per invoker, reused for every call.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public ApiInvoker(WebApplicationContext webApplicationContext) {
        this.webApplicationContext = webApplicationContext;
    }

    /**
     * @param pathAndQuery the operation's path with its parameters filled in, and its query string
     * @param body JSON request body, or null
     * @param headers headers to send besides the token
     */
    public ApiResponse invoke(String method, String pathAndQuery, String apiToken, String body,
                              Map<String, String> headers) throws IOException, InterruptedException {
        // The port is read on each call, not at construction. The cast requires a
        // WebServerApplicationContext, one that runs an embedded server; any other context makes
        // it throw ClassCastException.
        int port = ((WebServerApplicationContext) webApplicationContext).getWebServer().getPort();
        String contextPath = webApplicationContext.getServletContext().getContextPath();
        URI uri = URI.create("http://localhost:" + port + contextPath + pathAndQuery);

        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .header("x-api-key", apiToken)
                .header("Accept", "application/json")
                .method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body));
        // Content-Type is sent only with a body; a null body goes out as an empty one.
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        // Builder.header adds rather than replaces, so a caller header whose name is already set
        // is sent twice. Names the Java HTTP client reserves, such as Host, make it throw
        // IllegalArgumentException.
        headers.forEach(request::header);

        log.debug("Invoking API {} {}", method, uri);
        // send blocks until the whole body is read as a string. Statuses like 404 or 500 are
        // returned rather than thrown, while connection failures throw IOException.
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new ApiResponse(response.statusCode(), response.body());
    }

    public record ApiResponse(int status, String body) {
    }
}
