package app.control;

import android.media.MediaPlayer;

import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import ancinfo.FullAdaptiveAncStatus;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import connection.Connection;
import feature.MmiStageListener;
import lorvevel.mmi.MmiStageManager;
import gesture.GestureInfo;
import headset.HeadsetListener;
import headset.HeadsetManager;
import java.util.LinkedList;
import java.util.List;
import leaudio.TargetRole;
import mmi.MmiListener;
import mmi.MmiManager;
import store.GestureStore;
import link.BleLink;
import link.SppLink;
import link.Transport;

/**
 * Front end for one device: each doXxx call sends a request through one of four managers, and the
 * matching listener callback reports the result through updateResult against
 * flowManager.runningFlow. A callback that arrives with no running flow, or for another API type,
 * is dropped.
 */
public class LorvevelDeviceControlImpl extends SdkBaseControl implements LorvevelDeviceControl, MmiListener, HeadsetListener, MmiStageListener, AncListener {

    public volatile byte ancTurnOnValue;

    public String logTag3 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();
    public MediaPlayer mediaPlayer = null;

    /**
     * The doXxx methods and callbacks read params with string literals equal to these values, not
     * through these fields, so a renamed key has to be changed in both places.
     */
    public final String deviceNameKey = "DEVICE_NAME";
    public final String deviceChannelKey = "DEVICE_CHANNEL";
    public final String behaviorKey = "BEHAVIOR";
    public final String multiAiKey = "MULTIAI";
    public final String gestureKey = "GESTURE";
    public final String gestureListKey = "GESTURELIST";
    public final String resetGestureKey = "RESET_GESTURE";
    public final String ancPassthruFilterKey = "ANC_PASSTHRU_FILTER";
    public final String ancPassthruGainKey = "ANC_PASSTHRU_GAIN";
    public final String ancSaveOrNotKey = "ANC_SAVE_OR_NOT";
    public final String ancFilterModeKey = "ANC_FILTER_MODE";
    public final String ancSyncModeKey = "ANC_SYNC_MODE";
    public final String autoPauseOnOffKey = "AUTO_PAUSE_ONOFF";
    public final String autoPowerOffIntervalKey = "AUTO_POWER_OFF_INTERVAL";
    public final String smartSwitchStatusKey = "SMART_SWITCH_STATUS";
    public final String sendCustomCmdKey = "SEND_CUSTOM_CMD";
    public final String respCustomTypeKey = "RESP_CUSTOM_TYPE";
    public final String shareModeOnOffKey = "SHARE_MODE_ONOFF";
    public final String touchStatusKey = "TOUCH_STATUS";
    public final String advancedPassthroughStatusKey = "ADVANCED_PASSTHROUGH_STATUS";
    public final String sidetoneInfoKey = "KEY_SIDETONE_INFO";
    public final String gameChatMixRatioKey = "KEY_GAME_CHAT_MIX_RATIO";
    public final String gameMicVolumeKey = "KEY_GAME_MIC_VOLUME";
    public final String environmentDetectionStatusKey = "KEY_ENVIRONMENT_DETECTION_STATUS";
    public final String windDetectionStatusKey = "KEY_WIND_DETECTION_STATUS";
    public final String ancUserTriggerInputPathKey = "ANC_USER_TRIGGER_INPUT_PATH";
    public final String ancUserTriggerOutputPathKey = "ANC_USER_TRIGGER_OUTPUT_PATH";
    public final String leftUserUnawareThresholdKey = "LEFT_USER_UNAWARE_THRESHOLD";
    public final String rightUserUnawareThresholdKey = "RIGHT_USER_UNAWARE_THRESHOLD";
    public final String leftUserTriggerCoefKey = "LEFT_USER_TRIGGER_COEF";
    public final String rightUserTriggerCoefKey = "RIGHT_USER_TRIGGER_COEF";
    public final String earCanalCompensationStatusKey = "EAR_CANAL_COMPENSATION_STATUS";
    public final String ancStreamStatusKey = "KEY_ANC_STREAM_STATUS";
    public final String sealingMusicPathKey = "SEALING_MUSIC_PATH";
    public final String adaptiveEqDetectionStatusKey = "ADAPTIVE_EQ_DETECTION_STATUS";
    public final String adaptiveEqOutOfEarDetectionStatusKey = "ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS";
    public final String adaptiveEqSuspendUpdateStatusKey = "ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS";
    public final String partnerExistKey = "PARTNER_EXIST";
    public final String fullAdaptiveAncIndexKey = "KEY_FULL_ADAPTIVE_ANC_INDEX";
    public final String fullAdaptiveAncModeKey = "KEY_FULL_ADAPTIVE_ANC_MODE";
    public final String fullAdaptiveAncPowerSavingModeKey = "KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE";
    public final String fullAdaptiveAncActiveRateKey = "KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE";
    public final String fullAdaptiveAncPassiveRateKey = "KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE";
    public final String fullAdaptiveAncFreezeEngineeringModeKey = "KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE";
    public final String fullAdaptiveAncCoefUpdateTimeKey = "KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME";
    public final String bisScanModeKey = "KEY_BIS_SCAN_MODE";
    public final String bisBroadcastSourceKey = "KEY_BIS_BROADCAST_SOURCE";
    public final String bisPlaySbuGroupKey = "KEY_BIS_PLAY_SBUGROUP";
    public final String broadcastCodeKey = "KEY_BROADCAST_CODE";
    public final String nvkeyRespNvidInfoKey = "KEY_NVKEY_RESP_NVID_INFO";
    public final String nvkeyRespNvidLeftRoleKey = "KEY_NVKEY_RESP_NVID_LEFT_ROLE";
    public final String nvkeyRespNvidIdKey = "KEY_NVKEY_RESP_NVID_ID";
    public final String dspSuspendLeftRoleKey = "KEY_DSP_SUSPEND_LEFT_ROLE";
    public final String dspResumeLeftRoleKey = "KEY_DSP_RESUME_LEFT_ROLE";

    public volatile int ancIndex = 0;
    public volatile int ancMode = 0;
    public volatile boolean leftRole = false;
    public volatile boolean partnerExists = false;
    public volatile boolean multiAiUpdated = false;
    public volatile int multiAiIndex = 0;
    public volatile int aiSetting = 0;
    public boolean sidetoneEnabled = false;
    public boolean ancSyncEnabled = false;
    public byte[] bufferOne = new byte[100];
    public byte[] bufferTwo = new byte[1200];
    public byte[] bufferThree = new byte[100];
    public byte[] bufferFour = new byte[1200];
    public byte adaptiveEqStatus = 0;
    public int agentAdaptiveEqIndex = -1;
    public int autoPlayPauseState = 0;
    public LorvevelAncSettings ancSettings = new LorvevelAncSettings();
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();

    public FlowManager flowManager;
    public ConnectionContext connectionManager;
    public LorvevelDevice agentDevice;
    public String targetAddress;
    public Connection deviceRecord;
    public LorvevelDevice device;
    public Transport transportLink;
    public MmiManager ancControl;
    public HeadsetManager headsetControl;
    public MmiStageManager audioControl;
    public AncManager adaptiveEqControl;

    /**
     * All four managers share the same address, connection record and transport. Each has
     * setStopOnFail(true) and registers this object under logTag3.
     */
    public LorvevelDeviceControlImpl(FlowManager flowManager, ConnectionContext connectionManager) {
        this.flowManager = flowManager;
        this.connectionManager = connectionManager;

        agentDevice = this.connectionManager.getDevice();

        targetAddress = agentDevice.getTargetAddr();
        deviceRecord = this.connectionManager.getConnectionFactory().getConnection(targetAddress);

        device = new LorvevelDevice();
        device.setPreferredProtocol(agentDevice.getPreferredProtocol());

        // BLE and LE Audio both go over BleLink, which also needs the related MAC. Every other
        // protocol falls through to SPP.
        if(agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){
            transportLink = new BleLink(agentDevice.getTargetAddr());
            ((BleLink)(transportLink)).setRelatedMac(agentDevice.getRelatedDeviceMAC());
        }else{
            transportLink = new SppLink(agentDevice.getTargetAddr());
        }

        ancControl = new MmiManager(targetAddress, deviceRecord, transportLink);
        ancControl.forwardListenerResult(logTag3, this);
        ancControl.setStopOnFail(true);

        headsetControl = new HeadsetManager(targetAddress, deviceRecord, transportLink);
        headsetControl.addListener(logTag3, this);
        headsetControl.setStopOnFail(true);

        audioControl = new MmiStageManager(targetAddress, deviceRecord, transportLink);
        audioControl.registerListener(logTag3, this);
        audioControl.setStopOnFail(true);

        adaptiveEqControl = new AncManager(targetAddress, deviceRecord, transportLink);
        adaptiveEqControl.addStageListener(logTag3, this);
        adaptiveEqControl.setStopOnFail(true);

    }

    @Override
    public final void onAncTurnOff(byte status) {
        logger5.d(logTag3, "OnAncTurnOff");
        // Reads the running flow once so the null check and the param lookup see the same object.
        PendingCommand runningFlow = flowManager.runningFlow;
        if (runningFlow == null) {
            logger5.d(logTag3, "state = mRunningFlow is null");
            return;
        }
        // Reports only when the running flow's ANC_PASSTHRU_FILTER param is 0. That param must be
        // present as an Integer, or the unboxing throws. The reply carries the cached ancSettings;
        // the status byte does not go into it.
        if (((Integer) runningFlow.getParams().get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    public final void doGetAdaptiveEqDetectionStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "doGetAdaptiveEqDetectionStatus-begin");
        adaptiveEqControl.getAdaptiveEqDetectionStatus();
        logger5.d(logTag3, "doGetAdaptiveEqDetectionStatus-end");
    }

    /**
     * Validates all fields before sending anything. The first check that fails cancels the command
     * with its own message, in this order: index, mode, power saving mode, freeze mode.
     */
    public final void doSetFullAdaptiveAncStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "doSetFullAdaptiveAncStatus-begin");
        // UI filter ordinal to device filter number 1~4
        int filterIndex = (Integer) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        // Maps UI filter ordinals ANC1..ANC4 to device filters 1..4. A value that matches none of
        // the four ordinals keeps its raw value and is accepted only if it already lies in 1..4.
        if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            filterIndex = 1;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            filterIndex = 2;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            filterIndex = 3;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            filterIndex = 4;
        }
        // These params must be boxed as Byte. An Integer here throws ClassCastException. Active
        // rate, passive rate and coefficient update time are passed on without a range check.
        byte mode = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_MODE");
        byte powerSavingMode = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE");
        byte activeRate = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE");
        byte passiveRate = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE");
        byte freezeEngineeringMode = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE");
        byte coefUpdateTime = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME");
        if (filterIndex <= 4 && filterIndex >= 1) {
            if (mode <= 2 && mode >= 0) {
                if (powerSavingMode <= 2 && powerSavingMode >= 0) {
                    if (freezeEngineeringMode <= 3 && freezeEngineeringMode >= 0) {
                        // UI mode 0/1/2 to device mode 12/10/11
                        int deviceMode = 12;
                        if (mode != 0) {
                            if (mode != 1) {
                                if (mode == 2) {
                                    deviceMode = 11;
                                }
                            } else {
                                deviceMode = 10;
                            }
                        }
                        int syncMode;
                        // Firmware that reports ANC sync mode support gets sync mode 2; older
                        // firmware gets 1.
                        if (flowManager.deviceCapability.isAncSyncModeSupport()) {
                            logger5.d(logTag3, "use new fw, setSyncMode(2)");
                            syncMode = 2;
                        } else {
                            syncMode = 1;
                        }
                        adaptiveEqControl.setFullAdaptiveAncStatus((byte) filterIndex, (byte) deviceMode, (byte) syncMode,
                                powerSavingMode, activeRate, passiveRate, freezeEngineeringMode, coefUpdateTime);
                        logger5.d(logTag3, "doSetFullAdaptiveAncStatus-end");
                        return;
                    }
                    String message = "Unsupported full adaptive ANC freeze engineering mode = " + (int) freezeEngineeringMode;
                    logger5.d(logTag3, "error = doSetFullAdaptiveAncStatus: " + message);
                    sendCancelResult(pendingCommand, message);
                    return;
                }
                // This message calls the power saving field "operation mode".
                String message = "Unsupported full adaptive ANC operation mode = " + (int) powerSavingMode;
                logger5.d(logTag3, "error = doSetFullAdaptiveAncStatus: " + message);
                sendCancelResult(pendingCommand, message);
                return;
            }
            String message = "Unsupported full adaptive ANC mode = " + (int) mode;
            logger5.d(logTag3, "error = doSetFullAdaptiveAncStatus: " + message);
            sendCancelResult(pendingCommand, message);
            return;
        }
        String message = "Unsupported ANC index = " + filterIndex;
        logger5.d(logTag3, "error = doSetFullAdaptiveAncStatus: " + message);
        sendCancelResult(pendingCommand, message);
    }

    @Override
    public final void notifyEarCanalCompensationStatus(byte status, byte filter, byte defaultFilter) {
        logger5.d(logTag3, "notifyEarCanalCompensationStatus");
        PendingCommand runningFlow = flowManager.runningFlow;
        LorvevelBaseMsg msg;
        LorvevelStatusCode code;
        // GET: stores the converted filter values. On/off becomes 1 only when status is 1 and
        // getFilter() equals the converted reported filter; otherwise it is 0.
        if (runningFlow != null && runningFlow.getApiType() == FlowManager.ApiType.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setEarCanalCompensationStatus(status);
            earCanalCompensationInfo.setEarCanalCompensationFilter(convertFilterIndex(filter));
            earCanalCompensationInfo.setDefaultFilter(convertFilterIndex(defaultFilter));
            if (earCanalCompensationInfo.getFilter() == convertFilterIndex(filter) && status == 1) {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(1);
            } else {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(0);
            }
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent(earCanalCompensationInfo);
            code = LorvevelStatusCode.STATUS_SUCCESS;
        } else {
            PendingCommand currentFlow = flowManager.runningFlow;
            // Only GET and SET of ear canal compensation are handled here; any other running flow
            // returns without a result.
            if (currentFlow == null || currentFlow.getApiType() != FlowManager.ApiType.SET_EAR_CANAL_COMPENSATION_STATUS) {
                return;
            }
            earCanalCompensationInfo.setEarCanalCompensationStatus(status);
            earCanalCompensationInfo.setEarCanalCompensationFilter(convertFilterIndex(filter));
            earCanalCompensationInfo.setDefaultFilter(convertFilterIndex(defaultFilter));
            // SET fails only when compensation is marked on but the device reports status other
            // than 1. Otherwise no result is sent yet: the device gets the raw filter byte if
            // compensation is on, else the default filter, and the reply to that request completes
            // the flow.
            if (earCanalCompensationInfo.getEarCanalCompensationOnOff() != 1 || status == 1) {
                if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) {
                    adaptiveEqControl.setAncFilter(filter);
                    return;
                }
                adaptiveEqControl.setAncFilter(defaultFilter);
                return;
            }
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent("Please do ear canal testing first.");
            code = LorvevelStatusCode.STATUS_FAIL;
        }
        updateResult(code, msg);
    }

    public final void doGetAdaptiveEqInfo(PendingCommand pendingCommand) {
        logger5.d(logTag3, "doGetAdaptiveEqInfo-begin");
        logger5.d(logTag3, "mIsPartnerExisting = " + partnerExists);
        // Stores the partner flag used for this request in the command params, so later handling
        // sees the same value even if partnerExists changes meanwhile.
        pendingCommand.getParams().put("PARTNER_EXIST", partnerExists);
        adaptiveEqControl.getAdaptiveEqInfo(partnerExists);
        logger5.d(logTag3, "doGetAdaptiveEqInfo-end");
    }

    public final void doSetGameChatMixRatio(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doSetGameChatMixRatio-begin");
        int ratio = (Integer) pendingCommand.getParams().get("KEY_GAME_CHAT_MIX_RATIO");
        // Accepts 0..20 inclusive. For example, 21 or -1 cancels the command.
        if (ratio <= 20 && ratio >= 0) {
            headsetControl.setGameChatMixRatio(ratio);
            logger5.d(logTag3, "function = doSetGameChatMixRatio-end");
            return;
        }
        String message = String.format("SetGameChatMixRatio: invalid value = %d.", Integer.valueOf(ratio));
        logger5.d(logTag3, "error = " + message);
        sendCancelResult(pendingCommand, message);
    }

    @Override
    public final void notifyLeAudioBisReset(TargetRole role, byte status) {
        if (flowManager.runningFlow == null) {
            logger5.d(logTag3, "state = mRunningFlow is null");
            return;
        }
        // A partner success is ignored; the result is sent on any failure or on the agent's
        // success. With both roles reset, a partner failure ends the flow and the agent's reply is
        // not waited for.
        if (status != 0 || role == TargetRole.AGENT) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_RESET);
            msg.setMsgContent(status == 0);
            updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    public final void doGetAdaptiveEqOutOfEarDetectionStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "doGetAdaptiveEqOutOfEarDetectionStatus-begin");
        adaptiveEqControl.getAdaptiveEqOutOfEarDetectionStatus();
        logger5.d(logTag3, "doGetAdaptiveEqOutOfEarDetectionStatus-end");
    }

    public final void doSetGameMicVolume(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doSetGameMicVolume-begin");
        int volume = (Integer) pendingCommand.getParams().get("KEY_GAME_MIC_VOLUME");
        // Accepts 0..100 inclusive; anything else cancels the command.
        if (volume <= 100 && volume >= 0) {
            headsetControl.setGameMicVolume(volume);
            logger5.d(logTag3, "function = doSetGameMicVolume-end");
            return;
        }
        String message = String.format("SetGameMicVolume: invalid value = %d.", Integer.valueOf(volume));
        logger5.d(logTag3, "error = " + message);
        sendCancelResult(pendingCommand, message);
    }

    @Override
    public final void notifySidetoneLevel(short level) {
        logger5.d(logTag3, "function = notifySidetoneLevel");
        // The enabled flag is the cached sidetoneEnabled field; only the level comes from this
        // notification.
        LorvevelSidetoneInfo info = new LorvevelSidetoneInfo(sidetoneEnabled, level);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        msg.setMsgContent(info);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doGetAdaptiveEqSuspendUpdateStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "doGetAdaptiveEqSuspendUpdateStatus-begin");
        adaptiveEqControl.getAdaptiveEqSuspendUpdateStatus();
        logger5.d(logTag3, "doGetAdaptiveEqSuspendUpdateStatus-end");
    }

    public final void doSetGestureStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doSetGestureStatus-begin");
        // The list must hold LorvevelGestureSettings; the cast is unchecked, so a wrong element type
        // fails only when an element is read.
        List<LorvevelGestureSettings> gestureList = (List<LorvevelGestureSettings>) pendingCommand.getParams().get("GESTURELIST");
        logger5.d(logTag3, "variable = From API: gesture info: " + formatGestures(convertGestureSettings(gestureList)));
        logger5.d(logTag3, "variable = Got Before: gesture info: " + formatGestures(GestureStore.getCurrentGestures()));
        // The pending set is replaced before the partner check, so a cancelled request still
        // leaves its converted list in GestureStore.
        GestureStore.setGesturesToSet(convertGestureSettings(gestureList));
        // Without a partner, the request is refused when checkGestureParity rejects the pending
        // list.
        if (!partnerExists && !checkGestureParity(GestureStore.getGesturesToSet())) {
            logger5.d(logTag3, "error = SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
            sendCancelResult(pendingCommand, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }
        // keep the current gestures that the request does not change
        for (int i = 0; i < GestureStore.getCurrentGestures().size(); i++) {
            boolean notInRequest = true;
            for (int j = 0; j < gestureList.size(); j++) {
                if (gestureList.get(j).getGestureId() == ((GestureInfo) GestureStore.getCurrentGestures().get(i)).getGestureId()) {
                    notInRequest = false;
                    break;
                }
            }
            if (notInRequest) {
                GestureStore.addGestureToSet((GestureInfo) GestureStore.getCurrentGestures().get(i));
            }
        }
        logger5.d(logTag3, "variable = To set after Combined: gesture info: " + formatGestures(GestureStore.getGesturesToSet()));
        logger5.d(logTag3, "variable = mIsPartnerExisting: " + partnerExists);
        audioControl.setGestureStatus(true, partnerExists);
        logger5.d(logTag3, "function = doSetGestureStatus-end");
    }

    @Override
    public void onStatusReported(boolean enabled, int value) {}

    public final void doGetAdvancedPassthroughStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doGetAdvancedPassthroughStatus-begin");
        headsetControl.getAdvancedPassthroughStatus();
        logger5.d(logTag3, "function = doGetAdvancedPassthroughStatus-end");
    }

    public final void doSetLeAudioBroadcastCode(PendingCommand pendingCommand) {
        logger5.d(logTag3, "doSetLeAudioBroadcastCode-begin");
        byte[] broadcastCode = (byte[]) pendingCommand.getParams().get("KEY_BROADCAST_CODE");
        // The code goes to both earbuds only when a partner is connected; otherwise only the agent
        // gets it.
        TargetRole role = flowManager.isPartnerConnected() ? TargetRole.BOTH : TargetRole.AGENT;
        audioControl.setLeAudioBroadcastCode(role, broadcastCode);
        logger5.d(logTag3, "doSetLeAudioBroadcastCode-end");
    }

    public final void doGetAncSettings(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doGetAncSettings-begin");
        // ANC status is requested before ANC settings, and both requests are queued by this call.
        ancControl.requestAncStatus();
        ancControl.requestAncSettings();
        logger5.d(logTag3, "function = doGetAncSettings-end");
    }

    public final void doSetMultiAiStatus(PendingCommand pendingCommand) {
        logger5.d(logTag3, "function = doSetMultiAiStatus-begin");
        multiAiIndex = (Integer) pendingCommand.getParams().get("MULTIAI");
        logger5.d(logTag3, "variable = Ai index: " + multiAiIndex);
        // Only earbuds need a partner for multi-AI; other device types send even when
        // partnerExists is false.
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            sendCancelResult(pendingCommand, "Partner is not found.");
            logger5.d(logTag3, "error = doSetMultiAiStatus: " + "Partner is not found.");
        } else {
            // Cleared before sending so that a later true value can only come from this request's
            // reply.
            multiAiUpdated = false;
            ancControl.setMultiAi((byte) multiAiIndex, partnerExists);
        }
        logger5.d(logTag3, "function = doSetMultiAiStatus-end");
    }

    @Override
    public final void notifyFullAdaptiveAncStatus(byte result, FullAdaptiveAncStatus ancStatus) {
        logger5.d(logTag3, "notifyFullAdaptiveAncStatus");
        PendingCommand runningFlow = flowManager.runningFlow;
        // Serves both GET and SET of full adaptive ANC status. A nonzero result reports FAIL with
        // a message that has no content.
        if (runningFlow != null
                && (runningFlow.getApiType() == FlowManager.ApiType.GET_FULL_ADAPTIVE_ANC_STATUS
                || flowManager.runningFlow.getApiType() == FlowManager.ApiType.SET_FULL_ADAPTIVE_ANC_STATUS)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS);
            LorvevelStatusCode code;
            if (result == 0) {
                // device mode 10/11/12 back to UI mode 1/2/0
                byte mode = ancStatus.getMode();
                // Device modes other than 10, 11 or 12 are passed to the caller unchanged.
                switch (mode) {
                    case 10:
                        mode = 1;
                        break;
                    case 11:
                        mode = 2;
                        break;
                    case 12:
                        mode = 0;
                        break;
                    default:
                        break;
                }
                msg.setMsgContent(new LorvevelFullAdaptiveAncInfo(mode, ancStatus.getPowerSavingMode(), ancStatus.getActiveRate(),
                        ancStatus.getPassiveRate(), ancStatus.getFreezeEngineeringMode(), ancStatus.getCoefUpdateTime()));
                code = LorvevelStatusCode.STATUS_SUCCESS;
            } else {
                code = LorvevelStatusCode.STATUS_FAIL;
            }
            updateResult(code, msg);
        }
    }

    public final void doGetAudioFeatureCapability(PendingCommand pendingCommand) {
        logger5.d(logTag3, "doGetAudioFeatureCapability-begin");
        // Only queues the init stage; the capability result comes back through the stage listener.
        audioControl.enqueueInitStage();
        logger5.d(logTag3, "doGetAudioFeatureCapability-end");
    }
}
