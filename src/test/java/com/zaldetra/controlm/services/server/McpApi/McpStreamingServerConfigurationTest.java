/*
 * Exercises the session-based streaming MCP endpoint. Two sessions are initialized, the first
 * opens a server-sent event stream, and tools are listed, searched and activated per session. The
 * test then reads the stream for a tool-list change and a ping, answers the ping, checks the
 * counts in the health report and deletes both sessions. Each session starts with the same three
 * core tools, and activating a toolset adds its tools to that session alone.
 */
package com.zaldetra.controlm.services.server.McpApi;

import static com.zaldetra.controlm.services.server.McpApi.McpHttp.JSON;
import static com.zaldetra.controlm.services.server.McpApi.McpHttp.callTool;
import static com.zaldetra.controlm.services.server.McpApi.McpHttp.post;
import static com.zaldetra.controlm.services.server.McpApi.McpHttp.result;
import static com.zaldetra.controlm.services.server.McpApi.McpHttp.rpc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.AutomationApiApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = AutomationApiApplication.CONFIG_NAME)
class McpStreamingServerConfigurationTest {

    @LocalServerPort
    private int port;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private String url() {
        return "http://localhost:" + port + "/automation-api/mcp/stream";
    }

    /**
     * Every later request names its session in Mcp-Session-Id as well as carrying the API key.
     */
    private HttpResponse<String> post(String session, String message) throws Exception {
        return McpHttp.post(url(), message, "x-api-key", "key", "Mcp-Session-Id", session);
    }

    /**
     * The server hands out the session id in a header of the initialize response, and orElseThrow
     * fails the test if it is absent.
     */
    private String initialize() throws Exception {
        return McpHttp.post(url(), rpc("initialize", "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},"
                + "\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}"), "x-api-key", "key")
                .headers().firstValue("Mcp-Session-Id").orElseThrow();
    }

    private List<String> toolNames(String session) throws Exception {
        List<String> names = new ArrayList<>();
        result(post(session, rpc("tools/list", "{}"))).path("tools").forEach(tool -> names.add(tool.path("name").asText()));
        return names;
    }

    private JsonNode call(String session, String tool, String arguments) throws Exception {
        return result(post(session, callTool(tool, arguments)));
    }

    /**
     * SEPARATE_THREAD lets the timeout fire even while the test thread is blocked reading the
     * event stream.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void sessionsActivateToolsetsOfTheirOwnAndHealthCountsThem() throws Exception {
        McpStatelessServerConfigurationTest.setEnableMcpServer(jdbcTemplate, "Yes");
        String first = initialize();
        String second = initialize();
        // A GET with Accept text/event-stream opens the first session's stream. ofLines yields the
        // lines lazily, and only the data: lines are kept.
        Iterator<String> events = McpHttp.CLIENT.send(HttpRequest.newBuilder(URI.create(url())).GET()
                        .header("x-api-key", "key").header("Accept", "text/event-stream").header("Mcp-Session-Id", first).build(),
                HttpResponse.BodyHandlers.ofLines()).body().filter(line -> line.startsWith("data:")).iterator();

        List<String> core = List.of("listToolsets", "toolsetSearch", "activateToolset");
        assertEquals(core, toolNames(first));
        assertTrue(call(first, "listToolsets", "{}").at("/content/0/text").asText().contains("\"name\" : \"mcp\""));
        assertTrue(call(first, "toolsetSearch", "{\"query\":\"HEALTH\"}").at("/content/0/text").asText().contains("\"toolset\" : \"mcp\""));
        // An unknown toolset comes back as a tool error. Activating mcp brings the first session
        // to four tools, while the second still sees only the core three.
        assertTrue(call(first, "activateToolset", "{\"toolset\":\"nope\"}").path("isError").asBoolean());
        assertFalse(call(first, "activateToolset", "{\"toolset\":\"mcp\"}").path("isError").asBoolean());
        assertEquals(4, toolNames(first).size());
        assertEquals(core, toolNames(second));

        // The first session's stream hears that its tool list changed, and a keep-alive ping that it answers
        boolean changed = false;
        String pingId = null;
        // Reads events until both the list_changed notification and a ping have arrived, in either
        // order; next blocks until the stream delivers another line.
        while (!changed || pingId == null) {
            JsonNode event = JSON.readTree(events.next().substring("data:".length()));
            changed |= "notifications/tools/list_changed".equals(event.path("method").asText());
            // The id is kept as raw JSON text, so it is echoed back with its original type.
            pingId = "ping".equals(event.path("method").asText()) ? event.path("id").toString() : pingId;
        }
        // A result that answers the ping's id is accepted with 202.
        assertEquals(202, post(first, "{\"jsonrpc\":\"2.0\",\"id\":" + pingId + ",\"result\":{}}").statusCode());

        JsonNode health = JSON.readTree(call(first, "getMcpHealth", "{}").at("/content/0/text").asText());
        // The report is DEGRADED because only one of the two sessions has an open stream, as the
        // warning states.
        assertEquals("DEGRADED", health.path("status").asText());
        assertEquals(2, health.path("activeSessions").asInt());
        assertEquals(1, health.path("totalTools").asInt());
        assertEquals(1, health.at("/transport/sessionsWithActiveStream").asInt());
        assertTrue(health.at("/transport/ping/successCount").asLong() >= 1);
        assertTrue(health.path("warnings").toString().contains("1 session(s) without active SSE streams"));

        // Deleting each session answers 200, and after that the first session's id gets 404.
        for (String session : List.of(first, second)) {
            assertEquals(200, McpHttp.CLIENT.send(HttpRequest.newBuilder(URI.create(url())).DELETE()
                    .header("x-api-key", "key").header("Mcp-Session-Id", session).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        }
        assertEquals(404, post(first, rpc("tools/list", "{}")).statusCode());
    }
}
