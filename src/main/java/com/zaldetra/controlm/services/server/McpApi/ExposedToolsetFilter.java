/*
 * Parses the exposed-toolsets setting once, at construction, into a set of trimmed names and keeps
 * the raw text beside it. isExposed answers per toolset, with the blank or wildcard form
 * overriding the set.
 */
package com.zaldetra.controlm.services.server.McpApi;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Decides which toolsets are advertised, from mcp.server.exposedToolsets: blank or "*" exposes
 * every toolset, otherwise a comma-separated list of toolset names.
 */
@Component
public class ExposedToolsetFilter {

    private final String rawProperty;
    private final Set<String> exposedToolsets;

    public ExposedToolsetFilter(@Value("${mcp.server.exposedToolsets:*}") String rawProperty) {
        // A null value is treated as empty, which exposes everything.
        this.rawProperty = rawProperty == null ? "" : rawProperty;
        // E.g. " jobs, ,config " gives {jobs, config}, with empty items dropped; "*" gives {"*"},
        // but exposesAll answers before the set is consulted.
        this.exposedToolsets = Arrays.stream(this.rawProperty.split(","))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }

    public boolean exposesAll() {
        return rawProperty.isBlank() || "*".equals(rawProperty.trim());
    }

    public boolean isExposed(String toolset) {
        return exposesAll() || exposedToolsets.contains(toolset);
    }

    public Set<String> getExposedToolsets() {
        return exposedToolsets;
    }

    public String getRawProperty() {
        return rawProperty;
    }
}
