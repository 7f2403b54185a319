// Stand-in for the host IDE's RTA API: one plug-in server attached to a debug session.
package com.ti.dvt.rta.interfaces;

public interface IRTAServer {

    IMetaData getMetaDataObject() throws RtaServerException;

    IDecoder getDecoderObject() throws RtaServerException;

    IControl getControlObject() throws RtaServerException;

    IDataCollector getDataCollectorObject() throws RtaServerException;

    boolean supportsControl();

    void terminate() throws RtaServerException;

    class RtaServerException extends Exception {
        private static final long serialVersionUID = 1L;

        public RtaServerException(String message) {
            super(message);
        }
    }
}
