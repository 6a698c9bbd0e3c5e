/*
 * Builds JSON-RPC error bodies as plain maps by assembling a Jackson tree and converting it, so
 * the HTTP layer can serialize the map like any other response object.
 */
package com.zaldetra.controlm.services.mcp.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Builds JSON-RPC 2.0 response bodies for the MCP HTTP endpoints.
 */
public class McpResponseFactory {

    private final ObjectMapper objectMapper;

    public McpResponseFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * The JSON-RPC error envelope; the request id is unknown at this point, so it is null.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createErrorResponseMap(int code, String message) {
        // The tree keeps insertion order, so the map reads jsonrpc, error, id.
        ObjectNode envelope = objectMapper.createObjectNode();
        envelope.put("jsonrpc", "2.0");
        envelope.putObject("error").put("code", code).put("message", message);
        envelope.putNull("id");
        // Converting gives nested maps, e.g. {jsonrpc=2.0, error={code=-32603, message=...},
        // id=null}; the raw Map class is why the unchecked warning is suppressed.
        return objectMapper.convertValue(envelope, Map.class);
    }
}
