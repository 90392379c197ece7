package app.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceType;

import app.role.Role;
import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import gesture.GestureStore;
import util.ByteUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Runs queued device commands and turns the manager callbacks into results for the running flow.
 * Most callbacks drop their notification when no flow is running.
 */
public class LorvevelDeviceControlImpl extends SdkBaseControl implements LorvevelDeviceControl, app.listener.MmiListener, mmi.MmiListener, lorvevel.mmi.MmiListener, AncListener {


     public String logTag3 = "AB158xDeviceControl";
     public LorvevelLogger logger5 = LorvevelLogger.getInstance();
     public final String keySecondary;
     public final String keyQuaternary;
     public final String keyQuinary;
     public final String keySeptenary;
     public final String keyTertiary;
     public final String deviceChannelKey;
     public final String adaptiveEqDetectionStatusKey;
     public final String earCanalCompensationStatusKey;
     public LorvevelDevice device;
     /**
      * Volatile because it is read by the command methods while other threads may update it.
      */
     public volatile boolean partnerExists;
     public volatile boolean leftRole;
     public SdkManager flowManager;
     public app.listener.MmiManager ancControl;
     public mmi.MmiManager ancController;
     public lorvevel.mmi.MmiStageManager audioControl;
     public AncManager adaptiveEqControl;
     public LorvevelAncSettings ancSettings;
     public byte adaptiveEqStatus;


    @Override
    public final void onSetAutoPowerOffStatus(byte b) {
        logger5.d(this.logTag3, "function = notifySetAutoPowerOffStatus");
        if (this.flowManager.runningFlow == null) {
            this.logger5.d(this.logTag3, "error = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        lorvevelBaseMsg.setMsgContent(((Integer) this.flowManager.runningFlow.getParams().get("AUTO_POWER_OFF_INTERVAL")).intValue());
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }



    public final void doGetGameMicVolume(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "function = doGetGameMicVolume-begin");
        ancController.queryGameMicVolume();

        logger5.d(this.logTag3, "function = doGetGameMicVolume-end");
    }

    /**
     * Fixed layout from position 7: status, address type, a 6-byte address, advertising SID, RSSI,
     * data length, then data. Errors are logged and the partly filled source is returned.
     */
    public final LorvevelLeAudioBroadcastSource parseLeAudioBroadcastSource(byte[] scanBytes) {
        LorvevelLeAudioBroadcastSource source = new LorvevelLeAudioBroadcastSource();
        try {
            byte status = scanBytes[7 - 1];
            byte type = scanBytes[8 - 1];
            byte[] addr = Arrays.copyOfRange(scanBytes, 9 - 1, 15 - 1);
            // The address is reversed before it is stored and formatted, so addr and addrStr share
            // the same byte order.
            reverseBytes(addr);
            source.scanStatus = status;
            logger5.d(this.logTag3, "scanStatus= " + source.scanStatus);
            source.addrType = type;
            logger5.d(this.logTag3, "addrType= " + source.addrType);
            source.addr = addr;
            source.addrStr = ByteUtils.toHexWithSeparator(addr, ":");
            logger5.d(this.logTag3, "addrStr= " + source.addrStr);
            source.advertisingSid = scanBytes[15 - 1];
            logger5.d(this.logTag3, "advertisingSid= " + source.advertisingSid);
            source.rssi = scanBytes[16 - 1];
            logger5.d(this.logTag3, "rssi= " + source.rssi);
            logger5.d(this.logTag3, "data length= " + ((int) scanBytes[17 - 1]));
            // The length byte is signed, so a value above 127 leaves pbpInfo null. When it is
            // positive, the copy runs to the end of the array, not to that length.
            if (scanBytes[17 - 1] > 0) {
                byte[] pbpData = Arrays.copyOfRange(scanBytes, 18 - 1, scanBytes.length);
                logger5.d(this.logTag3, "data= " + ByteUtils.toHexString(pbpData));
                source.pbpInfo = parsePbpInfo(pbpData);
            } else {
                source.pbpInfo = null;
            }
        } catch (Exception e) {
            logger5.e(e);
        }
        return source;
    }

    @Override
    public final void onDeviceSelected(Role role, byte b) {
        PendingCommand pendingCommand = this.flowManager.runningFlow;
        if (pendingCommand == null) {
            logger5.d(this.logTag3, "state = mRunningFlow is null");

            return;
        }
        // A failure is reported from either role, but a success only from the agent. A successful
        // partner selection produces no result.
        if (b != 0 || role == Role.AGENT) {
            LorvevelLeAudioSubGroup groupInfo = (LorvevelLeAudioSubGroup) pendingCommand.getParams().get("KEY_BIS_PLAY_SBUGROUP");
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_PLAY_BIS);
            lorvevelBaseMsg.setMsgContent(groupInfo);

            updateResult(b == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);


        }
    }


    public final void doGetGestureStatus(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "function = doGetGestureStatus-begin");
        GestureStore.getInstance();
        logger5.d(this.logTag3, "variable = mIsPartnerExisting: " + this.partnerExists);
        this.audioControl.queryGestureStatus(true, this.partnerExists);
        logger5.d(this.logTag3, "function = doGetGestureStatus-end");
    }


    /**
     * Reads entries until the payload ends. Sampling rate (type 1) and frame duration (type 2)
     * take one byte, and frame size (type 4) takes two. Any other type jumps past the end and
     * stops parsing, so fields after it stay unset. Example: {v, 1, 0x08, 2, 2, 0x01, 3, 4, 0x28,
     * 0x00} sets samplingRate 0x08, frameDuration 0x01 and frameSize from bytes 0x28, 0x00.
     */
    public final LorvevelCodecConfig parseCodecConfig(byte[] payload) {
        LorvevelCodecConfig config = new LorvevelCodecConfig();
        byte version = payload[0];
        byte index = payload[1];
        int i = 2;
        // Entries follow as (length, type, value); the first type is read above
        while (i < payload.length) {
            byte[] value = null;
            int length = 0;
            if (index != 1) {
                if (index != 2) {
                    if (index != 4) {
                        i += payload.length;
                    } else {
                        // Arrays.copyOfRange pads with zeros past the end, so a frame size cut
                        // short by the payload end reads its missing byte as 0.
                        value = Arrays.copyOfRange(payload, i, i + 2);
                        length = value.length;
                        config.frameSize = ByteUtils.combineBytes(value[1], value[0]);
                    }
                } else {
                    value = Arrays.copyOfRange(payload, i, i + 1);
                    length = value.length;
                    config.frameDuration = value[0];
                }
            } else {
                value = Arrays.copyOfRange(payload, i, i + 1);
                length = value.length;
                config.samplingRate = value[0];
            }
            i += length;
            if (value != null && i < payload.length) {
                // The length byte of the next entry is skipped because each type has a fixed
                // width; only the type byte steers the next pass.
                byte index0 = payload[i];
                i++;
                index = payload[i];
                i++;
            }
        }
        return config;
    }


    @Override
    public void onStateChange(byte audioMicVolume) {
        logger5.d(this.logTag3, "function = notifyGameMicVolume");
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_MIC_VOLUME);
        // The byte is widened with sign, so volumes above 127 are reported as negative.
        lorvevelBaseMsg.setMsgContent((int) audioMicVolume);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    public final void doGetLeAudioBisState(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "doGetLeAudioBisState-begin");
        Role role;
        // BOTH asks the agent and the partner for the state; without a partner only the agent is
        // asked.
        if (this.flowManager.hasPartner()) {
            role = Role.BOTH;
        } else {
            role = Role.AGENT;
        }
        this.audioControl.queryLeAudioBisState(role);
        logger5.d(this.logTag3, "doGetLeAudioBisState-end");
    }



    /**
     * Offsets are written as 1-based positions minus one. Each subgroup is an index byte, a 5-byte
     * codec id, a length-prefixed codec config, a metadata length, then a BIS count and (index,
     * length, data) per BIS. A parse error is logged and the partly filled group is returned. A
     * negative subgroup count leaves subGroups null.
     */
    public final LorvevelLeAudioGroup parseLeAudioGroup(byte[] data) {
        LorvevelLeAudioGroup audioGroup = new LorvevelLeAudioGroup();
        try {
            audioGroup.syncStatus = data[7 - 1];
            byte subGroupCount = data[8 - 1];
            int offset = 9 - 1;
            audioGroup.subGroups = new LorvevelLeAudioSubGroup[subGroupCount];
            for (int subGroupIndex = 0; subGroupIndex < subGroupCount; subGroupIndex++) {
                LorvevelLeAudioSubGroup subGroup = new LorvevelLeAudioSubGroup();
                subGroup.index = data[offset];
                offset++;
                subGroup.codecId = Arrays.copyOfRange(data, offset, offset + 5);
                offset += 5;
                byte codecConfigLength = data[offset];
                offset++;
                // Length bytes are signed, so only 1..127 counts as present data. A larger value
                // reads negative and is treated as empty.
                if (codecConfigLength > 0) {
                    byte[] codecConfig = Arrays.copyOfRange(data, offset, offset + codecConfigLength);
                    subGroup.codecConfig = parseCodecConfig(codecConfig);
                    offset += codecConfigLength;
                }
                byte metadataLength = data[offset];
                offset++;
                // The BIS count is read right after the metadata length byte. With a zero length,
                // bisInfos stays null.
                if (metadataLength > 0) {
                    byte bisCount = data[offset];
                    offset++;
                    subGroup.bisInfos = new LorvevelLeAudioSubGroupBisInfo[bisCount];
                    for (int bisIndex = 0; bisIndex < bisCount; bisIndex++) {
                        LorvevelLeAudioSubGroupBisInfo info = new LorvevelLeAudioSubGroupBisInfo();
                        info.index = data[offset];
                        offset++;
                        byte codecSpecificDataLength = data[offset];
                        offset++;
                        if (codecSpecificDataLength > 0) {
                            info.channelCodecData = Arrays.copyOfRange(data, offset, offset + codecSpecificDataLength);
                            offset += codecSpecificDataLength;
                        }
                        subGroup.bisInfos[bisIndex] = info;
                    }
                }
                audioGroup.subGroups[subGroupIndex] = subGroup;
            }
        } catch (Exception e) {
            logger5.e(e);
        }
        return audioGroup;
    }


    @Override
    public final void onAdaptiveEqOutOfEarDetection(Role role, byte outOfEarStatus) {
        logger5.d(this.logTag3, "notifyAdaptiveEqOutOfEarDetectionStatus");
        if (flowManager.runningFlow == null) {
            logger5.d(this.logTag3, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg updateMsg = new LorvevelBaseMsg();
        updateMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS);
        // For a SET flow, only the partner's notification completes it. For a GET flow, any role
        // does. Under any other flow, nothing is reported, and no failure is ever reported here.
        boolean isSuccess = flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS ? role == Role.PARTNER : flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS;
        if (isSuccess) {
            updateMsg.setMsgContent((int) outOfEarStatus);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, updateMsg);
        }
    }

    public final void doGetMultiAiStatus(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "function = doGetMultiAiStatus-begin");
        // Only earbuds need a partner; a headset goes ahead alone.
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            String message = "Partner is not found.";
            sendCancelResult(pendingCommand, message);
            logger5.d(logTag3, "error = doGetMultiAiStatus: " + message);
        } else {
            ancControl.queueAltFlaggedStages(true, partnerExists);
        }
        logger5.d(this.logTag3, "function = doGetMultiAiStatus-end");
    }

    /**
     * The layout is a filter flag, the filter, two zero bytes, ANC gain, pass-through gain (each
     * ×100 as a short) and 4 bytes of ANC mode. Example: a gain of -3.5 becomes -350. Fractions
     * are truncated, and values beyond the short range wrap.
     */
    public final byte[] buildAncSettingsBytes() {
        byte[] bytes = new byte[12];
        int passThruFilter = this.ancSettings.getAncPassthruFilter();
        double ancGain = this.ancSettings.getAncGain();
        double passThruGain = this.ancSettings.getPassthruGain();
        int ancPassThruFilterGain = this.ancSettings.getAncMode();
        if (passThruFilter != 0) {
            bytes[0] = 1;
        } else {
            bytes[0] = 0;
        }
        bytes[1] = (byte) passThruFilter;
        int ancGainOffset = (int) (ancGain * 100.0d);
        byte[] anc_gain = ByteUtils.shortToBytes((short) ancGainOffset);
        bytes[4] = anc_gain[0];
        bytes[5] = anc_gain[1];
        int ancPassThruGain = (int) (passThruGain * 100.0d);
        byte[] pass_gain = ByteUtils.shortToBytes((short) ancPassThruGain);
        bytes[6] = pass_gain[0];
        bytes[7] = pass_gain[1];
        byte[] pass_filter = ByteUtils.intToBytes(ancPassThruFilterGain);
        bytes[8] = pass_filter[0];
        bytes[9] = pass_filter[1];
        bytes[10] = pass_filter[2];
        bytes[11] = pass_filter[3];
        return bytes;
    }

    @Override
    public final void onAdaptiveEqDetectionRuntimeStatus(byte status, byte functionId) {
        logger5.d(logTag3, "notifyAdaptiveEqDetectionRuntimeStatus");
        if (flowManager.runningFlow == null) {
            logger5.d(logTag3, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg updateMsg = new LorvevelBaseMsg();
        updateMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
        LorvevelStatusCode errorCode = LorvevelStatusCode.STATUS_FAIL;
        // On failure the message goes out with no content.
        if (status == 0) {
            errorCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateMsg.setMsgContent((int) functionId);
        }
        updateResult(errorCode, updateMsg);
    }

    public final void doGetNvkey(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "doGetNvkey-begin");
        // Both params must be present, or unboxing throws. A requested role that differs from
        // leftRole is sent to the agent, and a matching one to the partner.
        boolean isLeftRole = (Boolean) pendingCommand.getParams().get("KEY_NVKEY_RESP_NVID_LEFT_ROLE");
        short nvId = (Short) pendingCommand.getParams().get("KEY_NVKEY_RESP_NVID_ID");
        this.audioControl.enqueueShortStage(isLeftRole != this.leftRole ? Role.AGENT : Role.PARTNER, nvId);
        logger5.d(this.logTag3, "doGetNvkey-end");
    }

    /**
     * Codes 1 to 4 map to hints, and any other value gives "unknown error".
     */
    public final String getAdaptiveEqErrorMessage(byte uiNotifyType) {
        if (uiNotifyType == 1) {
            return "Please turn on Adaptive EQ.";
        }
        if (uiNotifyType == 2) {
            return "Please turn off ANC.";
        }
        if (uiNotifyType == 3) {
            return "Please check partner status.";
        }
        if (uiNotifyType != 4) {
            return "unknown error";
        }
        return "Please check feature enable status.";
    }

    /**
     * Reports the FOTA status already held by the flow manager without querying the device.
     * Earbuds with no partner are cancelled instead.
     */
    public final void doGetRunningOtaInfo(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "function = doGetRunningOTAInfo-begin");
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !this.partnerExists) {
            String str = "Partner is not found.";
            sendCancelResult(pendingCommand, str);
            logger5.d(logTag3, "error = doGetRunningOTAInfo: " + str);
        } else {
            LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
            otaInfo.setFotaStatus(this.flowManager.fotaStatus);
            LorvevelOTAInfoMsg lorvevelOTAInfoMsg = new LorvevelOTAInfoMsg(otaInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelOTAInfoMsg);
        }
        logger5.d(logTag3, "function = doGetRunningOTAInfo-end");

    }

    public final AncManager getGameMicManager() {
        return this.adaptiveEqControl;
    }

    @Override
    public void onSetAncPassThruPureGainOnly(short gainValue) {
        logger5.d(this.logTag3, "function = notifySetAncPassThruPureGainOnly");
        if (this.flowManager.runningFlow == null) {
            logger5.d(this.logTag3, "state = mRunningFlow is null");
        } else {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
            lorvevelBaseMsg.setMsgContent(gainValue);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    public final void doGetSealingStatus(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "function = doGetSealingStatus-begin");
        String message = null;
        // The partner check comes first, so a headset without a partner gets the "both earbuds"
        // message, not the headset one. Both rejections return before the end log.
        if (this.partnerExists) {
            if (flowManager.getDeviceType() == DeviceType.HEADSET) {
                message = "Headset doesn't support getSealingStatus. Please use Earbuds instead.";
                logger5.d(logTag3, "error = doGetSealingStatus: " + message);
                sendCancelResult(pendingCommand, message);
                return;
            } else {
                ancControl.queueRoleStage(true);
            }
        } else {
            message = "Please check both of earbuds exist.";
            logger5.d(logTag3, "error = doGetSealingStatus: " + message);
            sendCancelResult(pendingCommand, message);
            return;
        }
        logger5.d(this.logTag3, "function = doGetSealingStatus-end");
    }

    @Override
    public final app.listener.MmiManager getLorvevelMmiMgr() {
        return this.ancControl;
    }

    @Override
    public final void onAdaptiveEqStatus(byte result, byte status) {
        logger5.d(this.logTag3, "notifyAdaptiveEqStatus");
        if (flowManager.runningFlow == null) {
            logger5.d(logTag3, "state = mRunningFlow is null");
            return;
        }
        if (result == 0) {
            // The status is stored only on a zero result and no result is sent from here. Later
            // steps read adaptiveEqStatus.
            adaptiveEqStatus = status;
            if (adaptiveEqStatus != 1) {
                logger5.e(logTag3, "warning = adaptive EQ status is not on (0x01).");
            }
        }
    }


    public final void doGetSealingStatusWithMusic(PendingCommand pendingCommand) {
        logger5.d(this.logTag3, "function = doGetSealingStatus-begin");
        String message = null;
        if (partnerExists) {
            if (flowManager.getDeviceType() == DeviceType.HEADSET) {
                message = "Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.";
                logger5.d(logTag3, "error = doGetSealingStatusWithMusic: " + message);
                sendCancelResult(pendingCommand, message);
                return;
            } else {
                // The path must be non-null, or File construction throws. Playback starts before
                // the sealing stage is queued.
                String musicPath = (String) pendingCommand.getParams().get("SEALING_MUSIC_PATH");
                if (!new File(musicPath).exists()) {
                    message = "Music file is not found: " + musicPath;
                    logger5.d(logTag3, "error = doGetSealingStatusWithMusic: " + message);
                    sendCancelResult(pendingCommand, message);
                    return;
                } else {
                    playAudioFile((String) pendingCommand.getParams().get("SEALING_MUSIC_PATH"));
                    logger5.d(logTag3, "state = start music for sealing status: " + musicPath);
                    this.ancControl.queueRoleStage(true);
                }
            }
        } else {
            message = "Please check both of earbuds exist.";
            logger5.d(logTag3, "error = doGetSealingStatusWithMusic: " + message);
            sendCancelResult(pendingCommand, message);
            return;
        }
        logger5.d(this.logTag3, "function = doGetSealingStatus-end");
    }


    public final lorvevel.mmi.MmiStageManager getMiscManager() {
        return this.audioControl;
    }


}
