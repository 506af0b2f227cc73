// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.manager;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.SEService;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.solsalia.SolsaLiaManager;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.utils.TMKeyLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The eID applet over OMAPI: a logical channel to the AID on the first SIM reader that has it. */
class OMAManager extends SIMBaseManager {
    private SEService seService;
    private Channel channel;

    /** Opens the channel and selects the applet; false with no SIM reader, no applet or a failed SELECT. */
    boolean open(Context context, String aid) {
        CountDownLatch connected = new CountDownLatch(1);
        seService = SolsaLiaManager.connect(context, connected);
        try {
            // The connection is reported on the main thread, so this must run on another one.
            if (connected.await(3, TimeUnit.SECONDS)) {
                channel = SolsaLiaManager.openSimChannel(seService, ByteUtils.hexToBytes(aid));
            }
        } catch (Exception e) {
            lastException = e;
            TMKeyLog.e("SolvetecEID_OMAManager", "open>>>" + e);
        }
        if (channel != null) {
            this.aid = aid;
            connState = 1;
            primaryChannel = new SimChannel() {
                private String response;

                @Override
                public boolean transmitData(String apdu) {
                    try {
                        response = ByteUtils.toHex(channel.transmit(ByteUtils.hexToBytes(apdu)));
                        return true;
                    } catch (Exception e) {
                        lastException = e;
                        return false;
                    }
                }

                @Override
                public List<String> receiveData() {
                    return Collections.singletonList(response);
                }
            };
            if (checkChannel() == 0) {
                return true;
            }
        }
        close();
        return false;
    }

    void close() {
        connState = 0;
        if (channel != null) {
            channel.close();
            channel.getSession().close();
            channel = null;
        }
        if (seService != null) {
            seService.shutdown();
            seService = null;
        }
    }
}
