/*
 * Holds an API object's field values by field name.
 */
package com.zaldetra.controlm.services.server.validation;

import java.util.Map;

/**
 * An API object given to the validation engine as a map of its field values by field name.
 */
public class ValidationApiObject
{
  private final Map<String, Object> fields;

  public ValidationApiObject(Map<String, Object> fields)
  {
    // The map is kept, not copied. getFields returns this same map, so changes made on either side
    // are shared.
    this.fields = fields;
  }

  public Map<String, Object> getFields()
  {
    return fields;
  }
}
