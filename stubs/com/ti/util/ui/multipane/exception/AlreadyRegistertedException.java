/*
 * Stand-in for the debugger's multi-core session service: a feature name registered twice.
 */
package com.ti.util.ui.multipane.exception;

public class AlreadyRegistertedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AlreadyRegistertedException(String message)
    {
        super(message);
    }
}
