/*
 * Builds each session's MCP tool list, and the matching tool specifications, from a fixed map of
 * tool specs, a list of core management tools and a SessionToolsetRegistry that reports the
 * session's enabled toolsets. Static mode (a non-empty static toolset set) lists only specs in
 * those toolsets and no core tools. Otherwise core tools come first, followed by every spec in
 * return-all mode or only the specs in enabled toolsets. getToolsForSession and
 * getToolSpecificationsForSession apply the same filter, so listed tools and registered handlers
 * match. The mode setters change plain fields that later listing calls read.
 */
package com.zaldetra.controlm.services.mcp.registry.session;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

/**
 * Session-aware tool provider that returns only tools for enabled toolsets.
 *
 * <p>This provider wraps the tool registry and filters tools based on the session's
 * enabled toolsets.</p>
 *
 * <p><strong>Usage:</strong></p>
 * <pre>{@code
 * // Get tools for a specific session
 * List<Tool> sessionTools = provider.getToolsForSession(sessionId);
 *
 * // Get tool specifications for registration
 * List<SyncToolSpecification> specs = provider.getToolSpecificationsForSession(sessionId, factory);
 * }</pre>
 *
 * <p><strong>Core Management Tools:</strong></p>
 * <p>Core management tools are always included, regardless of enabled toolsets,
 * except in static toolset mode.</p>
 */
public class SessionAwareToolProvider {

    private static final Logger log = LoggerFactory.getLogger(SessionAwareToolProvider.class);

    /**
     * getToolsForSession queries this registry only outside static mode;
     * getToolSpecificationsForSession queries it even in static mode but then ignores the answer.
     */
    private final SessionToolsetRegistry sessionRegistry;
    /**
     * The iteration order of this map sets the order of non-core tools in both listings, and each
     * spec's toolset() is the name checked against the static or enabled toolset sets.
     */
    private final Map<String, ToolSpecFactory.ToolSpec> allToolSpecs;
    /**
     * These are listed first and unfiltered in normal and return-all modes, and left out entirely
     * in static mode.
     */
    private final List<McpServerFeatures.SyncToolSpecification> coreManagementTools;

    // WORKAROUND: Return all tools regardless of enabled toolsets
    // Due to Claude Code bug: https://github.com/anthropics/claude-code/issues/4118
    private boolean returnAllTools = false;

    // Static toolsets mode: when set, only tools from these toolsets are returned
    // and no core management tools are included
    private Set<String> staticToolsets = null;

    /**
     * Creates a new session-aware tool provider.
     *
     * @param sessionRegistry Session toolset registry
     * @param allToolSpecs All available tool specifications
     * @param coreManagementTools Core management tool specifications (always available)
     */
    public SessionAwareToolProvider(
        @NonNull SessionToolsetRegistry sessionRegistry,
        @NonNull Map<String, ToolSpecFactory.ToolSpec> allToolSpecs,
        @NonNull List<McpServerFeatures.SyncToolSpecification> coreManagementTools
    ) {
        // The map and list are stored as given, not copied, so later changes made by the caller
        // show up in later listings.
        this.sessionRegistry = sessionRegistry;
        this.allToolSpecs = allToolSpecs;
        this.coreManagementTools = coreManagementTools;

        log.info("Initialized SessionAwareToolProvider with {} core tools and {} total tool specs",
            coreManagementTools.size(), allToolSpecs.size());
    }

    /**
     * WORKAROUND: Enable the "return all tools" mode to bypass dynamic toolset activation.
     *
     * <p>Due to a known bug in Claude Code (https://github.com/anthropics/claude-code/issues/4118),
     * clients may not properly handle the tools/list_changed notification. When this mode is
     * enabled, all tools are returned regardless of which toolsets have been activated,
     * working around the notification issue.</p>
     *
     * @param returnAllTools true to return all tools, false for normal toolset-based filtering
     */
    public void setReturnAllTools(boolean returnAllTools) {
        // Takes effect on the next listing call. Static mode still wins over this flag, because
        // both listing methods check static mode first.
        this.returnAllTools = returnAllTools;
        if (returnAllTools) {
            log.warn("WORKAROUND ENABLED: Returning ALL tools regardless of enabled toolsets. " +
                "This bypasses dynamic toolset activation due to client notification bug. " +
                "See: https://github.com/anthropics/claude-code/issues/4118");
        }
    }

    /**
     * Returns whether the "return all tools" workaround is enabled.
     *
     * @return true if returning all tools regardless of enabled status
     */
    public boolean isReturnAllTools() {
        return returnAllTools;
    }

    /**
     * Sets the static toolsets mode.
     *
     * <p>When set, only tools from the specified toolsets are returned, and
     * no core management tools are included.</p>
     *
     * @param toolsets Set of toolset names to include (null or empty to disable static mode)
     */
    public void setStaticToolsets(Set<String> toolsets) {
        // The set is kept by reference. Null and an empty set both leave static mode off, because
        // isStaticMode requires a non-empty set, though getStaticToolsets then returns the empty
        // set rather than null.
        this.staticToolsets = toolsets;
        if (toolsets != null && !toolsets.isEmpty()) {
            log.info("Static toolset mode enabled with toolsets: {}", toolsets);
        }
    }

    /**
     * Returns whether static toolset mode is enabled.
     *
     * @return true if static mode is enabled
     */
    public boolean isStaticMode() {
        // This is the single test both listing methods use to choose static mode; for example,
        // Set.of("jobs") turns it on and Set.of() does not.
        return staticToolsets != null && !staticToolsets.isEmpty();
    }

    /**
     * Returns the configured static toolsets.
     *
     * @return Set of static toolsets, or null if never set
     */
    public Set<String> getStaticToolsets() {
        return staticToolsets;
    }

    /**
     * Returns tools for static toolset mode.
     *
     * <p>Only returns tools from the configured static toolsets,
     * without any management tools.</p>
     *
     * @return List of MCP tools from static toolsets
     */
    private List<McpSchema.Tool> getToolsForStaticMode() {
        // Called only after isStaticMode returned true, so staticToolsets is non-null and
        // non-empty here.
        List<McpSchema.Tool> tools = new ArrayList<>();
        int addedCount = 0;

        // Walks every spec and keeps those whose toolset is in the static set; core management
        // tools and session state play no part.
        for (ToolSpecFactory.ToolSpec spec : allToolSpecs.values()) {
            if (staticToolsets.contains(spec.toolset())) {
                McpSchema.Tool tool = McpSchema.Tool.builder()
                    .name(spec.name())
                    .description(spec.description())
                    .inputSchema(convertToJsonSchema(spec.inputSchema()))
                    .build();
                tools.add(tool);
                addedCount++;
                log.debug("Static mode: Added tool '{}' from toolset '{}'", spec.name(), spec.toolset());
            }
        }

        log.info("Static mode: Returning {} tools from toolsets {}", addedCount, staticToolsets);
        return tools;
    }

    /**
     * Gets tools available for a specific session.
     *
     * <p>Returns core management tools plus tools from enabled toolsets.
     * If {@link #returnAllTools} is true (workaround mode), returns ALL tools.</p>
     *
     * @param sessionId Session ID
     * @return List of MCP tools (core + enabled toolsets' tools, or ALL tools in workaround mode)
     */
    @NonNull
    public List<McpSchema.Tool> getToolsForSession(@NonNull String sessionId) {
        log.info("getToolsForSession called for session: {} (returnAllTools={}, staticMode={})",
            sessionId, returnAllTools, isStaticMode());

        // Static mode: return only tools from configured static toolsets (no management tools)
        if (isStaticMode()) {
            log.info("Static mode active for session {} - returning tools from toolsets: {}",
                sessionId, staticToolsets);
            // Returns before any registry lookup, so the session's enabled toolsets have no effect
            // in static mode.
            return getToolsForStaticMode();
        }

        List<McpSchema.Tool> tools = new ArrayList<>();

        // Always include core management tools
        for (McpServerFeatures.SyncToolSpecification spec : coreManagementTools) {
            // Only the Tool descriptor is taken from each core specification; its handler is
            // supplied by getToolSpecificationsForSession.
            tools.add(spec.tool());
        }
        log.info("Added {} core management tools", coreManagementTools.size());

        // Get enabled toolsets for this session
        Set<String> enabledToolsets = sessionRegistry.getEnabledToolsetsForSession(sessionId);
        log.info("Getting tools for session {} - Enabled toolsets: {}", sessionId, enabledToolsets);

        // Debug: check what toolsets are actually in allToolSpecs
        Set<String> availableToolsets = new HashSet<>();
        // Collects the distinct toolset names across all specs only for the log lines below; it
        // does not affect the result.
        for (ToolSpecFactory.ToolSpec spec : allToolSpecs.values()) {
            availableToolsets.add(spec.toolset());
        }
        log.info("Available toolsets in allToolSpecs: {}", availableToolsets);
        log.info("Total tool specs available: {}", allToolSpecs.size());

        // Add tools from enabled toolsets (or ALL tools if workaround is active)
        int addedCount = 0;
        // Return-all mode skips the enabled check, so every spec is added. Otherwise, with enabled
        // {"jobs"} and specs in "jobs", "jobs" and "hosts", two tools are added after the core
        // tools.
        for (ToolSpecFactory.ToolSpec spec : allToolSpecs.values()) {
            // Check if tool should be included (all tools if workaround active, or only enabled toolsets)
            if (returnAllTools || enabledToolsets.contains(spec.toolset())) {
                log.debug("Adding tool '{}' from toolset '{}' (returnAllTools={}, enabled={})",
                    spec.name(), spec.toolset(), returnAllTools, enabledToolsets.contains(spec.toolset()));

                // Convert ToolSpec to Tool and include it
                McpSchema.Tool tool = McpSchema.Tool.builder()
                    .name(spec.name())
                    .description(spec.description())
                    .inputSchema(convertToJsonSchema(spec.inputSchema()))
                    .build();
                tools.add(tool);
                addedCount++;
            }
        }

        // The added count excludes core tools, so 2 core tools and 5 added specs log a total of 7.
        if (returnAllTools) {
            log.info("Returning {} total tools for session {} ({} core + {} API tools - WORKAROUND MODE: all tools returned)",
                tools.size(), sessionId, coreManagementTools.size(), addedCount);
        } else {
            log.info("Returning {} total tools for session {} ({} core + {} from enabled toolsets)",
                tools.size(), sessionId, coreManagementTools.size(), addedCount);

            // Flags enabled toolset names that no spec's toolset() matched. An empty enabled set
            // gives no warning, because zero added tools is then expected.
            if (addedCount == 0 && !enabledToolsets.isEmpty()) {
                log.warn("WARNING: {} toolsets enabled but 0 tools added! Check toolset names match.",
                    enabledToolsets.size());
            }
        }

        return tools;
    }

    /**
     * Converts ObjectNode to JsonSchema for tool definitions.
     *
     * @param objectNode Schema as ObjectNode
     * @return JsonSchema
     */
    private McpSchema.JsonSchema convertToJsonSchema(ObjectNode objectNode) {
        // A new ObjectMapper is built for every converted spec, so this work grows with the number
        // of listed tools.
        ObjectMapper mapper = new ObjectMapper();
        // Turns the JSON tree into plain maps, lists, strings and booleans so the fields below can
        // be read by key.
        Map<String, Object> schemaMap = mapper.convertValue(objectNode, Map.class);

        // The type falls back to "object" only when the key is absent; a present non-string value
        // throws ClassCastException.
        String type = (String) schemaMap.getOrDefault("type", "object");

        // Each remaining field is null when its key is absent, and that null is passed straight
        // into the JsonSchema. A value of the wrong JSON kind, such as a string where an object is
        // expected, throws ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> properties = (Map<String, Object>) schemaMap.get("properties");

        @SuppressWarnings("unchecked")
        List<String> required = (List<String>) schemaMap.get("required");

        // additionalProperties is read only as a Boolean, so a schema object in that slot throws
        // ClassCastException.
        Boolean additionalProperties = (Boolean) schemaMap.get("additionalProperties");

        // Both the $defs and definitions keys are carried over, so a schema that uses either key
        // keeps its definitions.
        @SuppressWarnings("unchecked")
        Map<String, Object> defs = (Map<String, Object>) schemaMap.get("$defs");

        @SuppressWarnings("unchecked")
        Map<String, Object> definitions = (Map<String, Object>) schemaMap.get("definitions");

        return new McpSchema.JsonSchema(type, properties, required, additionalProperties, defs, definitions);
    }

    /**
     * Gets tool specifications for a specific session.
     *
     * @param sessionId Session ID
     * @param apiToolSpecificationFactory Factory function to create SyncToolSpecification from ToolSpec
     * @return List of tool specifications, exactly the tools {@link #getToolsForSession} lists
     */
    @NonNull
    public List<McpServerFeatures.SyncToolSpecification> getToolSpecificationsForSession(
        @NonNull String sessionId,
        @NonNull Function<ToolSpecFactory.ToolSpec, McpServerFeatures.SyncToolSpecification> apiToolSpecificationFactory
    ) {
        List<McpServerFeatures.SyncToolSpecification> specifications = new ArrayList<>();

        // Core management tools, except in static mode (the same tools getToolsForSession lists)
        if (!isStaticMode()) {
            // Core specifications are added whole, handlers included, matching the core tools that
            // getToolsForSession lists.
            specifications.addAll(coreManagementTools);
        }

        // Get enabled toolsets for this session
        Set<String> enabledToolsets = sessionRegistry.getEnabledToolsetsForSession(sessionId);

        // Add tools from static toolsets, or from enabled toolsets (all tools in workaround mode)
        for (ToolSpecFactory.ToolSpec spec : allToolSpecs.values()) {
            // Makes the same choice as getToolsForSession: the static set in static mode,
            // otherwise every spec in return-all mode or only enabled toolsets. Each listed tool
            // therefore has exactly one specification here.
            if (isStaticMode() ? staticToolsets.contains(spec.toolset())
                    : returnAllTools || enabledToolsets.contains(spec.toolset())) {
                // The factory is invoked once per matching spec each time this method runs;
                // nothing is cached here.
                specifications.add(apiToolSpecificationFactory.apply(spec));
            }
        }

        log.debug("Returning {} tool specifications for session {}", specifications.size(), sessionId);
        return specifications;
    }

    /**
     * Gets the session registry.
     *
     * @return Session toolset registry
     */
    @NonNull
    public SessionToolsetRegistry getSessionRegistry() {
        return sessionRegistry;
    }

    /**
     * Gets all available tool specs.
     *
     * @return Map of all tool specs
     */
    @NonNull
    public Map<String, ToolSpecFactory.ToolSpec> getAllToolSpecs() {
        // Returns the held map itself, not a copy, so edits made through it change what later
        // listings return.
        return allToolSpecs;
    }

    /**
     * Gets core management tool specs.
     *
     * @return List of core tool specifications
     */
    @NonNull
    public List<McpServerFeatures.SyncToolSpecification> getCoreManagementTools() {
        // Returns the held list itself, so edits made through it change the core tools in later
        // listings.
        return coreManagementTools;
    }
}
