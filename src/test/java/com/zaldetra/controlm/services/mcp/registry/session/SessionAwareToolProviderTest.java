/*
 * Checks that SessionAwareToolProvider offers each session the separate core tool plus the tools
 * of the toolsets enabled for that session, and that return-all and static-toolset modes override
 * this. The helper compares both listing methods against the same expected names, so the tools a
 * session sees and the specs it can call cannot drift apart.
 */
package com.zaldetra.controlm.services.mcp.registry.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SessionAwareToolProviderTest {

    private static McpServerFeatures.SyncToolSpecification tool(String name) {
        return McpServerFeatures.SyncToolSpecification.builder().tool(McpSchema.Tool.builder().name(name).build())
                .callHandler((exchange, request) -> null).build();
    }

    private static ToolSpecFactory.ToolSpec spec(String name, String toolset) {
        return new ToolSpecFactory.ToolSpec(name, name, new ObjectMapper().createObjectNode().put("type", "object"), toolset, null);
    }

    /**
     * Tool a sits in toolset x and tool b in y, while core is passed separately from the
     * toolset-keyed map.
     */
    private final SessionAwareToolProvider provider = new SessionAwareToolProvider(new SessionToolsetRegistry(),
            Map.of("a", spec("a", "x"), "b", spec("b", "y")), List.of(tool("core")));

    /** A session lists exactly the tools it can call. */
    private void assertTools(String session, String... names) {
        assertEquals(Set.of(names), provider.getToolsForSession(session).stream().map(McpSchema.Tool::name).collect(Collectors.toSet()));
        assertEquals(Set.of(names), provider.getToolSpecificationsForSession(session, spec -> tool(spec.name())).stream()
                .map(spec -> spec.tool().name()).collect(Collectors.toSet()));
    }

    @Test
    void sessionsSeeOnlyTheirOwnToolsets() {
        provider.getSessionRegistry().enableToolset("s1", "x");
        assertTools("s1", "core", "a");
        assertTools("s2", "core");
        provider.getSessionRegistry().removeSession("s1");
        // Removing the session drops the toolsets it enabled, so s1 falls back to core alone.
        assertTools("s1", "core");
    }

    @Test
    void returnAllAndStaticModesOfferWhatTheyList() {
        provider.setReturnAllTools(true);
        assertTools("s", "core", "a", "b");
        // Static toolsets take over from return-all here: only b, the tool of toolset y, is
        // offered, and even core drops out.
        provider.setStaticToolsets(Set.of("y"));
        assertTools("s", "b");
    }
}
