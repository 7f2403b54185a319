package com.ti.bios.rta;

// Thrown to abort operations once target communication has been terminated.
public class TerminateException extends Exception
{
    /**
     * Fixed serialization id for this exception class.
     */
    private static final long serialVersionUID = 1L;

}
