/*
 * A checked exception carrying only a message; callers must declare or catch it.
 */
package com.zaldetra.controlm.services.server.lang;

/**
 * Raised when rebuilt job properties cannot be turned into code.
 */
public class CodeInterpretException extends Exception
{
    public CodeInterpretException(String message)
    {
        super(message);
    }
}
