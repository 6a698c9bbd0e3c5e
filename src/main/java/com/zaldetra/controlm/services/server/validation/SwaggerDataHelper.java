/*
 * Static helpers for OpenAPI spec data.
 */
package com.zaldetra.controlm.services.server.validation;

/**
 * Helpers for data read from the OpenAPI spec.
 */
public final class SwaggerDataHelper
{
  private SwaggerDataHelper()
  {
  }

  /**
   * The simple name of a reference: "#/components/schemas/Foo" gives "Foo".
   */
  public static String getSimpleRef(String ref)
  {
    // With no slash, lastIndexOf gives -1, so the whole string comes back.
    return ref.substring(ref.lastIndexOf('/') + 1);
  }
}
