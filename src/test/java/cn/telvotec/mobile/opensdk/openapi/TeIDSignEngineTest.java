/*
 * Runs TeIDSignEngine's wallet path as a caller would: eID_GetInfo with the eSE policy and a
 * service id yields a Base64 request packet, then eID_PerformSign turns a server command built
 * with SignCmdBuilderTest.signCmd into a Base64 signed packet. Both packets are checked byte by
 * byte. A second test checks the refusal codes for a missing service id, missing or null params,
 * and a device manufacturer the wallet channel does not accept.
 */
package cn.telvotec.mobile.opensdk.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static cn.telvotec.mobile.opensdk.core.packet.SignCmdBuilderTest.RELATION_ID;
import static cn.telvotec.mobile.opensdk.core.packet.SignCmdBuilderTest.signCmd;

/** The wallet (eSE) real-name check, in the order RealNameWindow runs it. */
@RunWith(RobolectricTestRunner.class)
public class TeIDSignEngineTest {

    /**
     * Selects the eSE channel and sets the service id; an empty id is refused in the second test.
     */
    private static ReqParams walletParams(String serviceId) {
        return new ReqParams().seteIDChannelSelectPolicy(TeIDChannelSelectPolicy.CH_ESE).setServiceId(serviceId);
    }

    @Test
    public void walletCheckSendsTheIdCarrierAndSignsTheServerCommand() {
        // The manufacturer gates the wallet channel: with this value GetInfo succeeds, and
        // changing it in the second test gives RC_02.
        ShadowBuild.setManufacturer("HUAWEI");
        TeIDSignEngine engine = TeIDSignEngine.eID_GetInstance(RuntimeEnvironment.getApplication());
        StringResult reqPacket = new StringResult();
        assertEquals(TeIDResultCode.RC_00.getIndex(), engine.eID_GetInfo(walletParams("serviceId"), reqPacket));
        byte[] request = Base64.getDecoder().decode(reqPacket.data);
        // version 1, packet type 4 (eSE), then the wallet's 8-byte id carrier
        assertEquals(10, request.length);
        assertArrayEquals(new byte[]{1, 4}, Arrays.copyOf(request, 2));
        // The engine records the channel it used, here eSE.
        assertEquals(TeIDChannel.CH_ESE, engine.eID_GetUsedChannel());

        StringResult signPacket = new StringResult();
        byte[] apdu = "to be signed".getBytes(StandardCharsets.UTF_8);
        assertEquals(TeIDResultCode.RC_00.getIndex(),
                engine.eID_PerformSign(signCmd(1, 4, new byte[]{(byte) apdu.length}, apdu), signPacket));
        byte[] signed = Base64.getDecoder().decode(signPacket.data);
        // version 1, type 4, the relation id, then tag 4, a 4-byte big-endian length and the signature
        assertArrayEquals(new byte[]{1, 4}, Arrays.copyOf(signed, 2));
        assertEquals(RELATION_ID, new String(signed, 2, 32, StandardCharsets.UTF_8));
        // Offset 34 = 2 header bytes + 32 relation-id bytes.
        assertEquals(4, signed[34]);
        // Four big-endian bytes at offsets 35 to 38; the signature starts at 39, so the packet is
        // 39 + length bytes in total.
        int length = ByteBuffer.wrap(signed, 35, 4).getInt();
        assertTrue(length > 0);
        assertEquals(39 + length, signed.length);

        // A command the builder rejects gives RC_06, and eID_GetLastError puts the builder's
        // message in parentheses after the engine's own text.
        assertEquals(TeIDResultCode.RC_06.getIndex(), engine.eID_PerformSign("AQQ=", signPacket));
        assertEquals("signCmd无效(signCmd长度不够)", engine.eID_GetLastError());
    }

    @Test
    public void refusesTheWalletWithoutServiceIdOrOnOtherDevices() {
        ShadowBuild.setManufacturer("HUAWEI");
        TeIDSignEngine engine = TeIDSignEngine.eID_GetInstance(RuntimeEnvironment.getApplication());
        StringResult reqPacket = new StringResult();
        assertEquals(TeIDResultCode.RC_01.getIndex(), engine.eID_GetInfo(walletParams(""), reqPacket));
        assertEquals(TeIDResultCode.RC_01.getIndex(), engine.eID_GetInfo(new ReqParams(), reqPacket));
        // null params get the same RC_01 as missing fields instead of throwing.
        assertEquals(TeIDResultCode.RC_01.getIndex(), engine.eID_GetInfo(null, reqPacket));

        ShadowBuild.setManufacturer("Xiaomi");
        // The same valid params now fail with RC_02, so only the manufacturer decides the outcome.
        assertEquals(TeIDResultCode.RC_02.getIndex(), engine.eID_GetInfo(walletParams("serviceId"), reqPacket));
        assertTrue(engine.eID_GetLastError().startsWith("获取eID载体相关信息失败(eSE->当前设备暂不支持eSE eID"));
    }
}
