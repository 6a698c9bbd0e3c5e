/*
 * Offers lookup-only access to a job's raw properties by name.
 */
package com.zaldetra.controlm.services.server.lang.reverse;

import java.util.HashMap;
import java.util.Map;

/**
 * A job's raw properties by name, as read back from the stored definition.
 */
public class BytecodeObject
{
    private final Map<String, String> properties;

    public BytecodeObject(Map<String, String> properties)
    {
        // The map is copied, so later changes to the caller's map do not show here. A stored null
        // value reads the same as a missing name.
        this.properties = new HashMap<>(properties);
    }

    /**
     * @return the raw value, or null when the job has no such property
     */
    public String getProperty(String name)
    {
        return properties.get(name);
    }
}
