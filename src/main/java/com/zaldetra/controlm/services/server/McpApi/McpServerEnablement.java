/*
 * Decides whether the MCP server is on, letting a non-blank local property win over the central
 * system parameter.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Single source of truth for whether the MCP server should be wired up.
 */
final class McpServerEnablement {

	private static final Logger log = LoggerFactory.getLogger(McpServerEnablement.class);

	private McpServerEnablement() {
	}

	/**
	 * Returns {@code true} when MCP server should be initialized. A non-blank local
	 * {@code mcp.server.enabled} property takes precedence over the central {@code EnableMcpServer}
	 * system parameter; otherwise the system parameter is resolved via {@link SystemParametersService}
	 * against {@code request}.
	 */
	static boolean isEnabled(@Nullable String localOverride,
							 @NonNull SystemParametersService systemParametersService,
							 @Nullable HttpServletRequest request) {

		if (localOverride != null && !localOverride.isBlank()) {
			// Only the text true, in any case and after trimming, enables; values such as 'yes' or
			// '1' disable and still override the system parameter.
			boolean overridden = Boolean.parseBoolean(localOverride.trim());
			log.debug("isMcpServerEnabled: local override mcp.server.enabled='{}' -> {}", localOverride, overridden);
			return overridden;
		}

		// Reached for a null or blank override; the request is passed through as given and may be
		// null.
		return systemParametersService.isEnabled(SystemParameter.EnableMcpServer, request);
	}

}
