/*
 * Pads dotted version strings into a fixed four-part form.
 */
package com.zaldetra.controlm.services.server.helpers;

import org.apache.commons.lang3.StringUtils;

/**
 * Version strings of the scheduling components (CTMs, agents).
 */
public final class VersionHelper
{
  private VersionHelper()
  {
  }

  /**
   * Brings a version to the four-part form major.minor.fix.patch with a two-digit fix and a
   * three-digit patch, so that "9.0.19" gives "9.0.19.000" and "9.0.5" gives "9.0.05.000".
   * Missing parts count as 0.
   */
  public static String normalizeVersionNumber(String version)
  {
    // split takes a regex, hence the escaped dot; any parts after the fourth are dropped.
    String[] parts = version.split("\\.");
    String major = parts[0];
    String minor = parts.length > 1 ? parts[1] : "0";
    String fix = StringUtils.leftPad(parts.length > 2 ? parts[2] : "0", 2, '0');
    String patch = StringUtils.leftPad(parts.length > 3 ? parts[3] : "0", 3, '0');
    return major + "." + minor + "." + fix + "." + patch;
  }
}
