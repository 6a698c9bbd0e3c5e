package com.zaldetra.controlm.studio.infrastructure.interfaces;

/**
 * Stand-in for the studio validation engine's data provider (the maker's engine module, which is
 * not served): hands out the data descriptors of named types and of the primitive types.
 */
public interface IDataProvider {

    IDataDescriptor getDataDescriptor(String typeName);

    IDataDescriptor getIntDataDescriptor();

    IDataDescriptor getStringDataDescriptor();

    IDataDescriptor getBoolDataDescriptor();
}
