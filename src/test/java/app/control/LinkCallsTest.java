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
