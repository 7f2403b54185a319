// Stand-in for the host IDE's RTA API: the factory the host loads a plug-in through.
package com.ti.dvt.rta.interfaces;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;

public interface IRTAFactory {

    IRTAServer createServer(ScriptingEnvironment env, String connID) throws RTAFactoryException;

    class RTAFactoryException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
