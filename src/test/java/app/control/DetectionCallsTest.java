package app.control;

import static app.control.GamingCallsTest.answer;
import static app.control.GamingCallsTest.changed;
import static app.control.GamingCallsTest.connect;
import static app.control.GamingCallsTest.device;
import static app.control.GamingCallsTest.notSupported;
import static app.control.GamingCallsTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import headset.Headset;
import headset.Sdk;

import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncPerformanceInfo;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The detection calls of the device controls (adaptive EQ, environment and wind detection, full
 * adaptive ANC, sealing), from the control through SdkManager's queue, app.listener.MmiManager
 * or lorvevel.anc.AncManager and their stages to the headset stand-in (module reads and sets of
 * Headset, AncAnswers) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionCallsTest {
    /**
     * Connects to a pair of earbuds: the device-type record says earbuds, and the connector reads
     * the type again with its own listener, as it does on connecting.
     */
    static Headset earbuds(String chip) throws Exception {
        Headset headset = connect(chip);
        byte[] record = new byte[40];
        record[0] = 2;
        record[39] = 1;
        headset.agent.deviceTypeKey = -1;
        headset.agent.nv.put(0xF200, record);
        SdkManager sdk = SdkManager.getInstance();
        sdk.getCommonControl().getDeviceType(sdk.getConnector().deviceTypeListener);
        Sdk.waitUntil(() -> sdk.getDeviceType() == DeviceType.EARBUDS);
        read(l -> device().getTwsConnectStatus(l));
        return headset;
    }

    /** AB158x alone reaches the adaptive EQ modules of the earbuds (0x15-0x1A). */
    @Test
    public void adaptiveEqIsSetAndReadBackOnAb158xOnly() throws Exception {
        Headset headset = connect("AB1585");
        assertEquals(1, changed(l -> device().setAdaptiveEqDetectionStatus(1, l)));
        assertEquals(1, read(l -> device().getAdaptiveEqDetectionStatus(l)));
        assertEquals(1, changed(l -> device().setAdaptiveEqOutOfEarDetectionStatus(1, l)));
        assertEquals(1, headset.partner.module(0x19)[0]);
        assertEquals(1, read(l -> device().getAdaptiveEqOutOfEarDetectionStatus(l)));
        assertEquals(1, changed(l -> device().setAdaptiveEqSuspendedUpdateStatus(1, l)));
        assertEquals(1, read(l -> device().getAdaptiveEqSuspendUpdateStatus(l)));
        headset.agent.modules.put(0x18, new byte[]{2});
        assertEquals(2, read(l -> device().getAdaptiveEqDetectionRuntimeStatus(l)));
        // The agent is the right earbud.
        headset.agent.modules.put(0x15, new byte[]{3});
        headset.partner.modules.put(0x15, new byte[]{5});
        LorvevelAdaptiveEqInfo index = (LorvevelAdaptiveEqInfo) read(l -> device().getAdaptiveEqInfo(l));
        assertEquals(5, index.leftIndex);
        assertEquals(3, index.rightIndex);
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568"}) {
            headset = connect(chip);
            notSupported(headset, l -> device().setAdaptiveEqDetectionStatus(1, l));
            notSupported(headset, l -> device().getAdaptiveEqDetectionStatus(l));
            notSupported(headset, l -> device().getAdaptiveEqDetectionRuntimeStatus(l));
            notSupported(headset, l -> device().getAdaptiveEqInfo(l));
            notSupported(headset, l -> device().setAdaptiveEqOutOfEarDetectionStatus(1, l));
            notSupported(headset, l -> device().getAdaptiveEqOutOfEarDetectionStatus(l));
            notSupported(headset, l -> device().setAdaptiveEqSuspendedUpdateStatus(1, l));
            notSupported(headset, l -> device().getAdaptiveEqSuspendUpdateStatus(l));
        }
    }

    /** Environment detection on AB1562, AB1568 and AB158x: levels and values of both earbuds, on/off. */
    @Test
    public void environmentDetectionIsSetAndReadBackOnAb1562Ab1568AndAb158x() throws Exception {
        for (String chip : new String[]{"AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            LorvevelEnvironmentDetectionInfo info = (LorvevelEnvironmentDetectionInfo) read(l -> device().getEnvironmentDetectionInfo(l));
            assertEquals(chip, 2.5, info.leftLevel, 1e-9);
            assertEquals(chip, 1.0, info.rightLevel, 1e-9);
            assertEquals(chip, 1, info.type);
            assertEquals(chip, 1, changed(l -> device().setEnvironmentDetectionStatus(1, l)));
            assertEquals(chip, (byte) 1, (byte) headset.agent.anc.detection.get(3));
            assertEquals(chip, 1, read(l -> device().getEnvironmentDetectionStatus(l)));
        }
        Headset headset = connect("AB1555");
        notSupported(headset, l -> device().getEnvironmentDetectionInfo(l));
        notSupported(headset, l -> device().getEnvironmentDetectionStatus(l));
        notSupported(headset, l -> device().setEnvironmentDetectionStatus(1, l));
    }

    /** Wind detection on AB158x; AB1568's wind status calls are empty and answer nothing, as AB155x's and AB1562's. */
    @Test
    public void windDetectionIsSetAndReadBackOnAb158xOnly() throws Exception {
        Headset headset = connect("AB1585");
        headset.agent.anc.windInfo = new byte[]{(byte) 0xF4, 1, 0, 0, 2};
        LorvevelWindInfo wind = (LorvevelWindInfo) read(l -> device().getWindInfo(l));
        assertEquals(5.0, wind.strength, 1e-9);
        assertEquals(2, wind.direction);
        assertEquals(1, changed(l -> device().setWindDetectionStatus(1, l)));
        assertEquals((byte) 1, (byte) headset.agent.anc.detection.get(0));
        assertEquals(1, read(l -> device().getWindDetectionStatus(l)));
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568"}) {
            headset = connect(chip);
            notSupported(headset, l -> device().getWindInfo(l));
            notSupported(headset, l -> device().getWindDetectionStatus(l));
            notSupported(headset, l -> device().setWindDetectionStatus(1, l));
        }
    }

    /** Full adaptive ANC on AB158x: the mode and rates set are read back; the performance of an ANC filter comes as curves of both earbuds. */
    @Test
    public void fullAdaptiveAncIsSetAndReadBackOnAb158xOnly() throws Exception {
        connect("AB1585");
        LorvevelFullAdaptiveAncInfo set = new LorvevelFullAdaptiveAncInfo((byte) 1, (byte) 1, (byte) 2, (byte) 3, (byte) 0, (byte) 4);
        changed(l -> device().setFullAdaptiveAncStatus(1, set, l));
        LorvevelFullAdaptiveAncInfo got = (LorvevelFullAdaptiveAncInfo) read(l -> device().getFullAdaptiveAncStatus(l));
        assertEquals(1, got.getPowerSavingMode());
        assertEquals(2, got.getActiveRate());
        assertEquals(3, got.getPassiveRate());
        assertEquals(4, got.getCoefficientUpdateTime());
        LorvevelFullAdaptiveAncPerformanceInfo performance = (LorvevelFullAdaptiveAncPerformanceInfo) read(l -> device().getFullAdaptiveAncPerformance(3, l));
        assertNotNull(performance.left);
        assertNotNull(performance.right);
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568"}) {
            Headset headset = connect(chip);
            notSupported(headset, l -> device().getFullAdaptiveAncStatus(l));
            notSupported(headset, l -> device().setFullAdaptiveAncStatus(1, set, l));
            notSupported(headset, l -> device().getFullAdaptiveAncPerformance(1, l));
        }
    }

    /** Sealing of both earbuds on every chip (the agent is the right one); with music on AB158x only. */
    @Test
    public void sealingIsReadOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = earbuds(chip);
            headset.agent.sealing = 70;
            headset.partner.sealing = 40;
            LorvevelSealingInfo sealing = (LorvevelSealingInfo) read(l -> device().getSealingStatus(l));
            assertEquals(chip, 70, sealing.getRightSealing());
            assertEquals(chip, 40, sealing.getLeftSealing());
            if (chip.equals("AB1585")) {
                File music = File.createTempFile("sealing", ".wav");
                sealing = (LorvevelSealingInfo) read(l -> device().getSealingStatusWithMusic(music.getPath(), l));
                assertEquals(70, sealing.getRightSealing());
            } else {
                notSupported(headset, l -> device().getSealingStatusWithMusic("sealing.wav", l));
            }
        }
    }

    /** A sealing test needs earbuds, and with music a music file; a performance needs an ANC filter. */
    @Test
    public void refusalsReachTheCaller() throws Exception {
        connect("AB1585");
        Object[] answer = answer(l -> device().getSealingStatus(l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
        assertEquals("CANCEL: Headset doesn't support getSealingStatus. Please use Earbuds instead.", ((LorvevelBaseMsg) answer[2]).getMsgContent());
        answer = answer(l -> device().getFullAdaptiveAncPerformance(5, l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
        assertEquals("CANCEL: Unsupported ANC index = 5", ((LorvevelBaseMsg) answer[2]).getMsgContent());
        earbuds("AB1585");
        answer = answer(l -> device().getSealingStatusWithMusic("missing.wav", l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
        assertEquals("CANCEL: Music file is not found: missing.wav", ((LorvevelBaseMsg) answer[2]).getMsgContent());
    }
}
