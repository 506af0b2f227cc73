// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.simchannel.imp;

import com.solvetec.eid.constant.UICCState;

public class UICCHelper {
    public static UICCState uicc_support_state = UICCState.NOT_SUPPORTED;
}
