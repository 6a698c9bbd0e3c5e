/*
 * Checks an incoming MCP HTTP request before it is handled. validateRequest first requires a
 * non-blank Authorization or x-api-key header, then requires the server to be enabled, and returns
 * the first failure as a ValidationResult. Headers are read through the HeaderProvider callback,
 * so the validator depends on no web framework type. Header values are only tested for being
 * non-blank; no token or key is checked here.
 */
package com.zaldetra.controlm.services.mcp.http;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

/**
 * Validates MCP HTTP requests for mandatory authentication.
 *
 * <p>MCP server requires authentication for all requests. This validator checks for
 * the presence of at least one of the supported authentication headers:
 * <ul>
 *   <li>{@code Authorization} - Standard OAuth2/Bearer token</li>
 *   <li>{@code x-api-key} - API key for service-to-service auth</li>
 * </ul>
 *
 * <p>This validator only checks that the headers are present, not their values.
 *
 * @see McpErrorCodes
 */
public class McpRequestValidator {

    private static final Logger log = LoggerFactory.getLogger(McpRequestValidator.class);

    /** Authorization header name */
    public static final String AUTHORIZATION_HEADER = "Authorization";

    /** API key header name */
    public static final String API_KEY_HEADER = "x-api-key";

    /**
     * Result of request validation.
     *
     * @param valid true if validation passed
     * @param errorCode MCP error code if validation failed
     * @param errorMessage Human-readable error message if validation failed
     */
    public record ValidationResult(boolean valid, int errorCode, String errorMessage) {
        /**
         * Create a successful validation result.
         */
        public static ValidationResult success() {
            // Success carries code 0 and a null message, so errorCode and errorMessage mean
            // something only when valid is false.
            return new ValidationResult(true, 0, null);
        }

        /**
         * Create a failed validation result.
         *
         * @param errorCode MCP error code
         * @param errorMessage Error message
         */
        public static ValidationResult failure(int errorCode, String errorMessage) {
            // Failure keeps whatever code and message it is given; the validator passes constants
            // from McpErrorCodes.
            return new ValidationResult(false, errorCode, errorMessage);
        }

        /**
         * Check if validation passed.
         *
         * @return true if valid
         */
        public boolean isValid() {
            // Returns the same field as the record accessor valid(), so either name gives the same
            // answer.
            return valid;
        }
    }

    /**
     * Functional interface for getting header values from a request.
     */
    @FunctionalInterface
    public interface HeaderProvider {
        /**
         * Gets all values for the specified header.
         *
         * @param headerName Name of the header
         * @return List of header values
         */
        List<String> getHeader(String headerName);
    }

    /**
     * Validates MCP request authentication.
     *
     * <p>Checks for presence of at least one required authentication header.
     * Does NOT validate the actual values.
     *
     * @param headerProvider Function to retrieve header values
     * @return Validation result with success or failure details
     */
    @NonNull
    public ValidationResult validateAuthentication(@NonNull HeaderProvider headerProvider) {
        // Takes the first Authorization value that is neither null nor blank, so a header sent
        // only as spaces, such as "   ", counts as absent.
        Optional<String> authHeader = headerProvider.getHeader(AUTHORIZATION_HEADER).stream()
            .filter(h -> h != null && !h.isBlank())
            .findFirst();

        Optional<String> apiKeyHeader = headerProvider.getHeader(API_KEY_HEADER).stream()
            .filter(h -> h != null && !h.isBlank())
            .findFirst();

        // Fails only when both headers are missing or blank; one usable header of either kind is
        // enough.
        if (authHeader.isEmpty() && apiKeyHeader.isEmpty()) {
            log.warn("MCP request missing authentication headers");
            return ValidationResult.failure(
                McpErrorCodes.AUTHENTICATION_REQUIRED,
                McpErrorCodes.MSG_AUTHENTICATION_REQUIRED
            );
        }

        // When both headers are present, the log names the Authorization header because it is
        // tested first.
        log.debug("MCP request authenticated via {}", 
            authHeader.isPresent() ? "Authorization header" : "x-api-key header");
        return ValidationResult.success();
    }

    /**
     * Validates that the MCP Server is enabled.
     *
     * @param isEnabled Whether the MCP Server is enabled
     * @return Validation result
     */
    @NonNull
    public ValidationResult validateServerEnabled(boolean isEnabled) {
        // The enabled flag comes from the caller; this method does no lookup of its own.
        if (!isEnabled) {
            log.warn("MCP Server is disabled");
            return ValidationResult.failure(
                McpErrorCodes.SERVER_DISABLED,
                McpErrorCodes.MSG_SERVER_DISABLED
            );
        }
        return ValidationResult.success();
    }

    /**
     * Comprehensive request validation.
     *
     * <p>Performs all validation checks in order:
     * <ol>
     *   <li>Authentication header check</li>
     *   <li>Server enabled check</li>
     * </ol>
     *
     * @param headerProvider Function to retrieve header values
     * @param isServerEnabled Whether MCP Server is enabled
     * @return First failing validation result, or success if all pass
     */
    @NonNull
    public ValidationResult validateRequest(@NonNull HeaderProvider headerProvider, boolean isServerEnabled) {
        // 1. Check authentication (mandatory)
        ValidationResult authResult = validateAuthentication(headerProvider);
        // Authentication is checked before the enabled flag, so a request with no headers to a
        // disabled server gets AUTHENTICATION_REQUIRED (-32001), not SERVER_DISABLED (-32000).
        if (!authResult.isValid()) {
            return authResult;
        }

        // 2. Check if server is enabled
        return validateServerEnabled(isServerEnabled);
    }
}
