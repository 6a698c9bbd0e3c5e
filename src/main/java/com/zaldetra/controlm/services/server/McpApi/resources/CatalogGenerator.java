/*
 * Renders two MCP resources as text. The first is a Markdown catalog of the tool specs, grouped by
 * toolset and limited to toolsets that ExposedToolsetFilter accepts. The second is the OpenAPI
 * spec, read through OpenApiSpecResolver. Both methods return a readable string even when there is
 * nothing to list or the spec cannot be read.
 */
package com.zaldetra.controlm.services.server.McpApi.resources;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.loader.OpenApiSpecResolver;
import com.zaldetra.controlm.services.server.McpApi.ExposedToolsetFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the text of the MCP resources: the toolsets catalog and the OpenAPI spec.
 */
public class CatalogGenerator {

    private final Map<String, ToolSpecFactory.ToolSpec> toolSpecs;
    private final ObjectMapper objectMapper;
    private final ExposedToolsetFilter exposedToolsetFilter;

    public CatalogGenerator(Map<String, ToolSpecFactory.ToolSpec> toolSpecs, ObjectMapper objectMapper,
                            ExposedToolsetFilter exposedToolsetFilter) {
        this.toolSpecs = toolSpecs;
        this.objectMapper = objectMapper;
        this.exposedToolsetFilter = exposedToolsetFilter;
    }

    /**
     * Each exposed toolset with its tools, their descriptions and their parameters.
     */
    public String generateToolsetsCatalog() {
        // TreeMap sorts the toolset headings alphabetically. Tools inside a toolset keep the order
        // in which toolSpecs.values() yields them.
        Map<String, List<ToolSpecFactory.ToolSpec>> byToolset = new TreeMap<>();
        for (ToolSpecFactory.ToolSpec spec : toolSpecs.values()) {
            if (exposedToolsetFilter.isExposed(spec.toolset())) {
                byToolset.computeIfAbsent(spec.toolset(), k -> new ArrayList<>()).add(spec);
            }
        }
        StringBuilder catalog = new StringBuilder("# MCP Tools Catalog\n\n");
        // With no exposed toolset, the catalog holds only the title and this line.
        if (byToolset.isEmpty()) {
            catalog.append("No toolsets are exposed.\n");
        }
        byToolset.forEach((toolset, specs) -> {
            // A heading reads, for example, "## Toolset: jobs (3 tools)", counting only the tools
            // grouped here.
            catalog.append("## Toolset: ").append(toolset).append(" (").append(specs.size()).append(" tools)\n\n");
            for (ToolSpecFactory.ToolSpec spec : specs) {
                catalog.append("### ").append(spec.name()).append("\n").append(spec.description()).append("\n");
                // path() returns a missing node instead of null. A schema without "required" or
                // "properties" therefore lists no parameters instead of failing.
                JsonNode required = spec.inputSchema().path("required");
                spec.inputSchema().path("properties").fields().forEachRemaining(property -> {
                    catalog.append("- ").append(property.getKey());
                    // Each property is compared with every name in "required"; with no such array
                    // the loop is empty and no mark is added.
                    for (JsonNode name : required) {
                        if (name.asText().equals(property.getKey())) {
                            catalog.append(" (required)");
                        }
                    }
                    // The property's own schema is printed as compact JSON, giving lines like -
                    // jobName (required): {"type":"string"}.
                    catalog.append(": ").append(toJson(property.getValue())).append("\n");
                });
                catalog.append("\n");
            }
        });
        return catalog.toString();
    }

    /**
     * The spec file's text, or a readable message when it can't be read.
     */
    public String readOpenApiSpec(String path) {
        try {
            return OpenApiSpecResolver.readSpec(path);
        } catch (IOException | RuntimeException e) {
            return "# OpenAPI specification is not available: " + e.getMessage() + "\n";
        }
    }

    private String toJson(JsonNode node) {
        try {
            return objectMapper.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            return node.toString();
        }
    }
}
