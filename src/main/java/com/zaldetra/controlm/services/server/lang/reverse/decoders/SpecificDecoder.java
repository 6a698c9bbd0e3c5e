/*
 * Base for the job-type decoders. buildFromBytecode feeds the raw properties to the subclass, and
 * addProperties later receives only the code object. A subclass must therefore keep what it
 * decoded in its own fields, so buildFromBytecode has to run before addProperties.
 * getProprietaryProperties names the raw keys the subclass took over.
 */
package com.zaldetra.controlm.services.server.lang.reverse.decoders;

import com.zaldetra.controlm.services.server.lang.CodeInterpretException;
import com.zaldetra.controlm.services.server.lang.reverse.BytecodeDecodeException;
import com.zaldetra.controlm.services.server.lang.reverse.BytecodeObject;
import com.zaldetra.controlm.services.server.lang.reverse.code.CtmCodeObject;

import java.util.List;

/**
 * Base of the per-job-type decoders: reads a job's raw properties, then adds what it rebuilt to
 * the code object and reports which raw properties it handled.
 */
public abstract class SpecificDecoder
{
    /**
     * The raw property names this decoder handled, so they are not written out again as-is.
     */
    public abstract List<String> getProprietaryProperties();

    public abstract void addProperties(CtmCodeObject codeObject) throws CodeInterpretException;

    protected abstract void buildFromBytecodeSpecific(BytecodeObject bytecodeObj) throws BytecodeDecodeException;

    /**
     * Runs the decoder over a job's raw properties.
     */
    public void buildFromBytecode(BytecodeObject bytecodeObj) throws BytecodeDecodeException
    {
        // The public entry point only delegates, so every decoder is started the same way.
        buildFromBytecodeSpecific(bytecodeObj);
    }
}
