/*
 * A checked exception with only a message, declared by the decoders' build methods.
 */
package com.zaldetra.controlm.services.server.lang.reverse;

/**
 * Raised when a job's raw properties cannot be decoded.
 */
public class BytecodeDecodeException extends Exception
{
    public BytecodeDecodeException(String message)
    {
        super(message);
    }
}
