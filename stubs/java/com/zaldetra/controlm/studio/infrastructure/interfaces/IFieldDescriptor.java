package com.zaldetra.controlm.studio.infrastructure.interfaces;

import com.zaldetra.controlm.studio.applicationServices.validation.ValidationEngineContext;

import java.util.List;

/**
 * Stand-in for the studio validation engine's field descriptor (the maker's engine module, which
 * is not served): one field of a data descriptor and how to read its value from an instance.
 */
public interface IFieldDescriptor {

    String getName();

    IDataDescriptor getFieldDataDescriptor();

    IDataDescriptor getDeclaringDataDescriptor();

    boolean isRepeated();

    String getDisplayName();

    List<String> getEnumValues();

    int getItemSize();

    String getItemSeparator();

    Object getValue(Object instance, ValidationEngineContext context);
}
