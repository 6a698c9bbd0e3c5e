/*
 * Carries the outcome of a tool call, where the factories set exactly one of content and
 * errorMessage. The OrDefault getters let callers put in fallback text when the chosen field is
 * null or blank.
 */
package com.zaldetra.controlm.services.mcp.execution;

/**
 * The outcome of one tool execution: the content on success, the error message otherwise.
 */
public record ToolResult(boolean success, String content, String errorMessage) {

    public static ToolResult success(String content) {
        return new ToolResult(true, content, null);
    }

    public static ToolResult error(String errorMessage) {
        return new ToolResult(false, null, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String contentOrDefault(String defaultContent) {
        // Blank content counts as missing, so content "  " with default "done" yields "done".
        return content == null || content.isBlank() ? defaultContent : content;
    }

    public String errorMessageOrDefault(String defaultMessage) {
        return errorMessage == null || errorMessage.isBlank() ? defaultMessage : errorMessage;
    }
}
