/*
 * Keeps, per session id, the set of toolset names activated in that session. Concurrent map and
 * sets let concurrent calls update it; a session's entry appears on its first activation and
 * disappears when the session is removed.
 */
package com.zaldetra.controlm.services.mcp.registry.session;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.lang.NonNull;

/**
 * The toolsets each MCP session has enabled.
 */
public class SessionToolsetRegistry {

    private final Map<String, Set<String>> enabledToolsets = new ConcurrentHashMap<>();

    /**
     * The toolsets the session has enabled; an empty set for a session with none.
     */
    @NonNull
    public Set<String> getEnabledToolsetsForSession(@NonNull String sessionId) {
        Set<String> toolsets = enabledToolsets.get(sessionId);
        // Returns a copy, so callers get a snapshot that later activations don't change and that
        // can't alter the registry.
        return toolsets == null ? Set.of() : Set.copyOf(toolsets);
    }

    public void enableToolset(@NonNull String sessionId, @NonNull String toolset) {
        // computeIfAbsent creates the set atomically on first activation; enabling the same
        // toolset twice leaves one entry.
        enabledToolsets.computeIfAbsent(sessionId, id -> ConcurrentHashMap.newKeySet()).add(toolset);
    }

    /**
     * Forgets a session that has ended.
     */
    public void removeSession(@NonNull String sessionId) {
        enabledToolsets.remove(sessionId);
    }
}
