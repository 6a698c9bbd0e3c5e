/*
 * Guards the MCP endpoints by requiring exactly one credential header before the request reaches
 * the rest of the chain: either x-api-key or a non-empty Authorization Bearer value.
 * doFilterInternal passes through any request whose path is not an MCP path, and every request
 * when the enabled property is false. Otherwise validateAuthentication throws ApiException on a
 * bad header set, and sendErrorResponse writes a 401 JSON-RPC error without calling the chain. Any
 * other exception becomes a 500 with the same envelope. Only the presence and form of the headers
 * are checked here.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.http.McpErrorCodes;

import io.swagger.api.ApiException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authentication filter for MCP (Model Context Protocol) endpoints.
 * Enforces authentication on MCP requests using either:
 * - x-api-key header, OR
 * - Authorization Bearer header
 * <p>
 * The filter ensures exactly one authentication method is used.
 * If both are provided, the request is rejected with 401 Unauthorized.
 */
@SuppressWarnings("java:S1192")
@Component
@Order(Integer.MIN_VALUE) // Run before other filters (authentication before business logic)
public class McpAuthenticationFilter extends OncePerRequestFilter {
	private static final Logger log = LoggerFactory.getLogger(McpAuthenticationFilter.class);

	/**
	 * Written in lower case, but lookups go through getHeaderCaseInsensitive, so the case used in
	 * the request does not matter.
	 */
	private static final String X_API_KEY_HEADER = "x-api-key";
	private static final String AUTHORIZATION_HEADER = "authorization";
	/**
	 * The trailing space is part of the match and the match is case-sensitive, so 'bearer abc' and
	 * a bare 'Bearer' are both rejected.
	 */
	private static final String BEARER_PREFIX = "Bearer ";

	// MCP endpoint paths
	@Value("${mcp.server.stateless.endpoint:/mcp}")
	private String mcpStatelessEndpoint;

	@Value("${mcp.server.streaming.endpoint:/mcp/stream}")
	private String mcpStreamingEndpoint;

	// Whether authentication is enforced (can be disabled via property)
	@Value("${mcp.authentication.enabled:true}")
	private boolean authenticationEnabled;

	@Override
	protected void doFilterInternal(@NonNull HttpServletRequest request,
									@NonNull HttpServletResponse response,
									@NonNull FilterChain filterChain)
			throws ServletException, IOException {

		String requestUri = request.getRequestURI();

		// Only filter MCP endpoints, with or without the /automation-api prefix
		if (!isMcpEndpoint(requestUri)) {
			filterChain.doFilter(request, response);
			return;
		}

		// Skip authentication if disabled
		if (!authenticationEnabled) {
			log.debug("MCP authentication disabled, allowing request to: {}", requestUri);
			filterChain.doFilter(request, response);
			return;
		}

		log.debug("MCP authentication filter processing request: {}", requestUri);

		try {
			// Validate authentication requirements
			validateAuthentication(request);
			log.debug("MCP authentication successful for request: {}", requestUri);

		} catch (ApiException e) {
			log.warn("MCP authentication failed for request {}: {}", requestUri, e.getMessage());
			// Returning without calling filterChain ends the request here, with the body written
			// by sendErrorResponse.
			sendErrorResponse(response, HttpStatus.UNAUTHORIZED, e.getMessage());
			return;

		} catch (Exception e) {
			log.error("MCP authentication error for request {}: {}", requestUri, e.getMessage(), e);
			// Unexpected failures also stop the request, as a 500, so no MCP endpoint is reached
			// without a completed check.
			sendErrorResponse(response, HttpStatus.INTERNAL_SERVER_ERROR, "Authentication error: " + e.getMessage());
			return;
		}

		// Continue with the filter chain - request is authenticated
		filterChain.doFilter(request, response);
	}

	/**
	 * Checks if the request URI is an MCP endpoint.
	 */
	private boolean isMcpEndpoint(String requestUri) {
		if (requestUri == null) {
			return false;
		}
		// Prefix matching: with the defaults, every /mcp/stream path also matches the /mcp prefix.
		// The /automation-api forms cover URIs that carry that context prefix.
		return requestUri.startsWith(mcpStatelessEndpoint) ||
				requestUri.startsWith(mcpStreamingEndpoint) ||
				requestUri.startsWith("/automation-api" + mcpStatelessEndpoint) ||
				requestUri.startsWith("/automation-api" + mcpStreamingEndpoint);
	}

	/**
	 * Validates that exactly one authentication method is used.
	 *
	 * @throws ApiException if authentication requirements are not met
	 */
	private void validateAuthentication(HttpServletRequest request) throws ApiException {
		String apiKey = getHeaderCaseInsensitive(request, X_API_KEY_HEADER);
		String authHeader = getHeaderCaseInsensitive(request, AUTHORIZATION_HEADER);

		// A header that is present but blank counts as absent, so a blank x-api-key sent with
		// 'Authorization: Bearer t' is treated as Bearer only.
		boolean hasApiKey = apiKey != null && !apiKey.isBlank();
		boolean hasAuthHeader = authHeader != null && !authHeader.isBlank();

		// Case 1: Both headers present - reject
		if (hasApiKey && hasAuthHeader) {
			String errorMessage = String.format(
					"Unauthenticated request: Request cannot contain both %s and %s headers",
					X_API_KEY_HEADER, AUTHORIZATION_HEADER);
			log.error(errorMessage);
			throw new ApiException(HttpStatus.UNAUTHORIZED, errorMessage);
		}

		// Case 2: No headers present - reject
		if (!hasApiKey && !hasAuthHeader) {
			String errorMessage = "Unauthenticated request: No authentication header was provided. " +
					"Please provide either 'x-api-key' or 'Authorization: Bearer <token>' header.";
			log.error("{} for request: {}", errorMessage, request.getRequestURI());
			throw new ApiException(HttpStatus.UNAUTHORIZED, errorMessage);
		}

		// Case 3: Only API key present - accept
		if (hasApiKey) {
			log.debug("Request authenticated with x-api-key header");
			return;
		}

		// Case 4: Only Authorization header present - validate Bearer format
		if (authHeader.startsWith(BEARER_PREFIX)) {
			// Trimming after the prefix makes 'Bearer    ' yield an empty token, which is rejected
			// below, while 'Bearer  abc ' yields 'abc'.
			String token = authHeader.substring(BEARER_PREFIX.length()).trim();
			if (token.isBlank()) {
				throw new ApiException(HttpStatus.UNAUTHORIZED,
						"Invalid Authorization header: Bearer token is empty");
			}
			log.debug("Request authenticated with Authorization Bearer header");
			return;
		}

		// Authorization header present but not Bearer
		throw new ApiException(HttpStatus.UNAUTHORIZED,
				"Invalid Authorization header: must start with 'Bearer '");
	}

	/**
	 * Gets a header value case-insensitively.
	 */
	private String getHeaderCaseInsensitive(HttpServletRequest request, String headerName) {
		Enumeration<String> headerNames = request.getHeaderNames();
		// Servlet containers may return null here when they deny header access; that is read as no
		// header.
		if (headerNames == null) {
			return null;
		}

		while (headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			if (name.equalsIgnoreCase(headerName)) {
				// Returns the first value of the first header name that matches, ignoring case.
				return request.getHeader(name);
			}
		}
		return null;
	}

	/**
	 * Sends a JSON error response in a JSON-RPC 2.0 error envelope
	 * ({@code jsonrpc}, {@code error}, {@code id}).
	 */
	private void sendErrorResponse(HttpServletResponse response,
								   HttpStatus status,
								   String message) throws IOException {

		// Status and content headers are set before the writer is used, since they cannot change
		// once the body is committed.
		response.setStatus(status.value());
		response.setContentType("application/json");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());

		// The request id is unknown here, so "id" is null
		String jsonError = String.format("""
				{"jsonrpc":"2.0","error":{"code":%d,"message":"%s"},"id":null}""", McpErrorCodes.AUTHENTICATION_REQUIRED, escapeJson(message)
		);

		response.getWriter().write(jsonError);
		response.getWriter().flush();
	}

	/**
	 * Escapes special characters in JSON strings.
	 */
	private String escapeJson(String str) {
		if (str == null) {
			// A null message is written as the text null inside the quoted message field.
			return "null";
		}
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again; for example, say "hi" becomes say \"hi\".
		return str.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t");
	}

}
