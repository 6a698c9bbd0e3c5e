/*
 * Holds the numeric JSON-RPC error codes and fixed message texts that the MCP HTTP layer returns.
 * The standard codes sit in the -32700 to -32600 band, and the server-specific ones count down
 * from -32000 to -32007. The class only holds constants; McpRequestValidator pairs
 * AUTHENTICATION_REQUIRED and SERVER_DISABLED with their matching messages when it builds
 * failures.
 */
package com.zaldetra.controlm.services.mcp.http;

/**
 * MCP JSON-RPC error codes and error messages.
 *
 * <p>Follows the JSON-RPC 2.0 specification with MCP-specific codes:
 * <ul>
 *   <li>Standard JSON-RPC: -32700 to -32600, -32601, -32602, -32603</li>
 *   <li>Server errors: -32000 and below</li>
 * </ul>
 */
public final class McpErrorCodes {

    /**
     * The private constructor keeps the class from being instantiated, since it carries only
     * static constants.
     */
    private McpErrorCodes() {}

    //
    // JSON-RPC Standard Error Codes
    //

    /** Invalid JSON was received by the server */
    public static final int PARSE_ERROR = -32700;

    /** The JSON sent is not a valid Request object */
    public static final int INVALID_REQUEST = -32600;

    /** The method does not exist or is not available */
    public static final int METHOD_NOT_FOUND = -32601;

    /** Invalid method parameter(s) */
    public static final int INVALID_PARAMS = -32602;

    /** Internal JSON-RPC error */
    public static final int INTERNAL_ERROR = -32603;

    //
    // MCP-specific Error Codes (Server errors: -32000 and below)
    //

    /** MCP Server is disabled */
    public static final int SERVER_DISABLED = -32000;

    /** Authentication required but not provided */
    public static final int AUTHENTICATION_REQUIRED = -32001;

    /** Requested resource (tool, resource) not found */
    public static final int RESOURCE_NOT_FOUND = -32002;

    /** Rate limit exceeded */
    public static final int RATE_LIMIT_EXCEEDED = -32003;

    /** Session expired or invalid */
    public static final int SESSION_EXPIRED = -32004;

    /** Tool execution failed */
    public static final int TOOL_EXECUTION_FAILED = -32005;

    /** Confirmation required for sensitive operation */
    public static final int CONFIRMATION_REQUIRED = -32006;

    /** User declined to confirm the operation */
    public static final int CONFIRMATION_DENIED = -32007;

    //
    // Standard Error Messages
    //

    public static final String MSG_SERVER_DISABLED =
        "MCP Server is disabled. To enable it, add the EnableMcpServer system parameter " +
        "(category: gui, component type: GUI Server) and set it to 'Yes' - " +
        "or set mcp.server.enabled=true in automation-api.properties.";

    /**
     * Names both header names that McpRequestValidator accepts, so this text must change if those
     * header constants change.
     */
    public static final String MSG_AUTHENTICATION_REQUIRED =
        "Authentication required. Please provide either 'Authorization' header with a valid token " +
        "or 'x-api-key' header.";

    /**
     * Format template with one %s slot to be filled with String.format; for example "tool-x" gives
     * "Resource not found: tool-x".
     */
    public static final String MSG_RESOURCE_NOT_FOUND = "Resource not found: %s";

    public static final String MSG_RATE_LIMIT_EXCEEDED = "Rate limit exceeded. Please try again later.";

    public static final String MSG_SESSION_EXPIRED = "Session expired or invalid. Please reconnect.";
}
