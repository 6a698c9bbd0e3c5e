/*
 * The program's own Streamable HTTP transport for the session-based MCP server (Spring WebMvc functional endpoints).
 * It deliberately has the same name as the class in the MCP Java SDK's mcp-spring-webmvc jar and shadows it
 * (target/classes comes before the jar on the classpath): McpServerHealthIndicator reads session, POST and
 * keep-alive ping figures that the SDK's class does not offer. Written from the SDK's transport interfaces and
 * MCP's Streamable HTTP rules.
 */
package io.modelcontextprotocol.server.transport;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.server.McpTransportContextExtractor;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerSession;
import io.modelcontextprotocol.spec.McpStreamableServerTransport;
import io.modelcontextprotocol.spec.McpStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.ProtocolVersions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Streamable HTTP transport: POST carries client messages (initialize starts a session), GET opens the session's
 * SSE stream, DELETE ends the session. Requests are answered as application/json. Sends keep-alive pings to
 * sessions with an open stream and keeps the figures read by the MCP health endpoint.
 */
public class WebMvcStreamableServerTransportProvider implements McpStreamableServerTransportProvider {
    private static final Logger log = LoggerFactory.getLogger(WebMvcStreamableServerTransportProvider.class);

    /**
     * Header carrying the session id. It is set on the initialize reply and required on every
     * later GET, POST and DELETE.
     */
    private static final String SESSION_ID_HEADER = "Mcp-Session-Id";

    private final McpJsonMapper jsonMapper;
    /**
     * One path serves GET, POST and DELETE; the builder defaults it to "/mcp".
     */
    private final String mcpEndpoint;
    /**
     * Serves both as the ping period and as each ping's timeout. Null, zero or negative turns
     * pinging off.
     */
    private final Duration keepAliveInterval;
    /**
     * Builds the per-request McpTransportContext, which POST handling writes into the Reactor
     * context under McpTransportContext.KEY.
     */
    private final McpTransportContextExtractor<ServerRequest> contextExtractor;
    /**
     * Null when keep-alive is off; closeGracefully shuts it down.
     */
    private final ScheduledExecutorService pingScheduler;

    /**
     * Live sessions by id, added on initialize and removed on DELETE or shutdown.
     */
    private final Map<String, McpStreamableServerSession> sessions = new ConcurrentHashMap<>();
    /**
     * At most one open SSE stream per session id. Only sessions listed here are pinged.
     */
    private final Map<String, SseSessionTransport> streams = new ConcurrentHashMap<>();
    /**
     * Set through setSessionFactory after construction and read on request threads, hence
     * volatile. handlePost uses it without a null check, so it must be set before the first
     * initialize arrives.
     */
    private volatile McpStreamableServerSession.Factory sessionFactory;

    /**
     * Uptime and the churn rate are measured from construction.
     */
    private final long startMillis = System.currentTimeMillis();
    private final AtomicLong sessionsCreated = new AtomicLong();
    private final AtomicLong sessionsDestroyed = new AtomicLong();
    private final AtomicLong postRequests = new AtomicLong();
    private final AtomicLong pingSuccesses = new AtomicLong();
    private final AtomicLong pingFailures = new AtomicLong();
    /**
     * Epoch milliseconds of the last answered ping, 0 until a ping succeeds.
     */
    private final AtomicLong lastSuccessfulPing = new AtomicLong();

    private WebMvcStreamableServerTransportProvider(Builder builder) {
        this.jsonMapper = builder.jsonMapper != null ? builder.jsonMapper : McpJsonMapper.getDefault();
        this.mcpEndpoint = builder.mcpEndpoint;
        this.keepAliveInterval = builder.keepAliveInterval;
        this.contextExtractor = builder.contextExtractor;
        // Only a positive interval starts the scheduler, and its daemon thread does not keep the
        // JVM alive. The first round runs one interval after start, so 30 seconds gives pings at
        // 30, 60, 90 seconds and so on.
        if (keepAliveInterval != null && !keepAliveInterval.isZero() && !keepAliveInterval.isNegative()) {
            pingScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "mcp-streamable-keepalive");
                t.setDaemon(true);
                return t;
            });
            long millis = keepAliveInterval.toMillis();
            pingScheduler.scheduleAtFixedRate(this::pingSessions, millis, millis, TimeUnit.MILLISECONDS);
        } else {
            pingScheduler = null;
        }
        log.info("Streamable MCP transport on {} (keep-alive: {})", mcpEndpoint, pingScheduler != null ? keepAliveInterval : "off");
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public List<String> protocolVersions() {
        return List.of(ProtocolVersions.MCP_2025_03_26, ProtocolVersions.MCP_2025_06_18);
    }

    @Override
    public void setSessionFactory(McpStreamableServerSession.Factory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        // Each session's failure is logged and replaced with an empty result. One broken session
        // therefore neither stops the others nor fails the whole notification.
        return Flux.fromIterable(sessions.values())
                .flatMap(session -> session.sendNotification(method, params).onErrorResume(e -> {
                    log.warn("Failed to notify session {} of {}: {}", session.getId(), method, e.getMessage());
                    return Mono.empty();
                }))
                .then();
    }

    @Override
    public Mono<Void> closeGracefully() {
        // Pinging stops first, so no new ping rounds start while sessions are being closed.
        if (pingScheduler != null) {
            pingScheduler.shutdownNow();
        }
        // Iterates a copy of the ids, because sessions are removed along the way. If a concurrent
        // DELETE already took a session, remove returns null and it is skipped, so each session is
        // counted destroyed only once.
        return Flux.fromIterable(List.copyOf(sessions.keySet()))
                .flatMap(id -> {
                    McpStreamableServerSession session = sessions.remove(id);
                    if (session == null) {
                        return Mono.empty();
                    }
                    sessionsDestroyed.incrementAndGet();
                    Optional.ofNullable(streams.get(id)).ifPresent(SseSessionTransport::close);
                    // Close errors are dropped, so one failure does not stop the remaining
                    // sessions.
                    return session.closeGracefully().onErrorResume(e -> Mono.empty());
                })
                .then();
    }

    public RouterFunction<ServerResponse> getRouterFunction() {
        return RouterFunctions.route()
                .GET(mcpEndpoint, this::handleGet)
                .POST(mcpEndpoint, this::handlePost)
                .DELETE(mcpEndpoint, this::handleDelete)
                .build();
    }

    /**
     * A GET needs a known session id: a missing header gives 400, an unknown id 404.
     */
    private ServerResponse handleGet(ServerRequest request) throws IOException {
        String sessionId = request.headers().firstHeader(SESSION_ID_HEADER);
        McpStreamableServerSession session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null) {
            return unknownSession(sessionId);
        }
        return ServerResponse.sse(sse -> {
            SseSessionTransport transport = new SseSessionTransport(sessionId, sse);
            // A new GET replaces the session's stream, and the old stream is closed after the put.
            // close removes only its own entry, so closing the old stream leaves the new one
            // registered.
            SseSessionTransport previous = streams.put(sessionId, transport);
            if (previous != null) {
                previous.close();
            }
            // Completion, timeout and error all end in close, which runs only once and removes the
            // stream from streams.
            sse.onComplete(transport::close);
            sse.onTimeout(transport::close);
            sse.onError(e -> transport.close());
            // Attaches the transport as the session's listening stream for server-initiated
            // messages. close checks this field for null in case the stream ends first.
            transport.listeningStream = session.listeningStream(transport);
            log.debug("SSE stream opened for session {}", sessionId);
        }, Duration.ZERO);
    }

    private ServerResponse handlePost(ServerRequest request) throws Exception {
        // Every POST is counted, including malformed ones rejected below.
        postRequests.incrementAndGet();
        McpTransportContext transportContext = contextExtractor.extract(request);
        McpSchema.JSONRPCMessage message;
        try {
            // A body that is not a JSON-RPC message gets 400, with a JSON-RPC error whose id is
            // null.
            message = McpSchema.deserializeJsonRpcMessage(jsonMapper, request.body(String.class));
        } catch (IOException | IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "Invalid JSON-RPC message: " + e.getMessage());
        }

        // initialize is the only message accepted without a session header, and it is the one that
        // creates the session.
        if (message instanceof McpSchema.JSONRPCRequest rpcRequest
                && McpSchema.METHOD_INITIALIZE.equals(rpcRequest.method())) {
            McpSchema.InitializeRequest initializeRequest =
                    jsonMapper.convertValue(rpcRequest.params(), new TypeRef<McpSchema.InitializeRequest>() {});
            McpStreamableServerSession.McpStreamableServerSessionInit init = sessionFactory.startSession(initializeRequest);
            String sessionId = init.session().getId();
            // The session is registered before its init result is computed; block then waits for
            // that result on the request thread.
            sessions.put(sessionId, init.session());
            sessionsCreated.incrementAndGet();
            McpSchema.InitializeResult result = init.initResult()
                    .contextWrite(ctx -> ctx.put(McpTransportContext.KEY, transportContext))
                    .block();
            log.info("MCP session {} initialized", sessionId);
            // The reply carries the new id in the Mcp-Session-Id header, which the client must
            // send on every later request.
            return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).header(SESSION_ID_HEADER, sessionId)
                    .body(jsonMapper.writeValueAsString(
                            new McpSchema.JSONRPCResponse(McpSchema.JSONRPC_VERSION, rpcRequest.id(), result, null)));
        }

        String sessionId = request.headers().firstHeader(SESSION_ID_HEADER);
        McpStreamableServerSession session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null) {
            return unknownSession(sessionId);
        }

        // Each request gets a fresh RequestTransport that captures the response. responseStream is
        // blocked on, so the response is present once it returns, and the reply is sent as plain
        // JSON, not as a stream.
        if (message instanceof McpSchema.JSONRPCRequest rpcRequest) {
            RequestTransport transport = new RequestTransport(sessionId);
            session.responseStream(rpcRequest, transport)
                    .contextWrite(ctx -> ctx.put(McpTransportContext.KEY, transportContext))
                    .block();
            McpSchema.JSONRPCResponse response = transport.response.get();
            // If the session finished without sending a response, the client gets 500 with the
            // internal-error code.
            if (response == null) {
                return error(HttpStatus.INTERNAL_SERVER_ERROR, "No response for request " + rpcRequest.id());
            }
            return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).body(jsonMapper.writeValueAsString(response));
        }
        // Any message that is not a request is either a response or, by the cast, a notification.
        // It goes to the session and is answered 202 with no body, or 400 if the session rejects
        // it.
        Mono<Void> accepted = message instanceof McpSchema.JSONRPCResponse rpcResponse
                ? session.accept(rpcResponse)
                : session.accept((McpSchema.JSONRPCNotification) message);
        try {
            accepted.contextWrite(ctx -> ctx.put(McpTransportContext.KEY, transportContext)).block();
        } catch (RuntimeException e) {
            log.warn("Session {} could not accept {}: {}", sessionId, message, e.getMessage());
            return error(HttpStatus.BAD_REQUEST, e.getMessage());
        }
        return ServerResponse.accepted().build();
    }

    private ServerResponse handleDelete(ServerRequest request) throws IOException {
        String sessionId = request.headers().firstHeader(SESSION_ID_HEADER);
        // The session is removed before deletion, so concurrent requests already see it as
        // unknown.
        McpStreamableServerSession session = sessionId != null ? sessions.remove(sessionId) : null;
        if (session == null) {
            return unknownSession(sessionId);
        }
        sessionsDestroyed.incrementAndGet();
        // Waits for delete, then closes any open stream, which also drops it from streams.
        session.delete().block();
        Optional.ofNullable(streams.get(sessionId)).ifPresent(SseSessionTransport::close);
        log.info("MCP session {} deleted", sessionId);
        return ServerResponse.ok().build();
    }

    /** 400 when the request names no session, 404 when it names one this server does not know. */
    private ServerResponse unknownSession(String sessionId) throws IOException {
        return sessionId == null ? error(HttpStatus.BAD_REQUEST, "Missing " + SESSION_ID_HEADER + " header")
                : error(HttpStatus.NOT_FOUND, "Session not found: " + sessionId);
    }

    private ServerResponse error(HttpStatus status, String message) throws IOException {
        // Only 500 maps to the internal-error code; 400 and 404 both use the invalid-request code.
        int code = status == HttpStatus.INTERNAL_SERVER_ERROR
                ? McpSchema.ErrorCodes.INTERNAL_ERROR : McpSchema.ErrorCodes.INVALID_REQUEST;
        return ServerResponse.status(status).contentType(MediaType.APPLICATION_JSON)
                .body(jsonMapper.writeValueAsString(new McpSchema.JSONRPCResponse(McpSchema.JSONRPC_VERSION, null, null,
                        new McpSchema.JSONRPCResponse.JSONRPCError(code, message, null))));
    }

    /** Sends a ping to each session with an open stream; replies are counted asynchronously. */
    private void pingSessions() {
        // Runs on the keep-alive thread and only subscribes, so a slow client does not delay pings
        // to the others. A stream whose session is already gone is skipped.
        for (String sessionId : streams.keySet()) {
            McpStreamableServerSession session = sessions.get(sessionId);
            if (session == null) {
                continue;
            }
            // Each ping times out after one interval, so a ping not answered before the next round
            // counts as a failure. Success is counted on completion and stamps the time.
            session.sendRequest(McpSchema.METHOD_PING, null, new TypeRef<Object>() {})
                    .timeout(keepAliveInterval)
                    .subscribe(reply -> { }, e -> {
                        pingFailures.incrementAndGet();
                        log.debug("Ping to session {} failed: {}", sessionId, e.toString());
                    }, () -> {
                        pingSuccesses.incrementAndGet();
                        lastSuccessfulPing.set(System.currentTimeMillis());
                    });
        }
    }

    /**
     * Counts only sessions with an open GET stream, not all live sessions.
     */
    public int getSessionsWithActiveStreamCount() { return streams.size(); }
    public long getTotalSessionsCreated() { return sessionsCreated.get(); }
    public long getTotalSessionsDestroyed() { return sessionsDestroyed.get(); }
    public long getPostRequestsReceived() { return postRequests.get(); }
    public long getUptimeMillis() { return System.currentTimeMillis() - startMillis; }
    public long getPingSuccessCount() { return pingSuccesses.get(); }
    public long getPingFailureCount() { return pingFailures.get(); }

    /** Percentage (0-100) of pings answered, or -1 before any ping has finished. */
    public double getPingSuccessRate() {
        long success = pingSuccesses.get();
        long total = success + pingFailures.get();
        // For example, 9 answered and 1 failed gives 90.0.
        return total == 0 ? -1 : success * 100.0 / total;
    }

    public long getLastSuccessfulPingTimestamp() { return lastSuccessfulPing.get(); }

    /** Sessions destroyed per minute of uptime; the first minute counts as a whole minute. */
    public double getSessionChurnRate() {
        // The one-minute floor keeps the rate from inflating just after start. 3 sessions
        // destroyed after 30 seconds gives 3.0, and 10 after 5 minutes gives 2.0.
        double minutes = Math.max(getUptimeMillis() / 60000.0, 1.0);
        return sessionsDestroyed.get() / minutes;
    }

    /** What both transports of a session share. */
    private abstract class SessionTransport implements McpStreamableServerTransport {
        protected final String sessionId;

        SessionTransport(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
            // Sends the message without an SSE event id.
            return sendMessage(message, null);
        }

        @Override
        public <T> T unmarshalFrom(Object data, TypeRef<T> typeRef) {
            // Converts through the same JSON mapper the transport writes with.
            return jsonMapper.convertValue(data, typeRef);
        }

        @Override
        public Mono<Void> closeGracefully() {
            return Mono.fromRunnable(this::close);
        }

        @Override
        public void close() { }
    }

    /** Transport for one POSTed request: keeps the response; other messages go to the session's SSE stream. */
    private class RequestTransport extends SessionTransport {
        /**
         * Written on whichever thread the session replies on, and read after responseStream
         * returns. A second response would replace the first.
         */
        private final AtomicReference<McpSchema.JSONRPCResponse> response = new AtomicReference<>();

        RequestTransport(String sessionId) {
            super(sessionId);
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message, String messageId) {
            if (message instanceof McpSchema.JSONRPCResponse rpcResponse) {
                response.set(rpcResponse);
                return Mono.empty();
            }
            // Notifications and server requests made while a POST is being handled go out on the
            // session's GET stream. They are dropped when no stream is open.
            SseSessionTransport stream = streams.get(sessionId);
            if (stream == null) {
                log.debug("Session {} has no open stream; dropped {}", sessionId, message);
                return Mono.empty();
            }
            return stream.sendMessage(message, messageId);
        }
    }

    /** The session's GET stream: each message is an SSE event named "message" carrying the JSON. */
    private class SseSessionTransport extends SessionTransport {
        private final ServerResponse.SseBuilder sse;
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile McpStreamableServerSession.McpStreamableServerSessionStream listeningStream;

        SseSessionTransport(String sessionId, ServerResponse.SseBuilder sse) {
            super(sessionId);
            this.sse = sse;
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message, String messageId) {
            return Mono.fromRunnable(() -> {
                // The lock serializes writes to the shared SseBuilder, because pings,
                // notifications and request handling can all send at once. Checking closed under
                // the same lock keeps any write from following close's complete.
                synchronized (this) {
                    if (closed.get()) {
                        log.debug("Stream of session {} is closed; dropped {}", sessionId, message);
                        return;
                    }
                    try {
                        if (messageId != null) {
                            // A message id becomes the SSE event id.
                            sse.id(messageId);
                        }
                        sse.event("message").data(jsonMapper.writeValueAsString(message));
                    } catch (IOException e) {
                        // A failed write ends the stream and reports the error to the subscriber.
                        close();
                        throw new UncheckedIOException(e);
                    }
                }
            });
        }

        /** Ends the stream once: stops counting it, detaches it from the session and completes the response. */
        @Override
        public void close() {
            // compareAndSet lets only the first caller run the rest, so repeated calls from
            // callbacks, failed sends or DELETE do nothing.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            // Removes the entry only if it is still this transport, leaving a newer stream for the
            // session in place.
            streams.remove(sessionId, this);
            log.debug("SSE stream closed for session {}", sessionId);
            if (listeningStream != null) {
                listeningStream.close();
            }
            // complete takes the same lock as sendMessage, so it never interleaves with a write.
            // Any error it raises is only logged.
            synchronized (this) {
                try {
                    sse.complete();
                } catch (RuntimeException e) {
                    log.debug("Completing stream of session {}: {}", sessionId, e.toString());
                }
            }
        }
    }

    public static class Builder {
        /**
         * A null mapper is replaced by McpJsonMapper.getDefault() in the constructor. Keep-alive
         * also stays off unless an interval is set.
         */
        private McpJsonMapper jsonMapper;
        private String mcpEndpoint = "/mcp";
        private Duration keepAliveInterval;
        private McpTransportContextExtractor<ServerRequest> contextExtractor = request -> McpTransportContext.EMPTY;

        public Builder jsonMapper(McpJsonMapper jsonMapper) { this.jsonMapper = jsonMapper; return this; }
        public Builder mcpEndpoint(String mcpEndpoint) { this.mcpEndpoint = mcpEndpoint; return this; }
        public Builder keepAliveInterval(Duration keepAliveInterval) { this.keepAliveInterval = keepAliveInterval; return this; }
        public Builder contextExtractor(McpTransportContextExtractor<ServerRequest> contextExtractor) { this.contextExtractor = contextExtractor; return this; }
        public WebMvcStreamableServerTransportProvider build() { return new WebMvcStreamableServerTransportProvider(this); }
    }
}
