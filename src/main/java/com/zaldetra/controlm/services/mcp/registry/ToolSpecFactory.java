/*
 * Converts one parsed OpenAPI operation into a tool spec. The operation's parameters and request
 * body become properties of a JSON Schema object, required flags are gathered into its required
 * list, and the summary plus description become the tool description. The toolset name comes from
 * ToolsetRegistry, and the operation itself rides along in the ToolSpec so the tool can later be
 * executed against it.
 */
package com.zaldetra.controlm.services.mcp.registry;

import com.zaldetra.controlm.services.mcp.registry.loader.OpenApiLoader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.parameters.Parameter;

/**
 * Turns an OpenAPI operation into an MCP tool specification.
 */
public class ToolSpecFactory {

    /** Name of the input property that carries the request body. */
    public static final String BODY_PROPERTY = "body";

    /**
     * Decides the toolset name stored in each spec.
     */
    private final ToolsetRegistry toolsetRegistry;

    public ToolSpecFactory(ToolsetRegistry toolsetRegistry) {
        this.toolsetRegistry = toolsetRegistry;
    }

    /**
     * The tool for one operation, or null when the operation can't be a tool (no operationId).
     * The input schema is an object with one property per parameter and the request body as the
     * "body" property; no other arguments are accepted.
     */
    public ToolSpec createToolSpec(OpenApiLoader.OperationInfo operation) {
        if (operation.operationId() == null || operation.operationId().isBlank()) {
            return null;
        }
        // Json.mapper() is swagger-core's Jackson mapper, which turns swagger Schema models into
        // JSON trees.
        ObjectNode inputSchema = Json.mapper().createObjectNode();
        inputSchema.put("type", "object");
        ObjectNode properties = inputSchema.putObject("properties");
        ArrayNode required = Json.mapper().createArrayNode();
        for (Parameter parameter : operation.parameters()) {
            // A parameter without a schema gets an empty schema, which accepts any value.
            ObjectNode property = parameter.getSchema() == null
                    ? Json.mapper().createObjectNode()
                    : Json.mapper().valueToTree(parameter.getSchema());
            // The parameter's own description is added only when the schema has none, so the
            // schema's text takes precedence.
            if (parameter.getDescription() != null && !property.has("description")) {
                property.put("description", parameter.getDescription());
            }
            // set replaces an existing property, so among same-named parameters the later one in
            // the list defines the schema.
            properties.set(parameter.getName(), property);
            if (Boolean.TRUE.equals(parameter.getRequired())) {
                required.add(parameter.getName());
            }
        }
        if (operation.requestBodySchema() != null) {
            // Added after the parameters, so a parameter named body is replaced by the request
            // body schema.
            properties.set(BODY_PROPERTY, Json.mapper().valueToTree(operation.requestBodySchema()));
            if (operation.requestBodyRequired()) {
                required.add(BODY_PROPERTY);
            }
        }
        // An empty required array is left out rather than emitted as [].
        if (!required.isEmpty()) {
            inputSchema.set("required", required);
        }
        // Arguments not named in properties fail validation.
        inputSchema.put("additionalProperties", false);

        // E.g. summary "List jobs" and description "Paged." give "List jobs\n\nPaged."; without a
        // summary the operationId takes its place.
        String description = operation.summary() != null ? operation.summary() : operation.operationId();
        if (operation.description() != null) {
            description = description + "\n\n" + operation.description();
        }
        return new ToolSpec(operation.operationId(), description, inputSchema,
                toolsetRegistry.getToolsetName(operation), operation);
    }

    /**
     * An MCP tool built from an operation, with the operation the executor calls.
     */
    public record ToolSpec(String name, String description, ObjectNode inputSchema, String toolset,
                           OpenApiLoader.OperationInfo operation) {
    }
}
