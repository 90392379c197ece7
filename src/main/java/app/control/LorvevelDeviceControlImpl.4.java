package app.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import lorvevel.anc.AncListener;
import app.anc.AncManager;
import app.ble.BleListener;
import lorvevel.data.EnvironmentDetectionData;
import app.gesture.GestureInfo;
import app.mmi.MmiListener;
import app.mmi.MmiManager;
import app.observer.Observer;
import app.role.Role;
import util.ByteUtils;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns MMI, ANC and BLE callbacks and observer notifications into LorvevelBaseMsg results. Each
 * notification id or callback maps to one message id.
 */
public class LorvevelDeviceControlImpl extends SdkBaseControl implements LorvevelDeviceControl,
        MmiListener, AncListener, BleListener, Observer {
    /**
     * volatile so a role change made on one thread is seen by the notification handlers on another
     * without locking.
     */
    public volatile boolean leftRole;
    public LorvevelAncSettings ancSettings;

    public String logTag3 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();
    public final String adaptiveEqOutOfEarDetectionStatusKey;
    public final String adaptiveEqSuspendUpdateStatusKey;
    public final String partnerExistKey;
    public final String fullAdaptiveAncModeKey;
    public final String fullAdaptiveAncIndexKey;

    public SdkManager flowManager;
    public MmiManager ancControl;
    public AncManager ancController;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

    public LorvevelDevice agentDevice;
    public int autoPlayPauseState;

    public final LorvevelDevice getDevice() {
        return agentDevice;
    }

    @Override
    public final void onObjectEvent(int notifyId, Object data) {

        if (notifyId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            byte[] dataBytes = (byte[]) data;
            // The shared field takes the new filter before getUiAncFilterIndex is called. The
            // local ancSettings below shadows this field, so gain reads must go through
            // this.ancSettings.
            ancSettings.setAncPassthruFilter(dataBytes[0]);

            int uiAncFilter = getUiAncFilterIndex();

            List<LorvevelAncSettings> list = new LinkedList<>();
            LorvevelAncSettings ancSettings = new LorvevelAncSettings();
            ancSettings.setFilter(uiAncFilter);
            ancSettings.setAncMode(dataBytes[3]);
            // The four ANC filters report the ANC gain, every PassThrough, HybridPassThrough and
            // VividPassThrough filter reports the passthrough gain, and any other filter reports
            // 0.
            if (uiAncFilter == UI_ANC_FILTER.ANC1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.ANC2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.ANC3.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.ANC4.ordinal()) {
                ancSettings.setGain(this.ancSettings.getAncGain());
            } else if (uiAncFilter == UI_ANC_FILTER.PassThrough1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.PassThrough2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.PassThrough3.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.HybridPassThrough1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.HybridPassThrough2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.HybridPassThrough3.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.VividPassThrough1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.VividPassThrough2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.VividPassThrough3.ordinal()) {
                ancSettings.setGain(this.ancSettings.getPassthruGain());
            } else {
                ancSettings.setGain(0);
            }
            list.add(ancSettings);
            data = new LorvevelAncStatusMsg(list);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    (LorvevelBaseMsg) data);
        } else if (notifyId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            EnvironmentDetectionData environmentDetectionData = (EnvironmentDetectionData) data;
            // With leftRole set, the partner value goes in the fourth argument and the agent value
            // in the fifth. Otherwise the order is reversed.
            lorvevelBaseMsg.setMsgContent(leftRole ? new LorvevelEnvironmentDetectionInfo(environmentDetectionData.getMode(),
                    environmentDetectionData.getLevel(),
                    environmentDetectionData.getStatus(),
                    environmentDetectionData.getPartnerValue(), environmentDetectionData.getAgentValue()) :
                    new LorvevelEnvironmentDetectionInfo(environmentDetectionData.getMode(),
                            environmentDetectionData.getLevel(),
                            environmentDetectionData.getStatus(),
                            environmentDetectionData.getAgentValue(), environmentDetectionData.getPartnerValue()));
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_INDEX.getValue()) {
            byte[] dataBytes = (byte[]) data;
            if (dataBytes.length < 2) {
                return;
            }
            // The two bytes are swapped by role, so the first constructor argument is byte 1 when
            // leftRole is set and byte 0 otherwise. The environment detection branch swaps agent
            // and partner values the same way.
            LorvevelAdaptiveEqInfo adaptiveEqInfo = new LorvevelAdaptiveEqInfo(leftRole ? dataBytes[1] : dataBytes[0],
                    leftRole ? dataBytes[0] : dataBytes[1]);
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            lorvevelBaseMsg.setMsgContent(adaptiveEqInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == LorvevelNotifyModuleId.NOTIFY_WIND_INFO.getValue()) {
            byte[] dataBytes = (byte[]) data;
            // strength in the first two bytes, direction in the third
            if (dataBytes.length < 3) {
                return;
            }
            // The payload bytes are passed to bytesToInt second byte first, and the result is in
            // hundredths. A combined value of 250 gives a strength of 2.5.
            double strength = ByteUtils.bytesToInt(dataBytes[1], dataBytes[0]) / 100.0;
            byte direction = dataBytes[2];
            LorvevelWindInfo windInfo = new LorvevelWindInfo(strength, direction);
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.WIND_INFO);
            lorvevelBaseMsg.setMsgContent(windInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == 8704) {
            byte[] dataBytes = (byte[]) data;
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);
            lorvevelBaseMsg.setMsgContent(parseLeAudioBroadcastSource(dataBytes));
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == 8705) {
            byte[] dataBytes = (byte[]) data;
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);
            lorvevelBaseMsg.setMsgContent(parseLeAudioGroup(dataBytes));
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == 8706) {
            byte[] dataBytes = (byte[]) data;
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
            // A short payload is dropped without any result being posted, even though the message
            // was already built.
            if (dataBytes.length < 8) {
                return;
            }
            // The byte is sign-extended, so 0x80 is reported as -128, not 128.
            lorvevelBaseMsg.setMsgContent((int) dataBytes[7]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == 8707) {
            byte[] dataBytes = (byte[]) data;
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            if (dataBytes.length < 7) {
                return;
            }
            lorvevelBaseMsg.setMsgContent((int) dataBytes[6]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == 8713) {
            byte[] dataBytes = (byte[]) data;
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            if (dataBytes.length < 7) {
                return;
            }
            // Any nonzero byte counts as true.
            lorvevelBaseMsg.setMsgContent(dataBytes[6] != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(
                    LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            // The raw bytes are forwarded unparsed.
            lorvevelBaseMsg.setMsgContent((byte[]) data);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        }
    }

    @Override
    public final void onBytes(byte[] data) {
        if (flowManager.runningFlow == null) {
            logger5.d(logTag3, "state = mRunningFlow is null");
            return;
        }
        // Data that arrives when no flow is running is dropped.
        ancSettings.setAncData(data);
    }

    @Override
    public final void updateGauge(byte data1, short data2) {
        logger5.d(logTag3, "notifyAncStatus");
        PendingCommand runningFlow = flowManager.runningFlow;
        if (runningFlow != null
                && runningFlow.getCallback() == SdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            // During an ear canal compensation query the filter byte goes to
            // earCanalCompensationInfo, and data2 is ignored.
            earCanalCompensationInfo.setFilter(toFilterIndex(data1));
        } else {
            logger5.d(logTag3, "function = notifyAncStatus");
            if (flowManager.runningFlow == null) {
                logger5.d(logTag3, "state = mRunningFlow is null");
                return;
            }
            // The gain arrives in hundredths. A short of 250 becomes 2.5, so the range is -327.68
            // to 327.67.
            ancSettings.setAncGain(data2 / 100.0);
            ancSettings.setAncPassthruFilter(data1);
        }
    }

    public final void queryShareModeState(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doGetShareModeState-begin");
        ancController.enqueueAuthStage();
        logger5.d(logTag3, "function = doGetShareModeState-end");
    }

    // The data is a chain of records: one length byte, then a type byte and the value.
    public final LorvevelPBPInfo parsePbpInfo(byte[] rawData) {
        LorvevelPBPInfo result = new LorvevelPBPInfo();
        if (rawData == null || rawData.length < 2) {
            return result;
        }
        byte l = rawData[0];
        byte t = rawData[1];
        int index = 1;
        while (index < rawData.length) {
            int start = index + 1;
            // A length of zero, or a byte of 0x80 or above (negative once signed), stops parsing,
            // as does a record running past the end. Fields already filled from earlier records
            // are kept.
            if (l < 1 || index + l > rawData.length) {
                break;
            }
            index += l;
            byte[] v = Arrays.copyOfRange(rawData, start, index);
            logger5.d(logTag3, "L= " + l);
            logger5.d(logTag3, "T= " + ByteUtils.byteToHex(t));
            logger5.d(logTag3, "V= " + ByteUtils.bytesToHex(v));
            if (t == 0x30) {
                result.name = new String(v, StandardCharsets.UTF_8);
            } else if (t == 0x16 && v.length >= 2) {
                if (v[0] == 0x52 && v[1] == 0x18 && l == 6) {
                    // Only a six-byte record (five value bytes) of this kind sets the id, and it
                    // takes value bytes 4, 3, 2 in reverse order. A later matching record
                    // overwrites an earlier one, as with name and encrypted.
                    result.id = new byte[]{v[4], v[3], v[2]};
                    logger5.d(logTag3, "pbpInfo.id= " + ByteUtils.bytesToHex(result.id));
                } else if (v[0] == 0x56 && v[1] == 0x18 && v.length >= 3) {
                    // Only bit 0 of the third value byte is read; the other bits are ignored.
                    result.encrypted = (v[2] & 0x1) != 0;
                    logger5.d(logTag3, "pbpInfo.encrypted= " + result.encrypted);
                }
            }
            // The next record needs at least a length and a type byte. With a single byte left,
            // that byte is dropped and parsing ends.
            if (v != null && index + 1 < rawData.length) {
                l = rawData[index];
                index++;
                t = rawData[index];
            } else {
                break;
            }
        }
        return result;
    }

    @Override
    public final void updatePowerOff(byte state, int timeInSec) {

        logger5.d(logTag3, "function = notifyAutoPowerOffStatus");

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Seconds are truncated to whole minutes, so 90 becomes 1 and 59 becomes 0.
        lorvevelBaseMsg.setMsgContent(timeInSec / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    public final void querySidetoneStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doGetSidetoneStatus-begin");
        ancController.enqueueUnlockStageUnused();
        ancController.enqueueConfigStage();
        logger5.d(logTag3, "function = doGetSidetoneStatus-end");
    }

    /**
     * Codes 1 to 4 have their own text. Any other code, including 0, maps to "unknown error".
     */
    public final String describeError(byte errorCode) {
        switch (errorCode) {
            case 0x01:
                return "Please turn on ANC.";
            case 0x02:
                return "Please check partner status.";
            case 0x03:
                return "Please check feature enable status.";
            case 0x04:
                return "Please turn off PassThrough.";
            default:
                return "unknown error";
        }
    }

    @Override
    public final void updateAuto(byte auto) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        // 0xFF signals failure and posts no content. Any other nonzero value means enabled.
        if (auto == (byte) 0xFF) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        } else {
            lorvevelBaseMsg.setMsgContent(auto != 0x00);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }

    }

    @Override
    public final void updateTargetRole(Role targetDevice, byte state) {
        if (flowManager.runningFlow == null) {
            logger5.d(logTag3, "state = mRunningFlow is null");
            return;
        }
        // A nonzero state is reported from either role, but a success is reported only when it
        // comes from the agent, so a partner success posts nothing.
        if (state != 0 || targetDevice == Role.AGENT) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_STOP_BIS);
            // The content is true only on success.
            lorvevelBaseMsg.setMsgContent(state == 0);
            updateResult(state == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        }
    }

    @Override
    public final void updateDeviceLevel(Role targetDevice, byte auto) {
        if (flowManager.runningFlow == null) {
            logger5.d(logTag3, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE);
        // The content is the autoPlayPauseState field. The auto argument only chooses between
        // success and failure.
        lorvevelBaseMsg.setMsgContent(autoPlayPauseState);
        updateResult(auto == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
    }

    public final void queryTouchStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doGetTouchStatus-begin");
        ancController.enqueueWriteStage();
        logger5.d(logTag3, "function = doGetTouchStatus-end");
    }

    public final void querySmartSwitchStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doGetSmartSwitchStatus-begin");
        ancControl.queueResetStage();
        logger5.d(logTag3, "function = doGetSmartSwitchStatus-end");
    }

    /**
     * A null or empty list gives "null". One gesture with id 1 and action 2 gives
     * "<GestureID,ActionID> <1,2> ".
     */
    public final String formatGestures(List<GestureInfo> data) {
        String result = "";
        if (data == null || data.size() == 0) {
            result = "null";
        } else {

            result += "<GestureID,ActionID> ";
            for (GestureInfo gestureInfo : data) {
                result += ("<" + gestureInfo.getGestureId() + "," + gestureInfo.getActionId() + "> ");
            }
        }
        return result;
    }

    @Override
    public final void updateDeviceValue(int data1, int data2) {
        // Branches that build a complete message post it and return. The status-only branches fall
        // through to the common step at the end, which posts data2 as the content. Unknown ids
        // post nothing.
        LorvevelBaseMsg lorvevelBaseMsg = null;
        if (data1 == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            ancSettings.setAncPassthruFilter(data2);

            int uiAncFilter = getUiAncFilterIndex();

            List<LorvevelAncSettings> list = new LinkedList<>();
            LorvevelAncSettings ancSettings = new LorvevelAncSettings();
            ancSettings.setFilter(uiAncFilter);
            if (uiAncFilter == UI_ANC_FILTER.ANC1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.ANC2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.ANC3.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.ANC4.ordinal()) {
                ancSettings.setGain(this.ancSettings.getAncGain());
            } else if (uiAncFilter == UI_ANC_FILTER.PassThrough1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.PassThrough2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.PassThrough3.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.HybridPassThrough1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.HybridPassThrough2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.HybridPassThrough3.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.VividPassThrough1.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.VividPassThrough2.ordinal()
                    || uiAncFilter == UI_ANC_FILTER.VividPassThrough3.ordinal()) {
                ancSettings.setGain(this.ancSettings.getPassthruGain());
            } else {
                ancSettings.setGain(0);
            }
            list.add(ancSettings);
            lorvevelBaseMsg = new LorvevelAncStatusMsg(list);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
            // -1 marks the levels this notification does not carry. A partner report fills only
            // the slave level, the box report only the box level, and an agent report only the
            // master level.
            lorvevelBatteryInfo.setMasterLevel(-1);
            lorvevelBatteryInfo.setSlaveLevel(data2);
            lorvevelBatteryInfo.setBoxLevel(-1);
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(lorvevelBatteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
            lorvevelBatteryInfo.setMasterLevel(-1);
            lorvevelBatteryInfo.setSlaveLevel(-1);
            lorvevelBatteryInfo.setBoxLevel(data2);
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(lorvevelBatteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
            // Any nonzero state is posted as connected, but onTwsConnected runs only for exactly
            // 1.
            lorvevelBaseMsg.setMsgContent(data2 != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
            // The status query follows the posted notification, with no pending command.
            getTwsConnectStatus(null);
            if (data2 == 1) {
                flowManager.getTwsHelper().onTwsConnected();
            }
            return ;
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
        } else if (data1 == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
            lorvevelBatteryInfo.setMasterLevel(data2);
            lorvevelBatteryInfo.setSlaveLevel(-1);
            lorvevelBatteryInfo.setBoxLevel(-1);
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(lorvevelBatteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        } else {
            return;
        }
        lorvevelBaseMsg.setMsgContent(data2);
        updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void updateWindDetection(byte state, byte result) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
        LorvevelStatusCode status;
        if (state == 0) {
            status = LorvevelStatusCode.STATUS_SUCCESS;
            // The result byte is sign-extended to int. On failure the content is the error text,
            // not a number.
            lorvevelBaseMsg.setMsgContent((int)result);
        } else {
            lorvevelBaseMsg.setMsgContent(describeError(state));
            status = LorvevelStatusCode.STATUS_FAIL;
        }
        updateResult(status, lorvevelBaseMsg);
    }

    @Override
    public final void updateEnvironmentDetection(byte state, byte result) {
        // Replies are handled only while a detection status or info flow is running. Otherwise
        // they are ignored.
        if (flowManager.runningFlow != null && (flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS
        || flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS)) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            LorvevelStatusCode status;
            if (state == 0) {
                status = LorvevelStatusCode.STATUS_SUCCESS;
                lorvevelBaseMsg.setMsgContent((int)result);
            } else {
                lorvevelBaseMsg.setMsgContent(describeError(state));
                status = LorvevelStatusCode.STATUS_FAIL;
            }
            updateResult(status, lorvevelBaseMsg);
        } else if (flowManager.runningFlow != null && flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            // For an info flow only a failure is reported here. A zero state posts nothing from
            // this method.
            if (state != 0) {
                lorvevelBaseMsg.setMsgContent(describeError(state));
                updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
            }
        }
    }
}
