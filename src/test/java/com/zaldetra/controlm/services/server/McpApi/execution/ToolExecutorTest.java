/*
 * Builds a tool spec from the single operation in the OpenAPI file mcp/things.yaml and runs it
 * through ToolExecutor with a stub ApiInvoker. The stub records in called the method, the path
 * with query, the token, the body and the headers it receives. It answers ok when status is 200
 * and missing for any other status the test sets.
 */
package com.zaldetra.controlm.services.server.McpApi.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.mcp.execution.ToolResult;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.ToolsetRegistry;
import com.zaldetra.controlm.services.mcp.registry.loader.OpenApiLoader;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.schema.jackson.DefaultJsonSchemaValidator;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolExecutorTest {

    private final ObjectMapper mapper = new ObjectMapper();
    private String called;
    private int status = 200;

    /**
     * Overriding invoke keeps every call in memory, so the tests can compare called against the
     * expected request line.
     */
    private final ApiInvoker invoker = new ApiInvoker(null) {
        @Override
        public ApiResponse invoke(String method, String pathAndQuery, String apiToken, String body, Map<String, String> headers) {
            called = method + " " + pathAndQuery + " " + apiToken + " " + body + " " + headers;
            return new ApiResponse(status, status == 200 ? "ok" : "missing");
        }
    };

    private ToolSpecFactory.ToolSpec updateThing() throws Exception {
        List<OpenApiLoader.OperationInfo> operations = new OpenApiLoader("mcp/things.yaml").getOperations();
        ToolSpecFactory factory = new ToolSpecFactory(new ToolsetRegistry());
        // Operations the factory cannot turn into a tool give null and are dropped; exactly one
        // must remain.
        assertEquals(1, operations.stream().map(factory::createToolSpec).filter(spec -> spec != null).count());
        return operations.stream().map(factory::createToolSpec).filter(spec -> spec != null).findFirst().orElseThrow();
    }

    @Test
    void factoryBuildsTheInputSchemaOfAnOperation() throws Exception {
        ToolSpecFactory.ToolSpec spec = updateThing();
        assertEquals("things", spec.toolset());
        // Path and query parameters become top-level properties and the request body becomes body.
        // Only name and body are required, and no other property is allowed.
        assertEquals(mapper.readTree("{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"},"
                + "\"limit\":{\"type\":\"integer\",\"description\":\"Most to change\"},"
                + "\"body\":{\"type\":\"object\",\"properties\":{\"a\":{\"type\":\"string\"}}}},"
                + "\"required\":[\"name\",\"body\"],\"additionalProperties\":false}"), spec.inputSchema());
    }

    @Test
    void executorMapsArgumentsAndAnswers() throws Exception {
        ToolExecutor executor = new ToolExecutor(invoker, Map.of("updateThing", updateThing()), new DefaultJsonSchemaValidator());
        ToolResult ok = executor.execute("updateThing", mapper.readTree("{\"name\":\"a b\",\"limit\":5,\"body\":{\"a\":\"x\"}}"),
                "tok", "subject", null);
        assertTrue(ok.isSuccess());
        assertEquals("ok", ok.contentOrDefault("Success"));
        // The path parameter is percent-encoded, so "a b" becomes a%20b. limit goes into the query
        // string, the body is sent as JSON, and the subject argument becomes an Annotation-Subject
        // header.
        assertEquals("PUT /things/a%20b?limit=5 tok {\"a\":\"x\"} {Annotation-Subject=subject}", called);

        status = 404;
        // A non-200 status gives a failed result with the message HTTP 404 followed by the body.
        // An omitted limit is left out of the query, and the last argument becomes
        // Annotation-Description.
        ToolResult failed = executor.execute("updateThing", mapper.readTree("{\"name\":\"n\",\"body\":{}}"), "tok", null, "d");
        assertEquals("HTTP 404: missing", failed.errorMessageOrDefault(""));
        assertEquals("PUT /things/n tok {} {Annotation-Description=d}", called);

        // Clearing called shows that schema validation rejects the missing name before any API
        // call is made.
        called = null;
        ToolResult invalid = executor.execute("updateThing", mapper.readTree("{\"body\":{}}"), "tok", null, null);
        assertFalse(invalid.isSuccess());
        assertTrue(invalid.errorMessageOrDefault("").contains("required property 'name' not found"), invalid.errorMessage());
        assertNull(called);
        assertEquals("Unknown tool: nope", executor.execute("nope", mapper.createObjectNode(), "tok", null, null).errorMessage());
    }
}
