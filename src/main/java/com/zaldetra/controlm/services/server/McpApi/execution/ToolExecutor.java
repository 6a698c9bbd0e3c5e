/*
 * Turns an MCP tool call into a local REST call. It looks the tool up by name and checks the
 * arguments against the tool's input schema. It then spreads the arguments onto the operation's
 * path placeholders, query string and JSON body, and hands the request to ApiInvoker. Every
 * outcome becomes a ToolResult instead of a thrown error: unknown tools, invalid arguments,
 * non-2xx replies and exceptions alike.
 */
package com.zaldetra.controlm.services.server.McpApi.execution;

import com.zaldetra.controlm.services.mcp.execution.ToolResult;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.schema.JsonSchemaValidator;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an API tool: checks its arguments, maps them onto the operation's path, query and body,
 * and calls the operation through the {@link ApiInvoker}.
 */
public class ToolExecutor {

    private static final Logger log = LoggerFactory.getLogger(ToolExecutor.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final ApiInvoker apiInvoker;
    /**
     * Tool specs keyed by tool name; a name missing from this map is reported as an unknown tool.
     */
    private final Map<String, ToolSpecFactory.ToolSpec> toolSpecs;
    private final JsonSchemaValidator jsonSchemaValidator;

    public ToolExecutor(ApiInvoker apiInvoker, Map<String, ToolSpecFactory.ToolSpec> toolSpecs,
                        JsonSchemaValidator jsonSchemaValidator) {
        this.apiInvoker = apiInvoker;
        this.toolSpecs = toolSpecs;
        this.jsonSchemaValidator = jsonSchemaValidator;
    }

    @SuppressWarnings("unchecked")
    public ToolResult execute(String toolName, JsonNode arguments, String apiToken,
                              String annotationSubject, String annotationDescription) {
        ToolSpecFactory.ToolSpec spec = toolSpecs.get(toolName);
        if (spec == null) {
            return ToolResult.error("Unknown tool: " + toolName);
        }
        // With a null validator the schema check is skipped, and the arguments reach the request
        // unchecked.
        if (jsonSchemaValidator != null) {
            JsonSchemaValidator.ValidationResponse validation = jsonSchemaValidator.validate(
                    objectMapper.convertValue(spec.inputSchema(), Map.class), objectMapper.convertValue(arguments, Map.class));
            if (!validation.valid()) {
                return ToolResult.error("Invalid arguments for tool " + toolName + ": " + validation.errorMessage());
            }
        }

        String path = spec.operation().path();
        // The "?" prefix appears only once at least one pair is joined. With no pairs the joiner
        // yields "", so path + query stays the bare path.
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        for (Parameter parameter : spec.operation().parameters()) {
            JsonNode value = arguments.get(parameter.getName());
            // Absent or JSON-null arguments are left out entirely: they add no query pair and
            // replace no placeholder.
            if (value == null || value.isNull()) {
                continue;
            }
            // Scalars use their plain text, and objects or arrays their JSON text, all
            // form-encoded as UTF-8. For example, "a b+c" becomes "a+b%2Bc".
            String text = URLEncoder.encode(value.isValueNode() ? value.asText() : value.toString(), StandardCharsets.UTF_8);
            if ("path".equals(parameter.getIn())) {
                // Form encoding writes a space as "+", which a path would keep as a literal plus,
                // so it is swapped for "%20". A real plus is already "%2B" and stays untouched.
                // With "a b" and /jobs/{name}, the path becomes /jobs/a%20b.
                path = path.replace("{" + parameter.getName() + "}", text.replace("+", "%20"));
            } else if ("query".equals(parameter.getIn())) {
                // Query pairs keep form encoding, in which "+" means a space. Parameters in any
                // other location, such as header, are not sent.
                query.add(URLEncoder.encode(parameter.getName(), StandardCharsets.UTF_8) + "=" + text);
            }
        }
        // The whole request body arrives as one argument under ToolSpecFactory.BODY_PROPERTY and
        // is sent as that node's JSON text.
        JsonNode body = arguments.get(ToolSpecFactory.BODY_PROPERTY);

        Map<String, String> headers = new HashMap<>();
        // Annotation headers are added only when given, so a null value sends no header.
        if (annotationSubject != null) {
            headers.put("Annotation-Subject", annotationSubject);
        }
        if (annotationDescription != null) {
            headers.put("Annotation-Description", annotationDescription);
        }

        try {
            ApiInvoker.ApiResponse response = apiInvoker.invoke(spec.operation().method(), path + query, apiToken,
                    body == null || body.isNull() ? null : body.toString(), headers);
            // Any 2xx status counts as success and returns the body text. Any other status puts
            // both the status and the body into the error.
            if (response.status() >= 200 && response.status() < 300) {
                return ToolResult.success(response.body());
            }
            return ToolResult.error("HTTP " + response.status() + ": " + response.body());
        } catch (Exception e) {
            log.error("Tool {} failed", toolName, e);
            return ToolResult.error("Tool " + toolName + " failed: " + e.getMessage());
        }
    }
}
