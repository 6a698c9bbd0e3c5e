/*
 * Sets up the streaming MCP server in the Spring context. The constructor takes the tool specs the
 * stateless configuration already loaded and keeps the exposed ones. It then builds a
 * SessionAwareToolProvider over them plus three core tools, and a session factory that serves
 * them. The transport bean is wired to that factory, and the router bean wraps its routes with the
 * stateless configuration's disabled check. Activating a toolset writes to the shared
 * SessionToolsetRegistry and then notifies the session through the same factory, so all three
 * share one registry.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.session.SessionAwareToolProvider;
import com.zaldetra.controlm.services.mcp.registry.session.SessionToolsetRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.server.transport.WebMvcStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.function.HandlerFunction;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * Configuration for the session-based (streamable HTTP) MCP server: each session sees the core
 * management tools plus the tools of the toolsets it has activated.
 */
@Configuration
public class McpStreamingServerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(McpStreamingServerConfiguration.class);
    /**
     * Used as every session's request timeout and as the wait limit for tools-list-changed
     * notifications.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    private final McpStatelessServerConfiguration statelessConfig;
    private final ObjectMapper objectMapper;
    private final McpJsonMapper mcpJsonMapper;
    /** The exposed API tool specs, keyed by tool name. */
    private final Map<String, ToolSpecFactory.ToolSpec> toolSpecs = new LinkedHashMap<>();
    /**
     * Created here rather than injected; it is handed to the provider, and the core tools read and
     * write it directly.
     */
    private final SessionToolsetRegistry sessionRegistry = new SessionToolsetRegistry();
    private final SessionAwareToolProvider toolProvider;
    private final SessionAwareServerSessionFactory sessionFactory;

    /**
     * Path of the streaming endpoint, /mcp/stream unless configured.
     */
    @Value("${mcp.server.streaming.endpoint:/mcp/stream}")
    private String streamingEndpoint;

    /**
     * Handed to the transport provider; 30 seconds unless configured.
     */
    @Value("${mcp.server.keepAliveInterval:30s}")
    private Duration keepAliveInterval;

    public McpStreamingServerConfiguration(
            @NonNull McpStatelessServerConfiguration statelessConfig,
            @NonNull ObjectMapper objectMapper,
            @NonNull McpJsonMapper mcpJsonMapper,
            @NonNull ExposedToolsetFilter exposedToolsetFilter,
            @Value("${mcp.server.returnAllTools:false}") boolean returnAllTools,
            @Value("${mcp.server.staticToolsets:}") String staticToolsets) {
        this.statelessConfig = statelessConfig;
        this.objectMapper = objectMapper;
        this.mcpJsonMapper = mcpJsonMapper;
        // The specs are the ones the stateless server loaded, so the spec is read once
        McpStatelessServerConfiguration.filterExposedSpecs(statelessConfig.getAllToolSpecs().values(), exposedToolsetFilter)
                .forEach(spec -> toolSpecs.put(spec.name(), spec));

        // toolSpecs is already filled at this point, so the provider gets the full exposed set
        // alongside the three core tools.
        this.toolProvider = new SessionAwareToolProvider(sessionRegistry, toolSpecs,
                List.of(listToolsetsTool(), toolsetSearchTool(), activateToolsetTool()));
        toolProvider.setReturnAllTools(returnAllTools);
        // Split like the exposed list, e.g. "jobs, config" gives {jobs, config}; an empty result
        // is passed as null rather than an empty set.
        Set<String> statics = Arrays.stream(staticToolsets.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        toolProvider.setStaticToolsets(statics.isEmpty() ? null : statics);

        // createApiToolSpecification goes in as a function, so API tool handlers are built by this
        // class while the factory only dispatches to them.
        this.sessionFactory = new SessionAwareServerSessionFactory(statelessConfig.getServerInfo(),
                toolProvider, this::createApiToolSpecification, mcpJsonMapper, REQUEST_TIMEOUT);
        log.info("MCP streaming server configured with {} exposed API tools", toolSpecs.size());
    }

    @Bean
    @NonNull
    public SessionAwareToolProvider sessionAwareToolProvider() {
        return toolProvider;
    }

    @Bean
    @NonNull
    public WebMvcStreamableServerTransportProvider webMvcStreamableServerTransportProvider() {
        log.info("Creating WebMvcStreamableServerTransportProvider with endpoint: {}", streamingEndpoint);
        // Uses the stateless server's context extractor, so each request's transport context
        // carries the same keys, e.g. Annotation-Subject, that the API tool handlers read.
        WebMvcStreamableServerTransportProvider provider = WebMvcStreamableServerTransportProvider.builder()
                .jsonMapper(mcpJsonMapper)
                .mcpEndpoint(streamingEndpoint)
                .keepAliveInterval(keepAliveInterval)
                .contextExtractor(McpStatelessServerConfiguration::extractTransportContext)
                .build();
        // Sessions come from the shared factory that activateToolset also uses to notify them, so
        // it must be this same instance.
        provider.setSessionFactory(sessionFactory);
        return provider;
    }

    /**
     * The streaming endpoint's routes; while the MCP server is disabled they answer 503.
     */
    @Bean
    @NonNull
    public RouterFunction<ServerResponse> mcpStreamingRouterFunction(
            @NonNull WebMvcStreamableServerTransportProvider transportProvider) {
        // Only requests the transport's router matches get the wrapper; unmatched ones stay empty
        // so other routers can take them.
        RouterFunction<ServerResponse> originalRouter = transportProvider.getRouterFunction();
        return request -> originalRouter.route(request)
                .map(handlerFunction -> (HandlerFunction<ServerResponse>) req -> {
                    // The disabled state is checked on every request, not when routes are built; a
                    // non-null response stops the request before the MCP handler runs.
                    ServerResponse disabledResponse = statelessConfig.rejectIfDisabled(req);
                    return disabledResponse != null ? disabledResponse : handlerFunction.handle(req);
                });
    }

    /**
     * Plain accessor for the shared factory; it is not a bean.
     */
    @NonNull
    public SessionAwareServerSessionFactory getSessionAwareServerSessionFactory() {
        return sessionFactory;
    }

    /**
     * An API tool of a session: runs through the stateless server's executor with the token and
     * annotations of the session's transport context.
     */
    private McpServerFeatures.SyncToolSpecification createApiToolSpecification(ToolSpecFactory.ToolSpec spec) {
        // The tool definition comes from the stateless configuration's toTool, so both servers
        // describe each API tool the same way.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(statelessConfig.toTool(spec))
                .callHandler((exchange, request) -> {
                    McpTransportContext context = exchange.transportContext();
                    // The annotation values are cast to String, so when present in the context
                    // they must be strings.
                    return statelessConfig.callApiTool(spec.name(), context, request.arguments(),
                            (String) context.get("Annotation-Subject"), (String) context.get("Annotation-Description"));
                })
                .build();
    }

    // =====================================================================
    // Core management tools
    // =====================================================================

    private McpServerFeatures.SyncToolSpecification listToolsetsTool() {
        // Sizes and active flags are computed on each call, so the list reflects the session's
        // current activations.
        return coreTool("listToolsets", "List the available toolsets, their number of tools, and whether they are active in this session",
                "{\"type\":\"object\",\"properties\":{}}", (exchange, args) -> {
                    Set<String> active = sessionRegistry.getEnabledToolsetsForSession(exchange.sessionId());
                    ArrayNode toolsets = objectMapper.createArrayNode();
                    // toolsetSizes is a TreeMap, so toolsets come out sorted by name, e.g. [{name:
                    // config, tools: 3, active: false}, ...].
                    toolsetSizes().forEach((name, size) -> toolsets.addObject()
                            .put("name", name).put("tools", size).put("active", active.contains(name)));
                    return textResult(toolsets.toPrettyString(), false);
                });
    }

    private McpServerFeatures.SyncToolSpecification toolsetSearchTool() {
        return coreTool("toolsetSearch", "Search the toolsets and tools whose name or description contain the query",
                "{\"type\":\"object\",\"properties\":{\"query\":{\"type\":\"string\"}},\"required\":[\"query\"]}",
                (exchange, args) -> {
                    String query = String.valueOf(args.get("query")).toLowerCase(Locale.ROOT);
                    ObjectNode found = objectMapper.createObjectNode();
                    ArrayNode toolsets = found.putArray("toolsets");
                    ArrayNode tools = found.putArray("tools");
                    // Matching is a lowercase substring test, e.g. query "JOB" matches toolset
                    // jobs and a tool described "Run a job".
                    toolsetSizes().keySet().stream().filter(name -> name.toLowerCase(Locale.ROOT).contains(query))
                            .forEach(toolsets::add);
                    for (ToolSpecFactory.ToolSpec spec : toolSpecs.values()) {
                        // Name and description are joined by a newline, so a query matches across
                        // their boundary only if it contains that newline.
                        if ((spec.name() + "\n" + spec.description()).toLowerCase(Locale.ROOT).contains(query)) {
                            tools.addObject().put("name", spec.name()).put("toolset", spec.toolset())
                                    .put("description", spec.description());
                        }
                    }
                    return textResult(found.toPrettyString(), false);
                });
    }

    private McpServerFeatures.SyncToolSpecification activateToolsetTool() {
        return coreTool("activateToolset", "Activate a toolset so that its tools become available in this session",
                "{\"type\":\"object\",\"properties\":{\"toolset\":{\"type\":\"string\"}},\"required\":[\"toolset\"]}",
                (exchange, args) -> {
                    String toolset = String.valueOf(args.get("toolset"));
                    // The name must equal an exposed toolset exactly; an unknown name returns an
                    // error result rather than throwing, so the client sees the message.
                    Integer size = toolsetSizes().get(toolset);
                    if (size == null) {
                        return textResult("Toolset '" + toolset + "' does not exist. Use listToolsets to see the available toolsets.", true);
                    }
                    // Enabled before notifying, so a client that re-lists tools on the
                    // notification already sees the new toolset.
                    sessionRegistry.enableToolset(exchange.sessionId(), toolset);
                    // Blocks up to the request timeout; a failure is logged by the factory and
                    // does not fail the activation.
                    sessionFactory.notifyToolsListChanged(exchange.sessionId());
                    return textResult("Toolset '" + toolset + "' activated: " + size + " tools are now available.", false);
                });
    }

    private McpServerFeatures.SyncToolSpecification coreTool(String name, String description, String inputSchema,
            BiFunction<McpSyncServerExchange, Map<String, Object>, McpSchema.CallToolResult> handler) {
        // Clients may send no arguments; handlers always get a map, empty in that case.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder().name(name).description(description)
                        .inputSchema(mcpJsonMapper, inputSchema).build())
                .callHandler((exchange, request) ->
                        handler.apply(exchange, request.arguments() == null ? Map.of() : request.arguments()))
                .build();
    }

    /** Number of tools of each exposed toolset, by toolset name. */
    private Map<String, Integer> toolsetSizes() {
        // Counts specs per toolset on each call, e.g. three tools in toolset jobs give jobs=3; the
        // TreeMap keeps names sorted.
        return toolSpecs.values().stream().collect(Collectors.groupingBy(ToolSpecFactory.ToolSpec::toolset,
                TreeMap::new, Collectors.summingInt(spec -> 1)));
    }

    /**
     * isError true marks a tool-level failure inside a normal result, not a JSON-RPC error.
     */
    private static McpSchema.CallToolResult textResult(String text, boolean isError) {
        return McpSchema.CallToolResult.builder()
                .content(List.of(new McpSchema.TextContent(text)))
                .isError(isError)
                .build();
    }
}
