// Stand-in for the debugger scripting API's exception.
package com.ti.ccstudio.scripting.environment;

public class ScriptingException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptingException(String message) {
        super(message);
    }
}
