/*
 * Drives one earbud pair or headset through four message managers that share a single transport: a
 * BLE link for the BLE and LE Audio protocols, and an SPP link for any other protocol. A request
 * goes from a public getter or setter into flowManager, comes back out through dispatch to a doXxx
 * method that queues stages, and finishes in a listener callback that builds a message and hands
 * it to updateResult. updateResult delivers the message on a new thread and lets flowManager start
 * the next flow. Notifications the device sends on its own take the separate updateGlobalResult
 * path and are marked as pushes. Several fields carry state from one callback to the next: the ANC
 * settings, the ear canal info, the gesture lists in StatusRecord, partner presence and the
 * agent's side. The order in which callbacks arrive therefore shapes the replies.
 */
package app.control;

import android.media.MediaPlayer;

import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import lorvevel.data.AncStatus;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncPerformanceInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;
import host.Connection;
import lorvevel.mmi.MmiStageManager;
import gesture.GestureInfo;
import app.registry.StatusRecord;
import app.listener.MmiManager;
import app.mmi.DeviceNameCommand;
import app.mmi.FindMeCommand;
import app.mmi.RelayDeviceNameCommand;
import app.mmi.WriteFullKeyStage;
import lorvevel.data.AncEventData;
import anclib.AncUserTriggerLib;
import lorvevel.data.EnvironmentDetectionData;
import app.role.Role;
import util.ByteUtils;
import link.BleLink;
import link.SppLink;
import link.Transport;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Front end for one device: each doXxx call sends a request through one of four managers, and the
 * matching listener callback reports the result through updateResult against
 * flowManager.runningFlow. A callback that arrives with no running flow, or for another API type,
 * is dropped.
 *
 * Device control implementation for AB158x devices.
 * Implements LorvevelDeviceControl interface to provide APIs for device operations.
 *
 * Runs queued device commands and turns the manager callbacks into results for the running flow.
 * Most callbacks drop their notification when no flow is running.
 *
 * Client-facing device control for one device. The public set and scan methods only pack their
 * arguments into a PendingCommand and queue it on flowManager. dispatch later runs each queued
 * command by its flow type. The param map keys are the only link between the two halves, so a key
 * renamed on one side must be renamed on the other.
 *
 * Control for one device. Each request is wrapped in a PendingCommand and queued on flowManager.
 * Device notifications arrive through the listener interfaces and are matched to
 * flowManager.runningFlow, the flow that is currently executing, to decide which result they
 * complete.
 *
 * Device control for the AB158x family. Requests are queued as flows on flowManager, and each
 * notify callback answers the flow that is currently running. Several callbacks hold back their
 * reply until both the agent and the partner have answered.
 */
public class LorvevelDeviceControlImpl extends SdkBaseControl implements LorvevelDeviceControl, app.listener.MmiListener, mmi.MmiListener, lorvevel.mmi.MmiListener, AncListener {

    /**
     * Written by onAncState on every call, and by onAncTurnOn when none of the restore, update or
     * ear canal flows is running. It keeps only the last byte the device reported.
     */
    public volatile byte ancTurnOnValue;

    /**
     * Prefixes every log line. It is also the key under which the constructor registers this
     * object as a listener with each of the four managers.
     */
    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Player for the sealing test music. playAudioFile creates it and stopSealingMusic releases
     * it, each on a worker thread and each holding mediaPlayerLock.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Every create, stop and release of mediaPlayer happens inside a block on this lock, so a play
     * and a stop started close together run one after the other instead of overlapping.
     */
    private final Object mediaPlayerLock = new Object();

    /**
     * Names of the parameter map keys. The set and do methods below write the same text as string
     * literals, so a key's text must match in the queuing method and in the method that reads it
     * back when the flow runs.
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
    /**
     * doSetAncSettings reads this flag. When it is true, an NV read is queued before the filter
     * and gain stages and an NV write after them, and the reply then comes from the write's
     * success.
     */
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
    /**
     * getAdaptiveEqInfo, doGetAdaptiveEqInfo and doGetFullAdaptiveAncPerformance store a Boolean
     * under this key. onAdaptiveEqIndex and onFullAdaptiveAncPerformanceData unbox it, so it must
     * be present in the running flow when those callbacks fire.
     */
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
    /**
     * The exact text, spelling included, is what playLeAudioBisSubGroup stores and what
     * doPlayLeAudioBisSubGroup and onDeviceSelected look up. Changing it in one place alone breaks
     * the other lookups.
     */
    public final String bisPlaySbuGroupKey = "KEY_BIS_PLAY_SBUGROUP";
    public final String broadcastCodeKey = "KEY_BROADCAST_CODE";
    public final String nvkeyRespNvidInfoKey = "KEY_NVKEY_RESP_NVID_INFO";
    public final String nvkeyRespNvidLeftRoleKey = "KEY_NVKEY_RESP_NVID_LEFT_ROLE";
    public final String nvkeyRespNvidIdKey = "KEY_NVKEY_RESP_NVID_ID";
    public final String dspSuspendLeftRoleKey = "KEY_DSP_SUSPEND_LEFT_ROLE";
    public final String dspResumeLeftRoleKey = "KEY_DSP_RESUME_LEFT_ROLE";

    // Find My Buds state
    public volatile int ancIndex = 0;
    /**
     * ancIndex and ancMode hold the channel and behavior of the last find-me request the device
     * confirmed. OnRespSuccess writes them, and doGetFindMyBuds reports them without asking the
     * device, so both read 0 until a find-me set succeeds.
     */
    public volatile int ancMode = 0;
    /**
     * Only onAgentIsRight writes this, from its isLeft argument. Many callbacks use it to place
     * agent and partner values into left and right slots. Request routing compares a request's
     * left flag with it: when the two differ the agent is addressed, and when they are equal the
     * partner is.
     */
    public volatile boolean leftRole = false;
    /**
     * This decides the TWS roles set on the device handles and which device-name response gets
     * reported.
     * Updated from each TWS_STATUS push. Adaptive EQ setters cancel when it is false.
     */
    public volatile boolean partnerExists = false;
    /**
     * Cleared when a multi-AI set starts and set when the partner's NV reload succeeds. onReloadNv
     * accepts the agent's reload as the final answer only once this is true, when a partner
     * exists.
     */
    public volatile boolean partnerReloaded;
    public volatile boolean multiAiUpdated = false;
    /**
     * Index from the last multi-AI set request. onReloadNv echoes it as the result once the
     * reloads succeed. It is kept even when the request is then cancelled.
     */
    public volatile int multiAiIndex = 0;
    /**
     * The agent's AI index from onGetVaIndex. It is kept so that the partner's later report can be
     * compared with it before replying.
     */
    public volatile int aiSetting = 0;
    /**
     * Last on/off state from onSidetoneState. onSidetoneLevel pairs it with the level, so a reply
     * shows whatever state arrived last before the level.
     */
    public boolean sidetoneEnabled = false;
    /**
     * Captured from the ANC manager's handleUserTrigger when stopAncUserTrigger is called, before
     * the stop flow is queued. doStopAncUserTrigger reads it later, when that flow runs.
     */
    public boolean ancUserTriggerActive;
    public boolean ancSyncEnabled = false;
    /**
     * bufferOne and bufferTwo hold the agent's 100-byte coefficient block for the selected filter
     * and its 1200-byte response data. bufferThree and bufferFour hold the same for the partner.
     * onFullAdaptiveAncPerformanceData fills them over three packets per role.
     */
    public byte[] bufferOne = new byte[100];
    public byte[] bufferTwo = new byte[1200];
    public byte[] bufferThree = new byte[100];
    public byte[] bufferFour = new byte[1200];
    /**
     * Status byte from the last successful onAdaptiveEqStatus. Any value other than 1 is logged as
     * a warning.
     */
    public byte adaptiveEqStatus = 0;
    /**
     * Stays -1 until the agent reports. onAdaptiveEqIndex stores the agent's index here so that
     * the partner's later report can be paired with it in one reply.
     */
    public int agentAdaptiveEqIndex = -1;
    public int partnerAdaptiveEqIndex;
    /**
     * Holds the scan mode of the last broadcast scan request. onDeviceLevel echoes it back as the
     * scan result.
     */
    public int autoPlayPauseState = 0;
    /**
     * Working ANC state shared by the ANC callbacks and setters. onAncStatus, onGetPassThruGain,
     * applyAncFilter and others write its filter, gains and mode, and this same object is placed
     * in ANC_STATUS replies.
     */
    public LorvevelAncSettings ancSettings = new LorvevelAncSettings();
    /**
     * Filled in across several callbacks during an ear canal flow. doGetEarCanalCompensationStatus
     * replaces it with a fresh object, while the set flow keeps and updates the existing one.
     */
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();

    /**
     * Owns the queue. It holds runningFlow, the lock used by updateResult, the partner, FOTA and
     * side flags, and the feature capabilities read by the ANC setters.
     */
    public SdkManager flowManager;
    public DeviceConnector connectionManager;
    /**
     * The connected device taken from connectionManager. It stands for the agent, and its fields
     * collect the agent's MAC, role, channel, firmware text, vendor ids and battery level.
     */
    public LorvevelDevice agentDevice;
    public String targetAddress;
    public Connection deviceRecord;
    /**
     * A separate record for the partner. Partner-side callbacks fill it, and device info and
     * battery replies list it after the agent.
     */
    public LorvevelDevice device;
    public Transport transportLink;
    /**
     * Carries ANC status and settings, multi-AI, device name, find-me, battery, sealing, smart
     * switch, TWS and custom command requests, plus the NV write of the ANC settings.
     */
    public MmiManager ancControl;
    /**
     * Carries game mic and chat mix, sidetone, touch, share mode, auto power-off, auto play-pause,
     * advanced passthrough and the ANC NV read.
     */
    public mmi.MmiManager ancController;
    /**
     * Carries gesture, LE Audio broadcast, NV key, DSP suspend and resume, firmware role and
     * feature capability requests.
     */
    public MmiStageManager audioControl;
    /**
     * Carries adaptive EQ, full adaptive ANC, ear canal, environment detection, wind and ANC user
     * trigger requests. getGameMicManager also returns it.
     */
    public AncManager adaptiveEqControl;


    /**
     * All four managers share the same address, connection record and transport. Each has
     * setStopOnFail(true) and registers this object under logTag.
     */
    public LorvevelDeviceControlImpl(SdkManager flowManager, DeviceConnector connectionManager) {
        this.flowManager = flowManager;
        this.connectionManager = connectionManager;

        // The device must already be set on connectionManager. Its target address keys the
        // connection record and all four managers.
        agentDevice = this.connectionManager.getDevice();

        targetAddress = agentDevice.getTargetAddr();
        deviceRecord = this.connectionManager.getConnectionFactory().getConnection(targetAddress);

        // A new device object stands for the partner. It takes the agent's preferred protocol so
        // that both records agree.
        device = new LorvevelDevice();
        device.setPreferredProtocol(agentDevice.getPreferredProtocol());

        // BLE and LE Audio share the BLE link, which also needs the related device MAC. Every
        // other protocol goes through SPP.
        if(agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){
            transportLink = new BleLink(agentDevice.getTargetAddr());
            ((BleLink)(transportLink)).setRelatedMac(agentDevice.getRelatedDeviceMAC());
        }else{
            transportLink = new SppLink(agentDevice.getTargetAddr());
        }

        ancControl = new MmiManager(targetAddress, deviceRecord, transportLink);
        ancControl.forwardListenerResult(logTag, this);
        ancControl.setStopOnFail(true);

        ancController = new mmi.MmiManager(targetAddress, deviceRecord, transportLink);
        ancController.addListener(logTag, this);
        ancController.setStopOnFail(true);

        audioControl = new MmiStageManager(targetAddress, deviceRecord, transportLink);
        audioControl.registerListener(logTag, this);
        audioControl.setStopOnFail(true);

        adaptiveEqControl = new AncManager(targetAddress, deviceRecord, transportLink);
        adaptiveEqControl.addStageListener(logTag, this);
        adaptiveEqControl.setStopOnFail(true);

    }

    /**
     * Completes an ANC set whose requested UI filter index is 0, replying with the shared
     * ancSettings. Other filter indexes are answered by onSetAncPassThruGain or by the NV write
     * success in OnRespSuccess. The params lookup is unboxed, so a running flow without
     * ANC_PASSTHRU_FILTER throws here; only SET_ANC_SETTINGS flows store that key.
     */
    @Override
    public final void onAncTurnOff(byte status) {
        logger.d(logTag, "OnAncTurnOff");
        PendingCommand runningFlow = flowManager.runningFlow;
        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (((Integer) runningFlow.getParams().get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Only sends the query. onAdaptiveEqDetectionStatus builds the reply when the device answers.
     */
    public final void doGetAdaptiveEqDetectionStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "doGetAdaptiveEqDetectionStatus-begin");
        adaptiveEqControl.getAdaptiveEqDetectionStatus();
        logger.d(logTag, "doGetAdaptiveEqDetectionStatus-end");
    }

    /**
     * Converts the queued full adaptive ANC settings and validates them, then sends them. Each
     * failed check cancels the flow with a message naming the bad value. The checks run in the
     * order index, mode, power saving mode, freeze mode, so only the first bad value is reported.
     * Active rate, passive rate and coefficient update time are passed through without checks.
     * onFullAdaptiveAncStatus replies.
     */
    public final void doSetFullAdaptiveAncStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "doSetFullAdaptiveAncStatus-begin");
        // UI filter ordinal to device filter number 1~4
        int filterIndex = (Integer) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            filterIndex = 1;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            filterIndex = 2;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            filterIndex = 3;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            filterIndex = 4;
        }
        // These casts unbox Byte objects, so each value must have been stored in the params as a
        // Byte. A value boxed as another type throws ClassCastException here.
        byte mode = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_MODE");
        byte powerSavingMode = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE");
        byte activeRate = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE");
        byte passiveRate = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE");
        byte freezeEngineeringMode = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE");
        byte coefUpdateTime = (Byte) pendingCommand.getParams().get("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME");
        // Example: a UI index equal to ANC3.ordinal() becomes 3 and passes. A value matching none
        // of the four ordinals is left unchanged and passes only if it already lies between 1 and
        // 4.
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
                        // Firmware that reports ANC sync mode support gets sync mode 2, and other
                        // firmware gets 1. featureCapabilities, which onRawData fills, must be
                        // non-null by the time this runs.
                        if (flowManager.featureCapabilities.isAncSyncModeSupport()) {
                            logger.d(logTag, "use new fw, setSyncMode(2)");
                            syncMode = 2;
                        } else {
                            syncMode = 1;
                        }
                        adaptiveEqControl.setFullAdaptiveAncStatus((byte) filterIndex, (byte) deviceMode, (byte) syncMode,
                                powerSavingMode, activeRate, passiveRate, freezeEngineeringMode, coefUpdateTime);
                        logger.d(logTag, "doSetFullAdaptiveAncStatus-end");
                        return;
                    }
                    String message = "Unsupported full adaptive ANC freeze engineering mode = " + freezeEngineeringMode;
                    logger.d(logTag, "error = doSetFullAdaptiveAncStatus: " + message);
                    sendCancelResult(pendingCommand, message);
                    return;
                }
                String message = "Unsupported full adaptive ANC operation mode = " + powerSavingMode;
                logger.d(logTag, "error = doSetFullAdaptiveAncStatus: " + message);
                sendCancelResult(pendingCommand, message);
                return;
            }
            String message = "Unsupported full adaptive ANC mode = " + mode;
            logger.d(logTag, "error = doSetFullAdaptiveAncStatus: " + message);
            sendCancelResult(pendingCommand, message);
            return;
        }
        String message = "Unsupported ANC index = " + filterIndex;
        logger.d(logTag, "error = doSetFullAdaptiveAncStatus: " + message);
        sendCancelResult(pendingCommand, message);
    }

    /**
     * Serves both ear canal flows. For a get, it converts the status and both filters to UI
     * indexes, derives the on/off flag and reports the result. For a set, it stores the values and
     * sends the compensation filter or the default filter to the device, leaving the reply to
     * onAncTurnOn. The set fails here only when compensation is requested on but the status is not
     * 1.
     */
    @Override
    public final void onTripleStatus(byte status, byte filter, byte defaultFilter) {
        logger.d(logTag, "notifyEarCanalCompensationStatus");
        PendingCommand runningFlow = flowManager.runningFlow;
        LorvevelBaseMsg msg;
        LorvevelStatusCode code;
        if (runningFlow != null && runningFlow.getCallback() == SdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setEarCanalCompensationStatus(status);
            earCanalCompensationInfo.setEarCanalCompensationFilter(convertFilterIndex(filter));
            earCanalCompensationInfo.setDefaultFilter(convertFilterIndex(defaultFilter));
            // getFilter was set earlier in this get flow by onAncStatus or onAncStatusWithMode.
            // The flag is therefore 1 only when the active filter equals the compensation filter
            // and the status is 1. Example: raw filter 9 maps to PassThrough1's ordinal, so an
            // active filter at that ordinal with status 1 gives on/off 1.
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
            if (currentFlow == null || currentFlow.getCallback() != SdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS) {
                return;
            }
            earCanalCompensationInfo.setEarCanalCompensationStatus(status);
            earCanalCompensationInfo.setEarCanalCompensationFilter(convertFilterIndex(filter));
            earCanalCompensationInfo.setDefaultFilter(convertFilterIndex(defaultFilter));
            // The on/off flag here is the one doSetEarCanalCompensationStatus copied from the
            // request. Flag 1 with status 1 sends the raw compensation filter. A flag other than 1
            // sends the raw default filter. Flag 1 with any other status falls through to the
            // failure below.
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

    /**
     * Stores the partner flag in the flow's params just before asking. onAdaptiveEqIndex then
     * decides whether to wait for the partner using the value at send time. This replaces the
     * value getAdaptiveEqInfo stored when the request was queued.
     */
    public final void doGetAdaptiveEqInfo(PendingCommand pendingCommand) {
        logger.d(logTag, "doGetAdaptiveEqInfo-begin");
        logger.d(logTag, "mIsPartnerExisting = " + partnerExists);
        pendingCommand.getParams().put("PARTNER_EXIST", partnerExists);
        adaptiveEqControl.getAdaptiveEqInfo(partnerExists);
        logger.d(logTag, "doGetAdaptiveEqInfo-end");
    }

    /**
     * Accepts ratios from 0 to 20 inclusive. A value such as 21 or -1 cancels the flow without
     * contacting the device. onGameChatMixRatio reports the result of an accepted set.
     */
    public final void doSetGameChatMixRatio(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doSetGameChatMixRatio-begin");
        int ratio = (Integer) pendingCommand.getParams().get("KEY_GAME_CHAT_MIX_RATIO");
        if (ratio <= 20 && ratio >= 0) {
            ancController.setGameChatMixRatio(ratio);
            logger.d(logTag, "function = doSetGameChatMixRatio-end");
            return;
        }
        String message = String.format("SetGameChatMixRatio: invalid value = %d.", ratio);
        logger.d(logTag, "error = " + message);
        sendCancelResult(pendingCommand, message);
    }

    /**
     * Answers a BIS reset. A success counts only when it comes from the agent, so when both roles
     * are reset the partner's success is ignored. A failure from either role ends the flow with
     * false as content.
     */
    @Override
    public final void onDeviceStatus(Role role, byte status) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (status != 0 || role == Role.AGENT) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_RESET);
            msg.setMsgContent(status == 0);
            updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    public final void doGetAdaptiveEqOutOfEarDetectionStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-begin");
        adaptiveEqControl.getAdaptiveEqOutOfEarDetectionStatus();
        logger.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-end");
    }

    /**
     * Accepts volumes from 0 to 100 inclusive; any other value cancels the flow. onGameMicVolume
     * reports the result.
     */
    public final void doSetGameMicVolume(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doSetGameMicVolume-begin");
        int volume = (Integer) pendingCommand.getParams().get("KEY_GAME_MIC_VOLUME");
        if (volume <= 100 && volume >= 0) {
            ancController.setGameMicVolume(volume);
            logger.d(logTag, "function = doSetGameMicVolume-end");
            return;
        }
        String message = String.format("SetGameMicVolume: invalid value = %d.", volume);
        logger.d(logTag, "error = " + message);
        sendCancelResult(pendingCommand, message);
    }

    /**
     * Reports sidetone status from the level and the stored on/off flag. It does not check for a
     * running flow; updateResult skips the delivery when no flow is running but still calls
     * runNextFlow.
     */
    @Override
    public final void onSidetoneLevel(short level) {
        logger.d(logTag, "function = notifySidetoneLevel");
        LorvevelSidetoneInfo info = new LorvevelSidetoneInfo(sidetoneEnabled, level);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        msg.setMsgContent(info);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doGetAdaptiveEqSuspendUpdateStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-begin");
        adaptiveEqControl.getAdaptiveEqSuspendUpdateStatus();
        logger.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-end");
    }

    /**
     * Builds the full gesture map to write: the requested entries plus every pending entry whose
     * gesture id the request does not mention. StatusRecord's pending list holds the current map
     * and its completed list holds the map being written. Once the write succeeds, onReloadNv
     * copies completed into pending.
     */
    public final void doSetGestureStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doSetGestureStatus-begin");
        // The list must hold LorvevelGestureSettings; the cast is unchecked, so a wrong element type
        // fails only when an element is read.
        List<LorvevelGestureSettings> gestureList = (List<LorvevelGestureSettings>) pendingCommand.getParams().get("GESTURELIST");
        logger.d(logTag, "variable = From API: gesture info: " + formatGestures(convertGestureSettings(gestureList)));
        logger.d(logTag, "variable = Got Before: gesture info: " + formatGestures(StatusRecord.getPending()));
        // The pending set is replaced before the partner check, so a cancelled request still
        // leaves its converted list in StatusRecord.
        StatusRecord.setCompleted(convertGestureSettings(gestureList));
        // Without a partner, every requested id must pass checkGestureParity: all even when
        // leftRole is true, all odd when it is false. Any other id would need the partner, so the
        // request is cancelled.
        if (!partnerExists && !checkGestureParity(StatusRecord.getCompleted())) {
            logger.d(logTag, "error = SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
            sendCancelResult(pendingCommand, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }
        // keep the current gestures that the request does not change
        for (int i = 0; i < StatusRecord.getPending().size(); i++) {
            boolean notInRequest = true;
            for (int j = 0; j < gestureList.size(); j++) {
                if (gestureList.get(j).getGestureId() == ((GestureInfo) StatusRecord.getPending().get(i)).getGestureId()) {
                    notInRequest = false;
                    break;
                }
            }
            // Example: pending <1,5> <2,7> and a request for <1,9> give a completed list of <1,9>
            // <2,7>; gesture 2 is kept from the current map.
            if (notInRequest) {
                StatusRecord.addCompleted((GestureInfo) StatusRecord.getPending().get(i));
            }
        }
        logger.d(logTag, "variable = To set after Combined: gesture info: " + formatGestures(StatusRecord.getCompleted()));
        logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExists);
        audioControl.setGestureStatus(true, partnerExists);
        logger.d(logTag, "function = doSetGestureStatus-end");
    }

    @Override
    public void onRhoDone(boolean enabled, int value) {}

    public final void doGetAdvancedPassthroughStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetAdvancedPassthroughStatus-begin");
        ancController.getAdvancedPassthroughStatus();
        logger.d(logTag, "function = doGetAdvancedPassthroughStatus-end");
    }

    /**
     * Sends the code to both roles when flowManager reports a connected partner, and otherwise to
     * the agent only. onDeviceUpdate replies with the same code array taken from the params.
     */
    public final void doSetLeAudioBroadcastCode(PendingCommand pendingCommand) {
        logger.d(logTag, "doSetLeAudioBroadcastCode-begin");
        byte[] broadcastCode = (byte[]) pendingCommand.getParams().get("KEY_BROADCAST_CODE");
        Role role = flowManager.isPartnerConnected() ? Role.BOTH : Role.AGENT;
        audioControl.setLeAudioBroadcastCode(role, broadcastCode);
        logger.d(logTag, "doSetLeAudioBroadcastCode-end");
    }

    /**
     * Queues the status request before the settings request. onAncStatus and onAncStatusWithMode
     * store the filter and gain, and onGetPassThruGain builds the reply from whatever filter was
     * stored before it arrived.
     */
    public final void doGetAncSettings(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetAncSettings-begin");
        ancControl.requestAncStatus();
        ancControl.requestAncSettings();
        logger.d(logTag, "function = doGetAncSettings-end");
    }

    /**
     * Earbuds without a partner are cancelled. Otherwise the reload flags are cleared before
     * sending, so that onReloadNv counts only reloads caused by this request.
     */
    public final void doSetMultiAiStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doSetMultiAiStatus-begin");
        multiAiIndex = (Integer) pendingCommand.getParams().get("MULTIAI");
        logger.d(logTag, "variable = Ai index: " + multiAiIndex);
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            sendCancelResult(pendingCommand, "Partner is not found.");
            logger.d(logTag, "error = doSetMultiAiStatus: " + "Partner is not found.");
        } else {
            multiAiUpdated = false;
            partnerReloaded = false;
            ancControl.setMultiAi((byte) multiAiIndex, partnerExists);
        }
        logger.d(logTag, "function = doSetMultiAiStatus-end");
    }

    /**
     * Answers both the get and the set of full adaptive ANC and ignores every other flow. On
     * success the device mode is mapped back: 10 to 1, 11 to 2, 12 to 0, and any other value
     * passes through unchanged. On failure the message carries no content.
     */
    @Override
    public final void onFullAdaptiveAncStatus(byte result, AncStatus ancStatus) {
        logger.d(logTag, "notifyFullAdaptiveAncStatus");
        PendingCommand runningFlow = flowManager.runningFlow;
        if (runningFlow != null
                && (runningFlow.getCallback() == SdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_STATUS
                || flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.SET_FULL_ADAPTIVE_ANC_STATUS)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS);
            LorvevelStatusCode code;
            if (result == 0) {
                // device mode 10/11/12 back to UI mode 1/2/0
                byte mode = ancStatus.getMode();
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

    /**
     * onRawData completes this flow and stores the capabilities on flowManager, where the ANC
     * setters read them.
     */
    public final void doGetAudioFeatureCapability(PendingCommand pendingCommand) {
        logger.d(logTag, "doGetAudioFeatureCapability-begin");
        audioControl.enqueueInitStage();
        logger.d(logTag, "doGetAudioFeatureCapability-end");
    }

    /**
     * Routes the write by comparing the info's left flag with leftRole: differing flags address
     * the agent and equal flags the partner. Example: info for the left side while leftRole is
     * false goes to the agent. onDataReceived reports the outcome.
     */
    public final void doSetNvkey(PendingCommand cmd) {
        logger.d(logTag, "doSetNvkey-begin");
        Map<String, Object> mParams = cmd.getParams();
        LorvevelNvkeyInfo mNvkeyRespNvidInfo = (LorvevelNvkeyInfo) mParams.get("KEY_NVKEY_RESP_NVID_INFO");
        boolean isAgent = mNvkeyRespNvidInfo.getIsLeftRole() != leftRole;
        int mId = mNvkeyRespNvidInfo.getNvkeyId();
        byte[] mPayload = mNvkeyRespNvidInfo.getPayload();
        audioControl.enqueueShortPacket(isAgent ? Role.AGENT : Role.PARTNER, mId, mPayload);
        logger.d(logTag, "doSetNvkey-end");
    }

    public final void doGetAutoPlayPauseStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-begin");
        ancController.enqueueQueryStage();
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-end");
    }

    /**
     * Sends the gain in hundredths, truncated toward zero: 1.25 becomes 125 and 0.999 becomes 99.
     * The double is narrowed to int and then to short, so 327.68 gives 32768, which wraps to
     * -32768.
     */
    public final void doSetPureAncGain(PendingCommand cmd) {
        logger.d(logTag, "function = doSetPureAncGain-begin");
        Map<String, Object> params = cmd.getParams();
        double passthruGain = ((double) params.get("ANC_PASSTHRU_GAIN"));
        int syncMode = (int) params.get("ANC_SYNC_MODE");
        byte pairBidirCtrlMode = -1;

        // pairBidirCtrlMode already starts at -1, so this only copies other values. Either way the
        // byte sent equals syncMode narrowed to a byte.
        if (syncMode != -1) {
            pairBidirCtrlMode = (byte) syncMode;
        }

        short gainHundredths = (short) (passthruGain * 100);
        ancControl.queueChannelStage(gainHundredths, pairBidirCtrlMode, true);

        logger.d(logTag, "function = doSetPureAncGain-end");
    }

    /**
     * Stores only the flag and posts no result, so the flow stays open until onSidetoneLevel
     * replies.
     */
    @Override
    public final void onSidetoneState(byte state) {
        logger.d(logTag, "function = notifySidetoneState");
        sidetoneEnabled = (state != 0);
    }

    /**
     * onAutoPowerOffStatus replies and converts the device's seconds to minutes.
     */
    public final void doGetAutoPowerOffStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doGetAutoPowerOffStatus-begin");
        ancController.enqueueResetStage();
        logger.d(logTag, "function = doGetAutoPowerOffStatus-end");
    }

    /**
     * The cast needs a Byte in the params, which setShareMode stores. onSetShareModeStatus
     * completes the flow.
     */
    public final void doSetShareMode(PendingCommand cmd) {
        logger.d(logTag, "function = doSetShareMode-begin");
        Map<String, Object> shareInfo = cmd.getParams();
        byte shareMode = (byte) shareInfo.get("SHARE_MODE_ONOFF");
        ancController.enqueueByteStage(shareMode);
        logger.d(logTag, "function = doSetShareMode-end");
    }

    /**
     * Answers a BIS state query with the device's state value.
     */
    @Override
    public void onDeviceParams(Role role, byte mode, byte status) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // A failure is reported from either side, a success only from the agent.
        if (mode != 0 || (role == Role.AGENT)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_GET_BIS_STATE);
            // The state value is reported on failure as well as on success.
            msg.setMsgContent((int) status);
            LorvevelStatusCode mStatusCode = (mode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
            updateResult(mStatusCode, msg);
        }
    }

    /**
     * The agent is always asked. The partner is asked only when the flow's completed flag is set,
     * which dispatch copies from partnerExists just before calling this method.
     */
    public final void doGetBatteryInfo(PendingCommand cmd) {
        logger.d(logTag, "function = doGetBatteryInfo-begin");
        ancControl.queueModeStage(Role.AGENT.getId());
        if (cmd.getCompleted()) {
            ancControl.queueModeStage(Role.PARTNER.getId());
        }
        logger.d(logTag, "function = doGetBatteryInfo-end");
    }

    /**
     * Sends the on/off state and then the level, as two stages in that order.
     */
    public final void doSetSidetoneStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetSidetoneStatus-begin");
        Map<String, Object> sidetoneInfoMap = cmd.getParams();
        LorvevelSidetoneInfo sidetoneInfo = (LorvevelSidetoneInfo) sidetoneInfoMap.get("KEY_SIDETONE_INFO");
        ancController.enqueueBoolStage(sidetoneInfo.isOn());
        ancController.enqueueShortStage(sidetoneInfo.getLevel());
        logger.d(logTag, "function = doSetSidetoneStatus-end");

    }

    @Override
    public void onModeChanged(byte status) {
    }

    /**
     * Queues the agent's info stages, then the partner's when partnerExists is true. It sets roles
     * and connectable flags locally before any answer arrives. onFwVersion and onFwInfo then fill
     * in the records, and with a partner the reply waits for the partner.
     */
    public final void doGetDeviceInfo(PendingCommand cmd) {
        logger.d(logTag, "function = doGetDeviceInfo-begin");
        this.ancControl.queueEndStage();
        MmiManager mMmiManager = this.ancControl;
        Role role = Role.AGENT;
        mMmiManager.queueRoleStages(role);
        // The agent's MAC is its target address.
        this.agentDevice.setDeviceMAC(this.agentDevice.getTargetAddr());
        this.ancControl.queueRoleIdStage(role);

        if (this.partnerExists) {
            MmiManager mMmiManager2 = this.ancControl;
            Role partnerRole = Role.PARTNER;
            mMmiManager2.queueRoleStages(partnerRole);
            this.ancControl.queueRoleIdStage(partnerRole);

            this.agentDevice.setRole(DeviceRole.TWS_MASTER);
            this.agentDevice.setConnectable(true);

            // The partner record takes the agent's target address as its MAC and is marked as not
            // connectable.
            this.device.setDeviceMAC(this.agentDevice.getTargetAddr());
            this.device.setRole(DeviceRole.TWS_SLAVE);
            this.device.setConnectable(false);
        } else {
            this.agentDevice.setRole(DeviceRole.MASTER);
            this.agentDevice.setConnectable(true);
        }

        logger.d(logTag, "function = doGetDeviceInfo-end");
    }

    /**
     * Status 1 sends false and status 2 sends true. Any other value queues no stage, so this flow
     * gets no device answer from here.
     */
    public final void doSetSmartSwitchStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetSmartSwitchStatus-begin");
        Map<String, Object> smartSwitchMap = cmd.getParams();
        int smartSwitchStatus = (int) smartSwitchMap.get("SMART_SWITCH_STATUS");
        boolean value = true;
        if (smartSwitchStatus == 1) {
            value = !value;
            ancControl.queueBoolStage(value);
        } else if (smartSwitchStatus == 2) {
            ancControl.queueBoolStage(value);
        }

        logger.d(logTag, "function = doSetSmartSwitchStatus-end");
    }

    /**
     * Values 0 and 1 count as success and anything else as failure, but the raw value is reported
     * either way. There is no running-flow check; updateResult handles a null flow.
     */
    @Override
    public final void onAdvancedPassthroughOnOff(byte onOff) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        boolean isValid = (onOff == 0 || onOff == 1);

        msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        msg.setMsgContent((int) onOff);
        LorvevelStatusCode mStatusCode = isValid ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(mStatusCode, msg);
    }

    /**
     * A fresh info object discards values from earlier flows. The callbacks then fill it:
     * onAncStatus or onAncStatusWithMode sets the active filter, and onTripleStatus sets the rest
     * and replies.
     */
    public final void doGetEarCanalCompensationStatus(PendingCommand cmd) {
        logger.d(logTag, "doGetEarCanalCompensationStatus-begin");
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        adaptiveEqControl.queueNotifyStage(true);
        logger.d(logTag, "doGetEarCanalCompensationStatus-end");
    }

    /**
     * 0 sends false and 1 sends true; other values queue nothing.
     */
    public final void doSetTouchStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetTouchStatus-begin");
        Map<String, Object> touchStatus = cmd.getParams();
        int touchStatusValue = (int) touchStatus.get("TOUCH_STATUS");
        if (touchStatusValue == 0) {
            ancController.enqueueFlagStage(false);
        } else if (touchStatusValue == 1) {
            ancController.enqueueFlagStage(true);
        }

        logger.d(logTag, "function = doSetTouchStatus-end");
    }

    /**
     * Answers a DSP suspend. The content is (mode equals the agent id) XOR leftRole. This inverts
     * the routing in doSuspendDsp, so the reply carries the same left flag the request had.
     */
    @Override
    public void onModeChanged(byte mode, byte status) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        boolean aBoolean = mode == Role.AGENT.getId() != leftRole;
        LorvevelStatusCode mStatusCode = (status == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        msg.setMessageId(LorvevelMessageID.DSP_SUSPEND);
        msg.setMsgContent(aBoolean);
        updateResult(mStatusCode, msg);
    }

    /**
     * Queues two reads. onEnvironmentDetectionStatus replies to this flow only on failure, and the
     * success reply comes from onEnvironmentDetectionInfo.
     */
    public final void doGetEnvironmentDetectionInfo(PendingCommand cmd) {
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-begin");
        adaptiveEqControl.queueReadVersionStage();
        adaptiveEqControl.queueReadModeStage();
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-end");
    }

    /**
     * 0 disables and 1 enables; other values queue nothing.
     */
    public final void doSetWindDetectionStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetWindDetectionStatus-begin");
        Map<String, Object> windStatusMap = cmd.getParams();
        int windStatus = (int) windStatusMap.get("KEY_WIND_DETECTION_STATUS");
        if (windStatus == 0) {
            adaptiveEqControl.queueSetFlagStage(false);
        } else if (windStatus == 1) {
            adaptiveEqControl.queueSetFlagStage(true);
        }
        logger.d(logTag, "function = doSetWindDetectionStatus-end");
    }

    /**
     * Answers an NV key read. The id and bytes are wrapped with a left flag derived as in
     * onModeChanged, so the flag matches the side the request named.
     */
    @Override
    public void onDataReceived(byte mode, byte status, short idVar, byte[] bytes) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LorvevelStatusCode mStatusCode;
        boolean isAgent = (mode == Role.AGENT.getId() != leftRole);
        LorvevelNvkeyInfo mLorvevelNvkeyInfo = new LorvevelNvkeyInfo(isAgent, idVar, bytes);
        msg.setMessageId(LorvevelMessageID.NVKEY_RESP_NVID);
        msg.setMsgContent(mLorvevelNvkeyInfo);
        mStatusCode = (status == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        updateResult(mStatusCode, msg);
    }

    public final void doGetEnvironmentDetectionStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-begin");
        adaptiveEqControl.queueReadVersionStage();
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-end");
    }

    /**
     * Opens the user trigger library with the two file paths, checks the library's parameter file,
     * then starts the trigger on the device. Each failure cancels the flow with a reason.
     * checkFileStatus values 1 and 2 have their own messages, and any other value continues.
     * onAncInfo replies once the device reports.
     */
    public final void doStartAncUserTrigger(PendingCommand cmd) {
        logger.d(logTag, "doStartAncUserTrigger-begin");
        Map<String, Object> map = cmd.getParams();
        String para = (String) map.get("ANC_USER_TRIGGER_INPUT_PATH");
        String para2 = (String) map.get("ANC_USER_TRIGGER_OUTPUT_PATH");

        boolean lAncUserTriggerLibrary = getGameMicManager().isReopenAllowed();
        // The trigger is cancelled before the library is opened when reopen is allowed and no
        // partner is present.
        if (lAncUserTriggerLibrary && !flowManager.isPartnerExisting) {
            String msg = "ANC user trigger init fail, please check partner is connected.";
            logger.d(logTag, "StartAncUserTrigger: " + msg);
            sendCancelResult(cmd, msg);
            return;
        }
        // The library is opened only after the partner check passes, so a request cancelled there
        // does not open it.
        boolean open = AncUserTriggerLib.open(para, para2);
        if (!open) {
            String msg = "ANC user trigger init fail, " + AncUserTriggerLib.errorMessage;
            logger.d(logTag, "StartAncUserTrigger: " + msg);
            sendCancelResult(cmd, msg);
            return;
        }
        int lib_version = AncUserTriggerLib.getLibVersion();
        logger.d(logTag, "lib_version = " + lib_version);
        int check_file_status = AncUserTriggerLib.checkFileStatus();
        logger.d(logTag, "check_file_status = " + check_file_status);
        if (check_file_status == 1) {
            String msg = "ANC user trigger init fail, parameters error in ut_para.txt file.";
            sendCancelResult(cmd, msg);
            return;
        } else if (check_file_status == 2) {
            String msg = "ANC user trigger init fail, version error in ut_para.txt file.";
            sendCancelResult(cmd, msg);
            return;
        }
        // Both arguments are read from this object at dispatch time, not at queue time.
        adaptiveEqControl.queueSetTwoFlags(partnerExists, leftRole);
        logger.d(logTag, "doStartAncUserTrigger-end");
    }

    /**
     * On success the first two bytes give a value in hundredths and the third gives the
     * sensitivity, so a combined value of 250 reports a wind scale of 2.5. On failure the content
     * is describeError's text. The array must hold at least three bytes, or the index reads throw.
     */
    @Override
    public final void onWindInfo(byte status, byte[] data) {
        logger.d(logTag, "notifyWindInfo");
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.WIND_INFO);
        LorvevelStatusCode mStatusCode;
        if (status == 0) {
            mStatusCode = LorvevelStatusCode.STATUS_SUCCESS;
            // The second byte is passed to toShort first and the first byte second.
            short deviceIndex = ByteUtils.toShort(data[1], data[0]);
            double windScale = deviceIndex / 100.0;
            byte windSensitivity = data[2];
            LorvevelWindInfo windInfo = new LorvevelWindInfo(windScale, windSensitivity);
            msg.setMsgContent(windInfo);
        } else {
            mStatusCode = LorvevelStatusCode.STATUS_FAIL;
            msg.setMsgContent(describeError(status));
        }

        updateResult(mStatusCode, msg);
    }

    /**
     * Answers at once from ancIndex and ancMode without contacting the device, so it reflects the
     * last confirmed find-me set, or 0 and 0 before any set.
     */
    public final void doGetFindMyBuds(PendingCommand cmd) {
        logger.d(logTag, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo lorvevelMyBudsInfo = new LorvevelMyBudsInfo();

        lorvevelMyBudsInfo.setTargetDeviceChannel(ancIndex);
        lorvevelMyBudsInfo.setBehavior(ancMode);
        LorvevelMyBudsMsg response = new LorvevelMyBudsMsg(lorvevelMyBudsInfo);
        response.setMsgContent(lorvevelMyBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, response);

        logger.d(logTag, "function = doGetFindMyBuds-end");
    }

    /**
     * Completes at once from the flag that stopAncUserTrigger captured when the request was
     * queued. When the flag is false, the flow is cancelled.
     */
    public final void doStopAncUserTrigger(PendingCommand cmd) {
        logger.d(logTag, "doStopAncUserTrigger-begin");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        if (ancUserTriggerActive) {
            msg.setMsgContent(true);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            String msgString = "ANC user trigger isn't running.";
            sendCancelResult(cmd, msgString);
        }
        logger.d(logTag, "doStopAncUserTrigger-end");
    }

    /**
     * Matches the stage name the manager reports, which is a class simple name, and completes
     * find-me, device name and ANC NV write flows. Device name answers depend on partner presence:
     * without a partner only the plain stage counts, and with one only the relay stage, so the
     * other stage's success is ignored. Any other name is ignored.
     */
    @Override
    public final void OnRespSuccess(String cmd) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;

        if (cmd.equals(FindMeCommand.class.getSimpleName())) {
            logger.d(logTag, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();

            final PendingCommand findMeCmd = flowManager.runningFlow;
            if (findMeCmd != null) {
                // ancIndex and ancMode are written only here, after the device confirms the
                // request. Both params must be Integers, as setFindMyBuds stores them.
                ancIndex = (int) findMeCmd.getParams().get("DEVICE_CHANNEL");
                ancMode = (int) flowManager.runningFlow.getParams().get("BEHAVIOR");
                myBudsInfo.setTargetDeviceChannel(ancIndex);
                myBudsInfo.setBehavior(ancMode);
            }
            msg = new LorvevelMyBudsMsg(myBudsInfo);
        } else if (!partnerExists && cmd.equals(DeviceNameCommand.class.getSimpleName())) {
            logger.d(logTag, "state = OnRespSuccess - SetClassicDeviceName");

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            final PendingCommand callbackCmd = flowManager.runningFlow;
            if (callbackCmd != null) {
                String deviceNameCmd = (String) callbackCmd.getParams().get("DEVICE_NAME");
                msg.setMsgContent(deviceNameCmd);
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        } else if (partnerExists && cmd.equals(RelayDeviceNameCommand.class.getSimpleName())) {
            logger.d(logTag, "state = OnRespSuccess - SetClassicDeviceNameRelay");

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            final PendingCommand relayDeviceNameCmd = flowManager.runningFlow;
            if (relayDeviceNameCmd != null) {
                String deviceNameRelayCmd = (String) relayDeviceNameCmd.getParams().get("DEVICE_NAME");
                msg.setMsgContent(deviceNameRelayCmd);
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        } else if (cmd.equals(WriteFullKeyStage.class.getSimpleName())) {
            logger.d(logTag, "state = OnRespSuccess - MmiStage_WriteNV");
            // Only a SET_ANC_SETTINGS flow is answered. The same stage finishing during another
            // flow returns without a result, so it does not advance the queue.
            if (flowManager.runningFlow.getCallback() != SdkManager.FlowCommand.SET_ANC_SETTINGS) {
                return;
            }
            LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
            settingsList.add(ancSettings);
            msg = new LorvevelAncStatusMsg(settingsList);
        } else {
            return;
        }

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * The casts require Integer thresholds and byte[] coefficients, as updateAncUserTriggerCoef
     * stores them. onAncTurnOn echoes these same values back when the device turns ANC on.
     */
    public final void doUpdateAncUserTriggerCoef(PendingCommand cmd) {
        logger.d(logTag, "doUpdateAncUserTriggerCoef-begin");
        Map<String, Object> map = cmd.getParams();
        AncEventData ancEventData = new AncEventData();

        ancEventData.setLeftUserUnawareThreshold((int) map.get("LEFT_USER_UNAWARE_THRESHOLD"));
        ancEventData.setRightUserUnawareThreshold((int) map.get("RIGHT_USER_UNAWARE_THRESHOLD"));
        ancEventData.setLeftUserTriggerCoef((byte[]) map.get("LEFT_USER_TRIGGER_COEF"));
        ancEventData.setRightUserTriggerCoef((byte[]) map.get("RIGHT_USER_TRIGGER_COEF"));
        adaptiveEqControl.queueStartAncWithCallback(partnerExists, ancEventData);
        logger.d(logTag, "doUpdateAncUserTriggerCoef-end");
    }

    /**
     * Answers START_ANC_USER_TRIGGER with the status, filter and per-side offsets and data from
     * the device, then posts an environment detection notification through the ANC manager's
     * listener manager. Under any other flow it returns before doing either.
     */
    @Override
    public final void onAncInfo(AncEventData ancEventData) {
        PendingCommand runningFlow = flowManager.runningFlow;

        if ((null == runningFlow) || runningFlow.getCallback() != SdkManager.FlowCommand.START_ANC_USER_TRIGGER) {
            return;
        }

        LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();

        settings.setStatus(ancEventData.getStatus());
        settings.setFilter(ancEventData.getFilter());
        settings.setLeftAncOffset(ancEventData.getLeftAncOffset());
        settings.setLeftAncData(ancEventData.getLeftAncData());
        settings.setRightAncOffset(ancEventData.getRightAncOffset());
        settings.setRightAncData(ancEventData.getRightAncData());

        LorvevelBaseMsg response = new LorvevelBaseMsg();
        response.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        response.setMsgContent(settings);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, response);

        double leftLevel = ByteUtils.toShort((byte) 0, (byte) 0) / 100.0;
        double rightLevel = ByteUtils.toShort((byte) 0, (byte) 0) / 100.0;
        short agentSnr = ByteUtils.toShort((byte) 0, (byte) 0);
        short partnerSnr = ByteUtils.toShort((byte) 0x20, (byte) 0xAC);
        EnvironmentDetectionData environmentDetectionData = new EnvironmentDetectionData(0, leftLevel, rightLevel, agentSnr, partnerSnr);
        logger.d(logTag, "notifyUpdateDeviceData: module id = 300");
        adaptiveEqControl.listenerMgr.notifyIntObject(LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue(), environmentDetectionData);
    }

    /**
     * Converts the UI index to 1 through 4 the same way doSetFullAdaptiveAncStatus does, and
     * cancels indexes outside that range. The partner flag is stored before the range check so
     * that onFullAdaptiveAncPerformanceData knows whether to wait for partner data. The params
     * keep the unconverted UI index, which the callback converts again.
     */
    public final void doGetFullAdaptiveAncPerformance(PendingCommand cmd) {
        logger.d(logTag, "doGetFullAdaptiveAncPerformance-begin");
        int ancIndex = (int) cmd.getParams().get("KEY_FULL_ADAPTIVE_ANC_INDEX");

        if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            ancIndex = 1;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            ancIndex = 2;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            ancIndex = 3;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            ancIndex = 4;
        }
        logger.d(logTag, "mIsPartnerExisting = " + partnerExists);
        cmd.getParams().put("PARTNER_EXIST", partnerExists);
        if (ancIndex > 4 || ancIndex < 1) {
            String msg = "Unsupported ANC index = " + ancIndex;
            logger.d(logTag, "error = doGetFullAdaptiveAncPerformance: " + msg);
            sendCancelResult(cmd, msg);
            return;
        }

        adaptiveEqControl.queueSetPairModes(ancIndex, true, partnerExists);

        logger.d(logTag, "doGetFullAdaptiveAncPerformance-end");
    }

    public final void doStopLeAudioBis(PendingCommand cmd) {
        logger.d(logTag, "doStopLeAudioBis-begin");
        // Both devices are queried while a partner is present, and only the agent
        // otherwise.
        Role whichDev = flowManager.isFotaRunning() ? Role.BOTH : Role.AGENT;
        // The role is BOTH whenever flowManager.isFotaRunning() returns true, and AGENT otherwise.
        // onDeviceRole reports the agent's success or any failure.
        audioControl.enqueueStatusQuery(whichDev);
        logger.d(logTag, "doStopLeAudioBis-end");
    }

    /**
     * Answers DSP resume with the same XOR of the agent match and leftRole as onModeChanged.
     */
    @Override
    public void onStateChanged(byte con, byte status) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        boolean temp = con == Role.AGENT.getId() != leftRole;
        LorvevelStatusCode mStatusCode = (status == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        msg.setMessageId(LorvevelMessageID.DSP_RESUME);
        msg.setMsgContent(temp);
        updateResult(mStatusCode, msg);
    }

    public final void doGetFullAdaptiveAncStatus(PendingCommand cmd) {
        logger.d(logTag, "doGetFullAdaptiveAncStatus-begin");
        this.adaptiveEqControl.queueReadStateStage();
        logger.d(logTag, "doGetFullAdaptiveAncStatus-end");
    }

    /**
     * A left flag that differs from leftRole selects the agent, and an equal one selects the
     * partner. onModeChanged replies.
     */
    public final void doSuspendDsp(PendingCommand cmd) {
        logger.d(logTag, "doSuspendDsp-begin");
        Map<String, Object> suspendParams = cmd.getParams();
        boolean isLeftRole = (Boolean) suspendParams.get("KEY_DSP_SUSPEND_LEFT_ROLE");
        audioControl.enqueueInfoQuery(isLeftRole != leftRole ? Role.AGENT : Role.PARTNER);
        logger.d(logTag, "doSuspendDsp-end");
    }

    /**
     * Values 0 and 1 count as success and anything else as failure; the raw value is reported
     * either way.
     */
    @Override
    public final void onTouchStatus(byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        boolean isValid = (status == 0 || status == 1);
        LorvevelStatusCode mStatusCode = isValid ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        msg.setMsgContent((int) status);
        updateResult(mStatusCode, msg);
    }

    public final void doGetGameChatMixRatio(PendingCommand cmd) {
        logger.d(logTag, "function = doGetGameChatMixRatio-begin");
        ancController.enqueueConnectStage();
        logger.d(logTag, "function = doGetGameChatMixRatio-end");
    }


    /**
     * Does not report a value from the device. It echoes the minutes from the running flow's
     * params, so it needs a SET_AUTO_POWER_OFF_STATUS flow; under any other flow the absent key
     * makes the unboxing throw.
     */
    @Override
    public final void onSetAutoPowerOffStatus(byte status) {
        logger.d(this.logTag, "function = notifySetAutoPowerOffStatus");
        if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "error = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        lorvevelBaseMsg.setMsgContent(((Integer) this.flowManager.runningFlow.getParams().get("AUTO_POWER_OFF_INTERVAL")).intValue());
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }



    public final void doGetGameMicVolume(PendingCommand pendingCommand) {
        logger.d(this.logTag, "function = doGetGameMicVolume-begin");
        ancController.queryGameMicVolume();

        logger.d(this.logTag, "function = doGetGameMicVolume-end");
    }

    /**
     * Reads a broadcast source at fixed one-based positions written as n - 1: status at 7, address
     * type at 8, a six-byte address at 9 to 14, SID at 15, RSSI at 16 and a data length at 17. The
     * data itself starts at 18. The address is reversed before formatting, so bytes arriving as 66
     * 55 44 33 22 11 print in the order 11 to 66. An array too short for a read throws into the
     * catch, and fields set so far are kept.
     */
    public final LorvevelLeAudioBroadcastSource parseLeAudioBroadcastSource(byte[] scanBytes) {
        LorvevelLeAudioBroadcastSource source = new LorvevelLeAudioBroadcastSource();
        try {
            byte status = scanBytes[7 - 1];
            byte type = scanBytes[8 - 1];
            byte[] addr = Arrays.copyOfRange(scanBytes, 9 - 1, 15 - 1);
            reverseBytes(addr);
            source.scanStatus = status;
            logger.d(this.logTag, "scanStatus= " + source.scanStatus);
            source.addrType = type;
            logger.d(this.logTag, "addrType= " + source.addrType);
            source.addr = addr;
            source.addrStr = ByteUtils.toHexWithSeparator(addr, ":");
            logger.d(this.logTag, "addrStr= " + source.addrStr);
            source.advertisingSid = scanBytes[15 - 1];
            logger.d(this.logTag, "advertisingSid= " + source.advertisingSid);
            source.rssi = scanBytes[16 - 1];
            logger.d(this.logTag, "rssi= " + source.rssi);
            logger.d(this.logTag, "data length= " + scanBytes[17 - 1]);
            // The length byte only decides whether data is parsed. The copy always runs from
            // position 18 to the end of the array, whatever the length says.
            if (scanBytes[17 - 1] > 0) {
                byte[] pbpData = Arrays.copyOfRange(scanBytes, 18 - 1, scanBytes.length);
                logger.d(this.logTag, "data= " + ByteUtils.toHexString(pbpData));
                source.pbpInfo = parsePbpInfo(pbpData);
            } else {
                source.pbpInfo = null;
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return source;
    }

    /**
     * Answers play subgroup. An agent success or any failure completes the flow, and the content
     * is the subgroup taken from the request params.
     */
    @Override
    public final void onDeviceSelected(Role role, byte b) {
        PendingCommand pendingCommand = this.flowManager.runningFlow;
        if (pendingCommand == null) {
            logger.d(this.logTag, "state = mRunningFlow is null");

            return;
        }
        if (b != 0 || role == Role.AGENT) {
            LorvevelLeAudioSubGroup groupInfo = (LorvevelLeAudioSubGroup) pendingCommand.getParams().get("KEY_BIS_PLAY_SBUGROUP");
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_PLAY_BIS);
            lorvevelBaseMsg.setMsgContent(groupInfo);

            updateResult(b == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);


        }
    }


    /**
     * Clears the pending gesture list before asking, so that entries from an earlier read are not
     * reported by onGetKeyMap.
     */
    public final void doGetGestureStatus(PendingCommand pendingCommand) {
        logger.d(this.logTag, "function = doGetGestureStatus-begin");
        StatusRecord.clearPending();
        logger.d(this.logTag, "variable = mIsPartnerExisting: " + this.partnerExists);
        this.audioControl.queryGestureStatus(true, this.partnerExists);
        logger.d(this.logTag, "function = doGetGestureStatus-end");
    }


    /**
     * The first byte is kept as the version and the second is the first type; each value is
     * followed by a length byte and the next type. Type 1 reads one byte of sampling rate, type 2
     * one byte of frame duration and type 4 two bytes of frame size. Example: 00 01 08 02 02 01
     * gives sampling rate 8 and then frame duration 1. Value sizes come from the type, not the
     * length byte.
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
                        // Adding the payload length pushes i past the end, so an unknown type ends
                        // the parse and any later entries are not read.
                        i += payload.length;
                    } else {
                        value = Arrays.copyOfRange(payload, i, i + 2);
                        length = value.length;
                        // The second byte is passed to combineBytes first and the first byte
                        // second.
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
            // A single trailing byte lets the length read succeed but makes the type read go past
            // the end and throw; parseLeAudioGroup's catch absorbs it.
            if (value != null && i < payload.length) {
                byte index0 = payload[i];
                i++;
                index = payload[i];
                i++;
            }
        }
        return config;
    }


    /**
     * The volume byte is widened with its sign, so only 0 to 127 arrive as themselves.
     */
    @Override
    public void onGameMicVolume(byte audioMicVolume) {
        logger.d(this.logTag, "function = notifyGameMicVolume");
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_MIC_VOLUME);
        lorvevelBaseMsg.setMsgContent((int) audioMicVolume);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * This BIS request picks BOTH from hasPartner(); the other BIS requests use isFotaRunning().
     */
    public final void doGetLeAudioBisState(PendingCommand pendingCommand) {
        logger.d(this.logTag, "doGetLeAudioBisState-begin");
        Role role;
        if (this.flowManager.hasPartner()) {
            role = Role.BOTH;
        } else {
            role = Role.AGENT;
        }
        this.audioControl.queryLeAudioBisState(role);
        logger.d(this.logTag, "doGetLeAudioBisState-end");
    }



    /**
     * Parses a subgroup notification: sync status at position 7 and a subgroup count at 8. Each
     * subgroup then has an index, a five-byte codec id, a length-prefixed codec config for
     * parseCodecConfig, and a metadata length. When that length is non-zero, the next byte is a
     * BIS count, followed for each BIS by an index and length-prefixed codec data.
     */
    public final LorvevelLeAudioGroup parseLeAudioGroup(byte[] data) {
        LorvevelLeAudioGroup audioGroup = new LorvevelLeAudioGroup();
        try {
            audioGroup.syncStatus = data[7 - 1];
            byte subGroupCount = data[8 - 1];
            int offset = 9 - 1;
            // Counts are signed bytes, so a count above 127 is negative and the array creation
            // throws. The catch then returns the group with only the fields set before.
            audioGroup.subGroups = new LorvevelLeAudioSubGroup[subGroupCount];
            for (int subGroupIndex = 0; subGroupIndex < subGroupCount; subGroupIndex++) {
                LorvevelLeAudioSubGroup subGroup = new LorvevelLeAudioSubGroup();
                subGroup.index = data[offset];
                offset++;
                subGroup.codecId = Arrays.copyOfRange(data, offset, offset + 5);
                offset += 5;
                byte codecConfigLength = data[offset];
                offset++;
                if (codecConfigLength > 0) {
                    byte[] codecConfig = Arrays.copyOfRange(data, offset, offset + codecConfigLength);
                    subGroup.codecConfig = parseCodecConfig(codecConfig);
                    offset += codecConfigLength;
                }
                // The metadata length is only tested against zero; the following byte is read as
                // the BIS count without skipping any metadata bytes.
                byte metadataLength = data[offset];
                offset++;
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
            logger.e(e);
        }
        return audioGroup;
    }


    /**
     * For a set, only the partner's answer completes the flow; for a get, any role's answer does.
     * Other flows, and an agent answer during a set, post nothing.
     */
    @Override
    public final void onAdaptiveEqOutOfEarDetection(Role role, byte outOfEarStatus) {
        logger.d(this.logTag, "notifyAdaptiveEqOutOfEarDetectionStatus");
        if (flowManager.runningFlow == null) {
            logger.d(this.logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg updateMsg = new LorvevelBaseMsg();
        updateMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS);
        boolean isSuccess = flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS ? role == Role.PARTNER : flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS;
        if (isSuccess) {
            updateMsg.setMsgContent((int) outOfEarStatus);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, updateMsg);
        }
    }

    /**
     * Same partner precondition as the multi-AI set. onGetVaIndex merges the agent's and partner's
     * answers.
     */
    public final void doGetMultiAiStatus(PendingCommand pendingCommand) {
        logger.d(this.logTag, "function = doGetMultiAiStatus-begin");
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            String message = "Partner is not found.";
            sendCancelResult(pendingCommand, message);
            logger.d(logTag, "error = doGetMultiAiStatus: " + message);
        } else {
            ancControl.queueAltFlaggedStages(true, partnerExists);
        }
        logger.d(this.logTag, "function = doGetMultiAiStatus-end");
    }

    /**
     * Packs ancSettings into the 12-byte NV image written by saveAncSettingToNv. Byte 0 is 1 when
     * the filter is non-zero, byte 1 is the filter, bytes 2 and 3 stay 0, bytes 4-5 hold the ANC
     * gain in hundredths, bytes 6-7 the passthrough gain in hundredths and bytes 8-11 the ANC
     * mode. Example: filter 9 and ANC gain 0.5 give 01 09 00 00, then 50 in shortToBytes order.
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

    /**
     * On success the function id is reported. On failure the message carries only the fail status
     * and no content.
     */
    @Override
    public final void onAdaptiveEqDetectionRuntimeStatus(byte status, byte functionId) {
        logger.d(logTag, "notifyAdaptiveEqDetectionRuntimeStatus");
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg updateMsg = new LorvevelBaseMsg();
        updateMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
        LorvevelStatusCode errorCode = LorvevelStatusCode.STATUS_FAIL;
        if (status == 0) {
            errorCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateMsg.setMsgContent((int) functionId);
        }
        updateResult(errorCode, updateMsg);
    }

    /**
     * The cast requires a Short, which getNvkeyInfo stores from its short parameter. Routing
     * follows the same left-flag rule as doSetNvkey.
     */
    public final void doGetNvkey(PendingCommand pendingCommand) {
        logger.d(this.logTag, "doGetNvkey-begin");
        boolean isLeftRole = (Boolean) pendingCommand.getParams().get("KEY_NVKEY_RESP_NVID_LEFT_ROLE");
        short nvId = (Short) pendingCommand.getParams().get("KEY_NVKEY_RESP_NVID_ID");
        this.audioControl.enqueueShortStage(isLeftRole != this.leftRole ? Role.AGENT : Role.PARTNER, nvId);
        logger.d(this.logTag, "doGetNvkey-end");
    }

    /**
     * Maps status codes 1 to 4 to hints, and any other value to "unknown error". The same code
     * means something else in describeError: 1 here asks to turn on Adaptive EQ, while there it
     * asks to turn on ANC.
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
     * Answers from flowManager.fotaStatus without a device round trip. Earbuds without a partner
     * are cancelled instead.
     */
    public final void doGetRunningOtaInfo(PendingCommand pendingCommand) {
        logger.d(this.logTag, "function = doGetRunningOTAInfo-begin");
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !this.partnerExists) {
            String str = "Partner is not found.";
            sendCancelResult(pendingCommand, str);
            logger.d(logTag, "error = doGetRunningOTAInfo: " + str);
        } else {
            LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
            otaInfo.setFotaStatus(this.flowManager.fotaStatus);
            LorvevelOTAInfoMsg lorvevelOTAInfoMsg = new LorvevelOTAInfoMsg(otaInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelOTAInfoMsg);
        }
        logger.d(logTag, "function = doGetRunningOTAInfo-end");

    }

    /**
     * Returns adaptiveEqControl. The user trigger start and stop code reaches the ANC manager
     * through this method.
     */
    public final AncManager getGameMicManager() {
        return this.adaptiveEqControl;
    }

    /**
     * Reports the gain value the device sent back as the result of the pure gain set.
     */
    @Override
    public void onSetAncPassThruPureGainOnly(short gainValue) {
        logger.d(this.logTag, "function = notifySetAncPassThruPureGainOnly");
        if (this.flowManager.runningFlow == null) {
            logger.d(this.logTag, "state = mRunningFlow is null");
        } else {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
            lorvevelBaseMsg.setMsgContent(gainValue);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    /**
     * Needs a partner and rejects headsets, checked in that order, so a headset without a partner
     * gets the partner message. onLeakageDetectionStatus replies.
     */
    public final void doGetSealingStatus(PendingCommand pendingCommand) {
        logger.d(this.logTag, "function = doGetSealingStatus-begin");
        String message = null;
        if (this.partnerExists) {
            if (flowManager.getDeviceType() == DeviceType.HEADSET) {
                message = "Headset doesn't support getSealingStatus. Please use Earbuds instead.";
                logger.d(logTag, "error = doGetSealingStatus: " + message);
                sendCancelResult(pendingCommand, message);
                return;
            } else {
                ancControl.queueRoleStage(true);
            }
        } else {
            message = "Please check both of earbuds exist.";
            logger.d(logTag, "error = doGetSealingStatus: " + message);
            sendCancelResult(pendingCommand, message);
            return;
        }
        logger.d(this.logTag, "function = doGetSealingStatus-end");
    }

    @Override
    public final app.listener.MmiManager getLorvevelMmiMgr() {
        return this.ancControl;
    }

    /**
     * Only records the status and posts no result, so a waiting flow completes only through
     * another callback or onResponseTimeout.
     */
    @Override
    public final void onAdaptiveEqStatus(byte result, byte status) {
        logger.d(this.logTag, "notifyAdaptiveEqStatus");
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (result == 0) {
            adaptiveEqStatus = status;
            if (adaptiveEqStatus != 1) {
                logger.e(logTag, "warning = adaptive EQ status is not on (0x01).");
            }
        }
    }


    /**
     * Like doGetSealingStatus, but first checks that the music file exists and starts playing it.
     * updateResult stops the music once this flow's result is delivered, whether that result is a
     * success, a fail, a cancel or a timeout.
     */
    public final void doGetSealingStatusWithMusic(PendingCommand pendingCommand) {
        logger.d(this.logTag, "function = doGetSealingStatus-begin");
        String message = null;
        if (partnerExists) {
            if (flowManager.getDeviceType() == DeviceType.HEADSET) {
                message = "Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.";
                logger.d(logTag, "error = doGetSealingStatusWithMusic: " + message);
                sendCancelResult(pendingCommand, message);
                return;
            } else {
                String musicPath = (String) pendingCommand.getParams().get("SEALING_MUSIC_PATH");
                if (!new File(musicPath).exists()) {
                    message = "Music file is not found: " + musicPath;
                    logger.d(logTag, "error = doGetSealingStatusWithMusic: " + message);
                    sendCancelResult(pendingCommand, message);
                    return;
                } else {
                    // Playback starts on its own thread, so the sealing stage may be queued before
                    // the music is audible.
                    playAudioFile((String) pendingCommand.getParams().get("SEALING_MUSIC_PATH"));
                    logger.d(logTag, "state = start music for sealing status: " + musicPath);
                    this.ancControl.queueRoleStage(true);
                }
            }
        } else {
            message = "Please check both of earbuds exist.";
            logger.d(logTag, "error = doGetSealingStatusWithMusic: " + message);
            sendCancelResult(pendingCommand, message);
            return;
        }
        logger.d(this.logTag, "function = doGetSealingStatus-end");
    }


    public final lorvevel.mmi.MmiStageManager getMiscManager() {
        return this.audioControl;
    }



    /**
     * Returns the agent's record, not the partner's.
     */
    public final LorvevelDevice getDevice() {
        return agentDevice;
    }

    /**
     * Turns notifications the device sends on its own into pushes through updateGlobalResult; no
     * branch looks at the running flow. Several byte-array branches return quietly when the array
     * is too short for the offsets they read. Ids that match no branch are ignored.
     */
    @Override
    public final void onObjectEvent(int notifyId, Object data) {

        if (notifyId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            byte[] dataBytes = (byte[]) data;
            // The shared ancSettings records the device filter first, so that getUiAncFilterIndex
            // can map it. The local object declared next shadows the field, and it is that local
            // object which is reported; this.ancSettings supplies its gains.
            ancSettings.setAncPassthruFilter(dataBytes[0]);

            int uiAncFilter = getUiAncFilterIndex();

            List<LorvevelAncSettings> list = new LinkedList<>();
            LorvevelAncSettings ancSettings = new LorvevelAncSettings();
            ancSettings.setFilter(uiAncFilter);
            ancSettings.setAncMode(dataBytes[3]);
            // ANC filters report the stored ANC gain, passthrough filters the stored passthrough
            // gain, and OFF or an unmapped index a gain of 0.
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
            // With leftRole true the second byte goes into the first slot of the info, and with
            // leftRole false the first byte does.
            if (dataBytes.length < 2) {
                return;
            }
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
            // The combined value is divided by 100: 250 gives a strength of 2.5.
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
            // Needs at least 8 bytes, because the value reported is the eighth byte.
            if (dataBytes.length < 8) {
                return;
            }
            lorvevelBaseMsg.setMsgContent((int) dataBytes[7]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == 8707) {
            byte[] dataBytes = (byte[]) data;
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            // Needs at least 7 bytes; the seventh is reported as an int.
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
            lorvevelBaseMsg.setMsgContent(dataBytes[6] != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        } else if (notifyId == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(
                    LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            lorvevelBaseMsg.setMsgContent((byte[]) data);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
        }
    }

    /**
     * Stores the raw ANC data in the shared settings and posts no result.
     */
    @Override
    public final void onAncData(byte[] data) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        ancSettings.setAncData(data);
    }

    /**
     * During an ear canal get, only the active filter is taken, converted to a UI index. Otherwise
     * the gain in hundredths and the raw filter go into the shared ancSettings; for example, data2
     * of -250 stores a gain of -2.5. No result is posted here.
     */
    @Override
    public final void onAncStatus(byte data1, short data2) {
        logger.d(logTag, "notifyAncStatus");
        PendingCommand runningFlow = flowManager.runningFlow;
        if (runningFlow != null
                && runningFlow.getCallback() == SdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setFilter(convertFilterIndex(data1));
        } else {
            logger.d(logTag, "function = notifyAncStatus");
            if (flowManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            ancSettings.setAncGain(data2 / 100.0);
            ancSettings.setAncPassthruFilter(data1);
        }
    }

    public final void doGetShareModeState(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetShareModeState-begin");
        ancController.enqueueAuthStage();
        logger.d(logTag, "function = doGetShareModeState-end");
    }

    // The data is a chain of records: one length byte, then a type byte and the value.
    public final LorvevelPBPInfo parsePbpInfo(byte[] rawData) {
        // Walks the records with l as the length byte, t as the type and v as the l - 1 bytes
        // after the type. A length below 1, or one that runs past the end, stops the walk and
        // keeps what was found. Type 0x30 gives the name as UTF-8. Type 0x16 is tested against two
        // fixed two-byte prefixes: one yields a three-byte id, the other an encrypted flag from
        // bit 0.
        LorvevelPBPInfo result = new LorvevelPBPInfo();
        if (rawData == null || rawData.length < 2) {
            return result;
        }
        byte l = rawData[0];
        byte t = rawData[1];
        // index points at the current type byte, start is the first value byte, and index + l is
        // one past the record. Example: 05 30 41 42 43 44 gives l 5, t 0x30 and v 41 42 43 44, the
        // name "ABCD", then ends.
        int index = 1;
        while (index < rawData.length) {
            int start = index + 1;
            if (l < 1 || index + l > rawData.length) {
                break;
            }
            index += l;
            byte[] v = Arrays.copyOfRange(rawData, start, index);
            logger.d(logTag, "L= " + l);
            logger.d(logTag, "T= " + ByteUtils.byteToHex(t));
            logger.d(logTag, "V= " + ByteUtils.bytesToHex(v));
            if (t == 0x30) {
                result.name = new String(v, StandardCharsets.UTF_8);
            } else if (t == 0x16 && v.length >= 2) {
                // The id case also needs l to be 6, a five-byte value, and takes bytes 4, 3 and 2
                // in that order.
                if (v[0] == 0x52 && v[1] == 0x18 && l == 6) {
                    result.id = new byte[]{v[4], v[3], v[2]};
                    logger.d(logTag, "pbpInfo.id= " + ByteUtils.bytesToHex(result.id));
                } else if (v[0] == 0x56 && v[1] == 0x18 && v.length >= 3) {
                    result.encrypted = (v[2] & 0x1) != 0;
                    logger.d(logTag, "pbpInfo.encrypted= " + result.encrypted);
                }
            }
            // The next record is read only when both its length byte and its type byte lie inside
            // the array.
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

    /**
     * Reports minutes by integer division: 600 s gives 10 and 90 s gives 1.
     */
    @Override
    public final void onAutoPowerOffStatus(byte state, int timeInSec) {

        logger.d(logTag, "function = notifyAutoPowerOffStatus");

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        lorvevelBaseMsg.setMsgContent(timeInSec / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * Queues two reads. The state callback only stores the flag, and the level callback replies.
     */
    public final void doGetSidetoneStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetSidetoneStatus-begin");
        ancController.enqueueUnlockStageUnused();
        ancController.enqueueConfigStage();
        logger.d(logTag, "function = doGetSidetoneStatus-end");
    }

    /**
     * Hint texts for environment and wind detection failures; values outside 1 to 4 give "unknown
     * error".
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

    /**
     * 0xFF marks a failed read and posts a fail with no content. Any other value reports true when
     * it is non-zero.
     */
    @Override
    public final void onAutoPlayPauseStatus(byte auto) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        if (auto == (byte) 0xFF) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        } else {
            lorvevelBaseMsg.setMsgContent(auto != 0x00);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }

    }

    /**
     * Answers a BIS stop with an agent success or any failure. The content is true only on
     * success.
     */
    @Override
    public final void onDeviceRole(Role targetDevice, byte state) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (state != 0 || targetDevice == Role.AGENT) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_STOP_BIS);
            lorvevelBaseMsg.setMsgContent(state == 0);
            updateResult(state == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        }
    }

    /**
     * Answers a broadcast scan. The content is the scan mode stored by
     * doScanLeAudioBroadcastSource; only the status byte comes from the device. There is no role
     * check, so the first answer from either role completes the flow.
     */
    @Override
    public final void onDeviceLevel(Role targetDevice, byte auto) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE);
        lorvevelBaseMsg.setMsgContent(autoPlayPauseState);
        updateResult(auto == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
    }

    public final void doGetTouchStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetTouchStatus-begin");
        ancController.enqueueWriteStage();
        logger.d(logTag, "function = doGetTouchStatus-end");
    }

    public final void doGetSmartSwitchStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetSmartSwitchStatus-begin");
        ancControl.queueResetStage();
        logger.d(logTag, "function = doGetSmartSwitchStatus-end");
    }

    /**
     * Log text only. A null or empty list gives "null"; otherwise the text is pairs such as
     * "<GestureID,ActionID> <1,5> <2,7> ".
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
    public final void onPairInt(int moduleId, int value) {
        // Branches that build a complete message post it and return. The status-only branches fall
        // through to the common step at the end, which posts value as the content. Unknown ids
        // post nothing.
        LorvevelBaseMsg lorvevelBaseMsg = null;
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            // Same filter-to-UI mapping as the ANC branch in onObjectEvent, except that no ANC
            // mode is set on the reported object.
            ancSettings.setAncPassthruFilter(value);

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
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
            lorvevelBatteryInfo.setMasterLevel(-1);
            lorvevelBatteryInfo.setSlaveLevel(value);
            lorvevelBatteryInfo.setBoxLevel(-1);
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(lorvevelBatteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
            lorvevelBatteryInfo.setMasterLevel(-1);
            lorvevelBatteryInfo.setSlaveLevel(-1);
            lorvevelBatteryInfo.setBoxLevel(value);
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(lorvevelBatteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
            lorvevelBaseMsg.setMsgContent(value != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS,
                    lorvevelBaseMsg);
            // A TWS change also queues a TWS status get with no listener. Its answer, through
            // onPartnerIsExisting, updates partnerExists again.
            getTwsConnectStatus(null);
            // Only the value 1 triggers the helper's connected handling. Other non-zero values
            // still push true but do not call it.
            if (value == 1) {
                flowManager.getTwsHelper().onTwsConnected();
            }
            return ;
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()) {
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
            lorvevelBatteryInfo.setMasterLevel(value);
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
        // Reached only by the status-only branches, which leave the content unset above.
        lorvevelBaseMsg.setMsgContent(value);
        updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * Has no running-flow check. A zero state reports the result as an int, and any other state
     * fails with describeError's text.
     */
    @Override
    public final void onWindDetectionStatus(byte state, byte result) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
        LorvevelStatusCode status;
        if (state == 0) {
            status = LorvevelStatusCode.STATUS_SUCCESS;
            lorvevelBaseMsg.setMsgContent((int)result);
        } else {
            lorvevelBaseMsg.setMsgContent(describeError(state));
            status = LorvevelStatusCode.STATUS_FAIL;
        }
        updateResult(status, lorvevelBaseMsg);
    }

    /**
     * For the status get or set, reports success with the result or failure with a hint. For the
     * info get, only a failure is reported here, because onEnvironmentDetectionInfo posts the
     * success. Under any other flow it does nothing.
     */
    @Override
    public final void onEnvironmentDetectionStatus(byte state, byte result) {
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
            if (state != 0) {
                lorvevelBaseMsg.setMsgContent(describeError(state));
                updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
            }
        }
    }

    /**
     * Stop music for sealing.
     */
    public final void stopSealingMusic() {
        // Runs on its own thread, so updateResult does not wait on the lock. release and the null
        // reset sit in finally, so the player is freed and the field cleared even when pause or
        // stop throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mediaPlayerLock) {
                        if (mediaPlayer != null) {
                            logger.d(logTag, "state = Music for sealing status is playing: " + mediaPlayer.isPlaying());

                            try {
                                mediaPlayer.pause();
                                mediaPlayer.stop();
                            } finally {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }

                            logger.d(logTag, "state = stop music for sealing status");
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }).start();
    }

    /**
     * Callback when key map is set.
     */
    @Override
    public final void onSetKeyMap(byte keyCode, boolean byteOptimization) {
        // Only logs; gesture writes are completed by onReloadNv.
        logger.d(logTag, "function = notifySetKeyMap");

        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }
    }

    /**
     * Callback when adaptive eq index is notified.
     */
    @Override
    public final void onAdaptiveEqIndex(Role role, byte index) {
        // Without a partner at request time, the agent's index is reported alone, in the slot for
        // its side, with -1 in the other slot. With a partner, the agent's index is stored and the
        // reply waits for the partner, then both go in by leftRole. Example: leftRole false, agent
        // 3, partner 5 gives (3, 5); leftRole true gives (5, 3).
        logger.d(logTag, "notifyAdaptiveEqIndex");

        PendingCommand runningFlow = flowManager.runningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // Needs PARTNER_EXIST in the running flow, which only the adaptive EQ index and full
        // adaptive ANC performance flows store. Under any other flow the unboxing throws.
        boolean isPartner = (boolean) runningFlow.getParams().get("PARTNER_EXIST");

        if (role == Role.AGENT) {
            if (!isPartner) {
                LorvevelAdaptiveEqInfo adaptiveEqInfo = new LorvevelAdaptiveEqInfo(leftRole ? -1 : index, leftRole ? index : -1);

                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                baseMsg.setMsgContent(adaptiveEqInfo);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            }

            // Stored even after a direct reply, so a partner answer that follows can still pair
            // with it.
            agentAdaptiveEqIndex = index;
        } else if (role == Role.PARTNER) {
            LorvevelAdaptiveEqInfo adaptiveEqInfo = new LorvevelAdaptiveEqInfo(leftRole ? index : agentAdaptiveEqIndex, leftRole ? agentAdaptiveEqIndex : index);

            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            baseMsg.setMsgContent(adaptiveEqInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }

    /**
     * It uses to scan le audio broadcast source with BIS. Result will be got from callback.
     */
    public final void doScanLeAudioBroadcastSource(PendingCommand flow) {
        logger.d(logTag, "doScanLeAudioBroadcastSource-begin");

        // The scan mode is kept so that onDeviceLevel can echo it; only the agent is asked to
        // scan.
        autoPlayPauseState = (int) flow.getParams().get("KEY_BIS_SCAN_MODE");

        audioControl.enqueueIntStage(Role.AGENT, autoPlayPauseState);

        logger.d(logTag, "doScanLeAudioBroadcastSource-end");
    }

    /**
     * It will callback data as a item of PendingCommand with the statusCode is cancel and data from parameter.
     */
    public final void sendCancelResult(PendingCommand flow, String errorMessage) {
        // The flow argument supplies only the message id. The result goes to
        // flowManager.runningFlow, which is the same flow when a doXxx method calls this during
        // dispatch. updateResult then starts the next flow.
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.getMessageId());
        baseMsg.setMsgContent("CANCEL: " + errorMessage);

        updateResult(LorvevelStatusCode.STATUS_CANCEL, baseMsg);
    }

    /**
     * Callback when share mode is set.
     */
    @Override
    public final void onSetShareModeStatus(byte status) {
        // A non-zero status fails, with the status in the text. Zero reports the set-success
        // state.
        logger.d(logTag, "function = notifySetShareModeStatus: " + ByteUtils.byteToString(status));

        PendingCommand runningFlow = flowManager.runningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "error = mRunningFlow is null");

            return;
        }

        if (status != 0) {
            String errorMessage = "Failed to set share mode: status= " + ByteUtils.byteToString(status);

            sendFailResult(runningFlow, errorMessage);

            return;
        }

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        baseMsg.setMsgContent(shareModeInfo);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    /**
     * Callback when the broadcast source is selected.
     */
    @Override
    public final void onDeviceAction(Role role, byte status) {
        // Answers a source selection. An agent success or any failure completes the flow, and the
        // content is the requested source.
        PendingCommand runningFlow = flowManager.runningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        if (status == 0 && role != Role.AGENT) {
            return;
        }

        LorvevelLeAudioBroadcastSource broadcastSource = (LorvevelLeAudioBroadcastSource) runningFlow.getParams().get("KEY_BIS_BROADCAST_SOURCE");

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE);
        baseMsg.setMsgContent(broadcastSource);

        LorvevelStatusCode statusCode = (status == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        updateResult(statusCode, baseMsg);
    }

    /**
     * It uses to select le audio broadcast source with BIS.
     */
    public final void doSelectLeAudioBroadcastSource(PendingCommand flow) {
        // Uses BOTH when isFotaRunning() is true and AGENT otherwise. The address type and SID are
        // narrowed to bytes.
        logger.d(logTag, "doSelectLeAudioBroadcastSource-begin");

        LorvevelLeAudioBroadcastSource broadcastSource = (LorvevelLeAudioBroadcastSource) flow.getParams().get("KEY_BIS_BROADCAST_SOURCE");

        Role role = (flowManager.isFotaRunning()) ? Role.BOTH : Role.AGENT;

        audioControl.enqueueDataStage(role, broadcastSource.getAddr(), (byte) broadcastSource.getAddrType(), (byte) broadcastSource.getAdvertisingSid());

        logger.d(logTag, "doSelectLeAudioBroadcastSource-end");
    }

    /**
     * It will callback data as a item of PendingCommand with the statusCode is fail and data from parameter.
     */
    public final void sendFailResult(PendingCommand flow, String errorMessage) {
        // Same as sendCancelResult, but with the prefix "FAIL: " and the fail status.
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.getMessageId());
        baseMsg.setMsgContent("FAIL: " + errorMessage);

        updateResult(LorvevelStatusCode.STATUS_FAIL, baseMsg);
    }

    /**
     * Callback when the VA index is notified.
     */
    @Override
    public final void onGetVaIndex(byte role, boolean isAIExist, byte status) {
        // Merges multi-AI answers. Without a partner, the agent's answer is reported directly, and
        // it fails if the agent has no AI setting. With a partner, the agent's index goes into
        // aiSetting and the partner's answer decides: no setting fails, an equal index succeeds,
        // and a different index fails.
        logger.d(logTag, "function = notifyGetVaIndex");

        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        if (role == Role.AGENT.getId()) {
            if (!isAIExist) {
                logger.d(logTag, "error = notifyGetVaIndex: " + "Agent doesn't exist AI setting.");

                if (!partnerExists) {
                    sendFailResult(flowManager.runningFlow, "Agent doesn't exist AI setting.");

                    return;
                }
            }

            if (!partnerExists) {
                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                baseMsg.setMsgContent((int) status);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            }

            // Stored on every agent path that does not return, including the no-partner case that
            // has just been reported.
            aiSetting = status;
        } else if (role == Role.PARTNER.getId()) {
            if (!isAIExist) {
                logger.d(logTag, "error = notifyGetVaIndex: " + "Partner doesn't exist AI setting.");

                sendFailResult(flowManager.runningFlow, "Partner doesn't exist AI setting.");

                return;
            }

            if (status == aiSetting) {
                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                baseMsg.setMsgContent((int) status);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            } else {
                logger.d(logTag, "error = notifyGetVaIndex: " + "Agent and Partner have the different AI setting.");

                sendFailResult(flowManager.runningFlow, "Agent and Partner have the different AI setting.");
            }
        }
    }

    /**
     * It uses to send custom command. Result will be got from callback.
     */
    public final void doSendCustomCmd(PendingCommand flow) {
        // The cast requires the response type to be stored as a Byte. onCustomCmdResp completes
        // the flow with the raw response.
        byte[] customCmd = (byte[]) flow.getParams().get("SEND_CUSTOM_CMD");

        byte customType = (byte) flow.getParams().get("RESP_CUSTOM_TYPE");

        ancControl.sendCustomCommand(customCmd, customType);
    }

    /**
     * Pushes the results of device notifications.
     */
    public final void updateGlobalResult(LorvevelStatusCode statusCode, LorvevelBaseMsg baseMsg) {
        // Only the message ids listed below are pushed; any other id is dropped without a log of
        // the result. TWS_STATUS first updates partner presence, then falls through to the shared
        // push code.
        logger.d(logTag, "function = updateGlobalResult");

        switch (baseMsg.getMsgID()) {
            case TWS_STATUS:
                // The content must be a Boolean; onPairInt posts value != 0.
                partnerExists = (boolean) baseMsg.getMsgContent();

                // The flow manager's isPartnerExisting flag is set to the same value as
                // partnerExists on every TWS_STATUS push.
                flowManager.isPartnerExisting = partnerExists;

                logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExists);
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case TOUCH_STATUS:
            case ADVANCED_PASSTHROUGH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
            case ADAPTIVE_EQ_INDEX:
            case ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
            case WIND_INFO:
            case LEAUDIO_BROADCAST_SOURCE:
            case LEAUDIO_SUBGROUP:
            case LEAUDIO_BIG_SYNC:
            case LEAUDIO_BIS_TERMINATED:
            case LEAUDIO_BIG_INFO:
            case ENVIRONMENT_DETECTION_STATUS:
            case WIND_DETECTION_STATUS:
            case UNKNOWN_NOTIFY_FROM_DEVICE:
                logger.d(logTag, "result = " + new Gson().toJson(baseMsg));

                baseMsg.setPush(true);

                notifyChanged(statusCode, baseMsg);
                break;
        }
    }

    /**
     * Callback when response is timeout.
     */
    @Override
    public final void onResponseTimeout() {
        // Reports a timeout for the running flow. The content is "TIMEOUT: " followed by the flow
        // type's text, and the message id comes from the flow.
        PendingCommand runningFlow = flowManager.runningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        LorvevelBaseMsg baseMsg = null;

        if (runningFlow != null) {
            logger.d(logTag, "error = onResponseTimeout: " + flowManager.runningFlow.getCallback());

            baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(flowManager.runningFlow.getMessageId());
            baseMsg.setMsgContent("TIMEOUT: " + flowManager.runningFlow.getCallback());
        }

        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, baseMsg);
    }

    /**
     * Callback when the flow is stopped.
     */
    @Override
    public final void onStopped(String errorMessage) {
        // Fails the running flow with the message the manager passed in.
        logger.d(logTag, "function = onStopped: " + errorMessage);

        PendingCommand runningFlow = flowManager.runningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        LorvevelBaseMsg baseMsg = null;

        if (runningFlow != null) {
            logger.d(logTag, "onStopped: " + flowManager.runningFlow.getCallback());

            baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(flowManager.runningFlow.getMessageId());
            baseMsg.setMsgContent("FAIL: " + errorMessage);
        }

        updateResult(LorvevelStatusCode.STATUS_FAIL, baseMsg);
    }

    /**
     * Callback when the ANC turn-on value is notified.
     */
    @Override
    public final void onAncState(byte state) {
        ancTurnOnValue = state;

        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
        }
    }

    /**
     * Callback when adaptive eq suspend update status is notified.
     */
    @Override
    public final void onAdaptiveEqSuspendUpdateStatus(byte status, byte isSuspend) {
        // On failure, the hint text is added only for a set; a failed get carries no content.
        logger.d(logTag, "notifyAdaptiveEqSuspendUpdateStatus");

        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS);

        LorvevelStatusCode statusCode;

        if (status == 0) {
            statusCode = LorvevelStatusCode.STATUS_SUCCESS;

            baseMsg.setMsgContent((int) isSuspend);
        } else {
            PendingCommand runningFlow = flowManager.runningFlow;

            if (runningFlow != null && runningFlow.getCallback() == SdkManager.FlowCommand.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS) {
                baseMsg.setMsgContent(getAdaptiveEqErrorMessage(status));
            }

            statusCode = LorvevelStatusCode.STATUS_FAIL;
        }

        updateResult(statusCode, baseMsg);
    }

    /**
     * It uses to set the adaptive eq detection status. Result will be got from callback.
     */
    public final void doSetAdaptiveEqDetectionStatus(PendingCommand flow) {
        // The detection index from the request is sent as it is, without a range check.
        logger.d(logTag, "doSetAdaptiveEqDetectionStatus-begin");

        int moduleId = (int) flow.getParams().get("ADAPTIVE_EQ_DETECTION_STATUS");

        adaptiveEqControl.queueSetModuleId(moduleId);

        logger.d(logTag, "doSetAdaptiveEqDetectionStatus-end");
    }

    /**
     * Update the result when the function runs any results and it will run the next flow.
     */
    public final void updateResult(LorvevelStatusCode statusCode, LorvevelBaseMsg baseMsg) {
        logger.d(logTag, "function = updateResult");

        logger.d(logTag, "result = " + new Gson().toJson(baseMsg));

        boolean acquired = false;
        try {
            // An immediate tryLock is tried first, then a wait of up to 3000 ms. The finally block
            // unlocks only a lock that was taken, and runNextFlow is called either way, so the
            // queue always advances after a result.
            if (flowManager.lock.tryLock() || flowManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                acquired = true;
                PendingCommand runningFlow = flowManager.runningFlow;

                if (runningFlow != null) {
                    // dispatchCallback hands the result to a new thread, so the lock is held only
                    // while that thread is started, not while the listeners run.
                    dispatchCallback(runningFlow, statusCode, baseMsg);

                    // A sealing-with-music flow stops its music after any result, including a
                    // cancel or a timeout.
                    if(flowManager.runningFlow.getCallback()!=null&&flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.GET_SEALING_STATUS_WITH_MUSIC){
                        stopSealingMusic();
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (acquired) {
                flowManager.lock.unlock();
            }
        }

        // runNextFlow is called on every path, including when no flow was running or the lock wait
        // ran out.
        flowManager.runNextFlow();
    }

    /**
     * Play to listen le audio which corresponds names of bis subgroup. Result will be got from callback.
     */
    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, LorvevelDeviceListener callback) {
        // The subgroup object is stored as given. doPlayLeAudioBisSubGroup sends its index, and
        // onDeviceSelected echoes the object back.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_PLAY_SBUGROUP", subGroup);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.PLAY_SUBGROUP_BIS, LorvevelMessageID.LEAUDIO_PLAY_BIS, params, callback);

        flowManager.addFlow(flow);
    }

    /**
     * Callback when leakage detection status is notified.
     */
    @Override
    public final void onLeakageDetectionStatus(byte kind, byte status, byte[] buffer, Role role) {
        // Answers sealing. A non-zero status fails, a kind other than 0 is ignored and a null
        // buffer fails. A buffer that is not 3 bytes long, or does not start with 1, is ignored.
        // The two values are placed by leftRole: true puts byte 1 on the right and byte 2 on the
        // left.
        logger.d(logTag, "function = notifyLeakageDetectionStatus");

        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        if (status != 0) {
            String errorMessage = "Status is wrong: " + status;

            logger.d(logTag, "error = notifyLeakageDetectionStatus: " + errorMessage);

            sendFailResult(flowManager.runningFlow, errorMessage);

            return;
        }

        if (kind != 0) {
            return;
        }

        if (buffer == null) {
            logger.d(logTag, "error = notifyLeakageDetectionStatus: " + "Response data is invalid.");

            sendFailResult(flowManager.runningFlow, "Response data is invalid.");

            return;
        }

        // Any other non-null response is ignored
        if (buffer.length != 3 || buffer[0] != (byte) 1) {
            return;
        }

        LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();

        if (leftRole) {
            sealingInfo.setRightSealing(buffer[1] == 0 ? 0 : buffer[1]);

            sealingInfo.setLeftSealing(buffer[2] == 0 ? 0 : buffer[2]);
        } else {
            sealingInfo.setLeftSealing(buffer[1] == 0 ? 0 : buffer[1]);

            sealingInfo.setRightSealing(buffer[2] == 0 ? 0 : buffer[2]);
        }

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.SEALING_STATUS);
        baseMsg.setMsgContent(sealingInfo);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    /**
     * Callback when the broadcast code is set.
     */
    @Override
    public final void onDeviceUpdate(Role role, byte status) {
        // Answers a broadcast code set. An agent success or any failure completes the flow,
        // echoing the code from the request.
        PendingCommand runningFlow = flowManager.runningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        if (status == 0 && role != Role.AGENT) {
            return;
        }

        byte[] code = (byte[]) runningFlow.getParams().get("KEY_BROADCAST_CODE");

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE);
        baseMsg.setMsgContent(code);

        LorvevelStatusCode statusCode = (status == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        updateResult(statusCode, baseMsg);
    }

    /**
     * It uses to set the adaptive eq out of ear detection status. Result will be got from callback.
     */
    public final void doSetAdaptiveEqOutOfEarDetectionStatus(PendingCommand flow) {
        // Needs a partner. Only status 1 enables, and any other value disables.
        // onAdaptiveEqOutOfEarDetection waits for the partner's answer to a set.
        logger.d(logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-begin");

        if (!partnerExists) {
            logger.d(logTag, "error = doSetAdaptiveEqOutOfEarDetectionStatus: " + "partner does not exist.");

            sendCancelResult(flow, "partner does not exist.");

            return;
        }

        int status = (int) flow.getParams().get("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS");

        adaptiveEqControl.queueEnableAnc(status == 1);

        logger.d(logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-end");
    }

    /**
     * Callback when game mode status is notified.
     */
    @Override
    public final void onGameModeState(byte state) {
        // Reports state + 1, so 0 becomes 1 and 1 becomes 2, the same numbering that
        // doSetSmartSwitchStatus accepts.
        logger.d(logTag, "function = notifyGameModeState");

        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        baseMsg.setMsgContent(state + 1);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    @Override
    public void onMessage(String data) {

    }

    /**
     * It uses to set the adaptive eq suspend update status. Result will be got from callback.
     */
    public final void doSetAdaptiveEqSuspendUpdateStatus(PendingCommand flow) {
        // Needs a partner. Only status 1 suspends updates, and any other value resumes them.
        logger.d(logTag, "doSetAdaptiveEqSuspendUpdateStatus-begin");

        if (!partnerExists) {
            logger.d(logTag, "error = doSetAdaptiveEqSuspendUpdateStatus: " + "partner does not exist.");

            sendCancelResult(flow, "partner does not exist.");

            return;
        }

        int status = (int) flow.getParams().get("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS");

        adaptiveEqControl.queueSetSuspendUpdateStatus(status == 1);

        logger.d(logTag, "doSetAdaptiveEqSuspendUpdateStatus-end");
    }

    /**
     * Reset gesture status.
     */
    @Override
    public final void resetGestureStatus(int side, LorvevelDeviceListener callback) {
        // side is one gesture id or one of 255, 254 and 253, which doResetGestureStatus treats as
        // all gestures, one id parity and the other parity.
        HashMap<String, Object> params = new HashMap<>();
        String key = "RESET_GESTURE";
        params.put(key, side);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, callback);

        flowManager.addFlow(flow);
    }

    /**
     * It uses to reset le audio service set up. Result will be got from callback.
     */
    @Override
    public final void resetLeAudioBis(LorvevelDeviceListener callback) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.RESET_BIS, LorvevelMessageID.LEAUDIO_BIS_RESET, callback);

        flowManager.addFlow(flow);
    }

    /**
     * It uses to restore the ANC user trigger coefficient. Result will be got from callback.
     */
    @Override
    public final void restoreAncUserTriggerCoef(LorvevelDeviceListener callback) {
        // onAncTurnOn answers with status 1 and the library's current filter.
        logger.d(logTag, "restoreAncUserTriggerCoef-begin");

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, callback);

        flowManager.addFlow(flow);

        logger.d(logTag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public void resumeDsp(boolean leftRole, LorvevelDeviceListener callback) {
        // The left flag is resolved to agent or partner only when the flow runs, using leftRole at
        // that time.
        HashMap<String, Object> params = new HashMap<>();

        params.put("KEY_DSP_RESUME_LEFT_ROLE", leftRole);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.RESUME_DSP, LorvevelMessageID.DSP_RESUME, params, callback);

        flowManager.addFlow(flow);
    }

    /**
     * Callback when the battery level of a role is notified.
     *
     * @param role  The role of the reporting device.
     * @param level The battery level.
     */
    @Override
    public final void onBattery(byte role, byte level) {
        // Updates the two device records and answers a battery get. globalBattery is true for the
        // partner's level, or for the agent's when the flow expects no partner; the partner record
        // is then set to -1. With a partner, the agent's level is stored and the reply waits.
        // Example: no partner and agent 80 give master 80, slave -1.
        logger.d(logTag, "function = OnBattery: role: " + role + "; level: " + level);

        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        boolean globalBattery = false;

        if (role == Role.AGENT.getId() && !flowManager.runningFlow.getCompleted() || role == Role.PARTNER.getId()) {
            globalBattery = true;
        }

        if (role == Role.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);

            if (globalBattery) {
                device.setBatteryInfo(-1);
            }
        } else {
            device.setBatteryInfo(level);
        }

        if (globalBattery && flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.GET_BATTERY_INFO) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
            batteryInfo.setSlaveLevel(device.getBatteryInfo());

            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            baseMsg.setMsgContent(batteryInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }

    /**********************************************************************************************/
    /******************************* Main Function *********************************************/
    /**********************************************************************************************/
    @Override
    public final boolean dispatch(PendingCommand oper) {
        // Routes a dequeued flow to its do method by flow type and returns true for every type,
        // including types with no case. The completed flag is overwritten with partnerExists
        // first, and doGetBatteryInfo and onBattery read it as "expect a partner".
        this.logger.d(logTag, "function = execFlow");
        this.logger.d(logTag, "execFlow: " + oper.getCallback());
        oper.setCompleted(this.partnerExists);
        // The broadcast code is a secret, so that command's parameters are not dumped
        if (oper.getCallback() != SdkManager.FlowCommand.SET_BROADCAST_CODE) {
            this.logger.d(logTag, "variable = " + new Gson().toJson(oper));
        }

        switch (oper.getCallback()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(oper);
                break;

            case GET_ANC_SETTINGS:
                doGetAncSettings(oper);
                break;
            case GET_AUTO_POWER_OFF_STATUS:
                doGetAutoPowerOffStatus(oper);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(oper);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(oper);
                break;
            case GET_TWS_CONNECT_STATUS: {
                doGetTwsConnectStatus(oper);
                break;
            }
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(oper);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(oper);
                break;
            case GET_SEALING_STATUS_WITH_MUSIC:
                doGetSealingStatusWithMusic(oper);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(oper);
                break;
            case GET_SMART_SWITCH_STATUS:
                this.doGetSmartSwitchStatus(oper);
                break;
            case GET_TOUCH_STATUS:
                this.doGetTouchStatus(oper);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOtaInfo(oper);
                break;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                this.doGetEnvironmentDetectionStatus(oper);
                break;
            case GET_ENVIRONMENT_DETECTION_INFO:
                this.doGetEnvironmentDetectionInfo(oper);
                break;
            case GET_EAR_CANAL_COMPENSATION_STATUS:
                this.doGetEarCanalCompensationStatus(oper);
                break;
            case GET_GAME_MIC_VOLUME:
                this.doGetGameMicVolume(oper);
                break;
            case GET_GAME_CHAT_MIX_RATIO:
                this.doGetGameChatMixRatio(oper);
                break;
            case GET_ADVANCED_PASSTHROUGH_STATUS:
                this.doGetAdvancedPassthroughStatus(oper);
                break;
            case GET_SIDETONE_STATUS:
                this.doGetSidetoneStatus(oper);
                break;
            case GET_SHARE_MODE_STATE:
                this.doGetShareModeState(oper);
                break;
            case GET_ADAPTIVE_EQ_INDEX:
                this.doGetAdaptiveEqInfo(oper);
                break;
            case GET_MULTI_AI_STATUS:
                this.doGetMultiAiStatus(oper);
                break;
            case GET_ADAPTIVE_EQ_DETECTION_STATUS:
                this.doGetAdaptiveEqDetectionStatus(oper);
                break;
            case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                this.doGetAdaptiveEqOutOfEarDetectionStatus(oper);
                break;
            case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                this.doGetAdaptiveEqSuspendUpdateStatus(oper);
                break;
            case GET_WIND_DETECTION_STATUS:
                this.doGetWindDetectionStatus(oper);
                break;
            case GET_WIND_INFO:
                this.doGetWindInfo(oper);
                break;
            case GET_FULL_ADAPTIVE_ANC_STATUS:
                this.doGetFullAdaptiveAncStatus(oper);
                break;
            case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
                this.doGetAdaptiveEqDetectionRuntimeStatus(oper);
                break;
            case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
                this.doGetFullAdaptiveAncPerformance(oper);
                break;
            case GET_AUDIO_FEATURE_CAPABILITY:
                this.doGetAudioFeatureCapability(oper);
                break;
            case GET_NVKEY_RESP_NVID:
                this.doGetNvkey(oper);
                break;
            case GET_BIS_STATE:
                this.doGetLeAudioBisState(oper);
                break;
            case SET_ANC_SETTINGS:
                this.doSetAncSettings(oper);
                break;
            case SET_DEVICE_NAME:
                this.doSetDeviceName(oper);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                this.doSetAutoPlayPauseStatus(oper);
                break;
            case SET_AUTO_POWER_OFF_STATUS:
                this.doSetAutoPowerOffStatus(oper);
                break;
            case SET_FIND_MY_BUDS:
                this.doSetFindMyBuds(oper);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(oper);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(oper);
                break;
            case SET_SMART_SWITCH_STATUS:
                this.doSetSmartSwitchStatus(oper);
                break;
            case SET_TOUCH_STATUS:
                this.doSetTouchStatus(oper);
                break;
            case RESET_GESTURE_STATUS:
                this.doResetGestureStatus(oper);
                break;
            case SEND_CUSTOM_CMD:
                this.doSendCustomCmd(oper);
                break;
            case SET_SHARE_MODE:
                this.doSetShareMode(oper);
                break;
            case SET_SIDETONE_STATUS:
                this.doSetSidetoneStatus(oper);
                break;
            case SET_GAME_CHAT_MIX_RATIO:
                this.doSetGameChatMixRatio(oper);
                break;
            case SET_GAME_MIC_VOLUME:
                this.doSetGameMicVolume(oper);
                break;
            case SET_ADVANCED_PASSTHROUGH_STATUS:
                this.doSetAdvancedPassthroughStatus(oper);
                break;
            case START_ANC_USER_TRIGGER:
                this.doStartAncUserTrigger(oper);
                break;
            case STOP_ANC_USER_TRIGGER:
                this.doStopAncUserTrigger(oper);
                break;
            case RESTORE_ANC_USER_TRIGGER_COEF:
                this.doRestoreAncUserTriggerCoef(oper);
                break;
            case UPDATE_ANC_USER_TRIGGER_COEF:
                this.doUpdateAncUserTriggerCoef(oper);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                this.doSetEnvironmentDetectionStatus(oper);
                break;
            case SET_EAR_CANAL_COMPENSATION_STATUS:
                this.doSetEarCanalCompensationStatus(oper);
                break;
            case SET_FULL_ADAPTIVE_ANC_STATUS:
                this.doSetFullAdaptiveAncStatus(oper);
                break;
            case SET_ADAPTIVE_EQ_DETECTION_STATUS:
                this.doSetAdaptiveEqDetectionStatus(oper);
                break;
            case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                this.doSetAdaptiveEqOutOfEarDetectionStatus(oper);
                break;
            case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                this.doSetAdaptiveEqSuspendUpdateStatus(oper);
                break;
            case SCAN_BROADCAST_SOURCE_BIS:
                this.doScanLeAudioBroadcastSource(oper);
                break;
            case SELECT_BROADCAST_SOURCE_BIS:
                this.doSelectLeAudioBroadcastSource(oper);
                break;
            case PLAY_SUBGROUP_BIS:
                this.doPlayLeAudioBisSubGroup(oper);
                break;
            case STOP_BIS:
                this.doStopLeAudioBis(oper);
                break;
            case RESET_BIS:
                this.doResetLeAudioBis(oper);
                break;
            case SET_BROADCAST_CODE:
                this.doSetLeAudioBroadcastCode(oper);
                break;
            case SET_NVKEY_RESP_NVID:
                this.doSetNvkey(oper);
                break;
            case SUSPEND_DSP:
                this.doSuspendDsp(oper);
                break;
            case RESUME_DSP:
                this.doResumeDsp(oper);
                break;
            case SET_WIND_DETECTION_STATUS:
                this.doSetWindDetectionStatus(oper);
                break;
            case SET_PURE_ANC_GAIN:
                this.doSetPureAncGain(oper);
                break;

            default:
                break;
        }
        return true;
    }

    /**********************************************************************************************/
    /******************************* Flow of ANC *********************************************/
    /**********************************************************************************************/
    @Override
    public final void setAncSetting(LorvevelAncSettings ancSettings, boolean saveOrNot, LorvevelDeviceListener listener) {
        // Stamps the settings' sync mode: 2 when the firmware supports sync mode, otherwise -1,
        // which doSetAncSettings sends as the byte -1. The caller's settings object is changed by
        // this call.
        logger.d(logTag, "function = setAncSetting-begin");
        int syncMode = -1;
        if (flowManager.featureCapabilities.isAncSyncModeSupport()) {
            logger.d(logTag, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }
        ancSettings.setSyncMode(syncMode);
        HashMap<String, Object> params = new HashMap<>();
        // The filter stored here is the UI index; applyAncFilter maps it to a device filter when
        // the flow runs.
        params.put("ANC_PASSTHRU_FILTER", ancSettings.getFilter());
        params.put("ANC_PASSTHRU_GAIN", ancSettings.getGain());
        params.put("ANC_SAVE_OR_NOT", saveOrNot);
        params.put("ANC_FILTER_MODE", ancSettings.getAncMode());
        params.put("ANC_SYNC_MODE", ancSettings.getSyncMode());
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, listener);
        flowManager.addFlow(oper);
        logger.d(logTag, "function = setAncSetting-end");
    }

    @Override
    public final void setPureAncGain(double gain, LorvevelDeviceListener listener) {
        // Same sync mode rule as setAncSetting. The gain goes to doSetPureAncGain, which sends it
        // in hundredths.
        logger.d(logTag, "function = setPureAncGain-begin");
        int syncMode = -1;
        if (flowManager.featureCapabilities.isAncSyncModeSupport()) {
            logger.d(logTag, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_GAIN", gain);
        params.put("ANC_SYNC_MODE", syncMode);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_PURE_ANC_GAIN, LorvevelMessageID.PURE_ANC_GAIN, params, listener);
        flowManager.addFlow(oper);
        logger.d(logTag, "function = setPureAncGain-end");
    }

    // Multi-AI
    @Override
    public final void setMultiAIStatus(int multiAiIndex, LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setMultiAIStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("MULTIAI", multiAiIndex);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, listener);
        flowManager.addFlow(oper);
        logger.d(logTag, "function = setMultiAIStatus-end");
    }


    @Override
    public final void setEnvironmentDetectionStatus(int multiAiIndex, LorvevelDeviceListener listener) {
        // Only 0 and 1 reach the device; doSetEnvironmentDetectionStatus queues nothing for other
        // values.
        logger.d(logTag, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_ENVIRONMENT_DETECTION_STATUS", multiAiIndex);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public void setGameMicVolume(int micVolume, LorvevelDeviceListener listener) {
        // No range check here; doSetGameMicVolume cancels values outside 0 to 100 when the flow
        // runs.
        logger.d(logTag, "function = setGameMicVolume");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_MIC_VOLUME", micVolume);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public void setGameChatMixRatio(int ratio, LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setGameChatMixRatio");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_CHAT_MIX_RATIO", ratio);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo coumpensationInfo, LorvevelDeviceListener listener) {
        // Cancel, fail and timeout results take the flow's message id, ANC_USER_TRIGGER_STATUS.
        // Success replies built in onTripleStatus and onAncTurnOn use
        // EAR_CANAL_COMPENSATION_STATUS.
        logger.d(logTag, "setEarCanalCompensationStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("EAR_CANAL_COMPENSATION_STATUS", coumpensationInfo);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, listener);
        flowManager.addFlow(oper);
        logger.d(logTag, "setEarCanalCompensationStatus-end");
    }

    /**
     * 0 disables and 1 enables; other values queue nothing, and onAdvancedPassthroughOnOff
     * answers.
     */
    public final void doSetAdvancedPassthroughStatus(PendingCommand flow) {
        logger.d(logTag, "function = doSetAdvancedPassthroughStatus-begin");
        int advanceExternalSetting = (Integer) flow.getParams().get("ADVANCED_PASSTHROUGH_STATUS");
        if (advanceExternalSetting == 0) {
            ancController.setAdvancedPassthroughEnabled(false);
        } else if (advanceExternalSetting == 1) {
            ancController.setAdvancedPassthroughEnabled(true);
        }
        logger.d(logTag, "function = doSetAdvancedPassthroughStatus-end");
    }

    @Override
    public final void setAdvancedPassthroughStatus(int externalSettings, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADVANCED_PASSTHROUGH_STATUS", externalSettings);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setFullAdaptiveAncStatus(int index, LorvevelFullAdaptiveAncInfo info, LorvevelDeviceListener listener) {
        // index is the UI filter ordinal, converted and range-checked when the flow runs.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", index);
        params.put("KEY_FULL_ADAPTIVE_ANC_MODE", info.getMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE", info.getPowerSavingMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE", info.getActiveRate());
        params.put("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE", info.getPassiveRate());
        params.put("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE", info.getFreezeEngineeringMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME", info.getCoefficientUpdateTime());
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_DETECTION_STATUS", index);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, params, listener);
        flowManager.addFlow(oper);
    }


    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS", index);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS", index);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void scanLeAudioBroadcastSource(int scanMode, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_SCAN_MODE", scanMode);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SCAN_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource source, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_BROADCAST_SOURCE", source);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SELECT_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE, params, listener);
        flowManager.addFlow(oper);
    }

    /**
     * Logs that the API is unsupported and queues nothing, so the listener passed in is not
     * called.
     */
    @Override
    public final void setPairingModeState(int param, LorvevelDeviceListener paramCalviVanResponseListener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void setDeviceLink(byte[] param, int isActiveLink, LorvevelDeviceListener paramCalviVanResponseListener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void setDeviceName(String deviceName, LorvevelDeviceListener listener) {
        // OnRespSuccess echoes this name when the device confirms it.
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_NAME", deviceName);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAutoPowerOffStatus(int autoPowerOff, LorvevelDeviceListener listener) {
        // The interval is in minutes. 0 or less disables auto power-off when the flow runs.
        logger.d(logTag, "function = setAutoPowerOffStatus: autoPowerOff: " + autoPowerOff);
        HashMap<String, Object> params = new HashMap<>();
        params.put("AUTO_POWER_OFF_INTERVAL", autoPowerOff);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setFindMyBuds(int deviceChannel, int findMyState, LorvevelDeviceListener listener) {
        // Channel and behavior are indexes that doSetFindMyBuds maps to device values.
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_CHANNEL", deviceChannel);
        params.put("BEHAVIOR", findMyState);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAutoPlayPauseStatus: enableOrNot: " + enableOrNot);
        HashMap<String, Object> params = new HashMap<>();
        params.put("AUTO_PAUSE_ONOFF", enableOrNot);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> settings, LorvevelDeviceListener listener) {
        // The list is stored by reference and read when the flow runs, so changes the caller makes
        // before then are seen.
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURELIST", settings);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setNvkeyInfo(LorvevelNvkeyInfo info, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_NVKEY_RESP_NVID_INFO", info);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] code, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BROADCAST_CODE", code);
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SET_BROADCAST_CODE, LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings settings, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SEND_CUSTOM_CMD", settings.getCommand());
        params.put("RESP_CUSTOM_TYPE", settings.getRespType());
        PendingCommand oper = new PendingCommand(SdkManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, listener);
        flowManager.addFlow(oper);
    }



	@Override
	public final void setShareMode(byte shareMode, LorvevelDeviceListener listener) {
		// The byte is boxed as a Byte, which matches the cast in doSetShareMode.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SHARE_MODE_ONOFF", shareMode);

		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SET_SHARE_MODE,
				LorvevelMessageID.SHARE_MODE_STATE, params, listener);
		flowManager.addFlow(request);
	}

	@Override
	public final void setSidetoneState(LorvevelSidetoneInfo sidetoneInfo, LorvevelDeviceListener listener) {
		logger.d(logTag, "function = setSidetoneStatus"
		                    + ": isOn: " + sidetoneInfo.isOn()
		                    + "; level: " + sidetoneInfo.getLevel()
		);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("KEY_SIDETONE_INFO", sidetoneInfo);

		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SET_SIDETONE_STATUS,
			LorvevelMessageID.SIDETONE_STATUS, params, listener);
		flowManager.addFlow(request);
	}

	@Override
	public final void setSmartSwitchStatus(int status, LorvevelDeviceListener listener) {
		// 1 and 2 are the only values acted on. onGameModeState and onGameModeStateChanged report
		// state in the same numbering.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SMART_SWITCH_STATUS", status);

		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SET_SMART_SWITCH_STATUS,
				LorvevelMessageID.SMART_SWITCH_STATUS, params, listener);
		flowManager.addFlow(request);
	}

	@Override
	public final void setTouchStatus(int status, LorvevelDeviceListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("TOUCH_STATUS", status);

		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SET_TOUCH_STATUS,
				LorvevelMessageID.TOUCH_STATUS, params, listener);
		flowManager.addFlow(request);
	}

	@Override
	public void setWindDetectionStatus(int status, LorvevelDeviceListener listener) {
	    logger.d(logTag, "function = setWindDetectionStatus");

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_WIND_DETECTION_STATUS", status);

        PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SET_WIND_DETECTION_STATUS,
                LorvevelMessageID.WIND_DETECTION_STATUS, params, listener);

        flowManager.addFlow(request);
	}

	@Override
	public final void startAncUserTrigger(LorvevelAncUserTriggerSettings ancUserTriggerSettings, LorvevelDeviceListener listener) {
		// Only the two paths are stored; the library is opened when the flow runs.
		logger.d(logTag, "startAncUserTrigger-begin");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ANC_USER_TRIGGER_INPUT_PATH", ancUserTriggerSettings.getInputPath());
		params.put("ANC_USER_TRIGGER_OUTPUT_PATH", ancUserTriggerSettings.getOutputPath());
		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.START_ANC_USER_TRIGGER,
				LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, listener);
		flowManager.addFlow(request);

		logger.d(logTag, "startAncUserTrigger-end");
	}

	@Override
	public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
		logger.d(logTag, "stopAncUserTrigger-begin");

		// The user-trigger state is taken from the dispatcher before the stop command is queued.
		// getDeviceControl must return a LorvevelDeviceControlImpl or this cast throws.
		ancUserTriggerActive =
				((LorvevelDeviceControlImpl) flowManager.getDeviceControl()).getGameMicManager().handleUserTrigger();

		// The stop flow carries no params; its result comes from the captured flag alone.
		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.STOP_ANC_USER_TRIGGER,
				LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
		flowManager.addFlow(request);

		logger.d(logTag, "stopAncUserTrigger-end");
	}

	@Override
	public final void stopLeAudioBis(LorvevelDeviceListener listener) {
		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.STOP_BIS,
				LorvevelMessageID.LEAUDIO_STOP_BIS, listener);
		flowManager.addFlow(request);
	}

	@Override
	public void suspendDsp(boolean isLeft, LorvevelDeviceListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("KEY_DSP_SUSPEND_LEFT_ROLE", isLeft);

		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SUSPEND_DSP,
				LorvevelMessageID.DSP_SUSPEND, params, listener);
		flowManager.addFlow(request);
	}

	/*
	 *  SDK Response
	 */
	@Override
	public final void onCustomCmdResp(byte[] content) {
		// Any custom response completes the running flow as a success with the raw bytes. There is
		// no flow type check.
		LorvevelBaseMsg respMsg = new LorvevelBaseMsg();
		respMsg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
		respMsg.setMsgContent(content);

		updateResult(LorvevelStatusCode.STATUS_SUCCESS, respMsg);
	}

	/**
	 * Maps the UI filter through applyAncFilter, which also updates the shared gains. Filter 0
	 * sends one stage with the sync flag and is answered by onAncTurnOff. Any other filter sends
	 * filter, mode and sync flag, then the gain. With saving on, an NV read comes before these and
	 * the NV write after, and the reply then comes from the write's success rather than from
	 * onSetAncPassThruGain.
	 */
	public final void doSetAncSettings(PendingCommand request) {
		logger.d(logTag, "function = doSetAncSettings-begin");
		int value = (int) request.getParams().get("ANC_PASSTHRU_FILTER");
		double gain = (double) request.getParams().get("ANC_PASSTHRU_GAIN");
		boolean isSaved = (boolean) request.getParams().get("ANC_SAVE_OR_NOT");
		int mode = (int) request.getParams().get("ANC_FILTER_MODE");
		int flag = (int) request.getParams().get("ANC_SYNC_MODE");

		ancSettings.setSaveOrNot(isSaved);
		ancSettings.setAncMode(mode);
		final int queryFilter = applyAncFilter(value, gain);
		// -1 is what setAncSetting stores when the firmware lacks sync mode support.
		final byte sendFlag = (flag != -1) ? (byte) flag : -1;

		if(queryFilter == 0){
			this.ancControl.queueByteStage(sendFlag);
		}else {
			if(isSaved){
				this.readAncNV();
			}

			this.ancControl.queueTripleByteStage((byte) queryFilter, (byte) mode, sendFlag);
			// The gain is sent in truncated hundredths: 0.75 becomes 75.
			this.ancControl.queueChannelStage((short) (gain * 100.0), sendFlag, false);
			if(isSaved){
				// buildAncSettingsBytes runs now, after applyAncFilter, so the NV image already
				// holds the new filter and gains.
				this.saveAncSettingToNv();
			}

			logger.d(logTag, "function = doSetAncSettings-end");
		}
	}

	@Override
	public final void onGetPassThruGain(short val) {
		// Completes an ANC get. It stores the passthrough gain, maps the stored device filter to a
		// UI index, picks that filter's gain through queryGain, and replies with the shared
		// settings object.
		logger.d(logTag, "function = notifyGetPassThruGain");

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		ancSettings.setPassthruGain(((double) val) / 100.0);

		int filter = getUiAncFilterIndex();
		double gain = ancSettings.queryGain(filter);
		ancSettings.setFilter(filter);
		ancSettings.setGain(gain);

		LinkedList<LorvevelAncSettings> list = new LinkedList<LorvevelAncSettings>();
		list.add(ancSettings);

		LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
		updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
	}

	public final void doSetAutoPlayPauseStatus(PendingCommand request) {
		logger.d(logTag, "function = doSetAutoPlayPauseStatus-begin");
		boolean isEnabled = (boolean) request.getParams().get("AUTO_PAUSE_ONOFF");
		ancController.enqueueUnlockStage(isEnabled);
		logger.d(logTag, "function = doSetAutoPlayPauseStatus-end");
	}

	@Override
	public final void updateAncUserTriggerCoef(
			LorvevelAncUserTriggerSettings ancUserTriggerSettings,
			LorvevelDeviceListener listener
	) {
		// The offsets are stored under the threshold keys. doUpdateAncUserTriggerCoef and
		// onAncTurnOn read them back as Integers.
		logger.d(logTag, "updateAncUserTriggerCoef-begin");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("LEFT_USER_UNAWARE_THRESHOLD", ancUserTriggerSettings.getLeftAncOffset());
		params.put("RIGHT_USER_UNAWARE_THRESHOLD", ancUserTriggerSettings.getRightAncOffset());
		params.put("LEFT_USER_TRIGGER_COEF", ancUserTriggerSettings.getLeftAncData());
		params.put("RIGHT_USER_TRIGGER_COEF", ancUserTriggerSettings.getRightAncData());

		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF,
				LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, listener);
		flowManager.addFlow(request);

		logger.d(logTag, "updateAncUserTriggerCoef-end");
	}

	@Override
	public final void onAgentIsRight(boolean isLeft) {
		// leftRole and the flow manager's isAgentRight get the same isLeft value before the
		// running-flow check, so they update even when no flow is running. Channels are set only
		// while a flow runs: isLeft true gives the agent the right channel and the partner the
		// left.
		logger.d(logTag, "function = notifyAgentIsRight: "
		                    + isLeft);

		leftRole = isLeft;
		audioControl.setShareEnabled(isLeft);

		flowManager.isAgentRight = isLeft;

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		if (isLeft) {
			agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
			device.setChannel(AudioChannel.STEREO_LEFT);
		} else {
			agentDevice.setChannel(AudioChannel.STEREO_LEFT);
			device.setChannel(AudioChannel.STEREO_RIGHT);
		}
	}

	/**
	 * Copies each gesture id and action id into a new GestureInfo list; a null list throws.
	 */
	public final List<GestureInfo> convertGestureSettings(List<LorvevelGestureSettings> gestureSettingsList) {
		List<GestureInfo> gestureInfoSettings = new ArrayList<>();

		for (int i = 0; i < gestureSettingsList.size(); i++) {
			GestureInfo gestureInfo =
					new GestureInfo(
							gestureSettingsList.get(i).getGestureId(),
							gestureSettingsList.get(i).getActionId()
					);

			gestureInfoSettings.add(gestureInfo);
		}

		return gestureInfoSettings;
	}

	public final void doSetAutoPowerOffStatus(PendingCommand request) {
		// Converts minutes to seconds: 10 becomes 600 and enables, while 0 disables with 0
		// seconds. Minute values above 35791394 overflow the int product.
		logger.d(logTag, "function = doSetAutoPowerOffStatus-begin");
		int intervalMinutes = (int) request.getParams().get("AUTO_POWER_OFF_INTERVAL");
		int intervalSeconds = intervalMinutes * 60;
		boolean isEnabled = intervalSeconds > 0;
		ancController.enqueueTimedStage(isEnabled, intervalSeconds);
		logger.d(logTag, "function = doSetAutoPowerOffStatus-end");
	}

	@Override
	public final void onSetVaIndex(byte readType, boolean val) {
		logger.d(logTag, "function = notifySetVaIndex");

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
		}
	}

	public final List<LorvevelGestureSettings> convertToGestureSettings(List<GestureInfo> gestureInfoList) {
		List<LorvevelGestureSettings> gestureSettingsList = new ArrayList<>();

		for (int i = 0; i < gestureInfoList.size(); i++) {
			LorvevelGestureSettings gestureSettings =
					new LorvevelGestureSettings(
							gestureInfoList.get(i).getGestureId(),
							gestureInfoList.get(i).getActionId()
					);

			gestureSettingsList.add(gestureSettings);
		}

		return gestureSettingsList;
	}

	public final void doSetDeviceName(PendingCommand request) {
		// Earbuds without a partner are cancelled. Otherwise the name is sent with partnerExists,
		// which OnRespSuccess also uses to decide which stage's success to accept.
		logger.d(logTag, "function = setDeviceName-begin");

		if (flowManager.getDeviceType() == DeviceType.EARBUDS) {
			if (!partnerExists) {
				sendCancelResult(request, "Partner is not found.");
				logger.d(logTag, "error = setDeviceName: " + "Partner is not found.");
			} else {
				String name = (String) request.getParams().get("DEVICE_NAME");
				this.ancControl.setClassicDeviceName(name, partnerExists);
			}
		} else {
			String name = (String) request.getParams().get("DEVICE_NAME");
			this.ancControl.setClassicDeviceName(name, partnerExists);
		}

		logger.d(logTag, "function = setDeviceName-end");
	}

	@Override
	public final void onDeviceName(byte readType, boolean readSuccess,
			boolean hasDeviceName, String deviceName) {

		// Stores a name when it is non-empty or the device says it has one; the read type picks
		// the agent or partner record. No result is posted, and a null name throws at the length
		// check.
		logger.d(logTag, "function = notifyDeviceName"
		                    + ": role: " + readType
		                    + "; deviceName: " + deviceName
		                    + "; isDefault: " + hasDeviceName
		);

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		if (!(deviceName.length() == 0) || hasDeviceName) {
			LorvevelDevice targetDevice = (readType == Role.AGENT.getId()) ? agentDevice : device;
			targetDevice.setDeviceName(deviceName);
		}
	}

	public final boolean checkGestureParity(List<GestureInfo> gestureInfoList) {
		// True when every id has the parity for the agent's side: all even when leftRole is true,
		// all odd when it is false. Example: with leftRole true, ids 2 and 4 pass while 2 and 3
		// fail. An empty list passes.
		boolean check = true;

		if (leftRole) {
			for (int i = 0; i < gestureInfoList.size(); i++) {
				if (gestureInfoList.get(i).getGestureId() % 2 == 1) {
					return false;
				}
			}
		} else {
			for (int i = 0; i < gestureInfoList.size(); i++) {
				if (gestureInfoList.get(i).getGestureId() % 2 == 0) {
					return false;
				}
			}
		}

		return check;
	}

	public final void doSetEarCanalCompensationStatus(PendingCommand request) {
		// Only the on/off flag is taken from the request; the filters come from the device through
		// onTripleStatus, which then sends the chosen filter. The existing info object is kept, so
		// earlier values stay until the device overwrites them.
		logger.d(logTag, "doSetEarCanalCompensationStatus-begin");
		LorvevelEarCanalCompensationInfo status
				= (LorvevelEarCanalCompensationInfo) request.getParams().get("EAR_CANAL_COMPENSATION_STATUS");
		earCanalCompensationInfo.setEarCanalCompensationOnOff(
				status.getEarCanalCompensationOnOff());
		adaptiveEqControl.queueNotifyStage(false);
		logger.d(logTag, "doSetEarCanalCompensationStatus-end");
	}

	@Override
	public final void onFwVersion(byte role, String version) {
		// Stores firmware text on the matching record and queues the next info stages. Without a
		// partner, the agent's version queues the agent's stages. With a partner, the partner's
		// version queues the agent's and then the partner's.
		logger.d(logTag, "function = notifyFwVersion"
		                    + ": role: " + role
		                    + "; version: " + version
		);

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		if (role == Role.AGENT.getId()) {
			agentDevice.setFirmwareVer(version);
			if (!partnerExists) {
				audioControl.enqueueRoleStages(Role.AGENT);
			}
		} else {
			device.setFirmwareVer(version);
			if (partnerExists) {
				// Partner
				audioControl.enqueueRoleStages(Role.AGENT);
				audioControl.enqueueRoleStages(Role.PARTNER);
			}
		}
	}

	/**
	 * Delivers the result on a new thread, so listener code does not run under flowManager.lock.
	 * Set-type flows go to notifyChanged and onChanged, and get-type flows, SEND_CUSTOM_CMD among
	 * them, go to notifyRead and onRead. Other types are dropped. Each result gets its own thread,
	 * so two quick results may be delivered in either order.
	 */
	public final void dispatchCallback(final PendingCommand command, final LorvevelStatusCode status,
			final LorvevelBaseMsg response
	) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					switch (command.getCallback()) {
						case SET_DEVICE_NAME:
						case SET_ANC_SETTINGS:
						case SET_AUTO_PLAY_PAUSE_STATUS:
						case SET_AUTO_POWER_OFF_STATUS:
						case SET_MULTI_AI_STATUS:
						case SET_FIND_MY_BUDS:
						case SET_GESTURE_STATUS:
						case RESET_GESTURE_STATUS:
						case SYNC_CRC_WITH_DEVICE:
						case SET_SMART_SWITCH_STATUS:
						case SET_TOUCH_STATUS:
						case SET_SHARE_MODE:
						case SET_SIDETONE_STATUS:
						case SET_GAME_CHAT_MIX_RATIO:
						case SET_GAME_MIC_VOLUME:
						case SET_ADVANCED_PASSTHROUGH_STATUS:
						case START_ANC_USER_TRIGGER:
						case STOP_ANC_USER_TRIGGER:
						case RESTORE_ANC_USER_TRIGGER_COEF:
						case UPDATE_ANC_USER_TRIGGER_COEF:
						case SET_ENVIRONMENT_DETECTION_STATUS:
						case SET_EAR_CANAL_COMPENSATION_STATUS:
						case SET_ADAPTIVE_EQ_DETECTION_STATUS:
						case SET_FULL_ADAPTIVE_ANC_STATUS:
						case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
						case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
						case SCAN_BROADCAST_SOURCE_BIS:
						case SELECT_BROADCAST_SOURCE_BIS:
						case PLAY_SUBGROUP_BIS:
						case STOP_BIS:
						case RESET_BIS:
						case SET_BROADCAST_CODE:
						case SET_NVKEY_RESP_NVID:
						case SUSPEND_DSP:
						case RESUME_DSP:
						case SET_WIND_DETECTION_STATUS:
						case SET_PURE_ANC_GAIN:
								notifyChanged(status, response);
								logger.d(logTag, "state = updateOnChanged: " + command.getCallback());
								if (command.getListener() != null) {
									command.getListener().onChanged(status, response);
								}
							break;
						case GET_DEVICE_INFO:
						case GET_ANC_SETTINGS:
						case GET_AUTO_PLAY_PAUSE_STATUS:
						case GET_AUTO_POWER_OFF_STATUS:
						case GET_MULTI_AI_STATUS:
						case GET_FIND_MY_BUDS:
						case GET_GESTURE_STATUS:
						case GET_RUNNING_OTA_INFO:
						case GET_TWS_CONNECT_STATUS:
						case GET_SEALING_STATUS:
						case GET_SEALING_STATUS_WITH_MUSIC:
						case GET_BATTERY_INFO:
						case GET_SMART_SWITCH_STATUS:
						case GET_TOUCH_STATUS:
						case SEND_CUSTOM_CMD:
						case GET_SDK_VERSION:
						case GET_SHARE_MODE_STATE:
						case GET_SIDETONE_STATUS:
						case GET_GAME_CHAT_MIX_RATIO:
						case GET_GAME_MIC_VOLUME:
						case GET_ADVANCED_PASSTHROUGH_STATUS:
						case GET_ENVIRONMENT_DETECTION_INFO:
						case GET_ENVIRONMENT_DETECTION_STATUS:
						case GET_EAR_CANAL_COMPENSATION_STATUS:
						case GET_ADAPTIVE_EQ_DETECTION_STATUS:
						case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
						case GET_ADAPTIVE_EQ_INDEX:
						case GET_FULL_ADAPTIVE_ANC_STATUS:
						case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
						case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
						case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
						case GET_WIND_INFO:
						case GET_AUDIO_FEATURE_CAPABILITY:
						case GET_BIS_STATE:
						case GET_NVKEY_RESP_NVID:
						case GET_WIND_DETECTION_STATUS:
								notifyRead(status, response);
								logger.d(logTag, "state = updateOnRead: " + command.getCallback());
								if (command.getListener() != null) {
									command.getListener().onRead(status, response);
								}
							break;
						default:
							break;
					}
				} catch (Exception e) {
					logger.e(e);
				}
			}
		});

		thread.start();
	}

	public final void doSetEnvironmentDetectionStatus(PendingCommand request) {
		logger.d(logTag, "function = doSetEnvironmentDetectionStatus-begin");
		int status = (int) request.getParams().get("KEY_ENVIRONMENT_DETECTION_STATUS");

		if (status == 0) {
			adaptiveEqControl.queueSetSetting(false);
		} else if (status == 1) {
			adaptiveEqControl.queueSetSetting(true);
		}
		logger.d(logTag, "function = doSetEnvironmentDetectionStatus-end");
	}

	@Override
	public final void onRoleResult(byte id, boolean on) {

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
		}
	}

	public final void doGetAdaptiveEqDetectionRuntimeStatus(PendingCommand request) {
		logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-begin");
		adaptiveEqControl.queueStopAnc();
		logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-end");
	}

	/**
	 * Maps channel index 0 and 3 to 2, 1 to 1, and 2 or any other value to 0. The stage takes
	 * behavior high bit, behavior low bit and channel, in that order.
	 */
	public final void doSetFindMyBuds(PendingCommand request) {
		logger.d(logTag, "function = doSetFindMyBuds-begin");
		int channelIndex = (int) request.getParams().get("DEVICE_CHANNEL");
		int behaviorIndex = (int) request.getParams().get("BEHAVIOR");
		int channel;
		int behaviorHigh;
		int behaviorLow;

		switch (channelIndex) {
			case 0:
				channel = 2;
				break;
			case 1:
				channel = 1;
				break;
			case 2:
				channel = 0;
				break;
			case 3:
				channel = 2;
				break;
			default:
				channel = 0;
		}

		// The behavior index is split into its high and low bit
		switch (behaviorIndex) {
			// Example: behavior 3 gives high 1 and low 1, and 2 gives high 1 and low 0. Any value
			// outside 1 to 3 gives 0 and 0.
			case 1:
				behaviorHigh = 0;
				behaviorLow = 1;
				break;
			case 2:
				behaviorHigh = 1;
				behaviorLow = 0;
				break;
			case 3:
				behaviorHigh = 1;
				behaviorLow = 1;
				break;
			default:
				behaviorHigh = 0;
				behaviorLow = 0;
		}

		this.ancControl.queueTripleStage((byte) behaviorHigh, (byte) behaviorLow, (byte) channel);
		logger.d(logTag, "function = doSetFindMyBuds-end");
	}

    /**
     * onPartnerIsExisting completes this flow and updates partnerExists.
     */
    public final void doGetTwsConnectStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetTwsConnectStatus-begin");
        ancControl.queueEndStage();
        ancControl.queueRestartStage();
        logger.d(logTag, "function = doGetTwsConnectStatus-end");
    }

    /**
     * Starts playback on its own thread under the lock, first stopping and releasing a player that
     * is still playing. prepare blocks that thread until the file is ready, and any failure is
     * only logged.
     */
    public final void playAudioFile(String dataSource) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mediaPlayerLock) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(dataSource);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }).start();
    }

    /**
     * Checks three flows in order. Restore replies with status 1 and the library's filter. Update
     * replies with status 0, the library's filter and the request's thresholds and coefficients.
     * An ear canal set reports the compensation or default filter as active, according to the
     * on/off flag. Under any other flow the status is only stored.
     */
    @Override
    public final void onAncTurnOn(byte status) {
        logger.d(this.logTag, "OnAncTurnOn");
        PendingCommand currentFlow = flowManager.runningFlow;
        if (currentFlow != null && currentFlow.getCallback() == SdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings setting = new LorvevelAncUserTriggerSettings();
            setting.setStatus(1);
            setting.setFilter(AncUserTriggerLib.currentFilter);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        PendingCommand mRunningFlow2 = this.flowManager.runningFlow;
        if (mRunningFlow2 != null && mRunningFlow2.getCallback() == SdkManager.FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings setting2 = new LorvevelAncUserTriggerSettings();
            setting2.setStatus(0);
            setting2.setFilter(AncUserTriggerLib.currentFilter);
            setting2.setLeftAncOffset((Integer) this.flowManager.runningFlow.getParams().get("LEFT_USER_UNAWARE_THRESHOLD"));
            setting2.setRightAncOffset((Integer) this.flowManager.runningFlow.getParams().get("RIGHT_USER_UNAWARE_THRESHOLD"));
            setting2.setLeftAncData((byte[]) this.flowManager.runningFlow.getParams().get("LEFT_USER_TRIGGER_COEF"));
            setting2.setRightAncData((byte[]) this.flowManager.runningFlow.getParams().get("RIGHT_USER_TRIGGER_COEF"));
            LorvevelBaseMsg msg2 = new LorvevelBaseMsg();
            msg2.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg2.setMsgContent(setting2);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg2);
            return;
        }
        PendingCommand currentFlow2 = this.flowManager.runningFlow;
        if (currentFlow2 != null && currentFlow2.getCallback() == SdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS) {
            LorvevelBaseMsg msg3 = new LorvevelBaseMsg();
            msg3.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            if (this.earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) {
                this.earCanalCompensationInfo.setFilter(this.earCanalCompensationInfo.getEarCanalCompensationFilter());
            } else {
                this.earCanalCompensationInfo.setFilter(this.earCanalCompensationInfo.getDefaultFilter());
            }
            msg3.setMsgContent(this.earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg3);
            return;
        }
        this.ancTurnOnValue = status;
        if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "state = mRunningFlow is null");
        }
    }

    /**
     * Same as onAncStatus, but also stores the mode. The gain arrives in hundredths.
     */
    @Override
    public void onAncStatusWithMode(byte filter, short gain, byte mode) {
        this.logger.d(this.logTag, "notifyAncStatus, status = " + filter + ", gain = " + gain + ", mode = " + mode);
        PendingCommand pendingCommand = this.flowManager.runningFlow;
        if (pendingCommand != null && pendingCommand.getCallback() == SdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            this.earCanalCompensationInfo.setFilter(convertFilterIndex(filter));
        } else if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "state = mRunningFlow is null");
        } else {
            this.ancSettings.setAncGain(gain / 100.0d);
            this.ancSettings.setAncPassthruFilter(filter);
            this.ancSettings.setAncMode(mode);
        }
    }

    public final void doGetWindDetectionStatus(PendingCommand pendingCommand) {
        this.logger.d(this.logTag, "function = doGetWindDetectionStatus-begin");
        this.adaptiveEqControl.queueReadConfigStage();
        this.logger.d(this.logTag, "function = doGetWindDetectionStatus-end");
    }

    // Maps a UI filter index to the device filter id; the gain goes to the ANC or the pass-through side.
    public final int applyAncFilter(int uiIndex, double gain) {
        // Starts from the stored gains and replaces only the side the filter belongs to. Switching
        // to ANC2 with gain 1.5 sets the ANC gain to 1.5 and keeps the old passthrough gain.
        // Device filter 8 is never produced. uiIndex must be a valid ordinal, or the values()
        // lookup throws.
        double ancGain = this.ancSettings.getAncGain();
        double passthruGain = this.ancSettings.getPassthruGain();
        int filter = 0;
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[uiIndex]) {
            case OFF:
                filter = 0;
                break;
            case ANC1:
                filter = 1;
                ancGain = gain;
                break;
            case ANC2:
                filter = 2;
                ancGain = gain;
                break;
            case ANC3:
                filter = 3;
                ancGain = gain;
                break;
            case ANC4:
                filter = 4;
                ancGain = gain;
                break;
            case HybridPassThrough1:
                filter = 5;
                passthruGain = gain;
                break;
            case HybridPassThrough2:
                filter = 6;
                passthruGain = gain;
                break;
            case HybridPassThrough3:
                filter = 7;
                passthruGain = gain;
                break;
            case PassThrough1:
                filter = 9;
                passthruGain = gain;
                break;
            case PassThrough2:
                filter = 10;
                passthruGain = gain;
                break;
            case PassThrough3:
                filter = 11;
                passthruGain = gain;
                break;
            case VividPassThrough1:
                filter = 12;
                passthruGain = gain;
                break;
            case VividPassThrough2:
                filter = 13;
                passthruGain = gain;
                break;
            case VividPassThrough3:
                filter = 14;
                passthruGain = gain;
                break;
            default:
                break;
        }
        // All five fields are written even for OFF, which leaves both gains unchanged and sets the
        // device filter to 0.
        this.ancSettings.setAncGain(ancGain);
        this.ancSettings.setPassthruGain(passthruGain);
        this.ancSettings.setAncPassthruFilter(filter);
        this.ancSettings.setGain(gain);
        this.ancSettings.setFilter(uiIndex);
        return filter;
    }

    /**
     * Unlike most callbacks, when no flow is running the state is pushed instead of dropped.
     */
    @Override
    public final void onShareModeState(byte state) {
        this.logger.d(this.logTag, "function = notifyShareModeState: " + ByteUtils.byteToString(state));
        LorvevelShareModeInfo info = new LorvevelShareModeInfo(state);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(info);
        if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "error = mRunningFlow is null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * true maps to 2 and false to 1.
     */
    @Override
    public final void onGameModeStateChanged(boolean booleanValue) {
        this.logger.d(this.logTag, "function = onGameModeStateChanged");
        if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msg.setMsgContent(booleanValue ? 2 : 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doGetWindInfo(PendingCommand pendingCommand) {
        this.logger.d(this.logTag, "doGetWindInfo-begin");
        this.adaptiveEqControl.queueReadPartnerInfo();
        this.logger.d(this.logTag, "doGetWindInfo-end");
    }

    /**
     * The inverse of applyAncFilter's mapping: device filters 0 to 7 and 9 to 14 return their UI
     * ordinal, and 8 or any other value returns 0.
     */
    public final int getUiAncFilterIndex() {
        int filterIndex = this.ancSettings.getAncPassthruFilter();
        switch (filterIndex) {
            case 0:
                return LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
            case 1:
                return LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
            case 2:
                return LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
            case 3:
                return LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
            case 4:
                return LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
            case 5:
                return LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal();
            case 6:
                return LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal();
            case 7:
                return LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal();
            default:
                switch (filterIndex) {
                    case 9:
                        return LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                    case 10:
                        return LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                    case 11:
                        return LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                    case 12:
                        return LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal();
                    case 13:
                        return LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal();
                    case 14:
                        return LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal();
                    default:
                        return 0;
                }
        }
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("PARTNER_EXIST", this.partnerExists);
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ADAPTIVE_EQ_INDEX, LorvevelMessageID.ADAPTIVE_EQ_INDEX, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAncSetting(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getAncSetting-begin");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
        this.logger.d(this.logTag, "function = getAncSetting-end");
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_AUDIO_FEATURE_CAPABILITY, LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getAutoPlayPauseStatus");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getAutoPowerOffStatus");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getDeviceInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getEarCanalCompensationStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "getEarCanalCompensationStatus-begin");
        // Cancel and timeout results carry ANC_USER_TRIGGER_STATUS as the message id, while
        // success replies use EAR_CANAL_COMPENSATION_STATUS.
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
        this.logger.d(this.logTag, "getEarCanalCompensationStatus-end");
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getEnvironmentDetectionInfo");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getEnvironmentDetectionStatus");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getFindMyBuds(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int ancIndex, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", ancIndex);
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_PERFORMANCE, LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getFullAdaptiveAncStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getGameChatMixRatio");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public void getGameMicVolume(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getGameMicVolume");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getGestureStatus(int gestureId, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURE", gestureId);
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.e(this.logTag, "error = Not Support");
    }

    @Override
    public final void getMultiAIStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getMultiAIStatus-begin");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
        this.logger.d(this.logTag, "function = getMultiAIStatus-end");
    }

    @Override
    public final void getNvkeyInfo(boolean leftRole, short nvkeyId, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_NVKEY_RESP_NVID_LEFT_ROLE", leftRole);
        params.put("KEY_NVKEY_RESP_NVID_ID", nvkeyId);
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.e(this.logTag, "error = Not Support");
    }

    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSealingStatusWithMusic(String musicPath, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SEALING_MUSIC_PATH", musicPath);
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_SEALING_STATUS_WITH_MUSIC, LorvevelMessageID.SEALING_STATUS, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getSidetoneStatus");
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getTouchStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(SdkManager.FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener deviceListener) {
        logger.d(logTag, "function = getWindDetectionStatus");
        PendingCommand flowTask;
        flowTask = new PendingCommand(SdkManager.FlowCommand.GET_WIND_DETECTION_STATUS,
                LorvevelMessageID.WIND_DETECTION_STATUS, deviceListener);
        flowManager.addFlow(flowTask);
    }

    @Override
    public final void getWindInfo(LorvevelDeviceListener deviceListener) {
        PendingCommand flowTask = new PendingCommand(SdkManager.FlowCommand.GET_WIND_INFO,
                LorvevelMessageID.WIND_INFO, deviceListener);
        flowManager.addFlow(flowTask);
    }

    /**
     * Stores vendor and product ids, and passes the product id to setDeviceMid as well. It
     * completes device info at once with the agent alone when there is no partner, or on the
     * partner's answer with both records, agent first.
     */
    @Override
    public final void onFwInfo(byte role, String vid, String pid) {
        logger.d(logTag, "function = notifyFwInfo: role: " + role);
        LorvevelDeviceInfoMsg msg;
        if (role == Role.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            agentDevice.setDeviceMid(pid);
            // With a partner, the reply waits for the partner's info.
            if (partnerExists) {
                return;
            }
            LinkedList<LorvevelDevice> list = new LinkedList<>();
            list.add(agentDevice);
            msg = new LorvevelDeviceInfoMsg(list);
        } else {
            device.setDeviceVid(vid);
            device.setDevicePid(pid);
            device.setDeviceMid(pid);
            LinkedList<LorvevelDevice> list = new LinkedList<>();
            list.add(agentDevice);
            list.add(device);
            msg = new LorvevelDeviceInfoMsg(list);
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * On failure, the hint text is added only for a set; a failed get carries no content.
     */
    @Override
    public final void onAdaptiveEqDetectionStatus(byte status, byte detectionStatus) {
        logger.d(logTag, "notifyAdaptiveEqDetectionStatus");
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS);
        LorvevelStatusCode code;
        if (status == 0) {
            rsp.setMsgContent((int) detectionStatus);
            code = LorvevelStatusCode.STATUS_SUCCESS;
        } else {
            if (flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.SET_ADAPTIVE_EQ_DETECTION_STATUS) {
                rsp.setMsgContent(getAdaptiveEqErrorMessage(status));
            }
            code = LorvevelStatusCode.STATUS_FAIL;
        }
        updateResult(code, rsp);
    }

    public final void doPlayLeAudioBisSubGroup(PendingCommand flowObj) {
        logger.d(logTag, "doPlayLeAudioBisSubGroup-begin");
        LorvevelLeAudioSubGroup subgroup = (LorvevelLeAudioSubGroup) flowObj.getParams().get("KEY_BIS_PLAY_SBUGROUP");
        // While a partner is present, the stage goes to both roles instead of only the
        // agent.
        Role role = flowManager.isFotaRunning() ? Role.BOTH : Role.AGENT;
        // Uses BOTH whenever isFotaRunning() is true. The subgroup index is narrowed to a byte.
        audioControl.enqueueByteStage(role, (byte) subgroup.index);
        logger.d(logTag, "doPlayLeAudioBisSubGroup-end");
    }

    /**
     * Maps fewer values than getUiAncFilterIndex: only OFF, ANC1 to ANC4 and PassThrough1 to
     * PassThrough3. The hybrid filters 5 to 7 and the vivid filters 12 to 14 return 0.
     */
    public final int convertFilterIndex(int i) {
        LorvevelAncSettings.UI_ANC_FILTER filter;
        switch (i) {
            case 0:
                filter = LorvevelAncSettings.UI_ANC_FILTER.OFF;
                break;
            case 1:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
                break;
            case 2:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
                break;
            case 3:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
                break;
            case 4:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
                break;
            case 9:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
                break;
            case 10:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
                break;
            case 11:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
                break;
            default:
                return 0;
        }
        return filter.ordinal();
    }

    /**
     * Completes a gesture set or reset, or a multi-AI set. For multi-AI, a partner success sets
     * partnerReloaded and waits. The agent's success then replies with multiAiIndex if no partner
     * exists or the partner already reloaded; every other case fails. For gestures, the deciding
     * answer is the agent's without a partner and the partner's with one.
     */
    @Override
    public final void onReloadNv(byte role, boolean success) {
        logger.d(logTag, "function = notifyReloadNv");
        PendingCommand result = flowManager.runningFlow;
        if (result == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        boolean isUpdated = false;
        if (result == null || !(result.getCallback() == SdkManager.FlowCommand.SET_GESTURE_STATUS || flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.RESET_GESTURE_STATUS)) {
            PendingCommand runningFlow = flowManager.runningFlow;
            if (runningFlow == null || runningFlow.getCallback() != SdkManager.FlowCommand.SET_MULTI_AI_STATUS) {
                return;
            }
            if (role == Role.PARTNER.getId() && success) {
                this.partnerReloaded = true;
                return;
            } else if (role != Role.AGENT.getId() || !success || partnerExists && !this.partnerReloaded) {
                this.logger.d(this.logTag, "error = notifyReloadNv: " + "Set AI setting then reload Nv failed.");
                sendFailResult(this.flowManager.runningFlow, "Set AI setting then reload Nv failed.");
                return;
            } else {
                LorvevelBaseMsg rsp = new LorvevelBaseMsg();
                rsp.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                rsp.setMsgContent(this.multiAiIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
                return;
            }
        }
        logger.d(logTag, "function = notifyReloadNv: SetGestureInfo status: " + success+"; role: "+ ByteUtils.formatByte(role));
        if (role == Role.AGENT.getId()) {
            isUpdated = !partnerExists;
        } else if (role == Role.PARTNER.getId()) {
            isUpdated = true;
        }
        if (isUpdated) {
            if (!success) {
                String error = "SetGestureInfo has wrong status:" + success;
                logger.d(logTag, "error = notifySetGestureInfo: " + error);
                sendFailResult(flowManager.runningFlow, error);
                return;
            }
            // Pending now matches what was written, so later reads and partial sets start from it.
            StatusRecord.setPending(StatusRecord.getCompleted());
            LorvevelBaseMsg gestureMsg = new LorvevelGestureMsg(convertToGestureSettings(StatusRecord.getCompleted()));
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
        }
    }

    /**
     * Collects three packets per role. Packet 0 gives the 100-byte coefficient block for the
     * selected filter, and packets 1 and 2 give 640 and 560 bytes of response data from offset 4.
     * After the last expected packet, each side's 1200 bytes are read as 300 four-byte values and
     * passed with its coefficients to computeFFTResponse.
     */
    @Override
    public final void onFullAdaptiveAncPerformanceData(Role role, byte dataIdx, byte[] data) {
        boolean allDataReceived;
        logger.d(logTag, "notifyFullAdaptiveAncPerformanceData");
        PendingCommand runningFlow = flowManager.runningFlow;
        if (runningFlow == null || runningFlow.getCallback() != SdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_PERFORMANCE) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        int selectedAncIndex = (int) runningFlow.getParams().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        boolean isPartnerExisting = (boolean) runningFlow.getParams().get("PARTNER_EXIST");
        allDataReceived = false;
        // The UI ordinal becomes a zero-based block number here, unlike the 1-based filter sent by
        // doGetFullAdaptiveAncPerformance.
        if (selectedAncIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            selectedAncIndex = 0;
        } else if (selectedAncIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            selectedAncIndex = 1;
        } else if (selectedAncIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            selectedAncIndex = 2;
        } else if (selectedAncIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            selectedAncIndex = 3;
        }
        // Filter blocks are 103 bytes apart, behind a 7-byte header.
        int offset = selectedAncIndex * 103 + 3 + 4;
        // Example: ANC3 maps to block 2, which starts at 2 * 103 + 7 = 213 and spans 100 bytes.
        if (role == Role.AGENT) {
            if (dataIdx == 0) {
                this.bufferOne = Arrays.copyOfRange(data, offset, offset + 100);
            } else if (dataIdx == 1) {
                // Arrays.copyOfRange pads with zeros when the packet is shorter than 644 bytes, so
                // a short packet leaves zero bytes at the end.
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, this.bufferTwo, 0, 640);
            } else if (dataIdx == 2) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, this.bufferTwo, 640, 560);
                allDataReceived = !isPartnerExisting;
            }
        } else if (role == Role.PARTNER) {
            if (dataIdx == 0) {
                this.bufferThree = Arrays.copyOfRange(data, offset, offset + 100);
            } else if (dataIdx == 1) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, this.bufferFour, 0, 640);
            } else if (dataIdx == 2) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, this.bufferFour, 640, 560);
                allDataReceived = true;
            }
        }
        if (allDataReceived) {
            LorvevelBaseMsg rsp = new LorvevelBaseMsg();
            rsp.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE);
            byte[] agentCoef = this.bufferOne;
            double[] inputBuffer = new double[300];
            for (int j = 0; j < 300; j++) {
                int fftindex = j * 4;
                // The four bytes are passed highest index first: value j is built from
                // bufferTwo[4j + 3] down to bufferTwo[4j].
                inputBuffer[j] = ByteUtils.combineBytes(this.bufferTwo[fftindex + 3], this.bufferTwo[fftindex + 2], this.bufferTwo[fftindex + 1], this.bufferTwo[fftindex]);
            }
            Object[] agentData = this.adaptiveEqControl.computeFFTResponse(agentCoef, inputBuffer);
            LorvevelFullAdaptiveAncPerformanceInfo info;
            if (isPartnerExisting) {
                byte[] partnerCoef = this.bufferThree;
                for (int j2 = 0; j2 < 300; j2++) {
                    int fftindex2 = j2 * 4;
                    inputBuffer[j2] = ByteUtils.combineBytes(this.bufferFour[fftindex2 + 3], this.bufferFour[fftindex2 + 2], this.bufferFour[fftindex2 + 1], this.bufferFour[fftindex2]);
                }
                Object[] partnerData = this.adaptiveEqControl.computeFFTResponse(partnerCoef, inputBuffer);
                // Each side's three arrays are passed in the order index 2, 1, 0 of what
                // computeFFTResponse returns, with leftRole deciding which side fills the first
                // three slots.
                info = this.leftRole ? new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[]) partnerData[2], (double[]) partnerData[1], (double[]) partnerData[0], (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0]) : new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0], (double[]) partnerData[2], (double[]) partnerData[1], (double[]) partnerData[0]);
            } else if (this.leftRole) {
                info = new LorvevelFullAdaptiveAncPerformanceInfo(false, null, null, null, (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0]);
            } else {
                info = new LorvevelFullAdaptiveAncPerformanceInfo(false, (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0], null, null, null);
            }
            rsp.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
        }
    }

    /**
     * 255 clears the write map. 253 and 254 keep only pending gestures whose id parity differs
     * from the side being reset: 254 drops even ids and any other code drops odd ids. A reset
     * toward the partner side without a partner is cancelled. onReloadNv replies once the write
     * finishes.
     */
    public final void doResetGestureStatus(PendingCommand flowTmp) {
        logger.d(logTag, "function = doResetGestureStatus-begin");
        int gestureactionid = (int) flowTmp.getParams().get("RESET_GESTURE");
        if (gestureactionid == 255) {
            StatusRecord.clearCompleted();
        } else {
            logger.d(logTag, "variable = mIsAgentRight: " + leftRole);
            // Which code names the partner side depends on leftRole: 253 when leftRole is true and
            // 254 when it is false.
            if (!partnerExists && leftRole && gestureactionid == 253 || !partnerExists && !leftRole && gestureactionid == 254) {
                logger.d(logTag, "error = flowObj: " + "ResetGestureInfo to partner; but partner does not exist.");
                sendCancelResult(flowTmp, "ResetGestureInfo to partner; but partner does not exist.");
                return;
            }
            // Gesture ids of one side share the same parity.
            int resetSide;
            if (gestureactionid == 254) {
                resetSide = 0;
            } else {
                resetSide = 1;
            }
            logger.d(logTag, "variable = Reset gesture ID: " + gestureactionid);
            logger.d(logTag, "variable = Got Before: gesture info: " + formatGestures(StatusRecord.getPending()));
            List<GestureInfo> updateRightLeftGestureList = new ArrayList<>();
            for (int index = 0; index < StatusRecord.getPending().size(); index++) {
                if (((GestureInfo) StatusRecord.getPending().get(index)).getGestureId() % 2 != resetSide) {
                    updateRightLeftGestureList.add((GestureInfo) StatusRecord.getPending().get(index));
                }
            }
            StatusRecord.setCompleted(updateRightLeftGestureList);
        }
        logger.d(logTag, "variable = To set after Combined: gesture info: " + formatGestures(StatusRecord.getCompleted()));
        logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExists);
        audioControl.enqueueSetupStages(true, partnerExists);
        logger.d(logTag, "function = doResetGestureStatus-end");
    }

    public final void readAncNV() {
        logger.d(logTag, "function = readAncNV");
        ancController.enqueueStatusStage();
    }

    /**
     * Answers a gesture get from the pending map, not from the pairs argument. The deciding answer
     * is the agent's without a partner and the partner's with one. 255 returns the whole map, 254
     * the even ids, 253 the odd ids, and any other value the one entry with that id. No match
     * fails the flow.
     */
    @Override
    public final void onGetKeyMap(byte role, boolean isSuccess, List<GestureInfo> pairs) {
        logger.d(logTag, "function = notifyGetKeyMap");
        PendingCommand result = flowManager.runningFlow;
        if (result == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        boolean shouldReply;
        if (result != null && result.getCallback() == SdkManager.FlowCommand.GET_GESTURE_STATUS) {

            // Example: with a partner, the agent's answer gives false and is skipped, and the
            // partner's answer gives true and replies.
            shouldReply = role == Role.AGENT.getId() ? !partnerExists : role == Role.PARTNER.getId() ? true : false;

            if (shouldReply && !isSuccess) {
                String error = "GetGestureInfo has wrong status: " + isSuccess;
                logger.d(logTag, "error = notifyGetGestureInfo: " + error);
                sendFailResult(flowManager.runningFlow, error);
                return;
            }
            int reqActionId = (int) flowManager.runningFlow.getParams().get("GESTURE");
            List<GestureInfo> list = new ArrayList<>();
            if (reqActionId == 255) {
                if (shouldReply) {
                    logger.d(logTag, "state = GetGestureInfo: return all gesture info: " + formatGestures(StatusRecord.getPending()));
                    LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(convertToGestureSettings(StatusRecord.getPending()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                }
            } else if (reqActionId == 254 || reqActionId == 253) {
                int side;
                if (!shouldReply) {
                    return;
                }
                if (reqActionId != 254) {
                    side = 1;
                } else {
                    side = 0;
                }
                for (Object entry : StatusRecord.getPending()) {
                    GestureInfo item = (GestureInfo) entry;
                    if (item.getGestureId() % 2 == side) {
                        GestureInfo temp = new GestureInfo();
                        temp.setGestureId(item.getGestureId());
                        temp.setActionId(item.getActionId());
                        list.add(temp);
                    }
                }
                if (list.size() > 0) {
                    logger.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestures(StatusRecord.getPending()));
                    logger.d(logTag, "state = GetGestureInfo: returned gesture info: " + formatGestures(list));
                    LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(convertToGestureSettings(list));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                    return;
                }
                logger.d(logTag, "error = notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
                sendFailResult(flowManager.runningFlow, "It can't get corresponding gesture action id.");
            } else {
                if (!shouldReply) {
                    return;
                }
                for (Object entry : StatusRecord.getPending()) {
                    GestureInfo item = (GestureInfo) entry;
                    if (item.getGestureId() == reqActionId) {
                        GestureInfo temp = new GestureInfo();
                        temp.setGestureId(item.getGestureId());
                        temp.setActionId(item.getActionId());
                        list.add(temp);
                        logger.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestures(StatusRecord.getPending()));
                        logger.d(logTag, "state = GetGestureInfo: returned gesture info: " + formatGestures(list));
                        LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(convertToGestureSettings(list));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                        return;
                    }
                }
                logger.d(logTag, "error = notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
                sendFailResult(flowManager.runningFlow, "It can't get corresponding gesture action id.");
            }
        }
    }

    /**
     * The status byte is reported as the ratio.
     */
    @Override
    public void onGameChatMixRatio(byte status) {
        logger.d(logTag, "function = notifyGameChatMixRatio");
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        rsp.setMsgContent((int) status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    /**
     * Uses BOTH when isFotaRunning() is true; onDeviceStatus answers.
     */
    public final void doResetLeAudioBis(PendingCommand flowObj) {
        logger.d(logTag, "doResetLeAudioBis-begin");
        Role role = flowManager.isFotaRunning() ? Role.BOTH : Role.AGENT;
        audioControl.enqueueSyncStages(role);
        logger.d(logTag, "doResetLeAudioBis-end");
    }

    /**
     * Reverses in place: [1, 2, 3] becomes [3, 2, 1]. Empty and one-byte arrays stay as they are.
     */
    public final void reverseBytes(byte[] data) {
        int i = 0;
        int j = data.length - 1;
        while (i < j) {
            byte temp = data[i];
            data[i] = data[j];
            data[j] = temp;
            i++;
            j--;
        }
    }

    /**
     * Replies only when the set was not saved; a saved set is answered after the NV write succeeds
     * in OnRespSuccess.
     */
    @Override
    public final void onSetAncPassThruGain(short agent_ancpth_gain) {
        logger.d(logTag, "function = notifySetAncPassThruGain");
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Answers the info get. When leftRole is true, agent and partner values are swapped, as in the
     * push built in onObjectEvent.
     */
    @Override
    public final void onEnvironmentDetectionInfo(EnvironmentDetectionData info) {
        logger.d(logTag, "function = notifyEnvironmentDetectionInfo");
        PendingCommand result = flowManager.runningFlow;
        if (result == null || result.getCallback() != SdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
            return;
        }
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
        if (leftRole) {
            rsp.setMsgContent(new LorvevelEnvironmentDetectionInfo(info.getDetectionStatus(), info.getEnvironmentLevel(), info.getEnvironmentType(), info.getPartnerValue(), info.getAgentValue()));
        } else {
            rsp.setMsgContent(new LorvevelEnvironmentDetectionInfo(info.getDetectionStatus(), info.getEnvironmentLevel(), info.getEnvironmentType(), info.getAgentValue(), info.getPartnerValue()));
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    /**
     * onAncTurnOn answers with status 1.
     */
    public final void doRestoreAncUserTriggerCoef(PendingCommand flowTmp) {
        logger.d(logTag, "doRestoreAncUserTriggerCoef-begin");
        adaptiveEqControl.queueStartAnc(partnerExists);
        logger.d(logTag, "doRestoreAncUserTriggerCoef-end");
    }

    /**
     * Builds the image from the current ancSettings, so it must run after applyAncFilter.
     * pollStageQueue starts the queued stages.
     */
    public final void saveAncSettingToNv() {
        logger.d(logTag, "function = saveAncSettingToNv");
        byte[] arrayNv = buildAncSettingsBytes();
        ancControl.queueDataTransfer(arrayNv, partnerExists, 57824);
        ancControl.pollStageQueue();
    }

    /**
     * Updates partner presence whether or not a flow is running, then completes only a TWS status
     * get.
     */
    @Override
    public final void onPartnerIsExisting(boolean paired_and_connected) {
        logger.d(logTag, "function = notifyPartnerIsExisting");
        partnerExists = paired_and_connected;
        // isPartnerExisting is set to the same value as partnerExists.
        flowManager.isPartnerExisting = partnerExists;
        PendingCommand result = flowManager.runningFlow;
        if (result == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (result == null || result.getCallback() != SdkManager.FlowCommand.GET_TWS_CONNECT_STATUS) {
            return;
        }
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.TWS_STATUS);
        rsp.setMsgContent(partnerExists);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    /**
     * Parses the bytes into feature capabilities and stores them on flowManager before replying,
     * so later ANC setters see the new support flags. There is no flow type check; whatever flow
     * is running receives the reply.
     */
    @Override
    public final void onRawData(byte[] result) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelFeatureCapabilities featureCapabilities = new LorvevelFeatureCapabilities(result);
        flowManager.featureCapabilities = featureCapabilities;
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES);
        rsp.setMsgContent(featureCapabilities);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    public final void doResumeDsp(PendingCommand flowObj) {
        logger.d(logTag, "doResumeDsp-begin");
        boolean isLeftRole = (boolean) flowObj.getParams().get("KEY_DSP_RESUME_LEFT_ROLE");
        // Worked example: a left-role request with a left agent (false for leftRole) goes to
        // the agent, and with a right agent it goes to the partner.
        Role role = isLeftRole != leftRole ? Role.AGENT : Role.PARTNER;
        // onStateChanged replies with the resolved left flag.
        audioControl.enqueueResetStages(role);
        logger.d(logTag, "doResumeDsp-end");
    }

    // The same events as they reach this control from a second manager's listener.
    @Override
    public final void onAdaptiveEqValue(byte type, short value) {
        // Adaptive EQ value events are handled as ANC status: the type as the filter and the value
        // as the gain in hundredths.
        onAncStatus(type, value);
    }

    @Override
    public final void onOptionChanged(byte eventCode, boolean checked) {
        // Forwards to onSetKeyMap, which only logs.
        onSetKeyMap(eventCode, checked);
    }

    @Override
    public final void onByteEvent(byte status) {
        // A byte event runs the full onAncTurnOn logic, including the user trigger and ear canal
        // replies.
        onAncTurnOn(status);
    }

    @Override
    public final void onStringPair(byte uniqueId, String flag, String value) {
        // The first string is passed as the vendor id and the second as the product id.
        onFwInfo(uniqueId, flag, value);
    }

    @Override
    public final void onFlagChanged(byte eventCode, boolean checked) {
        // Flag events complete gesture or multi-AI flows through onReloadNv.
        onReloadNv(eventCode, checked);
    }

    @Override
    public final void onByteBoolList(byte eventCode, boolean checked, List<GestureInfo> data) {
        // The list is passed on, but onGetKeyMap answers from StatusRecord rather than from this
        // list.
        onGetKeyMap(eventCode, checked, data);
    }
}
