/*
 * Drives the stateless MCP endpoint of the running server over HTTP, and checks the enablement
 * logic and toolset filter directly. Every test starts with the EnableMcpServer system parameter
 * set to Yes, and the helper that rewrites it is reused by the streaming test. Requests carry
 * x-api-key or Bearer credentials, and responses are unwrapped to their JSON-RPC result.
 */
package com.zaldetra.controlm.services.server.McpApi;

import static com.zaldetra.controlm.services.server.McpApi.McpHttp.callTool;
import static com.zaldetra.controlm.services.server.McpApi.McpHttp.post;
import static com.zaldetra.controlm.services.server.McpApi.McpHttp.result;
import static com.zaldetra.controlm.services.server.McpApi.McpHttp.rpc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.AutomationApiApplication;
import com.zaldetra.controlm.services.mcp.http.McpErrorCodes;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.fasterxml.jackson.databind.JsonNode;
import com.zaldetra.saas.RunEnvironment;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = AutomationApiApplication.CONFIG_NAME)
class McpStatelessServerConfigurationTest {

    @LocalServerPort
    private int port;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private SystemParametersService systemParametersService;

    /**
     * Deletes before inserting so that at most one EnableMcpServer row exists; null leaves the
     * parameter absent.
     */
    static void setEnableMcpServer(JdbcTemplate jdbcTemplate, String value) {
        jdbcTemplate.update("DELETE FROM system_parameters WHERE name = 'EnableMcpServer'");
        if (value != null) {
            jdbcTemplate.update("INSERT INTO system_parameters (name, value) VALUES ('EnableMcpServer', ?)", value);
        }
    }

    @BeforeEach
    void enable() {
        setEnableMcpServer(jdbcTemplate, "Yes");
    }

    private JsonNode send(String message) throws Exception {
        // Posts to the stateless message path with an API key and returns only the result node.
        return result(post("http://localhost:" + port + "/automation-api/mcp/message", message, "x-api-key", "key"));
    }

    @Test
    void servesToolsResourcesAndPrompt() throws Exception {
        // initialize is sent like any other message, and the later calls need no session header.
        JsonNode info = send(rpc("initialize", "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}"));
        assertTrue(info.at("/serverInfo/name").asText().endsWith("Automation API MCP Server"));
        assertEquals(RunEnvironment.appVersion, info.at("/serverInfo/version").asText());
        assertEquals("getMcpHealth", send(rpc("tools/list", "{}")).at("/tools/0/name").asText());

        JsonNode health = send(callTool("getMcpHealth", "{}"));
        assertFalse(health.path("isError").asBoolean());
        // The tool's result text is itself JSON, so it is parsed again to read its mode field.
        assertEquals("streaming+stateless", McpHttp.JSON.readTree(health.at("/content/0/text").asText()).path("mode").asText());
        // An argument that is not in the tool's input schema comes back as a tool error inside a
        // normal result, not as a JSON-RPC error.
        JsonNode invalid = send(callTool("getMcpHealth", "{\"unknown\":1}"));
        assertTrue(invalid.path("isError").asBoolean());
        assertTrue(invalid.at("/content/0/text").asText().contains("'unknown' is not defined in the schema"));

        JsonNode resources = send(rpc("resources/list", "{}")).path("resources");
        // Exactly three resources are served. The switch picks a fragment each one must contain,
        // and any URI other than the catalog and the OpenAPI spec must describe activateToolset.
        assertEquals(3, resources.size());
        for (JsonNode resource : resources) {
            String text = send(rpc("resources/read", "{\"uri\":\"" + resource.path("uri").asText() + "\"}")).at("/contents/0/text").asText();
            assertTrue(text.contains(switch (resource.path("uri").asText()) {
                case "controlm://toolsets/catalog" -> "### getMcpHealth";
                case "controlm://openapi/spec.yaml" -> "# ============================================================\n\nopenapi: 3.0.3";
                default -> "`activateToolset` - Activate a toolset";
            }), text);
        }
        assertTrue(send(rpc("prompts/get", "{\"name\":\"gettingStarted\"}")).at("/messages/0/content/text").asText()
                .contains("Automation API MCP Server!"));
    }

    @Test
    void refusesUnauthenticatedAndDisabledRequests() throws Exception {
        String url = "http://localhost:" + port + "/automation-api/mcp/message";
        String list = rpc("tools/list", "{}");
        // Each header set is refused with 401: no credentials, an API key alongside a Bearer
        // token, and Basic auth.
        for (String[] headers : List.of(new String[0], new String[] {"x-api-key", "k", "Authorization", "Bearer t"},
                new String[] {"Authorization", "Basic x"})) {
            HttpResponse<String> refused = post(url, list, headers);
            assertEquals(401, refused.statusCode());
            assertEquals(McpErrorCodes.AUTHENTICATION_REQUIRED, McpHttp.JSON.readTree(refused.body()).at("/error/code").asInt());
        }

        // Removing the parameter disables the server, so even a Bearer request gets 503.
        // Lower-case yes then enables it again, so the value is matched without regard to case.
        setEnableMcpServer(jdbcTemplate, null);
        HttpResponse<String> disabled = post(url, list, "Authorization", "Bearer t");
        assertEquals(503, disabled.statusCode());
        assertEquals(McpErrorCodes.MSG_SERVER_DISABLED, McpHttp.JSON.readTree(disabled.body()).at("/error/message").asText());
        setEnableMcpServer(jdbcTemplate, "yes");
        assertEquals(200, post(url, list, "Authorization", "Bearer t").statusCode());
    }

    @Test
    void localOverrideWinsOverSystemParameter() {
        // The first argument is a local override. A blank or null value defers to the system
        // parameter, while true or false wins over it. With no row, blank means enabled; with No
        // set, null means disabled; with true set, an empty string means enabled.
        assertTrue(McpServerEnablement.isEnabled(" ", systemParametersService, null));
        assertFalse(McpServerEnablement.isEnabled("false", systemParametersService, null));
        setEnableMcpServer(jdbcTemplate, "No");
        assertFalse(McpServerEnablement.isEnabled(null, systemParametersService, null));
        assertTrue(McpServerEnablement.isEnabled("true", systemParametersService, null));
        setEnableMcpServer(jdbcTemplate, "true");
        assertTrue(McpServerEnablement.isEnabled("", systemParametersService, null));
    }

    @Test
    void exposedToolsetFilterTrimsTheToolList() {
        // Names are split on commas and trimmed. An empty filter exposes any toolset, and * makes
        // exposesAll true.
        ExposedToolsetFilter named = new ExposedToolsetFilter(" jobs, mcp ");
        assertTrue(named.isExposed("mcp") && !named.isExposed("other") && !named.exposesAll());
        assertTrue(new ExposedToolsetFilter("").isExposed("other") && new ExposedToolsetFilter("*").exposesAll());
        List<ToolSpecFactory.ToolSpec> specs = List.of(new ToolSpecFactory.ToolSpec("a", "a", null, "mcp", null),
                new ToolSpecFactory.ToolSpec("b", "b", null, "jobs", null));
        // filterExposedSpecs keeps only the specs whose toolset the filter exposes, and it can
        // return an empty list.
        assertEquals(List.of(specs.get(0)), McpStatelessServerConfiguration.filterExposedSpecs(specs, new ExposedToolsetFilter("mcp")));
        assertTrue(McpStatelessServerConfiguration.filterExposedSpecs(specs, new ExposedToolsetFilter("nothing")).isEmpty());
    }
}
