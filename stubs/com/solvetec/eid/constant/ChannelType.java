// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.constant;

/** The channels to an eID applet; a SIM without the applet offers none. */
public enum ChannelType {
    /** A logical channel to the applet over OMAPI (android.se.omapi) on a SIM reader. */
    OMA
}
