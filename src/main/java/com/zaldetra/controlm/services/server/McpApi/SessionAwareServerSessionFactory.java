/*
 * Implements the MCP SDK's streamable-HTTP session factory with a small handler set: tools/list,
 * tools/call and ping, and a no-op for the initialized notification. Each new session gets a
 * random UUID id and stays in a map until the transport deletes it, at which point the id is also
 * dropped from the toolset registry. Listing and calling tools both ask SessionAwareToolProvider
 * on every request, so activations show up at once. notifyToolsListChanged pushes a change notice
 * to a live session.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.session.SessionAwareToolProvider;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.server.McpNotificationHandler;
import io.modelcontextprotocol.server.McpRequestHandler;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerSession;
import io.modelcontextprotocol.spec.ProtocolVersions;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Starts the streaming MCP sessions: each session lists and calls the tools that
 * {@link SessionAwareToolProvider} gives it, and can be told that its tool list changed.
 */
public class SessionAwareServerSessionFactory implements McpStreamableServerSession.Factory {

    private static final Logger log = LoggerFactory.getLogger(SessionAwareServerSessionFactory.class);
    /**
     * Versions a client may request and get back; any other requested version is answered with the
     * SDK's latest.
     */
    private static final List<String> PROTOCOL_VERSIONS = List.of(
            ProtocolVersions.MCP_2024_11_05, ProtocolVersions.MCP_2025_03_26, ProtocolVersions.MCP_2025_06_18);

    private final McpSchema.Implementation serverInfo;
    private final SessionAwareToolProvider toolProvider;
    private final Function<ToolSpecFactory.ToolSpec, McpServerFeatures.SyncToolSpecification> apiToolSpecificationFactory;
    private final McpJsonMapper jsonMapper;
    private final Duration requestTimeout;
    /**
     * Live sessions by id, used to reach a session for notifications; entries are removed when the
     * session is deleted.
     */
    private final Map<String, McpStreamableServerSession> sessions = new ConcurrentHashMap<>();

    public SessionAwareServerSessionFactory(@NonNull McpSchema.Implementation serverInfo,
            @NonNull SessionAwareToolProvider toolProvider,
            @NonNull Function<ToolSpecFactory.ToolSpec, McpServerFeatures.SyncToolSpecification> apiToolSpecificationFactory,
            @NonNull McpJsonMapper jsonMapper, @NonNull Duration requestTimeout) {
        this.serverInfo = serverInfo;
        this.toolProvider = toolProvider;
        this.apiToolSpecificationFactory = apiToolSpecificationFactory;
        this.jsonMapper = jsonMapper;
        this.requestTimeout = requestTimeout;
    }

    @Override
    public McpStreamableServerSession.McpStreamableServerSessionInit startSession(McpSchema.InitializeRequest request) {
        // fromSupplier defers the lookup to each request, so the list reflects the session's
        // toolsets at that moment; the null cursor means no further pages.
        McpRequestHandler<McpSchema.ListToolsResult> listTools = (exchange, params) -> Mono.fromSupplier(() ->
                new McpSchema.ListToolsResult(toolProvider.getToolsForSession(exchange.sessionId()), null));
        McpRequestHandler<McpSchema.CallToolResult> callTool = this::callTool;
        // Ping answers with an empty object.
        McpRequestHandler<Object> ping = (exchange, params) -> Mono.just(Map.of());
        Map<String, McpRequestHandler<?>> requestHandlers = Map.of(McpSchema.METHOD_TOOLS_LIST, listTools,
                McpSchema.METHOD_TOOLS_CALL, callTool, McpSchema.METHOD_PING, ping);
        // The initialized notification is acknowledged and otherwise ignored.
        Map<String, McpNotificationHandler> notificationHandlers = Map.of(
                McpSchema.METHOD_NOTIFICATION_INITIALIZED, (exchange, params) -> Mono.empty());

        // The anonymous subclass hooks delete, so ending a session also clears this factory's
        // bookkeeping.
        McpStreamableServerSession session = new McpStreamableServerSession(UUID.randomUUID().toString(),
                request.capabilities(), request.clientInfo(), requestTimeout, requestHandlers, notificationHandlers) {
            @Override
            public Mono<Void> delete() {
                // doFinally runs on completion, error or cancellation, so endSession runs however
                // the delete ends.
                return super.delete().doFinally(signal -> endSession(getId()));
            }
        };
        // Registered before the init result is returned, so notifications can reach the session
        // right away.
        sessions.put(session.getId(), session);
        log.info("Started MCP session {} for client {}", session.getId(), request.clientInfo());

        // A listed version is echoed back; any other gets LATEST_PROTOCOL_VERSION.
        String protocolVersion = PROTOCOL_VERSIONS.contains(request.protocolVersion())
                ? request.protocolVersion() : McpSchema.LATEST_PROTOCOL_VERSION;
        McpSchema.InitializeResult result = new McpSchema.InitializeResult(protocolVersion,
                McpSchema.ServerCapabilities.builder().tools(true).build(), serverInfo, null);
        return new McpStreamableServerSession.McpStreamableServerSessionInit(session, Mono.just(result));
    }

    private Mono<McpSchema.CallToolResult> callTool(McpAsyncServerExchange exchange, Object params) {
        // Raw params are converted into the typed request before the tool is looked up.
        McpSchema.CallToolRequest request = jsonMapper.convertValue(params, McpSchema.CallToolRequest.class);
        // Resolves the tool from the session's current specifications on each call; a name not
        // among them fails with INVALID_PARAMS "Unknown tool: name".
        return toolProvider.getToolSpecificationsForSession(exchange.sessionId(), apiToolSpecificationFactory).stream()
                .filter(spec -> spec.tool().name().equals(request.name()))
                .findFirst()
                .map(spec -> Mono.fromCallable(() -> spec.callHandler().apply(new McpSyncServerExchange(exchange), request))
                        .subscribeOn(Schedulers.boundedElastic()))
                .orElseGet(() -> Mono.error(McpError.builder(McpSchema.ErrorCodes.INVALID_PARAMS)
                        .message("Unknown tool: " + request.name()).build()));
    }

    /**
     * Sends notifications/tools/list_changed to one session.
     */
    public void notifyToolsListChanged(@NonNull String sessionId) {
        // Unknown or already ended sessions are skipped without error.
        McpStreamableServerSession session = sessions.get(sessionId);
        if (session == null) {
            return;
        }
        try {
            // Blocks the caller up to requestTimeout; a failure is only logged, so the caller
            // carries on.
            session.sendNotification(McpSchema.METHOD_NOTIFICATION_TOOLS_LIST_CHANGED, null).block(requestTimeout);
        } catch (RuntimeException e) {
            log.warn("Could not notify session {} of its changed tool list: {}", sessionId, e.getMessage());
        }
    }

    /**
     * Runs after delete; removes the session from both this map and the shared toolset registry.
     */
    private void endSession(String sessionId) {
        sessions.remove(sessionId);
        toolProvider.getSessionRegistry().removeSession(sessionId);
        log.info("Ended MCP session {}", sessionId);
    }

    /**
     * Sessions started and not yet ended.
     */
    public int getActiveSessionCount() {
        return sessions.size();
    }
}
