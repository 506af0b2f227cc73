// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.api;

import com.solvetec.eid.bean.Result;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.constant.UICCState;

import java.util.ArrayList;

public interface IVCardApiInterface {
    UICCState checkUICCState();

    void closeChannel();

    void releaseChannel();

    ArrayList<ChannelType> getChannelType();

    String getErrorInfo();

    byte[] getOpenChannelResponse(ChannelType channelType);

    Result sendApdu(ChannelType channelType, byte[] apduCommand);

    ArrayList<ChannelType> openChannel(String aid);
}
