/*
 * Builds a stateless MCP server over Spring Web MVC that turns the operations of an OpenAPI spec
 * into callable tools. The constructor loads the spec, maps each operation to a tool specification
 * keyed by tool name, and hands that map to the tool executor and the catalog generator. The bean
 * methods then create the HTTP transport, the sync server with its tools, three resources and one
 * prompt, and a router that checks authentication and then enablement on every matched MCP
 * request. Per-request headers reach the tool handler through the transport context, and a tool
 * runs only when a token is present.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.execution.ToolResult;
import com.zaldetra.controlm.services.mcp.http.McpRequestValidator;
import com.zaldetra.controlm.services.mcp.http.McpResponseFactory;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.ToolsetRegistry;
import com.zaldetra.controlm.services.mcp.registry.loader.OpenApiLoader;
import com.zaldetra.controlm.services.server.McpApi.execution.ApiInvoker;
import com.zaldetra.controlm.services.server.McpApi.execution.ToolExecutor;
import com.zaldetra.controlm.services.server.McpApi.resources.CatalogGenerator;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.schema.JsonSchemaValidator;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.modelcontextprotocol.server.transport.WebMvcStatelessServerTransport;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * Configuration for standalone MCP SDK Server with stateless HTTP transport.
 * Uses MCP SDK with WebMvcStatelessServerTransport.
 */
@Configuration
public class McpStatelessServerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(McpStatelessServerConfiguration.class);

    /**
     * Turns tool arguments into JsonNode trees and input schema nodes into plain maps; the same
     * mapper also backs the response factory.
     */
    private final ObjectMapper objectMapper;
    private final McpJsonMapper mcpJsonMapper;
    private final ToolsetRegistry toolsetRegistry;
    private final ToolExecutor toolExecutor;
    /**
     * Filled once in the constructor and never changed afterwards. The same map is passed to the
     * tool executor and the catalog generator, and the advertised tool list is filtered from it.
     */
    private final Map<String, ToolSpecFactory.ToolSpec> allToolSpecs;
    /**
     * Kept so the OpenAPI resource can reread the spec on each read; it may be null or blank, in
     * which case no operations are loaded.
     */
    private final String openApiSpecPath;
    private final SystemParametersService systemParametersService;
    /**
     * Created here rather than injected; it is shared by the router wrapper and rejectIfDisabled
     * for the authentication and enablement checks.
     */
    private final McpRequestValidator requestValidator;
    /**
     * Builds the JSON error bodies for the 401 and 503 answers produced by the router.
     */
    private final McpResponseFactory responseFactory;
    private final CatalogGenerator catalogGenerator;
    /**
     * Only trims which tools are advertised in the tool list; the executor still receives the full
     * spec map.
     */
    private final ExposedToolsetFilter exposedToolsetFilter;

    /**
     * Field-injected values like this one are assigned after the constructor returns, so only the
     * bean methods and later calls can read them.
     */
    @Value("${mcp.server.name:Control-M Automation API MCP Server}")
    private String serverName;

    /**
     * Unless overridden, the version comes from RunEnvironment.appVersion through a SpEL
     * expression.
     */
    @Value("${mcp.server.version:#{T(com.zaldetra.saas.RunEnvironment).appVersion}}")
    private String serverVersion;

    /**
     * Path that the stateless transport listens on for MCP messages.
     */
    @Value("${mcp.server.endpoint:/mcp/message}")
    private String mcpEndpoint;

    /**
     * Raw override string, read on each request by isMcpServerEnabled rather than once at startup.
     */
    @Value("${mcp.server.enabled:}")
    private String mcpServerEnabledOverride;

    /**
     * Creates a new McpStatelessServerConfiguration.
     *
     * @param webApplicationContext Application context used to invoke the API operations
     * @param objectMapper JSON object mapper
     * @param mcpJsonMapper MCP SDK JSON mapper
     * @param jsonSchemaValidator MCP SDK JSON schema validator for enriched error messages
     * @param openApiSpecPath Path to OpenAPI spec file (injected via SpEL)
     * @param systemParametersService Service for reading system configuration
     * @param exposedToolsetFilter Gateway that trims which toolsets are advertised in the tool list
     */
    public McpStatelessServerConfiguration(
            @NonNull WebApplicationContext webApplicationContext,
            @NonNull ObjectMapper objectMapper,
            @NonNull McpJsonMapper mcpJsonMapper,
            @Nullable JsonSchemaValidator jsonSchemaValidator,
            @Value("#{T(com.zaldetra.controlm.services.mcp.registry.loader.OpenApiSpecResolver).getSpecFilePath()}")
            String openApiSpecPath,
            @NonNull SystemParametersService systemParametersService,
            @NonNull ExposedToolsetFilter exposedToolsetFilter) {

        // Fails fast with a NullPointerException naming the parameter before anything is built;
        // jsonSchemaValidator is exempt because it is nullable and simply forwarded to the tool
        // executor.
        Objects.requireNonNull(webApplicationContext, "webApplicationContext must not be null");
        Objects.requireNonNull(objectMapper, "objectMapper must not be null");
        Objects.requireNonNull(mcpJsonMapper, "mcpJsonMapper must not be null");
        Objects.requireNonNull(systemParametersService, "systemParametersService must not be null");
        Objects.requireNonNull(exposedToolsetFilter, "exposedToolsetFilter must not be null");

        log.info("Initializing MCP SDK Server Configuration");
        this.systemParametersService = systemParametersService;
        // The validator and response factory are plain objects owned by this configuration, not
        // Spring beans.
        this.requestValidator = new McpRequestValidator();
        this.responseFactory = new McpResponseFactory(objectMapper);
        this.exposedToolsetFilter = exposedToolsetFilter;

        this.objectMapper = objectMapper;
        this.mcpJsonMapper = mcpJsonMapper;
        this.openApiSpecPath = openApiSpecPath;
        this.toolsetRegistry = new ToolsetRegistry();
        
        // Load all tool specifications
        List<OpenApiLoader.OperationInfo> operations = loadOpenApiOperations(openApiSpecPath);
        // The factory is given the registry so it can record each spec's toolset as it creates
        // specs.
        ToolSpecFactory specFactory = new ToolSpecFactory(toolsetRegistry);
        // Operations that the factory maps to null are dropped. Collecting with toUnmodifiableMap
        // throws IllegalStateException on a duplicate tool name, so two operations that both yield
        // the same name would fail construction and stop the application context from starting.
        allToolSpecs = operations.stream()
                .map(specFactory::createToolSpec)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableMap(ToolSpecFactory.ToolSpec::name, spec -> spec));
        // With no spec path, or a spec that failed to load, this logs zero and the server still
        // starts.
        log.info("Created {} tool specifications", allToolSpecs.size());
        
        // Initialize API invoker for tool execution
        ApiInvoker apiInvoker = new ApiInvoker(webApplicationContext);
        // The executor looks tools up by name in the full map and uses the validator, when
        // present, to enrich argument error messages.
        this.toolExecutor = new ToolExecutor(apiInvoker, allToolSpecs, jsonSchemaValidator);

        // The catalog generator receives the same specs plus the filter, so the catalog resource
        // can match the advertised tool list.
        this.catalogGenerator = new CatalogGenerator(allToolSpecs, objectMapper, exposedToolsetFilter);
        log.info("MCP SDK Server Configuration initialized successfully (stateless mode - all {} API tools available)", allToolSpecs.size());
    }

    /**
     * Every API tool specification, keyed by tool name; the streaming server is built from the same specs.
     */
    @NonNull
    Map<String, ToolSpecFactory.ToolSpec> getAllToolSpecs() {
        // Returns the unmodifiable map itself, so callers cannot add or remove tools.
        return allToolSpecs;
    }

    /**
     * The server name and version; the streaming server announces the same.
     */
    @NonNull
    McpSchema.Implementation getServerInfo() {
        // Builds a fresh Implementation on each call from the injected name and version.
        return new McpSchema.Implementation(serverName, serverVersion);
    }

    /**
     * Loads OpenAPI operations from the configured spec file and logs the result.
     * Returns an empty list if the path is missing or loading fails so the server
     * continues to start without API tools.
     */
    @NonNull
    private List<OpenApiLoader.OperationInfo> loadOpenApiOperations(@Nullable String openApiSpecPath) {
        // A blank value such as "   " counts as missing, just like null, and yields an empty
        // operation list.
        if (openApiSpecPath == null || openApiSpecPath.isBlank()) {
            log.warn("No OpenAPI spec path configured (mcp.openapi.spec.path). " +
                    "API tools will not be available.");
            return List.of();
        }
        try {
            log.info("Loading OpenAPI spec from: {}", openApiSpecPath);
            // A new loader is created per call; any exception from it or from reading operations
            // is logged with its stack trace and turned into an empty list, so a broken spec
            // leaves the server running with zero API tools.
            OpenApiLoader loader = new OpenApiLoader(openApiSpecPath);
            List<OpenApiLoader.OperationInfo> operations = loader.getOperations();
            log.info("Loaded {} operations from OpenAPI spec", operations.size());
            return operations;
        } catch (Exception e) {
            log.error("Failed to load OpenAPI spec from: {}. " +
                    "API tools will not be available.", openApiSpecPath, e);
            return List.of();
        }
    }

    @Bean
    @NonNull
    public WebMvcStatelessServerTransport webMvcStatelessServerTransport() {
        log.info("Creating WebMvcStatelessServerTransport with endpoint: {} using shared McpJsonMapper", mcpEndpoint);

        // The context extractor runs on every incoming request, so header values are captured per
        // call and never stored on the server.
        return WebMvcStatelessServerTransport.builder()
            .messageEndpoint(mcpEndpoint)
            .jsonMapper(mcpJsonMapper)
            .contextExtractor(McpStatelessServerConfiguration::extractTransportContext)
            .build();
    }

    /**
     * Copies the authentication and annotation headers into the MCP transport context; the
     * streaming server uses the same extraction.
     */
    @NonNull
    static McpTransportContext extractTransportContext(@NonNull ServerRequest request) {
        // Only headers with a non-blank value are copied; absent or blank headers leave no key at
        // all, rather than a key with an empty value.
        Map<String, Object> contextData = new HashMap<>();
        
        // Extract x-api-key header
        String apiKey = request.headers().firstHeader("x-api-key");
        // The API key is stored as received, without trimming.
        if (apiKey != null && !apiKey.isBlank()) {
            contextData.put("x-api-key", apiKey);
        }
        
        // Extract Authorization Bearer token
        String authHeader = request.headers().firstHeader("Authorization");
        // The prefix check is case-sensitive and needs exactly "Bearer " with one space. For
        // example, "Bearer  abc " becomes "abc" after the trim, while "bearer abc" or "Basic abc"
        // is skipped. Only the token, without the prefix, is stored under the Authorization key.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String bearerToken = authHeader.substring("Bearer ".length()).trim();
            if (!bearerToken.isBlank()) {
                contextData.put("Authorization", bearerToken);
            }
        }
        
        // Extract Annotation-Subject header
        String annotationSubject = request.headers().firstHeader("Annotation-Subject");
        // The two annotation headers are copied as received so later handlers can read them from
        // the context.
        if (annotationSubject != null && !annotationSubject.isBlank()) {
            contextData.put("Annotation-Subject", annotationSubject);
        }
        
        // Extract Annotation-Description header
        String annotationDescription = request.headers().firstHeader("Annotation-Description");
        if (annotationDescription != null && !annotationDescription.isBlank()) {
            contextData.put("Annotation-Description", annotationDescription);
        }
        
        // If none of these headers were found, return empty context
        return contextData.isEmpty() 
            ? McpTransportContext.EMPTY 
            : McpTransportContext.create(contextData);
    }

    @Bean
    @NonNull
    public McpStatelessSyncServer mcpStatelessSyncServer(
        @NonNull WebMvcStatelessServerTransport transport) {

        // The transport parameter is the bean created above, injected by Spring.
        Objects.requireNonNull(transport, "transport must not be null");

        log.info("Creating MCP Stateless Sync Server");
        // Tools, resources and prompts are each built once here, when the bean is created. Only
        // the tools capability reports list changes; resources offer neither subscriptions nor
        // list-change notices, and prompts report no list changes.
        McpStatelessSyncServer server = McpServer.sync(transport)
                .serverInfo(serverName, serverVersion)
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .tools(true)
                        .resources(false, false)
                        .prompts(false)
                        .build())
                .tools(createToolSpecifications())
                .resources(createResourceSpecifications())
                .prompts(createPromptSpecifications())
                .build();

        log.info("MCP Server initialized successfully");
        return server;
    }
    
    /**
     * Checks if the MCP server is enabled.
     * 
     * @param request The HTTP request (can be null)
     * @return true if MCP server is enabled, false if disabled
     */
    private boolean isMcpServerEnabled(HttpServletRequest request) {
        // The decision is made per request from the override property, the system parameters and
        // the servlet request, so toggling the setting takes effect without a restart.
        return McpServerEnablement.isEnabled(mcpServerEnabledOverride, systemParametersService, request);
    }

    @Bean
    @NonNull
    public RouterFunction<ServerResponse> mcpRouterFunction(
        @NonNull WebMvcStatelessServerTransport transport) {

        Objects.requireNonNull(transport, "transport must not be null");

        log.info("Registering MCP router function");

        // The transport's own router, which owns endpoint matching; the lambda below only
        // decorates its handlers.
        RouterFunction<ServerResponse> originalRouter = transport.getRouterFunction();

        // For requests the transport does not match, route returns an empty Optional, so other
        // routes in the application still get them. Only matched handlers are wrapped with the
        // checks.
        return request -> originalRouter.route(request)
            .map(handlerFunction -> {
                // Wrap handler to check if MCP server is enabled and validate authentication at runtime
                return req -> {
                    // Check authentication first (before checking if enabled)
                    McpRequestValidator.ValidationResult authResult = 
                        requestValidator.validateAuthentication(headerName -> req.headers().header(headerName));
                    // Because authentication is checked first, an unauthenticated caller gets 401
                    // even while the server is disabled, and only authenticated callers ever see
                    // the 503.
                    if (!authResult.isValid()) {
                        log.warn("MCP request missing authentication. Rejecting request to: {}", req.path());
                        return ServerResponse.status(HttpStatus.UNAUTHORIZED)
                            .contentType(MediaType.APPLICATION_JSON)
                            .body(responseFactory.createErrorResponseMap(
                                authResult.errorCode(), authResult.errorMessage()));
                    }
                    
                    // Then check if server is enabled
                    ServerResponse disabledResponse = rejectIfDisabled(req);
                    // A null result means the server is enabled and the request goes on to the SDK
                    // handler.
                    if (disabledResponse != null) {
                        return disabledResponse;
                    }
                    // Reached only after both checks pass.
                    return handlerFunction.handle(req);
                };
            });
    }

    /**
     * The 503 answer while the MCP server is disabled, or null when it is enabled; the streaming
     * endpoint answers the same.
     */
    @Nullable
    ServerResponse rejectIfDisabled(@NonNull ServerRequest req) {
        // The enablement decision needs the underlying servlet request, not the functional
        // ServerRequest wrapper.
        HttpServletRequest servletRequest = req.servletRequest();
        McpRequestValidator.ValidationResult enabledResult = 
            requestValidator.validateServerEnabled(isMcpServerEnabled(servletRequest));
        // The validator turns the boolean into an error code and message, which become a 503 JSON
        // body.
        if (!enabledResult.isValid()) {
            log.warn("MCP Server is disabled. Rejecting request to: {}", req.path());
            return ServerResponse.status(HttpStatus.SERVICE_UNAVAILABLE)
                .contentType(MediaType.APPLICATION_JSON)
                .body(responseFactory.createErrorResponseMap(
                    enabledResult.errorCode(), enabledResult.errorMessage()));
        }
        // Null signals enabled; callers must check for it before proceeding.
        return null;
    }

    // =====================================================================
    // Tool Specifications
    // =====================================================================

    @NonNull
    private McpStatelessServerFeatures.SyncToolSpecification[] createToolSpecifications() {
        // Only API tools whose toolset passes mcp.server.exposedToolsets are advertised to MCP clients
        List<ToolSpecFactory.ToolSpec> exposed = filterExposedSpecs(allToolSpecs.values(), exposedToolsetFilter);
        // Counted only for the log line. For example, 120 specs with 30 exposed gives 90 filtered.
        int filtered = allToolSpecs.size() - exposed.size();

        List<McpStatelessServerFeatures.SyncToolSpecification> specifications = new ArrayList<>(exposed.size());

        // Register the exposed operation-based API tools
        for (ToolSpecFactory.ToolSpec spec : exposed) {
            // Each exposed spec becomes one SDK tool specification, with its call handler bound to
            // the spec's name.
            specifications.add(createApiToolSpecification(spec));
        }

        // When the filter exposes every toolset, the log prints "[*]" instead of the toolset list.
        log.info("Created {} stateless API tool specifications ({} filtered by mcp.server.exposedToolsets='{}', exposing toolsets {})",
                specifications.size(), filtered, exposedToolsetFilter.getRawProperty(),
                exposedToolsetFilter.exposesAll() ? "[*]" : exposedToolsetFilter.getExposedToolsets());
        // The SDK builder takes an array, so the list is converted here.
        return specifications.toArray(new McpStatelessServerFeatures.SyncToolSpecification[0]);
    }

    /**
     * Keeps only the API tool specifications whose toolset is exposed by the given filter, preserving
     * iteration order. A filter that {@link ExposedToolsetFilter#exposesAll() exposes all} keeps every spec.
     */
    @NonNull
    static List<ToolSpecFactory.ToolSpec> filterExposedSpecs(@NonNull Collection<ToolSpecFactory.ToolSpec> all,
                                                             @NonNull ExposedToolsetFilter filter) {
        // Presized to the input size, which is the largest the result can be.
        List<ToolSpecFactory.ToolSpec> kept = new ArrayList<>(all.size());
        for (ToolSpecFactory.ToolSpec spec : all) {
            // Each spec is kept or dropped solely by the filter's answer for its toolset.
            if (filter.isExposed(spec.toolset())) {
                kept.add(spec);
            }
        }
        return kept;
    }

    /**
     * Creates a MCP tool specification for an API operation.
     */
    @NonNull
    private McpStatelessServerFeatures.SyncToolSpecification createApiToolSpecification(
        @NonNull ToolSpecFactory.ToolSpec spec) {

        // Guards against a null spec before it is captured by the handler lambda.
        Objects.requireNonNull(spec, "spec must not be null");

        // The handler captures only the spec's name; the executor resolves the tool by name when
        // it is called. request.arguments() may be null, and callApiTool handles that case.
        return McpStatelessServerFeatures.SyncToolSpecification.builder()
            .tool(toTool(spec))
            // Stateless mode: only the provided token is used, no further identity is passed
            .callHandler((context, request) -> callApiTool(spec.name(), context, request.arguments(), null, null))
            .build();
    }

    /**
     * The MCP tool advertised for an API tool specification.
     */
    @NonNull
    McpSchema.Tool toTool(@NonNull ToolSpecFactory.ToolSpec spec) {
        // The spec's ObjectNode schema is converted to the SDK's JsonSchema record before being
        // advertised.
        return McpSchema.Tool.builder()
            .name(spec.name())
            .description(spec.description())
            .inputSchema(convertToJsonSchema(spec.inputSchema()))
            .build();
    }

    /**
     * Runs an API tool with the token of the transport context and maps its result to a tool result.
     */
    @NonNull
    McpSchema.CallToolResult callApiTool(@NonNull String toolName, @NonNull McpTransportContext context,
            @Nullable Map<String, Object> requestArguments, @Nullable String annotationSubject,
            @Nullable String annotationDescription) {
        // Extract API token from context
        String apiToken = extractApiToken(context);

        // A missing or blank token never throws; it produces a tool result flagged as an error, so
        // the client sees the message inside the tool response.
        if (apiToken != null && !apiToken.isBlank()) {
            // Execute via ToolExecutor
            JsonNode arguments = requestArguments != null
                ? objectMapper.valueToTree(requestArguments)
                : objectMapper.createObjectNode();

            // Execute the tool and get ToolResult
            ToolResult execResult = toolExecutor.execute(toolName, arguments, apiToken, annotationSubject, annotationDescription);

            // A successful run with no content still returns text, falling back to "Success".
            if (execResult.isSuccess()) {
                return McpSchema.CallToolResult.builder()
                    .content(List.of(new McpSchema.TextContent(execResult.contentOrDefault("Success"))))
                    .build();
            } else {
                // A failed run is reported with isError set and its message, falling back to
                // "Unknown error" when none is given.
                return McpSchema.CallToolResult.builder()
                    .content(List.of(new McpSchema.TextContent(execResult.errorMessageOrDefault("Unknown error"))))
                    .isError(true)
                    .build();
            }
        } else {
            // No token provided
            log.warn("API tool {} called without valid x-api-key or Authorization header", toolName);
            // The message names both accepted header forms so the client can correct the request.
            return McpSchema.CallToolResult.builder()
                .content(List.of(new McpSchema.TextContent(
                    "Error: Missing or invalid API token. Use x-api-key header or Authorization: Bearer <token>")))
                .isError(true)
                .build();
        }
    }



    /**
     * Get documentation URL based on deployment type.
     */
    private String getDocumentationUrl() {
        // The deployment type decides which documentation link is advertised as the first
        // resource's URI.
        if (com.zaldetra.saas.RunEnvironment.isOnPrem()) {
            return "https://docs.example/supportu/API/Monthly/en-US/Documentation/API_Intro.htm";
        } else {
            return "https://docs.example/supportu/API/Helix/en-US/Documentation/Automation_API_Administration.htm";
        }
    }

    /**
     * Get documentation name based on deployment type.
     */
    private String getDocumentationName() {
        // Chosen by the same deployment check as the URL, so the name and link always match.
        if (com.zaldetra.saas.RunEnvironment.isOnPrem()) {
            return "Control-M Automation API Documentation";
        } else {
            return "Helix Control-M Automation API Documentation";
        }
    }

    // =====================================================================
    // Resource Specifications
    // =====================================================================

    @NonNull
    private McpStatelessServerFeatures.SyncResourceSpecification[] createResourceSpecifications() {
        // Resources are collected in order: documentation, catalog, then the OpenAPI spec.
        List<McpStatelessServerFeatures.SyncResourceSpecification> resources = new ArrayList<>();

        // Resource 1: API Documentation (Read Only)
        String docUrl = getDocumentationUrl();
        String docName = getDocumentationName();
        
        // The documentation resource's URI is the documentation link itself, not a custom scheme
        // like the other two resources.
        McpSchema.Resource docResource = McpSchema.Resource.builder()
            .uri(docUrl)
            .name(docName)
            .description("API reference documentation (for context only) - use MCP tools, not CLI/REST")
            .mimeType("text/html")
            .build();

        // The read handler ignores the context and builds its text on every read from the name and
        // URL captured above; the returned contents echo the requested URI.
        resources.add(new McpStatelessServerFeatures.SyncResourceSpecification(
            docResource,
            (context, request) -> {
                // Read-only: Return simple text explaining availability
                String content = "# " + docName + "\n\n" +
                    "Documentation URL: " + docUrl + "\n\n" +
                    "## Background Reference\n\n" +
                    "This documentation provides background information about Control-M concepts.\n\n" +
                    "## How to Interact with Control-M\n\n" +
                    "Use the **MCP tools** provided by this server. These are callable functions.\n\n" +
                    "### Available MCP Tools\n\n" +
                    "1. `listToolsets` - See all available toolsets\n" +
                    "2. `toolsetSearch` - Search for a specific tool or toolset\n" +
                    "3. `activateToolset` - Activate a toolset to access its tools\n" +
                    "4. Then call the specific tool directly (e.g., `getTokenList`, `runJob`, etc.)\n\n" +
                    "### Example\n\n" +
                    "To get API tokens:\n" +
                    "1. `activateToolset({\"toolset\": \"authentication\"})`\n" +
                    "2. `getTokenList()` <-- call this MCP tool directly\n\n" +
                    "All interactions happen through MCP tool calls.";
                
                // A single text block is returned, steering clients toward MCP tool calls instead
                // of the raw API.
                return new McpSchema.ReadResourceResult(List.of(
                    new McpSchema.TextResourceContents(
                        request.uri(),
                        "text/plain",
                        content)
                ));
            }
        ));

        // Resource 2: Toolsets Catalog (Main Reference)
        McpSchema.Resource toolsetsResource = McpSchema.Resource.builder()
            .uri("controlm://toolsets/catalog")
            .name("Complete Tools Catalog")
            .description("PRIMARY REFERENCE: Complete list of all MCP tools with descriptions and parameters - use ONLY these tools")
            .mimeType("text/plain")
            .build();

        // The catalog is regenerated on every read rather than cached, so it reflects the
        // generator's current output.
        resources.add(new McpStatelessServerFeatures.SyncResourceSpecification(
            toolsetsResource,
            (context, request) -> {
                // Generate toolsets catalog
                String content = catalogGenerator.generateToolsetsCatalog();

                return new McpSchema.ReadResourceResult(List.of(
                    new McpSchema.TextResourceContents(
                        request.uri(),
                        "text/plain",
                        content)
                ));
            }));

        // Resource 3: OpenAPI Specification (Reference Only)
        McpSchema.Resource openApiResource = McpSchema.Resource.builder()
            .uri("controlm://openapi/spec.yaml")
            .name("OpenAPI Specification (Reference Only)")
            .description("API schema for context (reference only) - use MCP tools, not direct REST calls")
            .mimeType("application/yaml")
            .build();

        resources.add(new McpStatelessServerFeatures.SyncResourceSpecification(
            openApiResource,
            (context, request) -> {
                // The spec file is reread from the stored path on every read of this resource.
                String yamlContent = catalogGenerator.readOpenApiSpec(openApiSpecPath);
                
                // Add warning header
                String warning = "# ============================================================\n" +
                                "# OpenAPI Specification - Schema Reference\n" +
                                "# ============================================================\n" +
                                "# This specification shows the API schemas and parameters.\n" +
                                "# Use the MCP tools to interact with Control-M.\n" +
                                "# Call tools like: listToolsets, activateToolset, getTokenList, etc.\n" +
                                "# ============================================================\n\n";
                
                // The prepended header lines all start with "#", which YAML treats as comments, so
                // the combined text remains the same YAML document.
                return new McpSchema.ReadResourceResult(List.of(
                    new McpSchema.TextResourceContents(
                        request.uri(),
                        "application/yaml",
                        warning + yamlContent)
                ));
            }
        ));

        // Converted to an array for the SDK builder, in the order added above.
        return resources.toArray(new McpStatelessServerFeatures.SyncResourceSpecification[0]);
    }

    // =====================================================================
    // Prompt Specifications
    // =====================================================================

    @NonNull
    private McpStatelessServerFeatures.SyncPromptSpecification[] createPromptSpecifications() {
        // Holds the single getting-started prompt; more can be appended before the conversion
        // below.
        List<McpStatelessServerFeatures.SyncPromptSpecification> prompts = new ArrayList<>();

        // Prompt 1: Getting Started
        prompts.add(createPromptSpec(
            "gettingStarted",
            "Get started with Control-M MCP Server",
            """
            Welcome to Control-M Automation API MCP Server!
            
            ## How to Use
            
            This server provides **MCP tools** that you can call directly.
            
            ### Available MCP Tools
            
            1. `listToolsets` - See all available toolsets
            2. `toolsetSearch` - Search for a specific tool or toolset
            3. `activateToolset` - Activate a toolset to access its tools
            4. Then call the specific tool directly
            
            ### Example: Get API Tokens
            
            1. `activateToolset({"toolset": "authentication"})`
            2. `getTokenList()` <-- call this MCP tool directly
            
            ### Example: Run a Job
            
            1. `activateToolset({"toolset": "runJob"})`
            2. `runJobs({...})` <-- call with parameters
            
            All interactions happen through MCP tool calls."""
        ));

        // The SDK builder takes an array, so the list is converted here.
        return prompts.toArray(new McpStatelessServerFeatures.SyncPromptSpecification[0]);
    }

    @NonNull
    private McpStatelessServerFeatures.SyncPromptSpecification createPromptSpec(
        @NonNull String name,
        @NonNull String description,
        @NonNull String content) {

        // Each value is captured by the handler lambda, so a null would only surface when the
        // prompt is requested; these checks fail at build time instead.
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(description, "description must not be null");
        Objects.requireNonNull(content, "content must not be null");

        // Create prompt without arguments - content is embedded directly
        McpSchema.Prompt prompt = new McpSchema.Prompt(
            name,
            description,
            List.of()
        );

        // The handler ignores the request and its arguments and always returns the description
        // plus the fixed content as one USER message.
        return new McpStatelessServerFeatures.SyncPromptSpecification(
            prompt,
            (context, request) -> new McpSchema.GetPromptResult(
                description,
                List.of(new McpSchema.PromptMessage(
                    McpSchema.Role.USER,
                    new McpSchema.TextContent(content)))
            )
        );
    }

    // =====================================================================
    // Helper Methods
    // =====================================================================

    /**
     * Extracts API token from MCP transport context.
     * Checks both x-api-key and Authorization Bearer tokens.
     */
    @Nullable
    private String extractApiToken(@NonNull McpTransportContext context) {
        // The context is never null here because the extractor returns EMPTY when no headers were
        // found.
        Objects.requireNonNull(context, "context must not be null");

        // Try x-api-key first
        Object apiKey = context.get("x-api-key");
        // The x-api-key wins when both are present: with both an API key and a Bearer token set,
        // the API key is used. Values that are not strings, or are blank, are skipped.
        if (apiKey instanceof String token && !token.isBlank()) {
            return token;
        }

        // Try Authorization Bearer token
        Object bearerToken = context.get("Authorization");
        if (bearerToken instanceof String token && !token.isBlank()) {
            return token;
        }

        // Null tells callApiTool to answer with its missing-token error result.
        return null;
    }

    @NonNull
    private McpSchema.JsonSchema convertToJsonSchema(@NonNull ObjectNode objectNode) {
        // The schema node is converted to a generic map so its keys can be picked out
        // individually.
        Objects.requireNonNull(objectNode, "objectNode must not be null");

        @SuppressWarnings("unchecked")
        Map<String, Object> schemaMap = objectMapper.convertValue(objectNode, Map.class);

        return createJsonSchema(schemaMap);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    private McpSchema.JsonSchema createJsonSchema(@NonNull Map<String, Object> schemaMap) {
        Objects.requireNonNull(schemaMap, "schemaMap must not be null");

        // A schema with no type is treated as an object. A type given as a JSON array converts to
        // a List, so this cast would throw ClassCastException.
        String type = (String) schemaMap.getOrDefault("type", "object");
        // Absent keys come back as null and are passed through unchanged, so a schema without
        // properties or required produces null fields rather than empty ones.
        Map<String, Object> properties = (Map<String, Object>) schemaMap.get("properties");
        List<String> required = (List<String>) schemaMap.get("required");
        Boolean additionalProperties = (Boolean) schemaMap.get("additionalProperties");
        // Both "$defs" and the older "definitions" key are carried over, so references to either
        // still resolve for clients.
        Map<String, Object> defs = (Map<String, Object>) schemaMap.get("$defs");
        Map<String, Object> definitions = (Map<String, Object>) schemaMap.get("definitions");

        // Only these six keys reach the advertised schema; any other top-level schema keywords are
        // dropped.
        return new McpSchema.JsonSchema(type, properties, required, additionalProperties, defs, definitions);
    }

}
