/*
 * Tests how a Swagger-backed field descriptor maps OpenAPI schemas and parameters to engine data
 * descriptors, and how it reads field values from objects. A fixed provider hands out four
 * distinct marker descriptors, so assertSame shows which one was chosen. The schemas come from a
 * small OpenAPI spec parsed once from inline YAML. Descriptors are built three ways: from a
 * property schema, from a parameter together with the spec that resolves its reference, and from a
 * fixed type for value reads.
 */
package com.zaldetra.controlm.services.server.validation;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldetra.controlm.studio.infrastructure.interfaces.IDataDescriptor;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IDataProvider;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SwaggerFieldDescriptorTest
{
  /**
   * Each marker is its own anonymous instance, so only identity tells them apart.
   */
  static final IDataDescriptor INT = new IDataDescriptor() {}, STR = new IDataDescriptor() {},
      BOOL = new IDataDescriptor() {}, FOLDER = new IDataDescriptor() {};

  /**
   * Only the name Folder resolves to a named descriptor here, and every other name gives null.
   */
  static final IDataProvider PROVIDER = new IDataProvider()
  {
    public IDataDescriptor getDataDescriptor(String typeName) { return "Folder".equals(typeName) ? FOLDER : null; }
    public IDataDescriptor getIntDataDescriptor() { return INT; }
    public IDataDescriptor getStringDataDescriptor() { return STR; }
    public IDataDescriptor getBoolDataDescriptor() { return BOOL; }
  };

  /**
   * Two null arguments pass no auth values or parse options. The spec covers a reference,
   * primitive types, maps, an array, a parameter whose schema is a reference and a parameter with
   * no schema.
   */
  static final OpenAPI SPEC = new OpenAPIV3Parser().readContents("""
      openapi: 3.0.3
      info: {title: t, version: '1'}
      paths: {}
      components:
        parameters:
          ids: {name: ids, in: query, schema: {$ref: '#/components/schemas/Ids'}}
          raw: {name: raw, in: query}
        schemas:
          Ids: {type: array, items: {type: integer}}
          Folder: {type: object}
          Job:
            properties:
              folder: {$ref: '#/components/schemas/Folder'}
              priority: {type: integer}
              ratio: {type: number}
              name: {type: string}
              variables: {type: object, additionalProperties: {type: string}}
              counts: {type: object, additionalProperties: {type: integer}}
              confirm: {type: boolean}
              hosts: {type: array, items: {type: string}}
      """, null, null).getOpenAPI();

  /**
   * Uses the descriptor's own schema from Job, with FOLDER as the declaring descriptor.
   */
  static SwaggerFieldDescriptor property(String name)
  {
    Schema<?> schema = (Schema<?>) SPEC.getComponents().getSchemas().get("Job").getProperties().get(name);
    return new SwaggerFieldDescriptor(name, schema, PROVIDER, FOLDER);
  }

  @Test
  void propertiesGetTheirDataDescriptor()
  {
    // A number maps to INT like an integer does, a map of strings maps to STR, and an array of
    // strings maps to its item type, STR.
    Map<String, IDataDescriptor> expected = Map.of("folder", FOLDER, "priority", INT, "ratio", INT, "name", STR,
        "variables", STR, "confirm", BOOL, "hosts", STR);
    expected.forEach((name, descriptor) -> assertSame(descriptor, property(name).getFieldDataDescriptor(), name));
    // A map whose values are integers gets no descriptor, unlike a map of strings.
    assertNull(property("counts").getFieldDataDescriptor(), "map of integers");
    assertTrue(property("hosts").isRepeated());
    assertFalse(property("name").isRepeated());
  }

  @Test
  void parameterRefIsResolvedThroughComponents()
  {
    Parameter ids = SPEC.getComponents().getParameters().get("ids");
    // The spec is passed so that the $ref to Ids can be followed; Ids is an array of integers,
    // which gives INT and a repeated field.
    SwaggerFieldDescriptor descriptor = new SwaggerFieldDescriptor("ids", ids, PROVIDER, FOLDER, SPEC);
    assertSame(INT, descriptor.getFieldDataDescriptor());
    assertTrue(descriptor.isRepeated());

    Parameter raw = SPEC.getComponents().getParameters().get("raw");
    // A parameter without a schema fails when the descriptor is built, not when it is first read.
    assertEquals("Parameter raw has no defined schema.", assertThrows(RuntimeException.class,
        () -> new SwaggerFieldDescriptor("raw", raw, PROVIDER, FOLDER, SPEC)).getMessage());
  }

  /**
   * Holds a private field, so the RunAs read below must reach declared fields whatever their
   * access.
   */
  static class Job
  {
    private final String runAs = "admin";
  }

  /**
   * The type here is fixed to STR and plays no part in the value reads.
   */
  static SwaggerFieldDescriptor field(String name)
  {
    return new SwaggerFieldDescriptor(name, STR, FOLDER);
  }

  @Test
  void getValueReadsApiObjectFieldsAndDeclaredFields()
  {
    // The field name Configuration is read from the map key _configuration and Name from name,
    // while RunAs on a plain object comes from its field runAs; the context is null in all three
    // reads.
    ValidationApiObject apiObject = new ValidationApiObject(Map.of("_configuration", "conf", "name", "job1"));
    assertEquals("conf", field("Configuration").getValue(apiObject, null));
    assertEquals("job1", field("Name").getValue(apiObject, null));
    assertEquals("admin", field("RunAs").getValue(new Job(), null));
  }
}
