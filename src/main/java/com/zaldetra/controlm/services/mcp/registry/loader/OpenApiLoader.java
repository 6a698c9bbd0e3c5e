/*
 * Reads the spec text through OpenApiSpecResolver, parses it with swagger-parser with references
 * fully resolved, and flattens every path and HTTP method into an OperationInfo. All of this
 * happens eagerly in the constructor, so parse errors surface when the loader is built and
 * getOperations only hands out the result.
 */
package com.zaldetra.controlm.services.mcp.registry.loader;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses an OpenAPI 3 spec, references resolved, into one {@link OperationInfo} per path and method.
 */
public class OpenApiLoader {

    /**
     * Filled once by the constructor; getOperations returns this same mutable list.
     */
    private final List<OperationInfo> operations = new ArrayList<>();

    public OpenApiLoader(String path) throws IOException {
        ParseOptions options = new ParseOptions();
        options.setResolve(true);
        // Full resolution inlines $ref targets, so the schemas kept in each operation have no
        // references left to follow.
        options.setResolveFully(true);
        // The spec is parsed from text rather than a location, so the resolver settles file versus
        // classpath first.
        SwaggerParseResult result = new OpenAPIV3Parser().readContents(OpenApiSpecResolver.readSpec(path), null, options);
        OpenAPI openAPI = result.getOpenAPI();
        // The parser reports problems in its messages instead of throwing, so a null model becomes
        // an IOException that carries them.
        if (openAPI == null) {
            throw new IOException("Cannot parse OpenAPI spec " + path + ": " + result.getMessages());
        }
        if (openAPI.getPaths() == null) {
            // A spec without paths leaves the operation list empty.
            return;
        }
        for (Map.Entry<String, PathItem> pathEntry : openAPI.getPaths().entrySet()) {
            PathItem pathItem = pathEntry.getValue();
            // Only the methods defined on this path appear, e.g. GET and POST on /jobs become two
            // operations.
            for (Map.Entry<PathItem.HttpMethod, Operation> opEntry : pathItem.readOperationsMap().entrySet()) {
                Operation op = opEntry.getValue();
                List<Parameter> parameters = new ArrayList<>();
                // Path-level parameters come first and operation-level ones after them.
                if (pathItem.getParameters() != null) {
                    parameters.addAll(pathItem.getParameters());
                }
                if (op.getParameters() != null) {
                    parameters.addAll(op.getParameters());
                }
                RequestBody body = op.getRequestBody();
                Schema<?> bodySchema = null;
                if (body != null && body.getContent() != null && !body.getContent().isEmpty()) {
                    // Only the first media type's schema is kept, e.g. application/json when it is
                    // listed first.
                    bodySchema = body.getContent().values().iterator().next().getSchema();
                }
                // Operations without an operationId are still recorded; the method is the enum
                // name such as GET, and the body counts as required only when explicitly marked
                // true.
                operations.add(new OperationInfo(op.getOperationId(), opEntry.getKey().name(), pathEntry.getKey(),
                        op.getSummary(), op.getDescription(), op.getTags() == null ? List.of() : op.getTags(),
                        parameters, bodySchema, body != null && Boolean.TRUE.equals(body.getRequired())));
            }
        }
    }

    public List<OperationInfo> getOperations() {
        return operations;
    }

    /**
     * One operation of the spec.
     */
    public record OperationInfo(String operationId, String method, String path, String summary, String description,
                                List<String> tags, List<Parameter> parameters, Schema<?> requestBodySchema,
                                boolean requestBodyRequired) {
    }
}
