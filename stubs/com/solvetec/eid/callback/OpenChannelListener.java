// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.callback;

public interface OpenChannelListener {
    /** errorCode 2 reports that the open attempt has finished. */
    void onOpenChannelResult(boolean isOpen, int errorCode, String message);
}
