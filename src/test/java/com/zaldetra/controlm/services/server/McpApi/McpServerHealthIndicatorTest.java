/*
 * Builds McpServerHealthIndicator directly, with one tool in toolset mcp and no core tools. It
 * then checks the body that health returns under different enablement flags and exposed-toolset
 * filters.
 */
package com.zaldetra.controlm.services.server.McpApi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.session.SessionAwareToolProvider;
import com.zaldetra.controlm.services.mcp.registry.session.SessionToolsetRegistry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class McpServerHealthIndicatorTest {

    private final SessionAwareToolProvider toolProvider = new SessionAwareToolProvider(new SessionToolsetRegistry(),
            Map.of("t", new ToolSpecFactory.ToolSpec("t", "t", null, "mcp", null)), List.of());

    /**
     * The x-api-key header authenticates the mock request; without it the indicator answers 401,
     * as the last assertion shows.
     */
    private Map<String, Object> health(String enabled, String exposedToolsets) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-api-key", "key");
        return new McpServerHealthIndicator(null, toolProvider, null, null, new ExposedToolsetFilter(exposedToolsets), enabled)
                .health(request).getBody();
    }

    @Test
    void statusFollowsEnablementAndExposedTools() {
        assertEquals("UP", health("true", "*").get("status"));
        assertEquals("stateless", health("true", "*").get("mode"));
        Map<String, Object> disabled = health("false", "*");
        assertEquals("DOWN", disabled.get("status"));
        assertEquals(true, disabled.get("reason").toString().startsWith("MCP Server is disabled."));
        // The filter other hides the only tool, so an enabled server still reports the
        // no-exposed-tools reason.
        assertEquals("No exposed tools - check mcp.server.exposedToolsets and the OpenAPI spec", health("true", "other").get("reason"));
        assertEquals(401, new McpServerHealthIndicator(null, toolProvider, null, null, new ExposedToolsetFilter("*"), "true")
                .health(new MockHttpServletRequest()).getStatusCode().value());
    }
}
