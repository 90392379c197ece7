/*
 * Drives one headset connection for the SDK control API. Each public get or set call packs its
 * arguments into a PendingCommand and queues it with SdkManager.addFlow. dispatch later turns that
 * command into MmiManager or AncManager stages through the matching do* method. Replies come back
 * on mMmiListener and envListener, which rebuild an SDK message from each reply. That message
 * either finishes the running command through updateResult or is pushed as an unsolicited event
 * through updateGlobalResult. updateResult reads mFlowManager.runningFlow under mFlowManager.lock,
 * delivers the result on a new thread via postFlowResult and then calls runNextFlow. Callbacks
 * write shared state (partner presence, agent side, cached ANC, share and pairing mode, find-me,
 * link list, StatusRecord's gesture lists), and the do* methods read it as it stands at dispatch.
 */
package app.control;

import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import lorvevel.data.AncEventData;
import lorvevel.data.AncStatus;
import lorvevel.data.EnvironmentDetectionData;
import app.mmi.WriteFullKeyStage;
import app.cmd.mmi.RaceFindMeRequest;
import app.cmd.mmi.SetDeviceNameRelayRequest;
import app.cmd.mmi.SetDeviceNameRequest;
import app.control.SdkManager.FlowCommand;
import app.listener.MmiListener;
import app.listener.MmiManager;
import app.registry.StatusRecord;
import app.role.Role;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLinkDeviceStatus;
import com.lorvevel.sdk.api.message.LorvevelLinkHistoryInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelDeviceOperationNotifyType;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;
import host.Connection;
import gesture.GestureInfo;
import link.BleLink;
import link.SppLink;
import link.Transport;
import util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Methods whose body only logs a "Not support" line queue no command and never call the listener
 * they are given, so a caller waiting on such a listener gets no callback at all.
 */
public class AB1562DeviceControl extends SdkBaseControl implements LorvevelDeviceControl {

    /**
     * Owns the command queue. This class reads runningFlow, lock, fotaStatus and getDeviceType
     * from it, and writes its isPartnerExisting and isAgentRight flags so the queue side sees the
     * same values as this control.
     */
    public SdkManager mFlowManager;
    /**
     * Used both as the log tag and as the key under which mMmiListener and envListener are
     * registered with the two managers in the constructor.
     */
    public String mLogTag2 = AB1562DeviceControl.class.getSimpleName();
    public LorvevelLogger mLog = LorvevelLogger.getInstance();
    /**
     * Taken from the connector. The reply callbacks fill in its MAC, role, channel, battery level,
     * name, firmware and IDs, and onFwInfo sends it back as the device-info result.
     */
    public LorvevelDevice mAgentDevice;
    /**
     * Created here rather than obtained from the connector; it gets the agent's preferred
     * protocol, and doGetDeviceInfo gives it the agent's target address as MAC. Everything else in
     * it is only what the partner's replies store.
     */
    public LorvevelDevice mPartnerDevice;
    /**
     * Cached ANC state, written by applyAncFilter, onAncStatus, onGetPassThruGain and onPairInt
     * and read by buildAncBytes. Several handlers put this same object, not a copy, into the
     * result list they report.
     */
    public LorvevelAncSettings mLorvevelAncSettingsInfo;
    /**
     * Last byte received by onAncTurnOn or onAncState.
     */
    public volatile byte mNotifyState;
    /**
     * Last share-mode byte from onShareModeState. doSetShareMode compares the requested mode
     * against it, which is why setShareMode queues a read before the set.
     */
    public volatile byte mShareModeStatus;
    /**
     * Last pairing-mode byte from onPairingModeState. doSetPairingMode compares the requested
     * state against it and cancels on a match.
     */
    public volatile byte mPairingModeState;
    /**
     * Target channel and behavior of the last find-me request the device confirmed, stored by
     * OnRespSuccess. doGetFindMyBuds answers from these two fields without asking the device, so
     * both read 0 until a set has succeeded.
     */
    public volatile int mChannel = 0;
    public volatile int mBehavior = 0;
    /**
     * Set by onAgentIsRight. It picks the left/right mapping for audio channels, sealing and
     * environment-detection values, and the gesture-id parity the agent may take when no partner
     * is present.
     */
    public volatile boolean mIsAgentRight = false;
    /**
     * Set by onPartnerIsExisting and by a pushed TWS_STATUS. It decides whether partner stages are
     * queued and which role's reply completes battery, gesture, device-info and AI commands.
     */
    public volatile boolean mIsPartnerExisting = false;
    /**
     * Multi-AI set handshake flag. doSetMultiAiStatus clears it, and onReloadNv sets it once the
     * partner reloads successfully, so the agent's reload can tell whether both sides took the new
     * index.
     */
    public volatile boolean mSettingChanged = false;
    /**
     * AI index requested by the running multi-AI set. onReloadNv reports this value, not one read
     * back from the device.
     */
    public volatile int mNewSetting = 0;
    /**
     * Agent's AI index from onGetVaIndex, kept so the partner's later reply can be checked against
     * it.
     */
    public volatile int mOldSetting = 0;
    /**
     * Null until onLinkHistory builds it. onLinkDeviceStatusChanged then updates entries in place
     * by address, and appends new addresses only once the list exists.
     */
    public List<LorvevelLinkDeviceStatus> mLinkDeviceStatusList = null;

    public DeviceConnector mManager;
    public MmiManager mMmiManager;
    public Connection mLinkMgr;
    public AncManager mAncManager;
    /**
     * Agent address, used as the key for the connection lookup and for both managers.
     */
    public String mTargetAddr;

    /**
     * Parameter-map keys shared between each public method that builds a PendingCommand and the
     * do* method or callback that reads it back. A missing key or a value of another boxed type
     * fails the cast at read time.
     */
    public final String KEY_DEVICE_NAME = "DEVICE_NAME";
    public final String KEY_DEVICE_CHANNEL = "DEVICE_CHANNEL";
    public final String KEY_BEHAVIOR = "BEHAVIOR";
    public final String KEY_MULTI_AI_STATUS = "MULTIAI";
    public final String KEY_GESTURE_ACTION_ID = "GESTURE";
    public final String KEY_GESTURE_LIST = "GESTURELIST";
    public final String KEY_RESET_GESTURE = "RESET_GESTURE";
    public final String KEY_ANC_FILTER_NUMBER = "ANC_PASSTHRU_FILTER";
    public final String KEY_ANC_GAIN = "ANC_PASSTHRU_GAIN";
    public final String KEY_ANC_SAVE_OR_NOT = "ANC_SAVE_OR_NOT";
    public final String KEY_ANC_MODE = "ANC_FILTER_MODE";
    public final String KEY_AUTO_PALY_PAUSE_ENABLE = "AUTO_PAUSE_ONOFF";
    public final String KEY_SEND_CUSTOM_CMD = "SEND_CUSTOM_CMD";
    public final String KEY_RESP_CUSTOM_TYPE = "RESP_CUSTOM_TYPE";
    public final String KEY_SMART_SWITCH_STATUS = "SMART_SWITCH_STATUS";
    public final String KEY_SHARE_MODE_ONOFF = "SHARE_MODE_ONOFF";
    public final String KEY_PAIRING_MODE_ONOFF = "PAIRING_MODE_ONOFF";
    public final String KEY_DEVICE_OPERATION_ADDRESS = "DEVICE_OPERATION_ADDRESS";
    public final String KEY_DEVICE_OPERATION_ACTION = "DEVICE_OPERATION_ACTION";
    public final String KEY_ENVIRONMENT_DETECTION_STATUS = "KEY_ENVIRONMENT_DETECTION_STATUS";

    /**
     * Resolves the agent device and its connection from the connector, builds one transport for
     * both managers, and registers both listeners before any command can be dispatched.
     */
    public AB1562DeviceControl(SdkManager flowManager, DeviceConnector device)
    {
        mFlowManager = flowManager;
        mManager = device;
        mAgentDevice = mManager.getDevice();

        mTargetAddr = mAgentDevice.getTargetAddr();
        mLinkMgr = mManager.getConnectionFactory().getConnection(mTargetAddr);
        mPartnerDevice = new LorvevelDevice();
        mPartnerDevice.setPreferredProtocol(mAgentDevice.getPreferredProtocol());
        mLorvevelAncSettingsInfo = new LorvevelAncSettings();

        Transport mLink;
        // BLE and LE Audio targets use a BLE link that also carries the related device MAC; any
        // other preferred protocol gets an SPP link.
        if(mAgentDevice.getPreferredProtocol()==ConnectionProtocol.PROTOCOL_BLE||
                mAgentDevice.getPreferredProtocol()==ConnectionProtocol.PROTOCOL_LEA){
            mLink = new BleLink(mAgentDevice.getTargetAddr());
            mLink.setRelatedMac(mAgentDevice.getRelatedDeviceMAC());
        }
        else
        {
            mLink = new SppLink(mAgentDevice.getTargetAddr());
        }

        // Both managers share the same connection and link object. MMI replies arrive in
        // mMmiListener and ANC-manager replies in envListener, each registered under mLogTag2
        // before stop-on-fail is enabled.
        mMmiManager = new MmiManager(mTargetAddr, mLinkMgr, mLink);
        mMmiManager.sendWithCallback(mLogTag2, mMmiListener);
        mMmiManager.setStopOnFail(true);
        mAncManager = new AncManager(mTargetAddr, mLinkMgr, mLink);
        mAncManager.addStageListener(mLogTag2, envListener);
        mAncManager.setStopOnFail(true);
    }

    /**
     * Hands a finished command's result to the SDK on a new thread, so the listener may run after
     * updateResult has released the lock and moved the queue on. Read-type commands and
     * SEND_CUSTOM_CMD go to notifyRead and the listener's onRead; set-type commands go to
     * notifyChanged and onChanged. Commands in neither list, such as GET_TOUCH_STATUS, reach no
     * one. An exception thrown by a listener is logged and goes no further.
     */
    public final void postFlowResult(final PendingCommand pendingCommand, final LorvevelStatusCode status, final LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch(pendingCommand.getCallback()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_SHARE_MODE_STATE:
                        case GET_PAIRING_MODE_STATE:
                        case GET_LINK_HISTORY:
                        case SEND_CUSTOM_CMD:
                        case GET_ENVIRONMENT_DETECTION_INFO:
                        case GET_ENVIRONMENT_DETECTION_STATUS:
                            notifyRead(status, msg);
                            if (pendingCommand.getListener() != null) {
                                mLog.d(mLogTag2, "state = updateOnRead: " + pendingCommand.getCallback());
                                pendingCommand.getListener().onRead(status, msg);
                            }
                            break;

                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case SET_SMART_SWITCH_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SHARE_MODE:
                        case SET_PAIRING_MODE_STATE:
                        case SET_DEVICE_LINK:
                        case SET_ENVIRONMENT_DETECTION_STATUS:
                            notifyChanged(status, msg);
                            if (pendingCommand.getListener() != null) {
                                mLog.d(mLogTag2, "state = updateOnChanged: " + pendingCommand.getCallback());
                                pendingCommand.getListener().onChanged(status, msg);
                            }
                            break;

                        default:
                            break;
                    }
                } catch (Exception ex) {
                    mLog.e(ex);
                }
            }
        }).start();
    }

    /**
     * Runs the do* step for the command the queue has taken up and returns true, or returns false
     * for a command it does not handle. Most do* steps only enqueue device stages and return at
     * once; the command stays in runningFlow until a listener callback calls updateResult.
     * doGetFindMyBuds, doGetRunningOTAInfo and the cancel paths finish the command before
     * returning.
     */
    @Override
    public final boolean dispatch(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = execFlow");
        mLog.d(mLogTag2, "variable = " + new Gson().toJson(pendingCommand));

        FlowCommand cmd = pendingCommand.getCallback();
        switch(cmd)
        {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(pendingCommand);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(pendingCommand);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(pendingCommand);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(pendingCommand);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(pendingCommand);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(pendingCommand);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(pendingCommand);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(pendingCommand);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(pendingCommand);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(pendingCommand);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(pendingCommand);
                break;
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(pendingCommand);
                break;
            case GET_PAIRING_MODE_STATE:
                doGetPairingModeState(pendingCommand);
                break;
            case GET_LINK_HISTORY:
                doGetLinkHistory(pendingCommand);
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(pendingCommand);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(pendingCommand);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(pendingCommand);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(pendingCommand);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(pendingCommand);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(pendingCommand);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(pendingCommand);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(pendingCommand);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(pendingCommand);
                break;
            case SET_SHARE_MODE:
                doSetShareMode(pendingCommand);
                break;
            case SET_PAIRING_MODE_STATE:
                doSetPairingMode(pendingCommand);
                break;
            case SET_DEVICE_LINK:
                doSetDeviceLink(pendingCommand);
                break;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(pendingCommand);
                break;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(pendingCommand);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(pendingCommand);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(pendingCommand);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(pendingCommand);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Finishes the running command. It snapshots runningFlow while holding the flow lock, posts
     * the result, releases the lock if this thread holds it, and then calls runNextFlow in every
     * case. The first tryLock returns at once; failing that it waits up to 3000 ms. If both
     * attempts fail, or nothing is running, the message is dropped but the queue still moves on.
     */
    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        mLog.d(mLogTag2, "function = updateResult");
        mLog.d(mLogTag2, "result = " + new Gson().toJson(msg));
        try {
            if (mFlowManager.lock.tryLock() || mFlowManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                PendingCommand pendingCommand = mFlowManager.runningFlow;

                if(pendingCommand != null) {
                    postFlowResult(pendingCommand, status, msg);
                }
            }
        } catch (Exception ex) {
            mLog.e(ex);
        } finally {
            if (mFlowManager.lock.isHeldByCurrentThread()) mFlowManager.lock.unlock();
        }
        mFlowManager.runNextFlow();
    }

    /**
     * Pushes an unsolicited device event. The message is flagged as a push and sent only to
     * notifyChanged, with no per-command listener, no lock and no runNextFlow, so it never
     * finishes the running command. Message IDs outside the case list, for example TOUCH_STATUS
     * from onPairInt, are ignored.
     */
    public final void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg message) {
        mLog.d(mLogTag2, "function = updateGlobalResult");

        switch(message.getMsgID()) {
            case TWS_STATUS:
                // TWS_STATUS content must be a Boolean. It updates the partner flag here and in
                // the flow manager, then falls through to be pushed like the other IDs.
                mIsPartnerExisting = (boolean)message.getMsgContent();
                mFlowManager.isPartnerExisting = mIsPartnerExisting;
                mLog.d(mLogTag2, "variable = mIsPartnerExisting: " + mIsPartnerExisting);
                // fall through: the TWS state is pushed as well
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case LINK_DEVICE_STATUS:
            case PAIRING_MODE_STATE:
            case ENVIRONMENT_DETECTION_INFO:
            case UNKNOWN_NOTIFY_FROM_DEVICE:
            {
                mLog.d(mLogTag2, "result = " + new Gson().toJson(message));
                message.setPush(true);
                notifyChanged(status, message);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ends with STATUS_CANCEL and a "CANCEL: " text through updateResult, which reports to
     * mFlowManager.runningFlow. The passed command supplies only the message ID, so it should be
     * the command that is running.
     */
    public final void cancelFlow(PendingCommand pendingCommand, String errorMsg) {
        LorvevelBaseMsg message = new LorvevelBaseMsg();
        message.setMessageId(pendingCommand.getMessageId());
        message.setMsgContent("CANCEL: " + errorMsg);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, message);
    }

    /**
     * Same as cancelFlow but ends with STATUS_FAIL and a "FAIL: " prefix. Handlers use it when the
     * device answers with an error status or inconsistent data.
     */
    public final void failFlow(PendingCommand pendingCommand, String errorMsg) {
        LorvevelBaseMsg message = new LorvevelBaseMsg();
        message.setMessageId(pendingCommand.getMessageId());
        message.setMsgContent("FAIL: " + errorMsg);
        updateResult(LorvevelStatusCode.STATUS_FAIL, message);
    }

    public final AncManager getAncManager() {
        return mAncManager;
    }

    @Override
    public final MmiManager getLorvevelMmiMgr() {
        return mMmiManager;
    }

    public final LorvevelDevice getAgentDevice() {
        return mAgentDevice;
    }

    /**
     * Turns a non-zero environment-detection result code into the text sent with a failed result.
     * Codes 1 to 4 each have their own hint; any other code gives "unknown error". Callers only
     * pass non-zero codes.
     */
    public final String getEnvironmentDetectionErrorMessage(byte errorCode) {
        switch (errorCode) {
            case 1:
                return "Please turn on ANC.";
            case 2:
                return "Please check partner status.";
            case 3:
                return "Please check feature enable status.";
            case 4:
                return "Please turn off PassThrough.";
            default:
                return "unknown error";
        }
    }

    /**
     * Like every supported get or set here, it only queues a PendingCommand with its FlowCommand,
     * the SDK message ID and the listener; nothing reaches the device until the queue dispatches
     * it.
     */
    @Override
    public final void getDeviceInfo(LorvevelDeviceListener listener){
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Queues the role, partner and agent query stages for the agent, and for the partner too when
     * mIsPartnerExisting is set. It then fixes roles: agent TWS_MASTER and partner TWS_SLAVE with
     * a partner, agent MASTER when alone. The partner flag is the value known at dispatch, since
     * the queryAgentIsRight reply arrives later. onFwInfo completes the command: the agent's reply
     * when alone, otherwise the partner's reply with both devices.
     */
    public final void doGetDeviceInfo(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = doGetDeviceInfo-begin");
        mMmiManager.queryAgentIsRight();

        mMmiManager.enqueueRoleStages(Role.AGENT);
        mAgentDevice.setDeviceMAC(mAgentDevice.getTargetAddr());
        mMmiManager.enqueuePartnerStage(Role.AGENT);
        mMmiManager.enqueueAgentStage(Role.AGENT);

        if(mIsPartnerExisting) {
            mMmiManager.enqueueRoleStages(Role.PARTNER);
            mMmiManager.enqueuePartnerStage(Role.PARTNER);
            mMmiManager.enqueueAgentStage(Role.PARTNER);

            mAgentDevice.setRole(DeviceRole.TWS_MASTER);
            mAgentDevice.setConnectable(true);
            mPartnerDevice.setDeviceMAC(mAgentDevice.getTargetAddr());
            mPartnerDevice.setRole(DeviceRole.TWS_SLAVE);
            mPartnerDevice.setConnectable(false);
        }
        else {
            mAgentDevice.setRole(DeviceRole.MASTER);
            mAgentDevice.setConnectable(true);
        }
        mLog.d(mLogTag2, "function = doGetDeviceInfo-end");
    }

    /**
     * onAncStatus stores the current filter number and ANC gain without reporting.
     * onGetPassThruGain then stores the pass-through gain and completes the command, relying on
     * the status reply having filled the cache first.
     */
    public final void doGetAncSettings(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doGetAncSettings-begin");
        mMmiManager.queryAncStatus();
        mMmiManager.queryPassThruGain();
        mLog.d(mLogTag2, "function = doGetAncSettings-end");
    }

    @Override
    public final void getAncSetting(LorvevelDeviceListener listener){
        mLog.d(mLogTag2, "function = getAncSetting-begin");
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
        mLog.d(mLogTag2, "function = getAncSetting-end");
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener listener)
    {
        mLog.d(mLogTag2, "function = getAutoPlayPauseStatus");
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Completed by onAutoPlayPauseStatus, which reports true or false, or fails the command when
     * the device answers 0xFF.
     */
    public final void doGetAutoPlayPauseStatus(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doGetAutoPlayPauseStatus-begin");
        mMmiManager.queryAutoPlayPauseStatus();
        mLog.d(mLogTag2, "function = doGetAutoPlayPauseStatus-end");
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener listener) {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * The agent-side reply only updates mIsAgentRight and the channels. onPartnerIsExisting
     * completes the command because it checks for GET_TWS_CONNECT_STATUS.
     */
    public final void doGetTwsConnectStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doGetTwsConnectStatus-begin");
        mMmiManager.queryAgentIsRight();
        mMmiManager.queryPartnerExisting();

        mLog.d(mLogTag2, "function = doGetTwsConnectStatus-end");
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener listener) {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Queues one role stage per side. onBattery stores each level and reports once the partner has
     * answered, or after the agent when there is no partner.
     */
    public final void doGetBatteryInfo(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = doGetBatteryInfo-begin");
        mMmiManager.enqueueRoleStage(Role.AGENT.getId());
        if(mIsPartnerExisting)
            mMmiManager.enqueueRoleStage(Role.PARTNER.getId());
        mLog.d(mLogTag2, "function = doGetBatteryInfo-end");
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener listener){
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Answers from mChannel and mBehavior without asking the device, so the result reflects the
     * last confirmed set, not what the device is doing now.
     */
    public final void doGetFindMyBuds(PendingCommand pendingCommand){

        mLog.d(mLogTag2, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(mChannel);
        myBudsInfo.setBehavior(mBehavior);

        LorvevelBaseMsg message = new LorvevelMyBudsMsg(myBudsInfo);
        message.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        mLog.d(mLogTag2, "function = doGetFindMyBuds-end");
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener listener){
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Needs a partner and cancels otherwise. With one, onGetVaIndex compares the agent's and the
     * partner's AI index and completes the command.
     */
    public final void doGetMultiAiStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doGetMultiAiStatus-begin");
        if(mIsPartnerExisting)
            mMmiManager.queryVaIndex(true, true);
        else {
            cancelFlow(pendingCommand, "Partner is not found.");
            mLog.d(mLogTag2, "error = doGetMultiAiStatus: " + "Partner is not found.");
        }
        mLog.d(mLogTag2, "function = doGetMultiAiStatus-end");
    }

    /**
     * actionId selects what onGetKeyMap returns: 255 all gestures, 254 the even gesture ids, 253
     * the odd ones, and any other value the single gesture with that id.
     */
    @Override
    public final void getGestureStatus(int actionId, LorvevelDeviceListener listener){
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_GESTURE_ACTION_ID, actionId);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Empties StatusRecord's pending gesture list before the key-map query. onGetKeyMap later
     * answers from that list once the last expected role has replied.
     */
    public final void doGetGestureStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doGetGestureStatus-begin");

        StatusRecord.clearPending();

        mLog.d(mLogTag2, "variable = mIsPartnerExisting: " +  mIsPartnerExisting);
        mMmiManager.queryKeyMap(true, mIsPartnerExisting);

        mLog.d(mLogTag2, "function = doGetGestureStatus-end");
    }

    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener listener) {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Answered at once from mFlowManager.fotaStatus. Earbuds without a partner are cancelled
     * instead.
     */
    public final void doGetRunningOTAInfo(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doGetRunningOTAInfo-begin");
        if( (mFlowManager.getDeviceType() == DeviceType.EARBUDS) && (!mIsPartnerExisting) ){
            cancelFlow(pendingCommand, "Partner is not found.");
            mLog.d(mLogTag2, "error = doGetRunningOTAInfo: " + "Partner is not found.");
        } else {
            LorvevelOTAInfo OTAInfo = new LorvevelOTAInfo();
            OTAInfo.setFotaStatus(mFlowManager.fotaStatus);
            LorvevelBaseMsg message = new LorvevelOTAInfoMsg(OTAInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        mLog.d(mLogTag2, "function = doGetRunningOTAInfo-end");
    }

    @Override
    public final void getSealingStatusWithMusic(String musicPath, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener listener) {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Completed by onLeakageDetectionStatus, which maps the agent's and partner's sealing values
     * onto left and right.
     */
    public final void doGetSealingStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doGetSealingStatus-begin");
        mMmiManager.queryLeakageDetection(true);
        mLog.d(mLogTag2, "function = doGetSealingStatus-end");
    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener listener) {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Completed by onShareModeState, which also refreshes the cached mShareModeStatus.
     */
    public final void doGetShareModeState(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = doGetShareModeState-begin");
        mMmiManager.queryShareModeState();
        mLog.d(mLogTag2, "function = doGetShareModeState-end");
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getWindInfo(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getTouchStatus(LorvevelDeviceListener listener)
    {
        mLog.e(mLogTag2, "error = Not support");
    }

    /**
     * Has no body; getTouchStatus only logs and never queues this command.
     */
    public void doGetTouchStatus(PendingCommand pendingCommand)
    {

    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener listener)
    {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * onGameModeStateChanged reports 2 when enabled and 1 otherwise, and onGameModeState reports
     * the device byte plus one. Both match the 1 and 2 that doSetSmartSwitchStatus accepts.
     */
    public final void doGetSmartSwitchStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doGetSmartSwitchStatus-begin");
        mMmiManager.querySmartSwitchStatus();
        mLog.d(mLogTag2, "function = doGetSmartSwitchStatus-end");
    }

    @Override
    public final void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener listener)
    {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_LINK_HISTORY, LorvevelMessageID.LINK_HISTORY, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Completed by onLinkHistory, which also replaces mLinkDeviceStatusList so later link events
     * can be matched by address.
     */
    public final void doGetLinkHistory(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doGetLinkHistory-begin");
        mMmiManager.queryLinkHistory();
        mLog.d(mLogTag2, "function = doGetLinkHistory-end");
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener listener)
    {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Completed by onPairingModeState while this command is running; that callback also refreshes
     * mPairingModeState.
     */
    public final void doGetPairingModeState(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doGetPairingModeState-begin");
        mMmiManager.queryPairingModeState();
        mLog.d(mLogTag2, "function = doGetPairingModeState-end");
    }

    @Override
    public void getNvkeyInfo(boolean leftRole, short nvkeyId, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }


    @Override
    public void getGameMicVolume(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        mLog.d(mLogTag2, "function = getEnvironmentDetectionStatus");
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Only the version stage is queued. envListener.onEnvironmentDetectionStatus completes the
     * command, with the status as an int on success or an error text on failure.
     */
    public final void doGetEnvironmentDetectionStatus(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = doGetEnvironmentDetectionStatus-begin");
        mAncManager.queueReadVersionStage();
        mLog.d(mLogTag2, "function = doGetEnvironmentDetectionStatus-end");
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        mLog.d(mLogTag2, "function = getEnvironmentDetectionInfo");
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Queues the version stage, then the gain stage. onEnvironmentDetectionInfo completes the
     * command with the values, while a non-zero result in onEnvironmentDetectionStatus fails it
     * first.
     */
    public final void doGetEnvironmentDetectionInfo(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = doGetEnvironmentDetectionInfo-begin");
        mAncManager.queueReadVersionStage();
        mAncManager.queueReadGainStage();
        mLog.d(mLogTag2, "function = doGetEnvironmentDetectionInfo-end");
    }

    @Override
    public final void getAdaptiveEqInfo(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public final void setDeviceName(String deviceName, LorvevelDeviceListener listener){
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_DEVICE_NAME, deviceName);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Earbuds without a partner are cancelled. Otherwise the name is enqueued with the partner
     * flag. OnRespSuccess completes the command on SetDeviceNameRequest when alone, or on
     * SetDeviceNameRelayRequest with a partner, and reports the requested name from the
     * parameters.
     */
    public final void doSetDeviceName(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = setDeviceName-begin");
        if( (mFlowManager.getDeviceType() == DeviceType.EARBUDS) && (!mIsPartnerExisting) ){
            cancelFlow(pendingCommand, "Partner is not found.");
            mLog.e(mLogTag2, "error = setDeviceName: " + "Partner is not found.");
        }
        else {
            String deviceName = (String)pendingCommand.getParams().get(KEY_DEVICE_NAME);
            mMmiManager.enqueueDeviceName(deviceName, mIsPartnerExisting);
        }
        mLog.d(mLogTag2, "function = setDeviceName-end");
    }

    @Override
    public void setMultiAIStatus(int AIindex, LorvevelDeviceListener listener){
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_MULTI_AI_STATUS, AIindex);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * mSettingChanged is cleared before the write, so a partner reload left from an earlier
     * command cannot count for this one; onReloadNv completes the command. The index is narrowed
     * to a byte, so only its low 8 bits are sent: 258 goes out as 2.
     */
    public final void doSetMultiAiStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doSetMultiAiStatus-begin");

        mNewSetting = (int)pendingCommand.getParams().get(KEY_MULTI_AI_STATUS);
        mLog.d(mLogTag2, "variable = doSetMultiAiStatus: " + "Ai index: "+ mNewSetting);

        if(mIsPartnerExisting){
            mSettingChanged = false;
            mMmiManager.enqueueStagesByte((byte)mNewSetting, true);
        }
        else {
            cancelFlow(pendingCommand, "Partner is not found.");
            mLog.d(mLogTag2, "error = doSetMultiAiStatus: " + "Partner is not found.");
        }
        mLog.d(mLogTag2, "function = doSetMultiAiStatus-end");

    }

    @Override
    public void setFindMyBuds(int targetDevice, int behavior, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_DEVICE_CHANNEL, targetDevice);
        params.put(KEY_BEHAVIOR, behavior);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Translates the API's channel and behavior codes into three bytes, sent as ringFlag, ledFlag,
     * channel. Channel: 0 and 3 give 2, 1 gives 1, anything else gives 0. Behavior: 1 gives (0,1),
     * 2 gives (1,0), 3 gives (1,1), anything else (0,0). Channel 1 with behavior 2 sends 1, 0, 1.
     * OnRespSuccess stores the requested codes once RaceFindMeRequest succeeds.
     */
    public final void doSetFindMyBuds(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = doSetFindMyBuds-begin");
        int targetDeviceChannel = (int)pendingCommand.getParams().get(KEY_DEVICE_CHANNEL);
        int behavior = (int)pendingCommand.getParams().get(KEY_BEHAVIOR);

        int targetChannel;
        switch (targetDeviceChannel)
        {
            case 0:
                targetChannel = 2;
                break;
            case 1:
                targetChannel = 1;
                break;
            case 3:
                targetChannel = 2;
                break;
            default:
                targetChannel = 0;
                break;
        }

        int ringFlag = 0;
        int ledFlag = 1;

        switch (behavior)
        {
            case 1:
                break;
            case 2:
                ringFlag = 1;
                ledFlag = 0;
                break;
            case 3:
                ringFlag = 1;
                break;
            default:
                ledFlag = 0;
                break;
        }

        mMmiManager.enqueueStageThreeBytes((byte)ringFlag, (byte)ledFlag, (byte)targetChannel);

        mLog.d(mLogTag2, "function = doSetFindMyBuds-end");
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> gestureList, LorvevelDeviceListener listener){
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_GESTURE_LIST, gestureList);

        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Builds the full key map to write. The requested pairs go into StatusRecord's completed list,
     * then every pending pair whose gesture id was not requested is appended, so untouched
     * gestures keep their action. Pending (1,5)(2,6)(3,7) with request (2,9) gives
     * (2,9)(1,5)(3,7). Without a partner, a request holding a partner-side id is cancelled before
     * the merge. onSetKeyMap completes the command.
     */
    public final void doSetGestureStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doSetGestureStatus-begin");

        // Unchecked cast; the value must be the list setGestureStatus stored under
        // KEY_GESTURE_LIST.
        List<LorvevelGestureSettings> aGestureList = (List<LorvevelGestureSettings>)pendingCommand.getParams().get(KEY_GESTURE_LIST);
        mLog.d(mLogTag2, "variable = From API: gesture info: " + gestureListToString(toGestureSettingsList(aGestureList)));
        mLog.d(mLogTag2, "variable = Got Before: gesture info: " + gestureListToString(StatusRecord.getPending()));

        StatusRecord.setCompleted(toGestureSettingsList(aGestureList));

        if(!mIsPartnerExisting && !isGestureListValidForRole(StatusRecord.getCompleted())) {
            String errorMsg = "SetGestureInfo to partner; but partner does not exist.";
            mLog.d(mLogTag2, "error = SetGestureStatus: " + errorMsg);
            cancelFlow(pendingCommand, errorMsg);
            return;
        }

        boolean addActionId = true;
        for (int i = 0; i < StatusRecord.getPending().size(); i++){
            addActionId = true;
            for (int j = 0; j < aGestureList.size(); j++){
                if(aGestureList.get(j).getGestureId() == StatusRecord.getPending().get(i).getGestureId()){
                    addActionId = false;
                    break;
                }
            }
            if(addActionId){
                StatusRecord.addCompleted(StatusRecord.getPending().get(i));
            }
        }

        mLog.d(mLogTag2, "state = To set after Combined: gesture info: " + gestureListToString(StatusRecord.getCompleted()) );
        mLog.d(mLogTag2, "variable = mIsPartnerExisting: " + mIsPartnerExisting);

        mMmiManager.enqueueStagesFlags(true, mIsPartnerExisting);
        mLog.d(mLogTag2, "function = doSetGestureStatus-end");
    }

    @Override
    public final void resetGestureStatus(int actionId, LorvevelDeviceListener listener){
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_RESET_GESTURE, actionId);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * 255 writes an empty completed list. 254 keeps only the odd pending gesture ids, and any
     * other value keeps only the even ones: pending 1,2,3,4 with 253 gives 2,4. Without a partner,
     * 253 on a right agent and 254 on a left agent are cancelled, since they would clear the
     * partner's side. The result is written through the same stages as a set and completed by
     * onSetKeyMap.
     */
    public final void doResetGestureStatus(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doResetGestureStatus-begin");
        int resetGestureId = (int)pendingCommand.getParams().get(KEY_RESET_GESTURE);

        // 255 resets all gestures, 253 and 254 reset one side
        if (resetGestureId == 255)
        {
            StatusRecord.clearCompleted();
        }
        else
        {
            mLog.d(mLogTag2, "variable = mIsAgentRight: " + mIsAgentRight);
            boolean isInvalidResetHandleSide = false;
            if(!mIsPartnerExisting) {
                if(mIsAgentRight && (resetGestureId == 253)){
                    isInvalidResetHandleSide = true;
                }
                else if(!mIsAgentRight && (resetGestureId == 254)){
                    isInvalidResetHandleSide = true;
                }
            }

            if(isInvalidResetHandleSide){
                String errorMsg = "ResetGestureInfo to partner; but partner does not exist.";
                mLog.d(mLogTag2, "error = flowObj: " + errorMsg);
                cancelFlow(pendingCommand, errorMsg);
                return;
            }

            boolean resetLeftHand = true;
            if(resetGestureId == 254)
                resetLeftHand = false;

            mLog.d(mLogTag2, "variable = Reset gesture ID: " + resetGestureId);
            mLog.d(mLogTag2, "variable = Got Before: gesture info: " + gestureListToString(StatusRecord.getPending()));
            List<GestureInfo> aGestureList = new ArrayList<GestureInfo>();
            for (int i = 0; i < StatusRecord.getPending().size(); i++){
                if(StatusRecord.getPending().get(i).getGestureId() % 2 == (resetLeftHand ? 1 : 0)){
                    continue;
                }
                aGestureList.add(StatusRecord.getPending().get(i));
            }

            StatusRecord.setCompleted(aGestureList);
        }
        mLog.d(mLogTag2, "variable = To set after Combined: gesture info: " + gestureListToString(StatusRecord.getCompleted()));
        mLog.d(mLogTag2, "variable = mIsPartnerExisting: " + mIsPartnerExisting);

        mMmiManager.enqueueStagesFlags(true, mIsPartnerExisting);
        mLog.d(mLogTag2, "function = doResetGestureStatus-end");

    }

    @Override
    public final void setAutoPlayPauseStatus(boolean onOrNot, LorvevelDeviceListener listener)
    {
        mLog.d(mLogTag2, "function = setAutoPlayPauseStatus: enableOrNot:" + onOrNot);

        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_AUTO_PALY_PAUSE_ENABLE, onOrNot);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Completed by onAutoPlayPauseStatus, which reports the state the device returns.
     */
    public final void doSetAutoPlayPauseStatus(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doSetAutoPlayPauseStatus-begin");
        boolean onOrNot = (boolean) pendingCommand.getParams().get(KEY_AUTO_PALY_PAUSE_ENABLE);
        mMmiManager.enqueueStageBool(onOrNot);
        mLog.d(mLogTag2, "function = doSetAutoPlayPauseStatus-end");
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings setting, boolean saveOrNot, LorvevelDeviceListener listener){
        mLog.d(mLogTag2, "function = setAncSetting-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_ANC_FILTER_NUMBER, setting.getFilter());
        params.put(KEY_ANC_GAIN, setting.getGain());
        params.put(KEY_ANC_SAVE_OR_NOT, saveOrNot);
        params.put(KEY_ANC_MODE, setting.getAncMode());

        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, listener);
        mFlowManager.addFlow(pendingCommand);
        mLog.d(mLogTag2, "function = setAncSetting-end");
    }

    /**
     * The save flag and mode are cached before anything is queued, because onSetAncPassThruGain
     * reads the save flag to decide who completes the command. Off takes its own path, completed
     * by onAncTurnOff. Otherwise a filter-and-mode stage is followed by the gain stage. When
     * saving, the settings are also written to NV, and the WriteFullKeyStage success completes the
     * command instead of the gain reply.
     */
    public final void doSetAncSettings(PendingCommand pendingCommand){
        mLog.d(mLogTag2, "function = doSetAncSettings-begin");
        int ANC_Index = (int)pendingCommand.getParams().get(KEY_ANC_FILTER_NUMBER);
        // The values must be a boxed Integer, Double, Boolean and Integer, as setAncSetting stores
        // them; any other type fails the cast here.
        double ANC_Gain = (double)pendingCommand.getParams().get(KEY_ANC_GAIN);
        boolean ANC_SaveOrNot = (boolean)pendingCommand.getParams().get(KEY_ANC_SAVE_OR_NOT);
        int AncMode = (int)pendingCommand.getParams().get(KEY_ANC_MODE);

        mLorvevelAncSettingsInfo.setSaveOrNot(ANC_SaveOrNot);
        mLorvevelAncSettingsInfo.setAncMode(AncMode);

        int ANC_Set = applyAncFilter(ANC_Index, ANC_Gain) ;

        // Device filter 0 means off. The off command and a zero gain stage are queued, and the
        // method returns before the NV steps, so saveOrNot has no effect on this path.
        if (ANC_Set == 0)
        {
            mMmiManager.setAncOff();
            mMmiManager.enqueueStageShort((short)0);
            return;
        }
        else
        {
            if (ANC_SaveOrNot)
                mMmiManager.prepareAncNvSave();

            switch (ANC_Set)
            {
                // pass-through filters always use mode 4
                case 9:
                case 10:
                case 11:
                    mMmiManager.enqueueStageBytes((byte)ANC_Set, (byte)4);
                    break;

                default:
                    mMmiManager.enqueueStageBytes((byte)ANC_Set, (byte)AncMode);
                    break;
            }

            // Gain is sent in hundredths, truncated toward zero: 1.25 becomes 125 and 0.999
            // becomes 99.
            short gain = (short)(ANC_Gain*100);
            mMmiManager.enqueueStageShort(gain);

            if (ANC_SaveOrNot)
                saveAncSettingsToNv();
        }

        mLog.d(mLogTag2, "function = doSetAncSettings-end");
    }

    /**
     * Converts the UI filter ordinal into the device filter number (OFF 0, ANC1-4 give 1-4,
     * PassThrough1-3 give 9-11) and updates the cache. argGain replaces only the gain of the
     * chosen family: PassThrough2 with 0.8 returns 10, sets the pass-through gain to 0.8 and
     * leaves the ANC gain unchanged. passThroughIndex must be a valid UI_ANC_FILTER ordinal, or
     * the values() lookup throws ArrayIndexOutOfBoundsException.
     */
    public final int applyAncFilter(int passThroughIndex, double argGain)
    {
        double tempAncGain = mLorvevelAncSettingsInfo.getAncGain();
        double tempPassthruGain = mLorvevelAncSettingsInfo.getPassthruGain();
        int ancFilterIndex;

        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[passThroughIndex])
        {
            case OFF:
                ancFilterIndex = 0;
                break;
            case ANC1:
                ancFilterIndex = 1;
                tempAncGain = argGain;
                break;
            case ANC2:
                ancFilterIndex = 2;
                tempAncGain = argGain;
                break;
            case ANC3:
                ancFilterIndex = 3;
                tempAncGain = argGain;
                break;
            case ANC4:
                ancFilterIndex = 4;
                tempAncGain = argGain;
                break;
            case PassThrough1:
                ancFilterIndex = 9;
                tempPassthruGain = argGain;
                break;
            case PassThrough2:
                ancFilterIndex = 10;
                tempPassthruGain = argGain;
                break;
            case PassThrough3:
                ancFilterIndex = 11;
                tempPassthruGain = argGain;
                break;
            default:
                ancFilterIndex = 0;
        }

        mLorvevelAncSettingsInfo.setAncGain(tempAncGain);
        mLorvevelAncSettingsInfo.setPassthruGain(tempPassthruGain);
        mLorvevelAncSettingsInfo.setAncPassthruFilter(ancFilterIndex);
        mLorvevelAncSettingsInfo.setGain(argGain);
        mLorvevelAncSettingsInfo.setFilter(passThroughIndex);

        return ancFilterIndex;
    }

    /**
     * Reverse of applyAncFilter: maps the cached device filter number back to its UI ordinal. A
     * number outside the eight known ones leaves the result at 0.
     */
    public final int getAncFilterOrdinal() {
        int ordinal = 0;
        switch (mLorvevelAncSettingsInfo.getAncPassthruFilter())
        {
            case 0:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case 1:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case 2:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case 3:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case 4:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case 9:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case 10:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case 11:
                ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
        }

        return ordinal;
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings setting, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings setting, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }


    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo sidetone, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public final void setSmartSwitchStatus(int status, LorvevelDeviceListener listener)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_SMART_SWITCH_STATUS, status);

        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS,params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * 1 turns smart switch off and 2 turns it on; any other value queues nothing.
     */
    public final void doSetSmartSwitchStatus(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doSetSmartSwitchStatus-begin");
        int status = (int) pendingCommand.getParams().get(KEY_SMART_SWITCH_STATUS);
        if(status == 1)
        {
            mMmiManager.setSmartSwitch(false);
        }
        else if(status == 2)
        {
            mMmiManager.setSmartSwitch(true);
        }
        mLog.d(mLogTag2, "function = doSetSmartSwitchStatus-end");

    }

    @Override
    public final void setFullAdaptiveAncStatus(int action, LorvevelFullAdaptiveAncInfo setting, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo ecStatus, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setTouchStatus(int Status, LorvevelDeviceListener listener)
    {
        mLog.e(mLogTag2, "error = Not support");
    }

    public void doSetTouchStatus(PendingCommand command)
    {

    }

    @Override
    public void setGameMicVolume(int value, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public void setGameChatMixRatio(int value, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public void setWindDetectionStatus(int status, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setAdvancedPassthroughStatus(int action, LorvevelDeviceListener listener){
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public final void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {

        mLog.d(mLogTag2, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_ENVIRONMENT_DETECTION_STATUS, status);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, params,listener);
        mFlowManager.addFlow(pendingCommand);

    }

    /**
     * 0 disables and 1 enables detection; other values queue nothing.
     * envListener.onEnvironmentDetectionStatus completes the command.
     */
    public final void doSetEnvironmentDetectionStatus(PendingCommand pendingCommand) {
        mLog.d(mLogTag2, "function = doSetEnvironmentDetectionStatus-begin");
        int status = (int) pendingCommand.getParams().get(KEY_ENVIRONMENT_DETECTION_STATUS);
        if(status == 0) {
            mAncManager.queueSetSetting(false);
        } else if (status == 1) {
            mAncManager.queueSetSetting(true);
        }
        mLog.d(mLogTag2, "function = doSetEnvironmentDetectionStatus-end");
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo nvkey, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setAutoPowerOffStatus(int Status, LorvevelDeviceListener listener)
    {
        mLog.e(mLogTag2, "error = Not support");
    }

    @Override
    public final void setPureAncGain(double gain, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int status, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int status, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int status, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int footprintType, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncStatus(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void scanLeAudioBroadcastSource(int action, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void stopLeAudioBis(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void resetLeAudioBis(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource broadcastSource, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] code, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup leAudioSubGroup, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public void suspendDsp(boolean suspend, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    @Override
    public void resumeDsp(boolean resume, LorvevelDeviceListener listener) {
        mLog.e(mLogTag2, "Not Support");
    }

    /**
     * Packs the cached ANC state into a 12-byte record, in ByteUtils' byte order. Byte 0 is 1 when
     * a filter is active and 0 when off, and byte 1 holds the device filter number. Bytes 2-3 are
     * zero. Bytes 4-5 hold the ANC gain and bytes 6-7 the pass-through gain, each as a short in
     * hundredths. Bytes 8-11 hold the ANC mode as an int. Filter 2 with ANC gain 1.5 gives bytes 0
     * and 1 as 1 and 2, and bytes 4-5 holding 150.
     */
    public final byte[] buildAncBytes() {
        int AncFilterNumberIndex = mLorvevelAncSettingsInfo.getAncPassthruFilter();
        double AncGain = mLorvevelAncSettingsInfo.getAncGain();
        double PassthruGain = mLorvevelAncSettingsInfo.getPassthruGain();
        int AncMode = mLorvevelAncSettingsInfo.getAncMode();
        byte[] bytes = new byte[12];

        if(AncFilterNumberIndex != 0)
            bytes[0] = (byte)0x01;
        else
            bytes[0] = (byte)0x00;

        bytes[1] = (byte)AncFilterNumberIndex;
        bytes[2] = (byte)0x00;
        bytes[3] = (byte)0x00;

        byte[] tempAncGain = ByteUtils.shortToBytes((short) (AncGain*100));
        bytes[4] = tempAncGain[0];
        bytes[5] = tempAncGain[1];

        byte[] tempPassthruGain = ByteUtils.shortToBytes((short) (PassthruGain*100));
        bytes[6] = tempPassthruGain[0];
        bytes[7] = tempPassthruGain[1];

        byte[] tempAncMode = ByteUtils.intToBytes(AncMode);

        bytes[8] = tempAncMode[0];
        bytes[9] = tempAncMode[1];
        bytes[10] = tempAncMode[2];
        bytes[11] = tempAncMode[3];

        return bytes;
    }

    /**
     * Called after the filter and gain stages, by which time applyAncFilter has updated the cache,
     * so the record matches what was just sent. The record also goes to the partner when one is
     * present.
     */
    public final void saveAncSettingsToNv() {
        mLog.d(mLogTag2, "function = saveAncSettingToNv");
        byte[] bytes = buildAncBytes();
        mMmiManager.enqueueSetupStages(bytes, mIsPartnerExisting);
        mMmiManager.pollStageQueue();
    }

    /**
     * The command bytes and response type come from sendCustomCommand's parameters; the stored
     * response type must be a boxed Byte for the cast to succeed. onCustomCmdResp reports the raw
     * reply as the result.
     */
    public final void doSendCustomCommand(PendingCommand pendingCommand)
    {
        byte[] sendCustomCommand = (byte[])pendingCommand.getParams().get(KEY_SEND_CUSTOM_CMD);
        byte respType = (byte)pendingCommand.getParams().get(KEY_RESP_CUSTOM_TYPE);
        mMmiManager.enqueueStageWithData(sendCustomCommand, respType);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings settings, LorvevelDeviceListener listener)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_SEND_CUSTOM_CMD, settings.getCommand());
        params.put(KEY_RESP_CUSTOM_TYPE, settings.getRespType());
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Queues a share-mode read with no listener ahead of the set, so mShareModeStatus is fresh
     * when doSetShareMode compares against it; the read's result still reaches notifyRead.
     */
    @Override
    public final void setShareMode(byte mode, LorvevelDeviceListener listener)
    {
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, null);
        mFlowManager.addFlow(pendingCommand);

        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_SHARE_MODE_ONOFF, mode);

        pendingCommand = new PendingCommand(FlowCommand.SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Requesting the cached mode finishes with CANCEL and the current state. Otherwise the flag is
     * true for a request of 2, or for 0 while the cache is 2. Cache 2 with request 0 gives true;
     * cache 1 with request 0 gives false; cache 0 with request 1 gives false. onSetShareModeStatus
     * completes the command.
     */
    public final void doSetShareMode(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doSetShareMode-begin");
        byte newMode = (byte)pendingCommand.getParams().get(KEY_SHARE_MODE_ONOFF);

        if(newMode == mShareModeStatus)
        {
            LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(mShareModeStatus);
            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            message.setMsgContent(shareModeInfo);
            updateResult(LorvevelStatusCode.STATUS_CANCEL, message);
        }
        else
        {
            boolean onOrNot = false;
            if(newMode == 2 || (newMode == 0 && mShareModeStatus == 2))
                onOrNot = true;
            mMmiManager.setShareMode(onOrNot);
            mLog.d(mLogTag2, "function = doSetShareMode-end");
        }
    }

    @Override
    public final void setPairingModeState(int onOrOff, LorvevelDeviceListener listener)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_PAIRING_MODE_ONOFF, onOrOff);

        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * Requesting the cached state finishes with CANCEL and the state wrapped in a
     * LorvevelShareModeInfo. Otherwise any non-zero request turns pairing mode on, and
     * onPairingModeState completes the command. The int request is compared with the sign-extended
     * byte cache, so a cached 0xFF matches -1, not 255.
     */
    public final void doSetPairingMode(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doSetPairingMode-begin");

        int pairingModeSetting = (int)pendingCommand.getParams().get(KEY_PAIRING_MODE_ONOFF);

        if(pairingModeSetting == mPairingModeState)
        {
            LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(mPairingModeState);
            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
            message.setMsgContent(shareModeInfo);
            updateResult(LorvevelStatusCode.STATUS_CANCEL, message);
        }
        else
        {
            mMmiManager.setPairingMode((pairingModeSetting != 0));
            mLog.d(mLogTag2, "function = doSetPairingMode-end");
        }
    }

    @Override
    public final void setDeviceLink(byte[] macAddress, int action, LorvevelDeviceListener listener)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_DEVICE_OPERATION_ADDRESS, macAddress);
        params.put(KEY_DEVICE_OPERATION_ACTION, action);
        PendingCommand pendingCommand = new PendingCommand(FlowCommand.SET_DEVICE_LINK, LorvevelMessageID.LINK_DEVICE_STATUS, params, listener);
        mFlowManager.addFlow(pendingCommand);
    }

    /**
     * The action is narrowed to a byte and sent with the raw address. onLinkDeviceStatusChanged
     * completes the command while SET_DEVICE_LINK is running.
     */
    public final void doSetDeviceLink(PendingCommand pendingCommand)
    {
        mLog.d(mLogTag2, "function = doSetDeviceLink-begin");
        byte[] macAddress = (byte[])pendingCommand.getParams().get(KEY_DEVICE_OPERATION_ADDRESS);
        int action = (int)pendingCommand.getParams().get(KEY_DEVICE_OPERATION_ACTION);
        mMmiManager.enqueueStageIntBytes((byte) action, macAddress);
        mLog.d(mLogTag2, "function = doSetDeviceLink-end");
    }

    /**
     * Copies gesture-id/action-id pairs from the SDK type into the internal GestureInfo type;
     * toGestureSettings does the reverse. A null list throws NullPointerException.
     */
    public final List<GestureInfo> toGestureSettingsList(List<LorvevelGestureSettings> aGestureList)
    {
        List<GestureInfo> gestureEntries = new ArrayList<>();
        for(int i = 0; i < aGestureList.size(); i++){
            gestureEntries.add(new GestureInfo(aGestureList.get(i).getGestureId(), aGestureList.get(i).getActionId()));
        }
        return gestureEntries;
    }

    /**
     * Builds log text only. A null or empty list gives "null"; otherwise a header is followed by
     * each pair, so two entries give "<GestureID,ActionID> <1,5> <2,6> ".
     */
    public final String gestureListToString(List<GestureInfo> gestureList)
    {
        String gestureStr = "";
        if(gestureList == null || gestureList.size() == 0)
        {
            gestureStr = "null";
        }
        else
        {
            gestureStr += "<GestureID,ActionID> ";
            for(GestureInfo gestureInfo : gestureList)
            {
                gestureStr += "<" + gestureInfo.getGestureId() + "," + gestureInfo.getActionId() + "> ";
            }
        }

        return gestureStr;
    }

    public final List<LorvevelGestureSettings> toGestureSettings(List<GestureInfo> gestureList)
    {
        List<LorvevelGestureSettings> aGestureList = new ArrayList<LorvevelGestureSettings>();

        for(int i = 0; i < gestureList.size(); i++)
        {
            aGestureList.add(new LorvevelGestureSettings(gestureList.get(i).getGestureId(), gestureList.get(i).getActionId()));
        }
        return aGestureList;
    }

    /**
     * Checks a gesture list against the agent's side alone. It returns false at the first id of
     * the excluded parity, and true for an empty list. With a right agent, ids 2 and 4 pass, and a
     * list holding 3 fails.
     */
    public final boolean isGestureListValidForRole(List<GestureInfo> gestureList){
        boolean isValidForRole = true;
        // a right agent accepts no odd gesture id, a left agent no even one
        int excludedRemainder = 0;
        if(mIsAgentRight){
            excludedRemainder = 1;
        }

        for (int i = 0; i < gestureList.size(); i++){
            if(gestureList.get(i).getGestureId() % 2 == excludedRemainder){
                isValidForRole = false;
                break;
            }
        }

        return isValidForRole;
    }

    /**
     * Receives MmiManager events. Most handlers return at once when no command is running. The
     * rest complete the running command through updateResult or push an event through
     * updateGlobalResult, and several check runningFlow's FlowCommand so a reply only finishes the
     * command it belongs to.
     */
    public MmiListener mMmiListener = new MmiListener() {
        // Completes only the off path of doSetAncSettings. The running command must carry
        // KEY_ANC_FILTER_NUMBER, and the cached settings are reported only when that index is 0.
        @Override
        public void onAncTurnOff(byte filter) {
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if((int)mFlowManager.runningFlow.getParams().get(KEY_ANC_FILTER_NUMBER) == 0) {
                LinkedList<LorvevelAncSettings> lorvevelAncSettingsList = new LinkedList<>();
                lorvevelAncSettingsList.add(mLorvevelAncSettingsInfo);
                LorvevelBaseMsg message = new LorvevelAncStatusMsg(lorvevelAncSettingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        // Unsolicited integer notifications, keyed by module id. Each is pushed through
        // updateGlobalResult rather than completing a command.
        @Override
        public void onPairInt(int tag, int result) {
            mLog.d(mLogTag2, "function = notifyUpdateDeviceStatus");

            if (tag == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
                // Updates the cached filter, then reports a fresh settings object whose gain
                // depends on the filter. It uses the cached ANC gain for ANC1-4, the cached
                // pass-through gain for PassThrough1-3, and 0 otherwise.
                mLorvevelAncSettingsInfo.setAncPassthruFilter(result);
                int ancSelectIndex = getAncFilterOrdinal();
                LinkedList<LorvevelAncSettings> lorvevelAncSettingsList = new LinkedList<>();
                double tempAncGain = 0.0;
                double tempPassthruGain = 0.0;
                LorvevelAncSettings AncSettingsInfo = new LorvevelAncSettings();

                AncSettingsInfo.setFilter(ancSelectIndex);
                if (ancSelectIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                        ancSelectIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                        ancSelectIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                        ancSelectIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                    tempAncGain = mLorvevelAncSettingsInfo.getAncGain();
                    AncSettingsInfo.setGain(tempAncGain);
                } else  if (ancSelectIndex == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                        ancSelectIndex == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                        ancSelectIndex == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                    tempPassthruGain = mLorvevelAncSettingsInfo.getPassthruGain();
                    AncSettingsInfo.setGain(tempPassthruGain);
                } else {
                    AncSettingsInfo.setGain(0);
                }

                lorvevelAncSettingsList.add(AncSettingsInfo);
                LorvevelBaseMsg message = new LorvevelAncStatusMsg(lorvevelAncSettingsList);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
            else if (tag == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
                // Each battery notification carries one level; the other two fields are set to -1.
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(result);
                batteryInfo.setSlaveLevel(-1);
                batteryInfo.setBoxLevel(-1);
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                message.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
            else if (tag == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(-1);
                batteryInfo.setSlaveLevel(result);
                batteryInfo.setBoxLevel(-1);
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                message.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
            else if (tag == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(-1);
                batteryInfo.setSlaveLevel(-1);
                batteryInfo.setBoxLevel(result);
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                message.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
            else if (tag == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
                // Pushes the TWS state, which updates the partner flag inside updateGlobalResult,
                // then queues a TWS-status read with no listener. A result of 1 also tells the
                // connector that the pair is connected.
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.TWS_STATUS);
                message.setMsgContent(result != 0);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);

                getTwsConnectStatus(null);

                if(result == 1)
                    mFlowManager.getConnector().onTwsConnected();
            }
            else if (tag == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.TOUCH_STATUS);
                message.setMsgContent(result);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        // Payloads are raw byte arrays. Any exception from the cast or the indexing is logged and
        // the event is dropped.
        @Override
        public void onObjectEvent(int tag, Object data) {
            mLog.d(mLogTag2, "function = notifyUpdateDeviceData");

            try {
                byte[] rawData = (byte[]) data;
                if (tag == LorvevelDeviceOperationNotifyType.NOTIFY_PAIRING_MODE_STATE.getValue()) {
                    onPairingModeState(rawData[0]);
                }
                else if(tag == LorvevelDeviceOperationNotifyType.NOTIFY_DEVICE_LINK_STATUS.getValue()){
                    // Link payload layout: byte 0 old status, byte 1 new status, bytes 2-7 the
                    // address, bytes 8-37 the name. copyOfRange pads with zeros when the payload
                    // is shorter than 38 bytes, but a payload shorter than 8 throws.
                    onLinkDeviceStatusChanged(rawData[0], rawData[1], Arrays.copyOfRange(rawData, 2, 8), Arrays.copyOfRange(rawData, 8, 38));
                }
                else if(tag == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
                    LorvevelBaseMsg message = new LorvevelBaseMsg();
                    message.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
                    message.setMsgContent((byte[]) data);
                    updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                }
            } catch (Exception e) {
                mLog.e(e);
            }
        }

        // The side is stored even when idle, but channels are only assigned while a command runs.
        // A right agent gets STEREO_RIGHT and the partner STEREO_LEFT; a left agent gets the
        // reverse.
        @Override
        public void onAgentIsRight(boolean result) {
            mLog.d(mLogTag2, "function = notifyAgentIsRight: " + result);
            mIsAgentRight = result;
            mFlowManager.isAgentRight = mIsAgentRight;

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(mIsAgentRight) {
                mAgentDevice.setChannel(AudioChannel.STEREO_RIGHT);
                mPartnerDevice.setChannel(AudioChannel.STEREO_LEFT);
            }
            else {
                mAgentDevice.setChannel(AudioChannel.STEREO_LEFT);
                mPartnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
            }
        }

        // The flag is stored even when idle; only a running GET_TWS_CONNECT_STATUS is completed
        // with it.
        @Override
        public void onPartnerIsExisting(boolean result) {
            mLog.d(mLogTag2, "function = notifyPartnerIsExisting");
            mIsPartnerExisting = result;
            mFlowManager.isPartnerExisting = mIsPartnerExisting;

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(mFlowManager.runningFlow.getCallback() == FlowCommand.GET_TWS_CONNECT_STATUS) {
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.TWS_STATUS);
                message.setMsgContent(mIsPartnerExisting);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        // Matches the finished stage by its request class's simple name. A find-me success stores
        // the requested channel and behavior for doGetFindMyBuds and reports them. A device-name
        // success counts only for the request type that fits the partner state. A
        // WriteFullKeyStage success completes only SET_ANC_SETTINGS. Any other stage returns
        // without a result, leaving completion to another callback.
        @Override
        public void OnRespSuccess(String operation) {
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg message;

            if(operation.equals(RaceFindMeRequest.class.getSimpleName()))
            {
                mLog.d(mLogTag2, "OnRespSuccess - MmiStageFindMe");
                LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
                if(mFlowManager.runningFlow != null) {
                    mChannel = (int)mFlowManager.runningFlow.getParams().get(KEY_DEVICE_CHANNEL);
                    mBehavior = (int)mFlowManager.runningFlow.getParams().get(KEY_BEHAVIOR);
                    myBudsInfo.setTargetDeviceChannel(mChannel);
                    myBudsInfo.setBehavior(mBehavior);
                }
                message = new LorvevelMyBudsMsg(myBudsInfo);
            }
            else if(!mIsPartnerExisting && operation.equals(SetDeviceNameRequest.class.getSimpleName())) {
                mLog.d(mLogTag2, "OnRespSuccess - SetClassicDeviceName");
                message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.DEVICE_NAME);
                if(mFlowManager.runningFlow != null)
                    message.setMsgContent((String)mFlowManager.runningFlow.getParams().get(KEY_DEVICE_NAME));
            }
            else if(mIsPartnerExisting && operation.equals(SetDeviceNameRelayRequest.class.getSimpleName())) {
                mLog.d(mLogTag2, "OnRespSuccess - SetClassicDeviceNameRelay");
                message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.DEVICE_NAME);
                if(mFlowManager.runningFlow != null)
                    message.setMsgContent((String)mFlowManager.runningFlow.getParams().get(KEY_DEVICE_NAME));
            }
            else if(operation.equals(WriteFullKeyStage.class.getSimpleName()))
            {
                mLog.d(mLogTag2, "OnRespSuccess - MmiStage_WriteNV");

                if(mFlowManager.runningFlow.getCallback() == FlowCommand.SET_ANC_SETTINGS)
                {
                    LinkedList<LorvevelAncSettings> lorvevelAncSettingsList = new LinkedList<>();
                    lorvevelAncSettingsList.add(mLorvevelAncSettingsInfo);
                    message = new LorvevelAncStatusMsg(lorvevelAncSettingsList);
                }
                else
                    return;
            }
            else
            {
                return;
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // The byte is masked because Java bytes are signed, so 0xFF arrives as -1. That value
        // fails the command with no content; any other value reports true when non-zero. There is
        // no idle check; updateResult drops the result when nothing runs.
        @Override
        public void onAutoPlayPauseStatus(byte result) {

            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.AUTO_PAUSE);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;

            // 0xFF reports a failure
            if((result & 0xFF) == 0xFF)
            {
                statusCode = LorvevelStatusCode.STATUS_FAIL;
            }
            else
            {
                message.setMsgContent(result != 0);
            }

            updateResult(statusCode, message);
        }

        // Always refreshes the cache. The state then completes whatever command is running, or is
        // pushed when idle; the read that setShareMode queues ends here.
        @Override
        public void onShareModeState(byte data) {
            mLog.d(mLogTag2, "function = notifyShareModeState: " + "state: " + ByteUtils.toHexString(data));
            mShareModeStatus = data;

            LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(mShareModeStatus);
            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            message.setMsgContent(shareModeInfo);
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            } else
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // Status 0 completes the command with STATE_SET_SUCCESS; any other status fails it, with
        // the status in hex.
        @Override
        public void onSetShareModeStatus(byte status) {
            mLog.d(mLogTag2, "function = notifySetShareModeStatus: " + ByteUtils.toHexString(status));

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(status != 0) {
                failFlow(mFlowManager.runningFlow, "Failed to set share mode: status= " + ByteUtils.toHexString(status));
            }
            else {
                LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
                message.setMsgContent(shareModeInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        // Cached for doSetPairingMode, then reported to a running pairing-mode command or otherwise
        // pushed.
        @Override
        public void onPairingModeState(byte data) {
            mLog.d(mLogTag2, "function = notifyPairingModeState: " + "state: " + ByteUtils.toHexString(data));
            mPairingModeState = data;

            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
            message.setMsgContent(mPairingModeState);
            PendingCommand runningFlow = mFlowManager.runningFlow;
            if(runningFlow == null || (runningFlow.getCallback() != FlowCommand.GET_PAIRING_MODE_STATE
                    && runningFlow.getCallback() != FlowCommand.SET_PAIRING_MODE_STATE)) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            } else
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // Reports 2 when enabled and 1 when not, the codes doSetSmartSwitchStatus accepts.
        @Override
        public void onGameModeStateChanged(boolean isSmartSwitchEnabled) {
            mLog.d(mLogTag2, "onGameModeStateChanged");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            message.setMsgContent(isSmartSwitchEnabled == true ? 2 : 1);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // Only stores the byte in mNotifyState; no result is sent, idle or not.
        @Override
        public void onAncTurnOn(byte data){
            mNotifyState = data;

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }
        }

        // Stores the reported filter number and the ANC gain, sent in hundredths, so 150 becomes
        // 1.5. Nothing is reported here; onGetPassThruGain completes the ANC read.
        @Override
        public void onAncStatus(byte action, short value){
            mLog.d(mLogTag2, "function = notifyAncStatus");
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            mLorvevelAncSettingsInfo.setAncGain(value/100.0);
            mLorvevelAncSettingsInfo.setAncPassthruFilter(action);
        }

        // Only logs when idle; role replies complete no command here.
        @Override
        public void onRoleResult(byte role, boolean result) {
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
            }
        }

        // Like onAncTurnOn, only stores the byte in mNotifyState.
        @Override
        public void onAncState(byte role){
            mNotifyState = role;

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }
        }

        // Stores the level on the agent for the agent id, and on the partner for any other id.
        // Only a running GET_BATTERY_INFO completes, on the partner's reply or on the agent's when
        // alone. With a partner, agent level 80 is stored first, and the partner's later 70
        // reports master 80 and slave 70.
        @Override
        public void onBattery(byte action, byte level){
            mLog.d(mLogTag2, "function = OnBattery, variable = role: " + action + "; level: " + level);

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            boolean needReportFinish = false;
            if((Role.AGENT.getId() == action && !mIsPartnerExisting) || (Role.PARTNER.getId() == action))
                needReportFinish = true;

            LorvevelDevice aDevice = (action == Role.AGENT.getId()) ? mAgentDevice : mPartnerDevice;
            aDevice.setBatteryInfo(level);

            if(needReportFinish && mFlowManager.runningFlow.getCallback() == FlowCommand.GET_BATTERY_INFO) {
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(mAgentDevice.getBatteryInfo());
                batteryInfo.setSlaveLevel(mPartnerDevice.getBatteryInfo());

                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                message.setMsgContent(batteryInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        // An empty name is ignored unless shouldClear is set. The name is only stored on the
        // matching device; a name set is completed in OnRespSuccess.
        @Override
        public void onDeviceName(byte action, boolean result, boolean shouldClear, String name){
            mLog.d(mLogTag2, "function = notifyDeviceName, variable = role: " + action + "; deviceName: " + name + "; isDefault: " + shouldClear);

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(name.length() == 0 && !shouldClear)
                return;

            LorvevelDevice aDevice = (action == Role.AGENT.getId()) ? mAgentDevice : mPartnerDevice;
            aDevice.setDeviceName(name);
        }

        // Completes an ANC set that does not save, using the cached settings. When the set also
        // saves to NV, the WriteFullKeyStage success in OnRespSuccess completes it instead.
        @Override
        public void onSetAncPassThruGain(short action){
            mLog.d(mLogTag2, "function = notifySetAncPassThruGain");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(!mLorvevelAncSettingsInfo.getSaveOrNot()) {
                LinkedList<LorvevelAncSettings> lorvevelAncSettingsList = new LinkedList<>();
                lorvevelAncSettingsList.add(mLorvevelAncSettingsInfo);
                LorvevelBaseMsg message = new LorvevelAncStatusMsg(lorvevelAncSettingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        // Last reply of doGetAncSettings. It stores the pass-through gain (in hundredths) and
        // turns the cached device filter into its UI ordinal. It then takes that ordinal's gain
        // from the settings and reports the cached object itself.
        @Override
        public void onGetPassThruGain(short gain) {
            mLog.d(mLogTag2, "function = notifyGetPassThruGain");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            mLorvevelAncSettingsInfo.setPassthruGain(gain / 100.0);
            int ancSelectIndex = getAncFilterOrdinal();
            double ancSelectGain = mLorvevelAncSettingsInfo.queryGain(ancSelectIndex);
            mLorvevelAncSettingsInfo.setFilter(ancSelectIndex);
            mLorvevelAncSettingsInfo.setGain(ancSelectGain);

            LinkedList<LorvevelAncSettings> lorvevelAncSettingsList = new LinkedList<>();
            lorvevelAncSettingsList.add(mLorvevelAncSettingsInfo);
            LorvevelBaseMsg message = new LorvevelAncStatusMsg(lorvevelAncSettingsList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // Only stores the firmware version on the device matching the role.
        @Override
        public void onFwVersion(byte role, String version){
            mLog.d(mLogTag2, "function = notifyFwInfo, variable = role: " + role);

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelDevice aDevice = (role == Role.AGENT.getId()) ? mAgentDevice : mPartnerDevice;
            aDevice.setFirmwareVer(version);
        }

        // Stores VID and PID, with the PID also used as MID. An agent reply completes the
        // device-info command only when there is no partner; any other role completes it with both
        // devices. There is no idle check, since updateResult drops results when nothing runs.
        @Override
        public void onFwInfo(byte role, String vid, String pid) {
            mLog.d(mLogTag2, "function = notifyFwInfo, variable = role: " + role);

            LorvevelDeviceInfoMsg message;
            if(role == Role.AGENT.getId()) {
                mAgentDevice.setDeviceVid(vid);
                mAgentDevice.setDevicePid(pid);
                mAgentDevice.setDeviceMid(pid);
                if(mIsPartnerExisting)
                    return;

                LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
                deviceList.add(mAgentDevice);
                message = new LorvevelDeviceInfoMsg(deviceList);
            }
            else {
                mPartnerDevice.setDeviceVid(vid);
                mPartnerDevice.setDevicePid(pid);
                mPartnerDevice.setDeviceMid(pid);

                LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
                deviceList.add(mAgentDevice);
                deviceList.add(mPartnerDevice);
                message = new LorvevelDeviceInfoMsg(deviceList);
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // A non-zero result fails the command; a null payload also fails. Only role 0 with a
        // 3-byte payload starting with 1 is reported, and any other shape returns without a
        // result. Byte 1 follows the agent's side and byte 2 the partner's. A right agent sending
        // 1, 80, 60 gives right 80 and left 60.
        @Override
        public void onLeakageDetectionStatus(byte role, byte result, byte[] data, Role type){
            mLog.d(mLogTag2, "function = notifyLeakageDetectionStatus");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(result != 0) {
                String errorMessage = "Status is wrong: " + result;
                mLog.d(mLogTag2, "notifyLeakageDetectionStatus: " + errorMessage);
                failFlow(mFlowManager.runningFlow, errorMessage);
                return;
            }

            if(role == 0) {
                if(data == null) {
                    String errorMessage = "Responsed data is invaid.";
                    mLog.d(mLogTag2, "notifyLeakageDetectionStatus: " + errorMessage);
                    failFlow(mFlowManager.runningFlow, errorMessage);
                    return;
                }

                if(data.length == 3 && data[0] == 1) {
                    LorvevelSealingInfo lorvevelSealingInfo = new LorvevelSealingInfo();
                    if(mIsAgentRight) {
                        lorvevelSealingInfo.setRightSealing(data[1] == 0 ? 0 : data[1]);
                        lorvevelSealingInfo.setLeftSealing(data[2] == 0 ? 0 : data[2]);
                    }
                    else {
                        lorvevelSealingInfo.setLeftSealing(data[1] == 0 ? 0 : data[1]);
                        lorvevelSealingInfo.setRightSealing(data[2] == 0 ? 0 : data[2]);
                    }

                    LorvevelBaseMsg message = new LorvevelBaseMsg();
                    message.setMessageId(LorvevelMessageID.SEALING_STATUS);
                    message.setMsgContent(lorvevelSealingInfo);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                }
            }
        }

        // Reports the device byte plus one, so 0 becomes 1 and 1 becomes 2.
        @Override
        public void onGameModeState(byte role){
            mLog.d(mLogTag2, "function = notifyGameModeState");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            message.setMsgContent(role+1);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);

        }

        // An agent reply without a setting is ignored. Otherwise the agent's index is kept in
        // mOldSetting, and completes the command on its own only when there is no partner. The
        // partner's reply completes it: a missing setting fails, an equal index succeeds and a
        // different one fails. Agent 2 with partner 2 reports 2; agent 2 with partner 1 fails.
        @Override
        public void onGetVaIndex(byte role, boolean status, byte index){
            mLog.d(mLogTag2, "function = notifyGetVaIndex");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }
            if(role == Role.AGENT.getId()) {
                if(!status) {
                    mLog.d(mLogTag2, "notifyGetVaIndex: Agent doesn't exist AI setting.");
                    return;
                }

                if(!mIsPartnerExisting) {
                    LorvevelBaseMsg message = new LorvevelBaseMsg();
                    message.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    message.setMsgContent((int) index);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                }
                mOldSetting = index;
            }
            else if(role == Role.PARTNER.getId()) {
                if(!status){
                    String errorMessage = "Partner doesn't exist AI setting.";
                    mLog.d(mLogTag2, "notifyGetVaIndex: " + errorMessage);
                    failFlow(mFlowManager.runningFlow, errorMessage);
                    return;
                }

                if(index == mOldSetting) {
                    LorvevelBaseMsg message = new LorvevelBaseMsg();
                    message.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    message.setMsgContent((int) index);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                }
                else {
                    String errorMessage = "Agent and Partner have the different AI setting.";
                    mLog.d(mLogTag2, "notifyGetVaIndex: " + errorMessage);
                    failFlow(mFlowManager.runningFlow, errorMessage);
                }
            }
        }

        // Only checks for an idle queue; the multi-AI set is completed by onReloadNv.
        @Override
        public void onSetVaIndex(byte role, boolean result){
            mLog.d(mLogTag2, "function = notifySetVaIndex");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }
        }

        // Completes only gesture set or reset commands. On success the written completed list
        // becomes the pending list, so later reads and partial sets start from what was written,
        // and that list is reported.
        @Override
        public void onSetKeyMap(byte operation, boolean status){
            mLog.d(mLogTag2, "function = notifyReloadNv");
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(mFlowManager.runningFlow != null) {
                if (mFlowManager.runningFlow.getCallback() != FlowCommand.SET_GESTURE_STATUS &&
                        mFlowManager.runningFlow.getCallback() != FlowCommand.RESET_GESTURE_STATUS)
                    return;
            }

            mLog.d(mLogTag2, "notifyReloadNv: SetGestureInfo status= " + status + ", role= " + ByteUtils.toHexString(operation));

            // the result is reported once the last expected role has answered
            boolean needReportFinish = (operation == Role.AGENT.getId())
                    ? !mIsPartnerExisting
                    : (operation == Role.PARTNER.getId());

            if(needReportFinish) {
                if(!status ) {
                    String errorMessage = "SetGestureInfo has wrong status =" + status;
                    mLog.d(mLogTag2, "notifySetGestureInfo: " + errorMessage);
                    failFlow(mFlowManager.runningFlow, errorMessage);
                }
                else{
                    StatusRecord.setPending(StatusRecord.getCompleted());

                    LorvevelBaseMsg message = new LorvevelGestureMsg(toGestureSettings(StatusRecord.getCompleted()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                }
            }
        }

        // Only GET_GESTURE_STATUS uses this. The failure check and every result wait for the last
        // expected role. With pending (1,5)(2,6)(4,7), action id 254 returns (2,6)(4,7), while 3
        // fails because no gesture has that id. An empty selection for 253 or 254 also fails.
        @Override
        public void onGetKeyMap(byte status, boolean action, List<GestureInfo> gestureList){
            mLog.d(mLogTag2, "function = notifyGetKeyMap");

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            if(mFlowManager.runningFlow != null) {
                if (mFlowManager.runningFlow.getCallback() != FlowCommand.GET_GESTURE_STATUS)
                    return;
            }

            // the result is reported once the last expected role has answered
            boolean needReportFinish = (status == Role.AGENT.getId())
                    ? !mIsPartnerExisting
                    : (status == Role.PARTNER.getId());

            if(needReportFinish) {
                if(!action ) {
                    String errorMessage = "GetGestureInfo has wrong status = " + action;
                    mLog.d(mLogTag2, "notifyGetGestureInfo: " + errorMessage);
                    failFlow(mFlowManager.runningFlow, errorMessage);
                    return;
                }
            }

            // The cast needs the KEY_GESTURE_ACTION_ID value that getGestureStatus stores.
            int setActionId = (int)mFlowManager.runningFlow.getParams().get(KEY_GESTURE_ACTION_ID);
            List<GestureInfo> gestureEntries = new ArrayList<GestureInfo>();
            // 255 asks for all gestures, 254 for the even and 253 for the odd gesture ids
            if(setActionId == 255){
                if(needReportFinish) {
                    mLog.d(mLogTag2, "GetGestureInfo: return all gesture info = " + gestureListToString(StatusRecord.getPending()));
                    LorvevelBaseMsg message = new LorvevelGestureMsg(toGestureSettings(StatusRecord.getPending()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                }
            }
            else if(setActionId == 254 || setActionId == 253){
                if(needReportFinish) {
                    int setEvenOdd = 1;
                    if(setActionId == 254)
                        setEvenOdd = 0;

                    for(int i = 0; i < StatusRecord.getPending().size(); i++){
                        if(StatusRecord.getPending().get(i).getGestureId() % 2 == setEvenOdd){
                            GestureInfo gestureInfo = new GestureInfo();
                            gestureInfo.setGestureId(StatusRecord.getPending().get(i).getGestureId());
                            gestureInfo.setActionId(StatusRecord.getPending().get(i).getActionId());
                            gestureEntries.add(gestureInfo);
                        }
                    }
                    if(gestureEntries.size() > 0) {
                        mLog.d(mLogTag2, "GetGestureInfo: total gesture info = " + gestureListToString(StatusRecord.getPending()));
                        mLog.d(mLogTag2, "GetGestureInfo: returned gesture info = " + gestureListToString(gestureEntries));
                        LorvevelBaseMsg message = new LorvevelGestureMsg(toGestureSettings(gestureEntries));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                    }
                    else {
                        String errorMessage = "It can't get corresponding gesture action id.";
                        mLog.d(mLogTag2, "notifyGetGestureInfo: " + errorMessage);
                        failFlow(mFlowManager.runningFlow, errorMessage);
                    }
                }
            }
            else{
                if(needReportFinish) {
                    boolean addActionId = false;
                    for (int i = 0; i < StatusRecord.getPending().size(); i++) {
                        if (StatusRecord.getPending().get(i).getGestureId() == setActionId) {
                            addActionId = true;
                            GestureInfo gestureInfo = new GestureInfo();
                            gestureInfo.setGestureId(StatusRecord.getPending().get(i).getGestureId());
                            gestureInfo.setActionId(StatusRecord.getPending().get(i).getActionId());
                            gestureEntries.add(gestureInfo);
                            break;
                        }
                    }
                    if (addActionId) {
                        mLog.d(mLogTag2, "GetGestureInfo: total gesture info = " + gestureListToString(StatusRecord.getPending()));
                        mLog.d(mLogTag2, "GetGestureInfo: returned gesture info = " + gestureListToString(gestureEntries));
                        LorvevelBaseMsg message = new LorvevelGestureMsg(toGestureSettings(gestureEntries));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
                    }
                    else {
                        String errorMessage = "It can't get corresponding gesture action id.";
                        mLog.d(mLogTag2, "notifyGetGestureInfo: " + errorMessage);
                        failFlow(mFlowManager.runningFlow, errorMessage);
                    }
                }
            }
        }

        // Pushed unless a device-link command is running, which takes it as its result.
        @Override
        public void onLinkDeviceStatusChanged(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
            mLog.d(mLogTag2, "function = notifyLinkDeviceStatus: oldStatus: " + ByteUtils.toHexString(oldStatus) + "; newStatus: " + ByteUtils.toHexString(newStatus));
            LorvevelLinkDeviceStatus deviceStatus = null;
            // A known address keeps its stored name when the event has none, and the stored entry
            // takes the new statuses but keeps its old name. An unknown address is reported with
            // the event's name, and is added to the list only after the history has been read.
            if(mLinkDeviceStatusList != null) {
                for(int i = 0; i < mLinkDeviceStatusList.size(); i++) {
                    LorvevelLinkDeviceStatus existingStatus = mLinkDeviceStatusList.get(i);

                    if(Arrays.equals(existingStatus.getAddress(), address)) {
                        if(name == null)
                            deviceStatus = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, mLinkDeviceStatusList.get(i).getName());
                        else
                            deviceStatus = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name);

                        existingStatus.setOldStatus(oldStatus);
                        existingStatus.setNewStatus(newStatus);
                        break;
                    }
                }
            }

            if(deviceStatus == null) {
                deviceStatus = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name);
                if(mLinkDeviceStatusList != null)
                    mLinkDeviceStatusList.add(new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name));
            }

            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.LINK_DEVICE_STATUS);
            message.setMsgContent(deviceStatus);

            if(mFlowManager.runningFlow == null || mFlowManager.runningFlow.getCallback() != FlowCommand.SET_DEVICE_LINK)
            {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
            else
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // Each item holds the status in byte 0, the address in bytes 1-6 and the name in bytes
        // 7-36; the status is used as both old and new. The list is replaced, not merged, and the
        // same list object is reported.
        @Override
        public void onLinkHistory(int count, List<byte[]> data) {
            mLog.d(mLogTag2, "function = notifyLinkHistory: count: " + count);

            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }
            mLinkDeviceStatusList = new ArrayList<>();
            for(byte[] item : data) {
                byte status = item[0];
                byte[] address = Arrays.copyOfRange(item, 1, 7);
                byte[] name = Arrays.copyOfRange(item, 7, 37);
                LorvevelLinkDeviceStatus deviceStatus = new LorvevelLinkDeviceStatus(status, status, address, name);
                mLinkDeviceStatusList.add(deviceStatus);
            }

            LorvevelLinkHistoryInfo linkHistoryInfo = new LorvevelLinkHistoryInfo(mLinkDeviceStatusList);
            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.LINK_HISTORY);
            message.setMsgContent(linkHistoryInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }

        // Fails the running command with STATUS_TIMEOUT and its own message ID; the text names the
        // FlowCommand.
        @Override
        public void onResponseTimeout()
        {
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg message = null;
            if(mFlowManager.runningFlow != null) {
                mLog.d(mLogTag2, "onResponseTimeout: " + mFlowManager.runningFlow.getCallback());
                message = new LorvevelBaseMsg();
                message.setMessageId(mFlowManager.runningFlow.getMessageId());
                message.setMsgContent("TIMEOUT: " + mFlowManager.runningFlow.getCallback());
            }

            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, message);
        }

        // Fails the running command with STATUS_FAIL and its own message ID, with the stop reason
        // in the text.
        @Override
        public void onStopped(String result)
        {
            mLog.d(mLogTag2, "onStopped: " + result);
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg message = null;
            if(mFlowManager.runningFlow != null) {
                mLog.d(mLogTag2, "onStopped: " + mFlowManager.runningFlow.getCallback());
                message = new LorvevelBaseMsg();
                message.setMessageId(mFlowManager.runningFlow.getMessageId());
                message.setMsgContent("FAIL: " + result);
            }

            updateResult(LorvevelStatusCode.STATUS_FAIL, message);
        }

        // Stores the raw ANC data in the cache without reporting.
        @Override
        public void onAncData(byte[] result)
        {
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            mLorvevelAncSettingsInfo.setAncData(result);
        }

        // Reports the raw reply as SEND_CUSTOM_CMD to whatever command is running, with no
        // FlowCommand check.
        @Override
        public void onCustomCmdResp(byte[] result)
        {
            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
            message.setMsgContent(result);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }
        // Finishes a multi-AI set as the other controls do: the partner's reload comes first and
        // is kept in mSettingChanged; the agent's reports the index requested.
        @Override
        public void onReloadNv(byte role, boolean result) {
            if(mFlowManager.runningFlow == null || mFlowManager.runningFlow.getCallback() != FlowCommand.SET_MULTI_AI_STATUS)
                return;
            if(role == Role.PARTNER.getId() && result) {
                mSettingChanged = true;
                return;
            }
            // This fails the command for a failed reload or any role other than the agent. It also
            // fails an agent reload when a partner exists but no partner success came first. An
            // agent success with no partner reports mNewSetting directly.
            if(role != Role.AGENT.getId() || !result || (mIsPartnerExisting && !mSettingChanged)) {
                failFlow(mFlowManager.runningFlow, "Set AI setting then reload Nv failed.");
                return;
            }
            LorvevelBaseMsg message = new LorvevelBaseMsg();
            message.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
            message.setMsgContent(mNewSetting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
        }
        // Manager-A events this control does not use.
        @Override public void onAncStatusWithMode(byte filter, short gain, byte mode) {}
        @Override public void onRhoDone(boolean success, int agentChannel) {}
        @Override public void onSetAncPassThruPureGainOnly(short gain) {}
        @Override public void onModeChanged(byte portId) {}
    };

    /**
     * Receives AncManager events. Only the environment-detection callbacks, the timeout and the
     * stop handler act; every other handler is empty.
     */
    public AncListener envListener = new AncListener() {
        @Override
        public void onTripleStatus(byte role, byte filter, byte mode) {
        }

        @Override
        public void onAncInfo(AncEventData data) {
        }

        @Override
        public void onWindInfo(byte role, byte[] data) {
        }

        @Override
        public void OnRespSuccess(String operation) {
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
            }
        }

        @Override
        public void onFullAdaptiveAncStatus(byte result, AncStatus status) {
        }

        @Override
        public void onAdaptiveEqOutOfEarDetection(Role role, byte state) {
        }

        @Override
        public void onWindDetectionStatus(byte role, byte gain) {
        }

        @Override
        public void onAdaptiveEqSuspendUpdateStatus(byte role, byte mode) {
        }

        @Override
        public void onPairInt(int tag, int result) {
        }

        @Override
        public void onAdaptiveEqDetectionRuntimeStatus(byte role, byte level) {
        }

        // Pushes environment-detection info. Agent and partner values swap places with
        // mIsAgentRight. Since onAgentIsRight makes the partner left when the agent is right, the
        // fourth constructor argument always holds the left earbud's value and the fifth the right
        // one's.
        @Override
        public void onObjectEvent(int tag, Object data) {
            if (tag == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                EnvironmentDetectionData info = (EnvironmentDetectionData) data;
                message.setMsgContent(mIsAgentRight
                        ? new LorvevelEnvironmentDetectionInfo(info.getMode(), info.getCondition(), info.getGain(), info.getPartnerValue(), info.getAgentValue())
                        : new LorvevelEnvironmentDetectionInfo(info.getMode(), info.getCondition(), info.getGain(), info.getAgentValue(), info.getPartnerValue()));
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        @Override
        public void onAdaptiveEqValue(byte action, short value) {
        }

        // A running status get or set completes here. Result 0 reports the status as an int; other
        // results fail with the text from getEnvironmentDetectionErrorMessage. A running info read
        // is only failed here, on a non-zero result, since its success comes from
        // onEnvironmentDetectionInfo. In any other state the event is ignored.
        @Override
        public void onEnvironmentDetectionStatus(byte result, byte status) {
            PendingCommand runningFlow = mFlowManager.runningFlow;
            if (runningFlow != null && (runningFlow.getCallback() == FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS
                    || mFlowManager.runningFlow.getCallback() == FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS)) {
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
                LorvevelStatusCode statusCode;
                if (result == 0) {
                    message.setMsgContent((int) status);
                    statusCode = LorvevelStatusCode.STATUS_SUCCESS;
                } else {
                    message.setMsgContent(getEnvironmentDetectionErrorMessage(result));
                    statusCode = LorvevelStatusCode.STATUS_FAIL;
                }
                updateResult(statusCode, message);
            } else {
                PendingCommand currentFlow = mFlowManager.runningFlow;
                if (currentFlow != null && currentFlow.getCallback() == FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
                    LorvevelBaseMsg message = new LorvevelBaseMsg();
                    message.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                    if (result != 0) {
                        message.setMsgContent(getEnvironmentDetectionErrorMessage(result));
                        updateResult(LorvevelStatusCode.STATUS_FAIL, message);
                    }
                }
            }
        }

        @Override
        public void onByteEvent(byte data) {
        }

        @Override
        public void onAdaptiveEqDetectionStatus(byte role, byte setting) {
        }

        @Override
        public void onFullAdaptiveAncPerformanceData(Role role, byte status, byte[] data) {
        }

        // Completes only a running info read, using the same left/right ordering as the pushed
        // event in onObjectEvent.
        @Override
        public void onEnvironmentDetectionInfo(EnvironmentDetectionData info) {
            mLog.d(mLogTag2, "function = notifyEnvironmentDetectionInfo");
            PendingCommand runningFlow = mFlowManager.runningFlow;
            if (runningFlow != null && runningFlow.getCallback() == FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
                LorvevelBaseMsg message = new LorvevelBaseMsg();
                message.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                message.setMsgContent(mIsAgentRight
                        ? new LorvevelEnvironmentDetectionInfo(info.getMode(), info.getCondition(), info.getGain(), info.getPartnerValue(), info.getAgentValue())
                        : new LorvevelEnvironmentDetectionInfo(info.getMode(), info.getCondition(), info.getGain(), info.getAgentValue(), info.getPartnerValue()));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, message);
            }
        }

        @Override
        public void onAdaptiveEqIndex(Role role, byte result) {
        }

        // Same handling as the MMI listener's timeout, for stages run by the ANC manager.
        @Override
        public void onResponseTimeout()
        {
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg message = null;
            if(mFlowManager.runningFlow != null) {
                mLog.d(mLogTag2, "onResponseTimeout: " + mFlowManager.runningFlow.getCallback());
                message = new LorvevelBaseMsg();
                message.setMessageId(mFlowManager.runningFlow.getMessageId());
                message.setMsgContent("TIMEOUT: " + mFlowManager.runningFlow.getCallback());
            }

            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, message);
        }

        // Same handling as the MMI listener's stop, for stages run by the ANC manager.
        @Override
        public void onStopped(String result)
        {
            mLog.d(mLogTag2, "onStopped: " + result);
            if(mFlowManager.runningFlow == null) {
                mLog.d(mLogTag2, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg message = null;
            if(mFlowManager.runningFlow != null) {
                mLog.d(mLogTag2, "onStopped: " + mFlowManager.runningFlow.getCallback());
                message = new LorvevelBaseMsg();
                message.setMessageId(mFlowManager.runningFlow.getMessageId());
                message.setMsgContent("FAIL: " + result);
            }

            updateResult(LorvevelStatusCode.STATUS_FAIL, message);
        }

        @Override
        public void onAdaptiveEqStatus(byte role, byte state) {
        }

        @Override
        public void onMessage(String message) {
        }
    };

}
