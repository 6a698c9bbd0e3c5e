package com.zaldetra.controlm.studio.applicationServices.validation;

/**
 * Stand-in for the studio validation engine's context of one validation run (the maker's engine
 * module, which is not served). Nothing of it is read here.
 */
public class ValidationEngineContext {
}
