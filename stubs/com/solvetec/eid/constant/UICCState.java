// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.constant;

public enum UICCState {
    NOT_SUPPORTED
}
