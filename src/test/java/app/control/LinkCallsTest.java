package app.control;

import static app.control.GamingCallsTest.answer;
import static app.control.GamingCallsTest.changed;
import static app.control.GamingCallsTest.connect;
import static app.control.GamingCallsTest.device;
import static app.control.GamingCallsTest.notSupported;
import static app.control.GamingCallsTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import headset.Headset;
import headset.Sdk;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelLinkDeviceStatus;
import com.lorvevel.sdk.api.message.LorvevelLinkHistoryInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calls on links and sharing (share mode, pairing mode, link history, device link, TWS connect
 * status, device name), from the device control through SdkManager's queue, the settings managers
 * and their stages to the headset stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkCallsTest {
    private static final byte[] PHONE = {0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};

    /**
     * AB1562 switches share mode with an MMI key after reading the state, and cancels a request
     * for the state the earbud is in; AB1568 and AB158x set module 12.
     */
    @Test
    public void shareModeIsSetAndReadBack() throws Exception {
        for (String chip : new String[]{"AB1568", "AB1585", "AB1562"}) {
            Headset headset = connect(chip);
            LorvevelShareModeInfo set = (LorvevelShareModeInfo) changed(l -> device().setShareMode((byte) 2, l));
            assertEquals(chip, LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS, set.setState);
            assertEquals(chip, 2, headset.agent.module(12)[0]);
            assertEquals(chip, 2, ((LorvevelShareModeInfo) read(l -> device().getShareModeState(l))).state);
        }
        Object[] again = answer(l -> device().setShareMode((byte) 2, l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, again[1]);
        assertEquals(2, ((LorvevelShareModeInfo) ((LorvevelBaseMsg) again[2]).getMsgContent()).state);

        Headset headset = connect("AB1555");
        notSupported(headset, l -> device().setShareMode((byte) 2, l));
        notSupported(headset, l -> device().getShareModeState(l));
    }

    /** Device-link command 0x2C86: pairing mode, the link history and a device's link. */
    @Test
    public void pairingModeAndLinksRunOnAb1562() throws Exception {
        Headset headset = connect("AB1562");
        assertEquals((byte) 1, changed(l -> device().setPairingModeState(1, l)));
        assertEquals((byte) 1, read(l -> device().getPairingModeState(l)));
        // A request for the state the earbud is in is cancelled.
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer(l -> device().setPairingModeState(1, l))[1]);

        List<LorvevelLinkDeviceStatus> history = ((LorvevelLinkHistoryInfo) read(l -> device().getLinkHistory(l))).devices;
        assertEquals(1, history.size());
        assertArrayEquals(PHONE, history.get(0).getAddress());
        assertEquals("Phone", new String(history.get(0).getName(), StandardCharsets.US_ASCII).trim());
        assertEquals(0, history.get(0).getNewStatus());
        LorvevelLinkDeviceStatus link = (LorvevelLinkDeviceStatus) changed(l -> device().setDeviceLink(PHONE, 3, l));
        assertArrayEquals(PHONE, link.getAddress());
        assertEquals(3, link.getNewStatus());
        history = ((LorvevelLinkHistoryInfo) read(l -> device().getLinkHistory(l))).devices;
        assertEquals(3, history.get(0).getNewStatus());

        for (String chip : new String[]{"AB1555", "AB1568", "AB1585"}) {
            headset = connect(chip);
            notSupported(headset, l -> device().setPairingModeState(1, l));
            notSupported(headset, l -> device().getPairingModeState(l));
            notSupported(headset, l -> device().getLinkHistory(l));
            notSupported(headset, l -> device().setDeviceLink(PHONE, 3, l));
        }
    }

    /**
     * AB1562: a pairing-mode change the earbud pushes (0x2C86, module 3) while another call waits
     * for its answer goes to the global listener, and the call still gets its own answer.
     */
    @Test
    public void aPairingModePushDoesNotAnswerTheRunningCallOnAb1562() throws Exception {
        Headset headset = connect("AB1562");
        Headset.CommandHandler destinations = headset.handlers.get(0x0D00);
        AtomicReference<byte[]> request = new AtomicReference<>();
        headset.on(0x0D00, (bud, req) -> {
            request.set(req);
            return null;
        });
        GamingCallsTest.Heard global = new GamingCallsTest.Heard();
        device().registerGlobalListener(global);
        GamingCallsTest.Heard heard = new GamingCallsTest.Heard();
        device().getTwsConnectStatus(heard);
        Sdk.waitUntil(() -> request.get() != null);
        headset.send(Headset.frame(5, 0x5D, 0x2C86, new byte[]{3, 0, 1}));
        Sdk.waitUntil(() -> !global.got.isEmpty());
        assertEquals(LorvevelMessageID.PAIRING_MODE_STATE, ((LorvevelBaseMsg) global.got.get(0)[2]).getMsgID());
        headset.send(destinations.answer(headset.agent, request.get()));
        Sdk.waitUntil(() -> !heard.got.isEmpty());
        assertEquals(LorvevelMessageID.TWS_STATUS, ((LorvevelBaseMsg) heard.got.get(0)[2]).getMsgID());
        assertEquals(true, ((LorvevelBaseMsg) heard.got.get(0)[2]).getMsgContent());
    }

    /**
     * AB1562's device info from firmware info (0x1C09) of 30 bytes, too short for both ids: the
     * whole info is the long id, and the read answers for both earbuds.
     */
    @Test
    public void aShortFirmwareInfoStillAnswersTheDeviceInfoOnAb1562() throws Exception {
        Headset headset = connect("AB1562");
        String id = "Headset-0E8D-0001-v1-000000001";
        headset.on(0x1C09, (bud, req) -> Headset.frame(req[0], 0x5D, 0x1C09,
                Headset.concat(new byte[]{0, 0, 0, (byte) id.length()}, id.getBytes(StandardCharsets.US_ASCII))));
        List<?> devices = (List<?>) read(l -> device().getDeviceInfo(l));
        assertEquals(2, devices.size());
        for (Object device : devices) {
            assertEquals(id, ((LorvevelDevice) device).getDevicePid());
        }
    }

    private static long asked(Headset headset, int commandId) {
        return headset.received.stream().filter(id -> id == commandId).count();
    }

    @Test
    public void twsConnectStatusTellsWhetherThePartnerIsThere() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            long asked = asked(headset, 0x0D00);
            assertEquals(chip, true, read(l -> device().getTwsConnectStatus(l)));
            // The list of destinations is the whole reply: one request, not retried.
            long t = System.currentTimeMillis();
            Sdk.waitUntil(() -> System.currentTimeMillis() - t > 500);
            assertEquals(chip, asked + 1, asked(headset, 0x0D00));
            // The destinations the agent lists hold no partner (type 5).
            headset.on(0x0D00, (bud, req) -> Headset.answer(req, new byte[]{0, 0}));
            assertEquals(chip, false, read(l -> device().getTwsConnectStatus(l)));
        }
    }

    /** The name goes to both earbuds (NV key 0xF203) and reads back in the device info. */
    @Test
    public void deviceNameIsSetAndReadBackOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            assertEquals(chip, "New name", changed(l -> device().setDeviceName("New name", l)));
            assertEquals(chip, "New name", new String(headset.partner.nv.get(0xF203), StandardCharsets.UTF_8));
            List<?> devices = (List<?>) read(l -> device().getDeviceInfo(l));
            assertEquals(chip, 2, devices.size());
            for (Object device : devices) {
                assertEquals(chip, "New name", ((LorvevelDevice) device).getDeviceName());
            }
        }
    }

    /** An earbud that refuses the NV write: the caller hears a failure once the retries are spent. */
    @Test
    public void aRefusedNameWriteFailsTheCall() throws Exception {
        Headset headset = connect("AB1568");
        headset.on(0x0A01, (bud, req) -> Headset.answer(req, new byte[]{1}));
        Object[] answer = answer(l -> device().setDeviceName("New name", l));
        assertEquals(LorvevelStatusCode.STATUS_FAIL, answer[1]);
        assertEquals(LorvevelMessageID.DEVICE_NAME, ((LorvevelBaseMsg) answer[2]).getMsgID());
        assertEquals(3, asked(headset, 0x0A01));
        assertEquals(null, headset.agent.nv.get(0xF203));
    }
}
