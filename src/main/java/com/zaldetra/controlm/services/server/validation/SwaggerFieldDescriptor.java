/*
 * Adapts one OpenAPI schema property or operation parameter into an IFieldDescriptor for the
 * validation engine. Each constructor works out at build time whether the field is repeated and
 * which IDataDescriptor describes its values, asking the IDataProvider for the type. An array
 * schema is unwrapped to its item schema. getValue later reads the field's value from an instance,
 * either from a ValidationApiObject's field map or by reflection on a declared field.
 */
package com.zaldetra.controlm.services.server.validation;

import com.zaldetra.controlm.studio.applicationServices.validation.ValidationEngineContext;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IDataDescriptor;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IDataProvider;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IFieldDescriptor;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwaggerFieldDescriptor implements IFieldDescriptor
{
  private static final Logger log = LoggerFactory.getLogger(SwaggerFieldDescriptor.class.getName());

  private final String name;
  private final IDataDescriptor declaringDataDescriptor;
  private final IDataDescriptor fieldDataDescriptor;

  /**
   * Set to true only by the schema and parameter constructors, and only when the schema is an
   * ArraySchema; the package-private constructor leaves it false.
   */
  private boolean _isRepeated = false;

  /**
   * Unsupported or missing types are tolerated here: fieldDataDescriptor may stay null and only a
   * debug line is logged, whereas the Parameter constructor throws in the same case.
   */
  public SwaggerFieldDescriptor(String name, Schema<?> property, IDataProvider dataProvider, IDataDescriptor declaringDataDescriptor)
  {
    this.name = name;

    this.declaringDataDescriptor = declaringDataDescriptor;

    if (property instanceof ArraySchema arraySchema)
    {
      // an array property is a repeated node; its descriptor is taken from the item schema
      _isRepeated = true;


      Schema<?> itemProperty = arraySchema.getItems();
      // An array with no items schema gets a null descriptor instead of an error.
      fieldDataDescriptor = itemProperty == null ? null : resolveFieldDescriptor(itemProperty, dataProvider);
    }
    else
    {
      fieldDataDescriptor = resolveFieldDescriptor(property, dataProvider);
    }

    if (fieldDataDescriptor == null)
    {
      log.debug("there is no support for property {} of type {}", name, property.getClass().getName());
    }
  }

  /**
   * Takes a descriptor that is already resolved, so no schema lookup happens and the field is
   * never marked repeated.
   */
  SwaggerFieldDescriptor(String name, IDataDescriptor fieldDataDescriptor, IDataDescriptor declaringDataDescriptor)
  {
    this.name = name;
    this.declaringDataDescriptor = declaringDataDescriptor;
    this.fieldDataDescriptor = fieldDataDescriptor;
  }

  /**
   * Fails fast with a RuntimeException when the parameter has no schema, has a reference that
   * cannot be resolved, is an array with no items schema, or has an unsupported type.
   */
  public SwaggerFieldDescriptor(String name, Parameter parameter, IDataProvider dataProvider, IDataDescriptor declaringDataDescriptor, OpenAPI openAPI)
  {
    this.name = name;
    this.declaringDataDescriptor = declaringDataDescriptor;

    Schema<?> schema = parameter.getSchema();
    if (schema == null)
    {
      throw new RuntimeException("Parameter " + name + " has no defined schema.");
    }

    // Resolve schema $ref first (e.g., $ref: '#/components/schemas/foo')
    if (schema.get$ref() != null)
    {
      // The parameter-level reference is replaced by the component schema, so an array hidden
      // behind a reference is still detected as repeated; references inside item schemas are
      // instead resolved by name in resolveFieldDescriptor.
      schema = resolveRef(schema, openAPI, name);
    }

    if (schema instanceof ArraySchema arraySchema)
    {
      _isRepeated = true;
      Schema<?> itemSchema = arraySchema.getItems();
      if (itemSchema == null)
      {
        throw new RuntimeException("Array parameter " + name + " has no defined items schema.");
      }
      this.fieldDataDescriptor = resolveFieldDescriptor(itemSchema, dataProvider);
    }
    else
    {
      this.fieldDataDescriptor = resolveFieldDescriptor(schema, dataProvider);
    }

    if (fieldDataDescriptor == null)
    {
      throw new RuntimeException("Parameter " + name + " has unsupported schema: " + schema.getType());
    }
  }

  /**
   * The checks run in order, so a reference wins over any type; integer and number schemas both
   * map to the int descriptor, and a map whose additionalProperties is a string schema counts as a
   * string. Anything else, such as an inline object, returns null.
   */
  private IDataDescriptor resolveFieldDescriptor(Schema<?> schema, IDataProvider dataProvider)
  {
    // check $ref
    if (schema.get$ref() != null)
    {
      String typeName = SwaggerDataHelper.getSimpleRef(schema.get$ref());
      return dataProvider.getDataDescriptor(typeName);
    }
    else if (schema instanceof IntegerSchema || schema instanceof NumberSchema)
    {
      return dataProvider.getIntDataDescriptor();
    }
    else if ("string".equals(schema.getType()) || (schema instanceof MapSchema mapSchema && mapSchema.getAdditionalProperties() instanceof StringSchema))
    {
      return dataProvider.getStringDataDescriptor();
    }
    else if (schema instanceof BooleanSchema)
    {
      return dataProvider.getBoolDataDescriptor();
    }

    // TODO - add support for other types like binary data
    log.error("Unsupported schema type: {} for field: {}", schema.getType(), name);
    return null;
  }

  private Schema<?> resolveRef(Schema<?> schema, OpenAPI openAPI, String paramName)
  {
    String refName = SwaggerDataHelper.getSimpleRef(schema.get$ref());
    // Only the simple reference name is used as the key, so the schema is looked up directly among
    // the components' schemas.
    Schema<?> resolved = openAPI.getComponents().getSchemas().get(refName);
    if (resolved == null)
    {
      throw new RuntimeException("Could not resolve schema reference " + schema.get$ref() + " for parameter " + paramName);
    }
    return resolved;
  }

  @Override
  public String getName()
  {
    return name;
  }



  @Override
  public IDataDescriptor getFieldDataDescriptor()
  {
    return fieldDataDescriptor;
  }

  @Override
  public IDataDescriptor getDeclaringDataDescriptor()
  {
    return declaringDataDescriptor;
  }

  @Override
  public boolean isRepeated()
  {
    return _isRepeated;
  }

  @Override
  public String getDisplayName()
  {
    return name;
  }

  @Override
  public List<String> getEnumValues()
  {
    return null;
  }

  @Override
  public int getItemSize()
  {
    return 0;
  }

  @Override
  public String getItemSeparator()
  {
    return null;
  }

  @Override
  public Object getValue(Object instance, ValidationEngineContext context)
  {
    log.debug("get value from field {}", getName());

    // The first letter is lowercased to match model field names, e.g. "AgentName" becomes
    // "agentName".
    String fieldName = getName();
    // we need lowercase first letter here, since our local model have such field names
    fieldName = Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1);
    // "Configuration" first becomes "configuration" and then "_configuration", the only name given
    // a prefix.
    if ("configuration".equals(fieldName))
    {
      // first letter lowercase gets "configuration", but configuration field had "_" character in it
      fieldName = "_" + fieldName;
    }

    if (instance instanceof ValidationApiObject apiObject)
    {
      // For API objects the value comes from the field map under the adjusted name, with no
      // reflection.
      return apiObject.getFields().get(fieldName);
    }

    try
    {
      // getDeclaredField searches only the instance's own class, so a field inherited from a
      // superclass is not found and ends in the catch below.
      Field field = instance.getClass().getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.get(instance);
    }
    catch (NoSuchFieldException | IllegalAccessException e)
    {
      log.error("cannot get field value for '{}' in instance of {}", fieldName, instance.getClass().getName(), e);
    }

    // A missing or inaccessible field gives null, the same result as a field whose value is null.
    return null;
  }
}
