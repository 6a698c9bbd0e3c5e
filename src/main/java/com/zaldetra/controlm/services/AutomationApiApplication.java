/*
 * Boots the Spring application under the config name automation-api and supplies the two JSON
 * beans the MCP library needs. Both are built over the application's shared Jackson ObjectMapper,
 * so MCP messages and schema checks use the same Jackson settings as the rest of the service.
 */
package com.zaldetra.controlm.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson.JacksonMcpJsonMapper;
import io.modelcontextprotocol.json.schema.JsonSchemaValidator;
import io.modelcontextprotocol.json.schema.jackson.DefaultJsonSchemaValidator;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * Starts the Automation API service; its settings come from automation-api.properties.
 */
@SpringBootApplication
public class AutomationApiApplication {

    /**
     * Passed as a default property, so Spring looks for automation-api.properties instead of
     * application.properties.
     */
    public static final String CONFIG_NAME = "spring.config.name=automation-api";

    public static void main(String[] args) {
        new SpringApplicationBuilder(AutomationApiApplication.class).properties(CONFIG_NAME).run(args);
    }

    @Bean
    public McpJsonMapper mcpJsonMapper(ObjectMapper objectMapper) {
        // Wraps the injected mapper, so MCP message mapping follows its configuration.
        return new JacksonMcpJsonMapper(objectMapper);
    }

    @Bean
    public JsonSchemaValidator jsonSchemaValidator(ObjectMapper objectMapper) {
        // Validates against tool input schemas with the same injected mapper.
        return new DefaultJsonSchemaValidator(objectMapper);
    }
}
