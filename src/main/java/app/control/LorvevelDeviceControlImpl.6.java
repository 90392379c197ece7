package app.control;

import lorvevel.anc.AncListener;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.List;
import link.LinkListener;
import mmi.MmiListener;
import mmi.MmiManager;
import notify.NotifyListener;

/**
 * Client-facing device control for one device. The public set and scan methods only pack their
 * arguments into a PendingCommand and queue it on flowManager. execFlow later runs each queued
 * command by its flow type. The param map keys are the only link between the two halves, so a key
 * renamed on one side must be renamed on the other.
 */
public class LorvevelDeviceControlImpl extends SdkBaseControl implements LorvevelDeviceControl, LinkListener, MmiListener, AncListener, NotifyListener {
    public String logTag3 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();
    public final String deviceAddress;
    /**
     * These three fields are volatile, so a write from one thread is seen by the next read on
     * another without a lock. partnerExists is read in execFlow at the moment a command runs, not
     * when it is queued.
     */
    public volatile boolean partnerExists;
    public volatile int agentState;
    public volatile int partnerState;
    public boolean agentReady;
    public boolean partnerReady;
    public byte[] agentData;
    public byte[] partnerData;
    public byte[] agentCoefficients;
    public byte[] partnerCoefficients;
    public byte responseStatus;
    public int agentLength;
    public int partnerLength;
    public LorvevelAncSettings currentAncSettings;
    public LorvevelEarCanalCompensationInfo currentEarCanalCompensationInfo;
    public FlowManager flowManager;
    public MmiManager ancController;

    /**********************************************************************************************/
    /******************************* Main Function *********************************************/
    /**********************************************************************************************/
    @Override
    public final boolean execFlow(PendingCommand oper) {
        // Runs one queued command by calling the handler for its flow type. It always returns
        // true. This includes flow types with no case here, which fall to default and do nothing,
        // so no listener is called for them from this method.
        this.logger5.d(logTag3, "function = execFlow");
        this.logger5.d(logTag3, "execFlow: " + oper.getFlowType());
        // The partner flag is stamped onto the command when it runs, so a command queued before
        // the partner connected or dropped sees the current value.
        oper.setPartnerExists(this.partnerExists);
        // The broadcast code is a secret, so that command's parameters are not dumped
        if (oper.getFlowType() != FlowManager.FlowType.SET_BROADCAST_CODE) {
            this.logger5.d(logTag3, "variable = " + new Gson().toJson(oper));
        }

        // Each case calls its own handler. A new FlowType needs a case here, or commands of that
        // type are silently dropped.
        switch (oper.getFlowType()) {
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
                this.querySmartSwitchStatus(oper);
                break;
            case GET_TOUCH_STATUS:
                this.queryTouchStatus(oper);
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
                this.querySidetoneStatus(oper);
                break;
            case GET_SHARE_MODE_STATE:
                this.queryShareModeState(oper);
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
                this.queryAdaptiveEqRuntimeStatus(oper);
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
                this.applyAncSettings(oper);
                break;
            case SET_DEVICE_NAME:
                this.applyDeviceName(oper);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                this.applyAutoPlayPauseStatus(oper);
                break;
            case SET_AUTO_POWER_OFF_STATUS:
                this.applyAutoPowerOffStatus(oper);
                break;
            case SET_FIND_MY_BUDS:
                this.applyFindMyBuds(oper);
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
                this.resetGestureStatus(oper);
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
                this.applyAdvancedPassthroughStatus(oper);
                break;
            case START_ANC_USER_TRIGGER:
                this.doStartAncUserTrigger(oper);
                break;
            case STOP_ANC_USER_TRIGGER:
                this.doStopAncUserTrigger(oper);
                break;
            case RESTORE_ANC_USER_TRIGGER_COEF:
                this.restoreAncUserTriggerCoef(oper);
                break;
            case UPDATE_ANC_USER_TRIGGER_COEF:
                this.doUpdateAncUserTriggerCoef(oper);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                this.applyEnvironmentDetectionStatus(oper);
                break;
            case SET_EAR_CANAL_COMPENSATION_STATUS:
                this.applyEarCanalCompensationStatus(oper);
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
                this.playSubgroupBis(oper);
                break;
            case STOP_BIS:
                this.doStopLeAudioBis(oper);
                break;
            case RESET_BIS:
                this.resetBis(oper);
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
                this.resumeDsp(oper);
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
        // Queues an ANC change. This changes the caller's ancSettings object, because its sync
        // mode is overwritten before the params are read back from it.
        logger5.d(logTag3, "function = setAncSetting-begin");
        // Sync mode is -1 unless the feature capabilities report ANC sync mode support, in which
        // case it is 2.
        int syncMode = -1;
        if (flowManager.featureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag3, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }
        // This must stay before the params are filled. ANC_SYNC_MODE is read back through
        // getSyncMode(), so moving it later would queue the caller's old value.
        ancSettings.setSyncMode(syncMode);
        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_FILTER", ancSettings.getFilter());
        params.put("ANC_PASSTHRU_GAIN", ancSettings.getGain());
        params.put("ANC_SAVE_OR_NOT", saveOrNot);
        params.put("ANC_FILTER_MODE", ancSettings.getAncMode());
        params.put("ANC_SYNC_MODE", ancSettings.getSyncMode());
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, listener);
        flowManager.addFlow(oper);
        logger5.d(logTag3, "function = setAncSetting-end");
    }

    /**
     * Uses the same sync mode rule as setAncSetting: -1, or 2 when ANC sync mode is supported.
     * Here it goes only into the params, and no settings object is changed.
     */
    @Override
    public final void setPureAncGain(double gain, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "function = setPureAncGain-begin");
        int syncMode = -1;
        if (flowManager.featureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag3, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_GAIN", gain);
        params.put("ANC_SYNC_MODE", syncMode);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_PURE_ANC_GAIN, LorvevelMessageID.PURE_ANC_GAIN, params, listener);
        flowManager.addFlow(oper);
        logger5.d(logTag3, "function = setPureAncGain-end");
    }

    // Multi-AI
    @Override
    public final void setMultiAIStatus(int multiAiIndex, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "function = setMultiAIStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("MULTIAI", multiAiIndex);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, listener);
        flowManager.addFlow(oper);
        logger5.d(logTag3, "function = setMultiAIStatus-end");
    }


    /**
     * The argument is stored unchanged under KEY_ENVIRONMENT_DETECTION_STATUS, with no range
     * check.
     */
    @Override
    public final void setEnvironmentDetectionStatus(int multiAiIndex, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_ENVIRONMENT_DETECTION_STATUS", multiAiIndex);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public void setGameMicVolume(int micVolume, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "function = setGameMicVolume");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_MIC_VOLUME", micVolume);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public void setGameChatMixRatio(int ratio, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "function = setGameChatMixRatio");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_CHAT_MIX_RATIO", ratio);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, params, listener);
        flowManager.addFlow(oper);
    }

    /**
     * The info object itself is queued, not a snapshot of its fields. It is sent under the
     * ANC_USER_TRIGGER_STATUS message ID.
     */
    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo coumpensationInfo, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "setEarCanalCompensationStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("EAR_CANAL_COMPENSATION_STATUS", coumpensationInfo);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, listener);
        flowManager.addFlow(oper);
        logger5.d(logTag3, "setEarCanalCompensationStatus-end");
    }

    /**
     * Runs a queued SET_ADVANCED_PASSTHROUGH_STATUS command. Only 0 (disable) and 1 (enable) reach
     * the controller. Any other value does nothing here and reports nothing to the listener.
     */
    public final void applyAdvancedPassthroughStatus(PendingCommand flow) {
        logger5.d(logTag3, "function = doSetAdvancedPassthroughStatus-begin");
        // The value is unboxed from the map. A missing key throws NullPointerException, and a
        // non-Integer value throws ClassCastException. setAdvancedPassthroughStatus always stores
        // a boxed int under this key.
        int advanceExternalSetting = (Integer) flow.getParams().get("ADVANCED_PASSTHROUGH_STATUS");
        if (advanceExternalSetting == 0) {
            ancController.setAdvancedPassthroughEnabled(false);
        } else if (advanceExternalSetting == 1) {
            ancController.setAdvancedPassthroughEnabled(true);
        }
        logger5.d(logTag3, "function = doSetAdvancedPassthroughStatus-end");
    }

    @Override
    public final void setAdvancedPassthroughStatus(int externalSettings, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADVANCED_PASSTHROUGH_STATUS", externalSettings);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    /**
     * Every field of info is read now, on the caller's thread. A null info throws here and nothing
     * is queued. Later changes to info do not reach the queued command.
     */
    @Override
    public final void setFullAdaptiveAncStatus(int index, LorvevelFullAdaptiveAncInfo info, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", index);
        params.put("KEY_FULL_ADAPTIVE_ANC_MODE", info.getMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE", info.getPowerSavingMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE", info.getActiveRate());
        params.put("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE", info.getPassiveRate());
        params.put("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE", info.getFreezeEngineeringMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME", info.getCoefficientUpdateTime());
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_DETECTION_STATUS", index);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, params, listener);
        flowManager.addFlow(oper);
    }


    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS", index);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS", index);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void scanLeAudioBroadcastSource(int scanMode, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_SCAN_MODE", scanMode);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SCAN_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource source, LorvevelDeviceListener listener) {
        // The source object is queued by reference, not broken into fields like the full adaptive
        // ANC settings are.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_BROADCAST_SOURCE", source);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SELECT_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE, params, listener);
        flowManager.addFlow(oper);
    }

    /**
     * Not supported. This only logs an error and never calls the listener, so a caller waiting on
     * it gets no reply.
     */
    @Override
    public final void setPairingModeState(int param, LorvevelDeviceListener paramCalviVanResponseListener) {
        logger5.e(logTag3, "error = Not Support");
    }

    /**
     * Not supported, like setPairingModeState. The listener is never called.
     */
    @Override
    public final void setDeviceLink(byte[] param, int isActiveLink, LorvevelDeviceListener paramCalviVanResponseListener) {
        logger5.e(logTag3, "error = Not Support");
    }

    @Override
    public final void setDeviceName(String deviceName, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_NAME", deviceName);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAutoPowerOffStatus(int autoPowerOff, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "function = setAutoPowerOffStatus: autoPowerOff: " + autoPowerOff);
        HashMap<String, Object> params = new HashMap<>();
        // The int is stored under AUTO_POWER_OFF_INTERVAL as given, with no range check.
        params.put("AUTO_POWER_OFF_INTERVAL", autoPowerOff);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setFindMyBuds(int deviceChannel, int findMyState, LorvevelDeviceListener listener) {
        // The channel and the find-me behavior go in as two separate keys, and the handler needs
        // both.
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_CHANNEL", deviceChannel);
        params.put("BEHAVIOR", findMyState);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        logger5.d(logTag3, "function = setAutoPlayPauseStatus: enableOrNot: " + enableOrNot);
        HashMap<String, Object> params = new HashMap<>();
        // Stored as a Boolean, unlike most other settings here, which are ints. The handler must
        // read it as that type.
        params.put("AUTO_PAUSE_ONOFF", enableOrNot);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> settings, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // The list is queued as passed. An empty or null list is not rejected here.
        params.put("GESTURELIST", settings);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setNvkeyInfo(LorvevelNvkeyInfo info, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_NVKEY_RESP_NVID_INFO", info);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] code, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BROADCAST_CODE", code);
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SET_BROADCAST_CODE, LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE, params, listener);
        flowManager.addFlow(oper);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings settings, LorvevelDeviceListener listener) {
        // The command and response type are read from settings now. A null settings throws here
        // and nothing is queued.
        HashMap<String, Object> params = new HashMap<>();
        params.put("SEND_CUSTOM_CMD", settings.getCommand());
        params.put("RESP_CUSTOM_TYPE", settings.getRespType());
        PendingCommand oper = new PendingCommand(FlowManager.FlowType.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, listener);
        flowManager.addFlow(oper);
    }


}
