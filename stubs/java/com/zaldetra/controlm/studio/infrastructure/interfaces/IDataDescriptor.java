package com.zaldetra.controlm.studio.infrastructure.interfaces;

/**
 * Stand-in for the studio validation engine's data descriptor (the maker's engine module, which
 * is not served): a type known to the engine. Only a marker here.
 */
public interface IDataDescriptor {
}
