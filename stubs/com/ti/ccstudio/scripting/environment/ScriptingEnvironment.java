// Stand-in for the debugger's scripting environment: the plug-in only passes it through.
package com.ti.ccstudio.scripting.environment;

public class ScriptingEnvironment {
}
