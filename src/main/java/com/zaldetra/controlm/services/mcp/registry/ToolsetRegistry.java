/*
 * Supplies the toolset name that ToolSpecFactory stores in each tool spec and that the streaming
 * server groups, counts and activates tools by.
 */
package com.zaldetra.controlm.services.mcp.registry;

import com.zaldetra.controlm.services.mcp.registry.loader.OpenApiLoader;

/**
 * Names the toolset an operation belongs to: its first tag, or "default" when it has none.
 */
public class ToolsetRegistry {

    public static final String DEFAULT_TOOLSET = "default";

    public String getToolsetName(OpenApiLoader.OperationInfo operation) {
        // An operation tagged [jobs, config] lands in jobs only; OpenApiLoader never gives a null
        // tag list.
        return operation.tags().isEmpty() ? DEFAULT_TOOLSET : operation.tags().get(0);
    }
}
