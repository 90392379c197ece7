package app.control;

import static app.control.GamingCallsTest.answer;
import static app.control.GamingCallsTest.changed;
import static app.control.GamingCallsTest.connect;
import static app.control.GamingCallsTest.device;
import static app.control.GamingCallsTest.notSupported;
import static app.control.GamingCallsTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import headset.Headset;
import headset.Sdk;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device calls of the device controls (NV key, DSP suspend and resume, audio feature
 * capability, running OTA info) and DeviceInfoControl's four reads (CommonController), against
 * the headset stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    /**
     * AB158x reaches lorvevel.mmi.MmiStageManager's stages. The agent is the right earbud, so a
     * call for the left one is relayed to the partner (0x0D01).
     */
    @Test
    public void nvKeyDspAndFeatureCallsRunOnAb158x() throws Exception {
        Headset headset = connect("AB1585");
        byte[] data = {1, 2, 3};
        changed(l -> device().setNvkeyInfo(new LorvevelNvkeyInfo(true, (short) 0xE001, data), l));
        assertArrayEquals(data, headset.partner.nv.get(0xE001));
        LorvevelNvkeyInfo read = (LorvevelNvkeyInfo) read(l -> device().getNvkeyInfo(true, (short) 0xE001, l));
        assertEquals((short) 0xE001, read.getNvkeyId());
        assertArrayEquals(data, read.getPayload());

        List<Integer> got = headset.received;
        assertEquals(true, changed(l -> device().suspendDsp(true, l)));
        assertEquals(List.of(0x0D01, 0x0E01), got.subList(got.size() - 2, got.size()));
        assertEquals(true, changed(l -> device().resumeDsp(true, l)));
        assertEquals(List.of(0x0D01, 0x0E02), got.subList(got.size() - 2, got.size()));

        assertTrue(((LorvevelFeatureCapabilities) read(l -> device().getAudioFeatureCapability(l))).isAncSyncModeSupport());
        headset.agent.audioFeatures = new byte[6];
        assertFalse(((LorvevelFeatureCapabilities) read(l -> device().getAudioFeatureCapability(l))).isAncSyncModeSupport());
    }

    @Test
    public void nvKeyDspAndFeatureCallsAreNotSupportedOnTheOtherChips() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568"}) {
            Headset headset = connect(chip);
            notSupported(headset, l -> device().setNvkeyInfo(new LorvevelNvkeyInfo(true, (short) 0xE001, new byte[]{1}), l));
            notSupported(headset, l -> device().getNvkeyInfo(true, (short) 0xE001, l));
            notSupported(headset, l -> device().suspendDsp(true, l));
            notSupported(headset, l -> device().resumeDsp(true, l));
            notSupported(headset, l -> device().getAudioFeatureCapability(l));
        }
    }

    /** The state of a firmware update comes from SdkManager; nothing goes to the earbuds. */
    @Test
    public void runningOtaInfoAnswersOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            int sent = headset.received.size();
            Object[] answer = answer(l -> device().getRunningOTAInfo(l));
            assertEquals(chip, LorvevelStatusCode.STATUS_SUCCESS, answer[1]);
            assertEquals(chip, LorvevelMessageID.FOTA_STATUS, ((LorvevelBaseMsg) answer[2]).getMsgID());
            assertTrue(chip, ((LorvevelBaseMsg) answer[2]).getMsgContent() instanceof LorvevelOTAInfo);
            assertEquals(chip, sent, headset.received.size());
        }
    }

    @Test
    public void deviceInfoReadsAnswerFromTheAgent() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            CommonController info = SdkManager.getInstance().getCommonControl();
            headset.agent.nvdmVersion = 7;
            headset.agent.role = 0x20;
            assertEquals(chip, chip, read(l -> info.getChipName(l)));
            assertEquals(chip, (byte) 7, read(l -> info.getNvdmVersion(l)));
            assertEquals(chip, DeviceType.HEADSET, read(l -> info.getDeviceType(l)));
            assertEquals(chip, (byte) 0x20, read(l -> info.getDeviceRole(l)));
        }
        GamingCallsTest.Heard global = new GamingCallsTest.Heard();
        CommonController info = SdkManager.getInstance().getCommonControl();
        info.registerGlobalListener(global);
        Object[] caller = answer(l -> info.getChipName(l));
        Sdk.waitUntil(() -> !global.got.isEmpty());
        assertSame(caller[2], global.got.get(0)[2]);
    }

    /**
     * The device type record: type 0 or 2 with the AWS mode byte (data byte 39) set is earbuds,
     * anything else a headset.
     */
    @Test
    public void deviceTypeIsEarbudsOnlyWithAwsMode() throws Exception {
        Headset headset = connect("AB1568");
        CommonController info = SdkManager.getInstance().getCommonControl();
        byte[] record = new byte[40];
        record[0] = 2;
        record[39] = 1;
        headset.agent.deviceTypeKey = -1;
        headset.agent.nv.put(0xF200, record);
        assertEquals(DeviceType.EARBUDS, read(l -> info.getDeviceType(l)));
        record[0] = 1;
        assertEquals(DeviceType.HEADSET, read(l -> info.getDeviceType(l)));
    }

    /** A key the earbud does not hold reads empty: the read is tried again, then fails. */
    @Test
    public void anNvKeyTheEarbudDoesNotHoldFailsTheRead() throws Exception {
        connect("AB1585");
        Object[] answer = answer(l -> device().getNvkeyInfo(false, (short) 0xE002, l));
        assertEquals(LorvevelStatusCode.STATUS_FAIL, answer[1]);
        assertEquals(LorvevelMessageID.NVKEY_RESP_NVID, ((LorvevelBaseMsg) answer[2]).getMsgID());
    }
}
