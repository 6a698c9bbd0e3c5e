/*
 * Locates and reads the OpenAPI spec text, trying the same path string first as a filesystem file
 * and then as a classpath resource name.
 */
package com.zaldetra.controlm.services.mcp.registry.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Finds the OpenAPI spec the MCP tools are built from: the file named by the system property
 * mcp.openapi.spec.path, else the spec that ships with the program (a classpath resource).
 */
public final class OpenApiSpecResolver {

    public static final String SPEC_PATH_PROPERTY = "mcp.openapi.spec.path";
    public static final String SHIPPED_SPEC = "mcp/openapi.yaml";

    private OpenApiSpecResolver() {
    }

    public static String getSpecFilePath() {
        String path = System.getProperty(SPEC_PATH_PROPERTY);
        // A blank value, e.g. -Dmcp.openapi.spec.path= with nothing after it, counts as unset.
        return path == null || path.isBlank() ? SHIPPED_SPEC : path;
    }

    /**
     * Reads the spec's text from a file, or from the classpath when no such file exists.
     */
    public static String readSpec(String path) throws IOException {
        Path file = Path.of(path);
        // A relative path resolves against the working directory; a directory or missing file
        // falls through to the classpath lookup.
        if (Files.isRegularFile(file)) {
            return Files.readString(file, StandardCharsets.UTF_8);
        }
        // Try-with-resources closes the stream; a missing resource yields null, which is reported
        // as an IOException naming the path.
        try (InputStream in = OpenApiSpecResolver.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("OpenAPI spec not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
