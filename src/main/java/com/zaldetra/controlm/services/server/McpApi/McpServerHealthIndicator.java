/*
 * Serves GET /mcp/health, a JSON report on the MCP server built on each request from whichever
 * optional MCP beans exist. Once McpRequestValidator accepts the request headers,
 * buildHealthStatus gathers several inputs. These are enablement from McpServerEnablement, exposed
 * tool and toolset counts after ExposedToolsetFilter, active sessions from the streaming session
 * factory and counters from the transport provider. It turns threshold breaches into warnings and
 * picks DOWN, DEGRADED or UP. A missing bean only drops its part: no tool provider means zero
 * tools, no streaming config means zero sessions, and no transport means no 'transport' section.
 * isHealthy and getStats give the same tool and session figures to Java callers.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.http.McpErrorCodes;
import com.zaldetra.controlm.services.mcp.http.McpRequestValidator;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.session.SessionAwareToolProvider;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import io.modelcontextprotocol.server.transport.WebMvcStreamableServerTransportProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Health indicator for MCP server.
 * Provides health check information including session statistics and server status.
 */
@RestController
@RequestMapping("/mcp")
public class McpServerHealthIndicator {
    private static final Logger log = LoggerFactory.getLogger(McpServerHealthIndicator.class);

    // Warning thresholds
    private static final int WARN_SESSION_THRESHOLD = 100;           // Warn if more than 100 active sessions
    private static final double WARN_CHURN_RATE_THRESHOLD = 1.0;     // Warn if churn rate exceeds 1/min
    private static final double WARN_PING_SUCCESS_RATE_THRESHOLD = 90.0; // Warn if success rate below 90%

    /**
     * Null when no such bean is defined, as are toolProvider and transportProvider; every reader
     * below checks before use.
     */
    private final McpStreamingServerConfiguration streamingConfig;
    private final SessionAwareToolProvider toolProvider;
    private final WebMvcStreamableServerTransportProvider transportProvider;
    private final SystemParametersService systemParametersService;
    private final ExposedToolsetFilter exposedToolsetFilter;
    /**
     * Raw mcp.server.enabled value; the empty default leaves the decision to the system parameter.
     */
    private final String mcpServerEnabledOverride;

    /**
     * Validates the authentication headers of incoming requests.
     */
    private final McpRequestValidator requestValidator = new McpRequestValidator();

    /**
     * The three MCP beans are optional, so the controller still starts and reports a reduced
     * status when MCP wiring is absent.
     */
    @Autowired
    public McpServerHealthIndicator(@Nullable @Autowired(required = false) McpStreamingServerConfiguration streamingConfig,
                                    @Nullable @Autowired(required = false) SessionAwareToolProvider toolProvider,
                                    @Nullable @Autowired(required = false) WebMvcStreamableServerTransportProvider transportProvider,
                                    @NonNull SystemParametersService systemParametersService,
                                    @NonNull ExposedToolsetFilter exposedToolsetFilter,
                                    @Value("${mcp.server.enabled:}") @Nullable String mcpServerEnabledOverride) {
        this.streamingConfig = streamingConfig;
        this.toolProvider = toolProvider;
        this.transportProvider = transportProvider;
        this.systemParametersService = systemParametersService;
        this.exposedToolsetFilter = exposedToolsetFilter;
        this.mcpServerEnabledOverride = mcpServerEnabledOverride;
        log.info("MCP Server Health Indicator initialized (streaming config: {}, transport: {})",
                streamingConfig != null ? "available" : "not available",
                transportProvider != null ? "available" : "not available");
    }

    /**
     * Health check endpoint - simple endpoint for basic health only.
     * GET /mcp/health
     */
    @GetMapping(value = "/health", produces = "application/json")
    public ResponseEntity<Map<String, Object>> health(@NonNull HttpServletRequest request) {
        // Validate authentication first
        McpRequestValidator.ValidationResult authResult = requestValidator
                .validateAuthentication(name -> headerValues(request, name));
        // A rejected request gets a 401 before any health data is gathered; its body has error,
        // code and timestamp but no status.
        if (!authResult.isValid()) {
            log.warn("Unauthenticated request to /mcp/health - rejecting with 401");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", authResult.errorMessage());
            body.put("code", authResult.errorCode());
            body.put("timestamp", Instant.now().toString());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(body);
        }

        try {
            return ResponseEntity.ok(buildHealthStatus(request));
        } catch (Exception e) {
            log.error("Error checking MCP server health", e);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", "UNKNOWN");
            body.put("error", e.getMessage());
            body.put("timestamp", Instant.now().toString());
            return ResponseEntity.internalServerError().body(body);
        }
    }

    /**
     * Builds the health status map. Single source of truth for /mcp/health.
     */
    @NonNull
    private Map<String, Object> buildHealthStatus(@Nullable HttpServletRequest request) {
        Map<String, Object> health = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();

        // MCP Server enablement - by local override or system parameter
        boolean enabled = McpServerEnablement.isEnabled(mcpServerEnabledOverride, systemParametersService, request);

        // Tool statistics - based on exposed tools
        List<ToolSpecFactory.ToolSpec> exposedSpecs = getExposedToolSpecs();
        int totalTools = exposedSpecs.size();
        // Counts distinct toolset values; for example, specs in toolsets a, a and b give 3 tools
        // and 2 toolsets.
        int totalToolsets = (int) exposedSpecs.stream()
                .map(ToolSpecFactory.ToolSpec::toolset)
                .distinct()
                .count();

        // Warning: enabled but no exposed tools (e.g. an invalid exposedToolsets filter)
        if (enabled && totalTools == 0) {
            // Same text as the DOWN reason chosen below, so such a response shows it both as the
            // reason and as a warning.
            warnings.add("No exposed tools - check mcp.server.exposedToolsets and the OpenAPI spec");
        }

        // Session statistics from streaming config (if available)
        int activeSessions = getActiveSessions();

        // Warning: high session count
        if (activeSessions > WARN_SESSION_THRESHOLD) {
            warnings.add("High session count: " + activeSessions);
        }

        // Transport metrics from the provider
        Map<String, Object> transportMetrics = null;
        if (transportProvider != null) {
            transportMetrics = new LinkedHashMap<>();

            // Session tracking
            transportMetrics.put("sessionsWithActiveStream", transportProvider.getSessionsWithActiveStreamCount());
            transportMetrics.put("totalSessionsCreated", transportProvider.getTotalSessionsCreated());
            transportMetrics.put("totalSessionsDestroyed", transportProvider.getTotalSessionsDestroyed());
            transportMetrics.put("postRequestsReceived", transportProvider.getPostRequestsReceived());
            // Integer division truncates; for example, 61999 ms reports 61 seconds.
            transportMetrics.put("uptimeSeconds", transportProvider.getUptimeMillis() / 1000);

            // Ping metrics
            Map<String, Object> pingMetrics = new LinkedHashMap<>();
            pingMetrics.put("successCount", transportProvider.getPingSuccessCount());
            pingMetrics.put("failureCount", transportProvider.getPingFailureCount());
            double pingSuccessRate = transportProvider.getPingSuccessRate();
            // A negative rate is read as no data: no successRate key and no warning. A rate of
            // 85.0 is shown as 85.0% and warns, being below 90.
            if (pingSuccessRate >= 0) {
                pingMetrics.put("successRate", String.format("%.1f%%", pingSuccessRate));
                // Warning: low ping success rate
                if (pingSuccessRate < WARN_PING_SUCCESS_RATE_THRESHOLD) {
                    warnings.add("Low ping success rate: " + String.format("%.1f%%", pingSuccessRate));
                }
            }
            long lastPing = transportProvider.getLastSuccessfulPingTimestamp();
            // A zero or negative timestamp means no successful ping yet, so the age field is left
            // out.
            if (lastPing > 0) {
                long secondsSinceLastPing = (System.currentTimeMillis() - lastPing) / 1000;
                pingMetrics.put("secondsSinceLastSuccess", secondsSinceLastPing);
            }
            transportMetrics.put("ping", pingMetrics);

            // Session churn metrics
            double churnRate = transportProvider.getSessionChurnRate();
            // The rate goes into the response as formatted text such as 0.50/min, not as a number.
            transportMetrics.put("sessionChurnRate", String.format("%.2f/min", churnRate));
            // Warning: high churn rate
            if (churnRate > WARN_CHURN_RATE_THRESHOLD) {
                warnings.add("High session churn rate: " + String.format("%.2f/min", churnRate) + " - may indicate connection instability");
            }

            // Warning: active sessions but no streams
            int sessionsWithoutStream = activeSessions - transportProvider.getSessionsWithActiveStreamCount();
            if (activeSessions > 0 && sessionsWithoutStream > 0) {
                warnings.add(sessionsWithoutStream + " session(s) without active SSE streams");
            }
        }

        // Determine overall status.
        // "reason" is only present when not UP.
        String status;
        String reason = null;
        // Precedence is disabled first, then no tools, then any warning. For example, enabled with
        // 4 tools and 120 sessions gives DEGRADED with a reason.
        if (!enabled) {
            status = "DOWN";
            reason = McpErrorCodes.MSG_SERVER_DISABLED;
        } else if (totalTools == 0) {
            status = "DOWN";
            reason = "No exposed tools - check mcp.server.exposedToolsets and the OpenAPI spec";
        } else if (!warnings.isEmpty()) {
            status = "DEGRADED";
            reason = "Operating with warnings - see 'warnings'";
        } else {
            status = "UP";
        }

        // LinkedHashMap keeps insertion order in the JSON, so status comes first and timestamp
        // last.
        health.put("status", status);
        if (reason != null) {
            health.put("reason", reason);
        }
        health.put("enabled", enabled);

        // Server mode
        health.put("mode", determineServerMode());

        // Tool stats
        health.put("totalTools", totalTools);
        health.put("totalToolsets", totalToolsets);

        // Session stats
        health.put("activeSessions", activeSessions);

        // Transport metrics
        if (transportMetrics != null) {
            health.put("transport", transportMetrics);
        }

        // Warnings
        if (!warnings.isEmpty()) {
            health.put("warnings", warnings);
        }

        health.put("timestamp", Instant.now().toString());
        return health;
    }

    /**
     * Gets every value of a header, or an empty list when the header is absent.
     */
    @NonNull
    private static List<String> headerValues(@Nullable HttpServletRequest request, String headerName) {
        // Tolerates a null request; an absent header becomes an empty list rather than null.
        if (request == null) {
            return Collections.emptyList();
        }
        // getHeaders matches the name case-insensitively, as the servlet API requires, and may
        // return null when the container denies access.
        Enumeration<String> values = request.getHeaders(headerName);
        if (values == null) {
            return Collections.emptyList();
        }
        return Collections.list(values);
    }

    /**
     * Returns the wired session factory (null when streaming is not configured).
     */
    @Nullable
    private SessionAwareServerSessionFactory getSessionFactory() {
        // Null when either the streaming config is absent or it returns no session factory.
        return Optional.ofNullable(streamingConfig)
                .map(McpStreamingServerConfiguration::getSessionAwareServerSessionFactory)
                .orElse(null);
    }

    /**
     * Number of sessions presently tracked by the streaming session factory
     * (0 when streaming is not configured)
     */
    private int getActiveSessions() {
        return Optional.ofNullable(getSessionFactory())
                .map(SessionAwareServerSessionFactory::getActiveSessionCount)
                .orElse(0);
    }

    /**
     * Tool specs that are actually exposed.
     */
    @NonNull
    private List<ToolSpecFactory.ToolSpec> getExposedToolSpecs() {
        if (toolProvider == null) {
            return Collections.emptyList();
        }
        // Recomputed on every call from the provider's full spec map, using
        // McpStatelessServerConfiguration.filterExposedSpecs with the same filter, so /health and
        // getStats count the same selection.
        return McpStatelessServerConfiguration.filterExposedSpecs(toolProvider.getAllToolSpecs().values(), exposedToolsetFilter);
    }

    /**
     * Number of exposed tools.
     */
    private int getExposedToolCount() {
        return getExposedToolSpecs().size();
    }

    /**
     * Number of distinct toolsets among exposed tools.
     */
    private int getExposedToolsetCount() {
        return (int) getExposedToolSpecs().stream().map(ToolSpecFactory.ToolSpec::toolset).distinct().count();
    }

    /**
     * Determines the current server mode based on available configs.
     *
     * @return a {@link NonNull} {@link String} representing the server mode: "streaming+stateless", "streaming", "stateless", or "unknown".
     */
    @NonNull
    private String determineServerMode() {
        // Streaming counts as present only when a session factory exists, not merely when the
        // config bean does.
        boolean hasStreaming = getSessionFactory() != null;
        boolean hasStateless = toolProvider != null;

        if (hasStreaming && hasStateless) {
            return "streaming+stateless";
        } else if (hasStreaming) {
            return "streaming";
        } else if (hasStateless) {
            return "stateless";
        }
        return "unknown";
    }

    /**
     * Check if the MCP server is in a healthy state.
     */
    public boolean isHealthy() {
        // Healthy if at least one tool is exposed
        return getExposedToolCount() > 0;
    }

    /**
     * Get a condensed status summary for logging or monitoring.
     */
    @NonNull
    public McpServerStats getStats() {
        // Neither getStats nor isHealthy consults enablement or warnings. Each count recomputes
        // the exposed specs, so the figures come from separate passes over the provider.
        return new McpServerStats(
                getActiveSessions(),
                getExposedToolCount(),
                getExposedToolsetCount(),
                determineServerMode()
        );
    }

    /**
     * Snapshot of the figures; mode holds one of the four strings returned by determineServerMode.
     */
    public record McpServerStats(
            int activeSessions,
            int totalTools,
            int totalToolsets,
            @NonNull String mode) {
    }
}
