package app.control;

import android.media.MediaPlayer;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import app.listener.MmiListener;
import app.listener.MmiManager;
import util.ByteUtils;
import anclib.AncUserTriggerLib;
import java.util.HashMap;

/**
 * Control for one device. Each request is wrapped in a PendingCommand and queued on flowManager.
 * Device notifications arrive through the listener interfaces and are matched to
 * flowManager.runningFlow, the flow that is currently executing, to decide which result they
 * complete.
 */
public class AB158xDeviceControl extends SdkBaseControl
        implements LorvevelDeviceControl, MmiListener, mmi.MmiListener, event.MmiListener, AncListener {
    public MmiManager ancControl;
    public mmi.MmiManager ancController;
    public AncManager adaptiveEqControl;
    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public LorvevelDevice device;
    /**
     * Volatile so that a value written by onAncTurnOn on one thread is seen by readers on other
     * threads.
     */
    public volatile byte ancTurnOnValue;
    public LorvevelAncSettings ancSettings;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
    public MediaPlayer mediaPlayer = null;
    public FlowManager flowManager;

    public final String deviceAddress;

    public final String deviceName;

    /**
     * Read when getAdaptiveEqInfo queues its request; volatile so that an update from another
     * thread is seen there.
     */
    public volatile boolean partnerExists;

    public ConnectionContext connectionManager;

    /**
     * The end stage is queued before the restart stage, so the two run in that order on
     * ancControl.
     */
    public final void doGetTwsConnectStatus(PendingCommand pendingCommand) {
        logger.d(logTag, "function = doGetTwsConnectStatus-begin");
        ancControl.queueEndStage();
        ancControl.queueRestartStage();
        logger.d(logTag, "function = doGetTwsConnectStatus-end");
    }

    /**
     * Each call starts a new thread, so the blocking prepare() does not run on the caller's
     * thread. Only a player that is still playing is stopped and released before a new one
     * replaces it. Any failure, such as a bad data source, is only logged and the caller gets no
     * error.
     */
    public final void playAudioFile(String dataSource) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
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
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }).start();
    }

    @Override
    public final void onAncTurnOn(byte b) {
        logger.d(this.logTag, "OnAncTurnOn");
        PendingCommand currentFlow = flowManager.runningFlow;
        // During a restore flow the reply reports status 1 with the freeze engineering-mode filter
        // and carries no offsets or coefficient data.
        if (currentFlow != null && currentFlow.getCallback() == FlowManager.FlowType.RESTORE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings setting = new LorvevelAncUserTriggerSettings();
            setting.setStatus(1);
            setting.setFilter(AncUserTriggerLib.fullAdaptiveAncFreezeEngineeringModeKey);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        PendingCommand mRunningFlow2 = this.flowManager.runningFlow;
        // During an update flow the reply echoes the thresholds and coefficients held in the
        // flow's params, not values read back from the device. The casts expect an Integer for
        // each threshold key and a byte[] for each coefficient key.
        if (mRunningFlow2 != null && mRunningFlow2.getCallback() == FlowManager.FlowType.UPDATE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings setting2 = new LorvevelAncUserTriggerSettings();
            setting2.setStatus(0);
            setting2.setFilter(AncUserTriggerLib.fullAdaptiveAncFreezeEngineeringModeKey);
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
        if (currentFlow2 != null && currentFlow2.getCallback() == FlowManager.FlowType.SET_EAR_CANAL_COMPENSATION_STATUS) {
            LorvevelBaseMsg msg3 = new LorvevelBaseMsg();
            msg3.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            // earCanalCompensationInfo must already be set when this flow runs. The compensation
            // filter is reported only when the on/off value is exactly 1; any other value reports
            // the default filter.
            if (this.earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) {
                this.earCanalCompensationInfo.setFilter(this.earCanalCompensationInfo.getEarCanalCompensationFilter());
            } else {
                this.earCanalCompensationInfo.setFilter(this.earCanalCompensationInfo.getDefaultFilter());
            }
            msg3.setMsgContent(this.earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg3);
            return;
        }
        this.ancTurnOnValue = b;
        if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "state = mRunningFlow is null");
        }
    }

    @Override
    public void notifyAncStatus(byte filter, short gain, byte byte3) {
        LorvevelLogger lorvevelLogger = this.logger;
        String str = this.logTag;
        lorvevelLogger.d(str, "notifyAncStatus, status = " + ((int) filter) + ", gain = " + ((int) gain) + ", mode = " + ((int) byte3));
        PendingCommand pendingCommand = this.flowManager.runningFlow;
        if (pendingCommand != null && pendingCommand.getCallback() == FlowManager.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS) {
            this.earCanalCompensationInfo.setFilter(toUiAncFilterIndex(filter));
        } else if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "state = mRunningFlow is null");
        } else {
            this.ancSettings.setAncGain(gain / 100.0d);
            this.ancSettings.setAncPassthruFilter(filter);
            this.ancSettings.setAncMode(byte3);
        }
    }

    public final void doGetWindDetectionStatus(PendingCommand pendingCommand) {
        this.logger.d(this.logTag, "function = doGetWindDetectionStatus-begin");
        // Only queues the config read; the result comes back through the AncManager listener
        // callbacks.
        this.adaptiveEqControl.queueReadConfigStage();
        this.logger.d(this.logTag, "function = doGetWindDetectionStatus-end");
    }

    // Maps a UI filter index to the device filter id; the gain goes to the ANC or the pass-through side.
    public final int applyAncFilter(int uiIndex, double gain) {
        // Gains start from the stored values so the side that is not selected is not reset.
        double ancGain = this.ancSettings.getAncGain();
        double passthruGain = this.ancSettings.getPassthruGain();
        int filter = 0;
        // The UI index must lie within UI_ANC_FILTER.values(); a negative or too large value
        // throws ArrayIndexOutOfBoundsException before any setting is touched. Device id 8 is
        // never produced here, so the ANC ids run 1 to 4, hybrid pass-through 5 to 7 and the other
        // pass-through ids 9 to 14.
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
        // Both gains are written back, but only the side picked by the switch took the new gain;
        // the other keeps its stored value, and OFF or an unmatched filter keeps both. For
        // example, PassThrough2 with gain 0.8 stores filter 10 and pass-through gain 0.8, while
        // the ANC gain stays unchanged.
        this.ancSettings.setAncGain(ancGain);
        this.ancSettings.setPassthruGain(passthruGain);
        this.ancSettings.setAncPassthruFilter(filter);
        this.ancSettings.setGain(gain);
        // The raw UI index and gain are kept next to the device filter id, so the UI choice can be
        // read back as it was set.
        this.ancSettings.setFilter(uiIndex);
        return filter;
    }

    @Override
    public final void onShareModeState(byte b) {
        LorvevelLogger lorvevelLogger = this.logger;
        String str = this.logTag;
        lorvevelLogger.d(str, "function = notifyShareModeState: " + ByteUtils.byteToString(b));
        LorvevelShareModeInfo info = new LorvevelShareModeInfo(b);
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

    @Override
    public final void onGameModeStateChanged(boolean booleanValue) {
        this.logger.d(this.logTag, "function = onGameModeStateChanged");
        // With no running flow this notification is dropped, and no global result is sent.
        if (this.flowManager.runningFlow == null) {
            this.logger.d(this.logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // The game-mode flag is reported as 2 for true and 1 for false, not as 1 and 0.
        msg.setMsgContent(Integer.valueOf(booleanValue ? 2 : 1));
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doGetWindInfo(PendingCommand pendingCommand) {
        this.logger.d(this.logTag, "doGetWindInfo-begin");
        // Only queues the partner-info read on adaptiveEqControl; nothing is reported from this
        // method.
        this.adaptiveEqControl.queueReadPartnerInfo();
        this.logger.d(this.logTag, "doGetWindInfo-end");
    }

    /**
     * Reverses the filter mapping of applyAncFilter, so ANC ids 1 to 4 and pass-through ids 5 to 7
     * and 9 to 14 return the matching UI ordinal. Device id 8 and any unknown id return 0.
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
        // Like the other getters below, this only queues a flow; the answer reaches the listener
        // once flowManager runs the command.
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The partner state is copied into the params when the request is queued, so a change
        // before the flow runs is not seen by it.
        params.put("PARTNER_EXIST", Boolean.valueOf(this.partnerExists));
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ADAPTIVE_EQ_INDEX, LorvevelMessageID.ADAPTIVE_EQ_INDEX, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAncSetting(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getAncSetting-begin");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
        this.logger.d(this.logTag, "function = getAncSetting-end");
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_AUDIO_FEATURE_CAPABILITY, LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getAutoPlayPauseStatus");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getAutoPowerOffStatus");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getDeviceInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getEarCanalCompensationStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "getEarCanalCompensationStatus-begin");
        // This flow carries ANC_USER_TRIGGER_STATUS as its message id. While it runs,
        // notifyAncStatus stores the reported filter into earCanalCompensationInfo.
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
        this.logger.d(this.logTag, "getEarCanalCompensationStatus-end");
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getEnvironmentDetectionInfo");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getEnvironmentDetectionStatus");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getFindMyBuds(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The index goes to the flow as an Integer param and is not range-checked here.
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", Integer.valueOf(i));
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_FULL_ADAPTIVE_ANC_PERFORMANCE, LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getFullAdaptiveAncStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getGameChatMixRatio");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public void getGameMicVolume(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getGameMicVolume");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getGestureStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURE", Integer.valueOf(i));
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener lorvevelDeviceListener) {
        // Nothing is queued, so the listener is never called back; the same holds for
        // getPairingModeState.
        this.logger.e(this.logTag, "error = Not Support");
    }

    @Override
    public final void getMultiAIStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getMultiAIStatus-begin");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
        this.logger.d(this.logTag, "function = getMultiAIStatus-end");
    }

    @Override
    public final void getNvkeyInfo(boolean z, short s, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The boolean goes in as the left-role flag and the id as a Short, under separate keys.
        params.put("KEY_NVKEY_RESP_NVID_LEFT_ROLE", Boolean.valueOf(z));
        params.put("KEY_NVKEY_RESP_NVID_ID", Short.valueOf(s));
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.e(this.logTag, "error = Not Support");
    }

    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSealingStatusWithMusic(String str, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SEALING_MUSIC_PATH", str);
        // This uses the same message id as getSealingStatus, but a different flow type that also
        // carries the music path.
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_SEALING_STATUS_WITH_MUSIC, LorvevelMessageID.SEALING_STATUS, params, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener lorvevelDeviceListener) {
        this.logger.d(this.logTag, "function = getSidetoneStatus");
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getTouchStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        PendingCommand pendingCommand = new PendingCommand(FlowManager.FlowType.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, lorvevelDeviceListener);
        this.flowManager.addFlow(pendingCommand);
    }
}
