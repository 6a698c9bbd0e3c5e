/*
 * Test helper that builds JSON-RPC 2.0 request strings and posts them over one shared HttpClient.
 * It returns either the raw response or just its result node.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Posts JSON-RPC messages to the running server's MCP endpoints.
 */
final class McpHttp {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static final ObjectMapper JSON = new ObjectMapper();

    static HttpResponse<String> post(String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // Extra headers come as name-value pairs, and HttpRequest.Builder.headers rejects an odd
        // count.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Every request uses id 1 and pastes params in verbatim, so params must already be valid JSON.
     */
    static String rpc(String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    /**
     * path gives a missing node rather than null when the reply has no result, for example on an
     * error reply.
     */
    static JsonNode result(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body()).path("result");
    }

    static String callTool(String name, String arguments) {
        return rpc("tools/call", "{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}");
    }
}
