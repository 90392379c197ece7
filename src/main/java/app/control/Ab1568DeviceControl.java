/*
 * Connects one device, an agent plus an optional partner earbud, to the SDK's device-control API.
 * Each public request method packs its arguments into a PendingCommand params map and queues it on
 * the SdkManager, which later calls dispatch for the flow it makes current. dispatch routes by
 * flow type to a do* handler. The handler either answers at once from cached fields or queues
 * request stages on one of three stage managers, which the constructor builds over one shared
 * transport. Device replies arrive through the listener callbacks, which check
 * flowManager.runningFlow, update shared state (ancSettings, earCanalInfo, the agent and partner
 * LorvevelDevice objects, partnerExisting, agentIsRight and the StatusRecord gesture lists) and
 * end the flow through updateResult. updateResult hands the result to the flow's listener on a new
 * thread and then asks the manager to run the next flow, while unsolicited device notifications go
 * out as push messages through updateGlobalResult.
 */
package app.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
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
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import app.control.SdkManager.FlowCommand;
import app.listener.MmiListener;
import app.listener.MmiManager;
import app.mmi.DeviceNameCommand;
import app.mmi.FindMeCommand;
import app.mmi.RelayDeviceNameCommand;
import app.mmi.WriteFullKeyStage;
import app.role.Role;
import host.Connection;
import app.registry.StatusRecord;
import gesture.GestureInfo;
import link.BleLink;
import link.SppLink;
import link.Transport;
import lorvevel.data.AncEventData;
import lorvevel.data.AncStatus;
import anclib.AncUserTriggerLib;
import lorvevel.data.EnvironmentDetectionData;
import util.ByteUtils;

/**
 * Serves as the reply target of all three stage managers, since the constructor registers this
 * object with each one under tag; the two MmiListener interfaces and AncListener supply the on*
 * callbacks, and LorvevelDeviceControl supplies the public request methods. Most state is kept in
 * public fields that callbacks, handlers and the flow manager read and write directly.
 */
public class Ab1568DeviceControl extends SdkBaseControl implements LorvevelDeviceControl, MmiListener, mmi.MmiListener, AncListener {

    /**
     * Cached ANC settings of the device.
     */
    public LorvevelAncSettings ancSettings = new LorvevelAncSettings();

    /**
     * Target device channel to set find my buds.
     */
    public volatile int targetDeviceChannel = 0;

    /**
     * Behavior to set find my buds.
     */
    public volatile int behavior = 0;

    /**
     * Flag to keep agent is right or not.
     * If is true, agent is right. The partner is the left one.
     * Otherwise, agent is left. The partner is the right one.
     */
    public volatile boolean agentIsRight = false;

    /**
     * Whether the partner earbud exists.
     */
    public volatile boolean partnerExisting = false;

    /**
     * Whether the partner reloaded its NV after the AI setting was set.
     * This value is updated in onReloadNv.
     */
    public volatile boolean partnerAiSet = false;

    /**
     * Ai index for doSetMultiAiStatus local command which is used to do flows to set.
     */
    public volatile int aiIndex = 0;

    /**
     * Virtual Assistant index reported by the Agent.
     */
    public volatile int vaIndex = 0;

    /**
     * Sidetone state.
     */
    public boolean sidetoneOn = false;

    /**
     * Agent's device information.
     */
    public LorvevelDevice agentDevice;

    /**
     * Partner's device information.
     */
    public LorvevelDevice partnerDevice;

    /**
     * The target address string.
     */
    public String targetAddr;

    /**
     * The logger SDK of Lorvevel SDK.
     */
    public LorvevelLogger logger4 = LorvevelLogger.getInstance();

    /**
     * MmiManager for access main MMI feature in Lorvevel SDK.
     */
    public MmiManager mmiManager;

    /**
     * MmiManager for access touch MMI feature in Lorvevel SDK.
     */
    public mmi.MmiManager touchManager;

    /**
     * AncManager for access ANC MMI feature in Lorvevel SDK.
     */
    public AncManager featureManager;

    /**
     * This is flowManager for wrapping the API of MMI in Lorvevel SDK.
     * Also it takes charge of flow schedule.
     */
    public SdkManager flowManager;

    /**
     * Transport is wrapper of lower level link, e.g. BLE, SPP.
     */
    public Transport transport;

    /**
     * Device session and record link related info.
     */
    public Connection deviceSession;

    /**
     * Connection context of this class
     */
    public DeviceConnector connectionContext;

    /**
     * Default tag of the control class.
     */
    public String tag = "AB1568DeviceControl";

    /**
     * Constructor of AB1568 platform.
     *
     * @param flowMgr                  interact with control and uplayer.
     * @param ctx                      device session/ connection and other required information.
     */
    public Ab1568DeviceControl(SdkManager flowMgr, DeviceConnector ctx) {
        // The flow manager is stored first because nearly every callback reads
        // flowManager.runningFlow to decide whether a reply belongs to the flow in progress, and
        // updateResult uses its lock and runNextFlow.
        flowManager = flowMgr;
        connectionContext = ctx;

        // create agent and partner related info.
        agentDevice = connectionContext.getDevice();
        // targetAddr is the single key for this device: it selects the session from the connection
        // factory and is handed to the link and all three managers, so every queued stage
        // addresses the same device.
        targetAddr = agentDevice.getTargetAddr();
        // The session is looked up by address, so a control built for an address with no
        // registered connection gets whatever getConnection returns for it and passes that on to
        // the managers.
        deviceSession = connectionContext.getConnectionFactory().getConnection(targetAddr);
        // The partner record starts empty except for the agent's preferred protocol; role,
        // connectability, channel, battery, firmware, vid/pid and name are filled in later by
        // doGetDeviceInfo, onAgentIsRight, onBattery, onFwVersion, onFwInfo and onDeviceName.
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());

        // create link for communication.
        if (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            // BLE and LE audio both use BleLink, which also receives the related device MAC; every
            // other protocol value falls to the else branch and gets an SppLink built from the
            // target address alone.
            transport = new BleLink(agentDevice.getTargetAddr());
            ((BleLink) transport).setRelatedMac(agentDevice.getRelatedDeviceMAC());
        } else {
            transport = new SppLink(agentDevice.getTargetAddr());
        }

        // All three managers are built on the same address, session and transport, so the main
        // MMI, touch MMI and ANC feature stages queued by the do* handlers share one link to the
        // device.
        mmiManager = new MmiManager(targetAddr, deviceSession, transport);
        // The main manager is wired with forwardListenerResult while the touch and feature
        // managers use addListener and addStageListener; each registration is keyed by this.tag.
        mmiManager.forwardListenerResult(this.tag, this);
        mmiManager.setStopOnFail(true);
        touchManager = new mmi.MmiManager(targetAddr, deviceSession, transport);
        touchManager.addListener(this.tag, this);
        touchManager.setStopOnFail(true);
        featureManager = new AncManager(targetAddr, deviceSession, transport);
        featureManager.addStageListener(this.tag, this);
        featureManager.setStopOnFail(true);
    }

    /**
     * Gives callers the main MMI manager, the same instance that most GET and SET handlers queue
     * stages on.
     */
    @Override
    public final MmiManager getLorvevelMmiMgr() {
        return mmiManager;
    }

    /* ------------------------------------------
    Flow manager triggers below.
    ------------------------------------------ */
    @Override
    public final boolean dispatch(PendingCommand cb) {
        // Called by the flow manager for the flow it has just made current; each case only queues
        // stages or answers from cache, and the actual result arrives later through a callback
        // unless the handler completes or cancels the flow itself.
        logger4.d(tag, "function = execFlow");
        logger4.d(tag, "execFlow: " + cb.getFlowType());

        // The current partnerExisting is copied into the command here, so doGetBatteryInfo and
        // onBattery agree on the same value for the whole flow even if onPartnerIsExisting changes
        // the field while the flow runs.
        cb.setPartnerExisting(partnerExisting);

        // The whole command is turned into JSON for the debug log on every dispatch, params map
        // included.
        logger4.d(tag, "variable = " + new Gson().toJson(cb));

        // Flow types without a case here, such as GET_SDK_VERSION or SYNC_CRC_WITH_DEVICE, reach
        // default and queue nothing, so this method produces no reply for them.
        switch (cb.getFlowType()) {
        case GET_DEVICE_INFO:
            doGetDeviceInfo(cb);
            break;

        case GET_ANC_SETTINGS:
            doGetAncSettings(cb);
            break;

        case GET_AUTO_PLAY_PAUSE_STATUS:
            doGetAutoPlayPauseStatus(cb);
            break;

        case GET_AUTO_POWER_OFF_STATUS:
            doGetAutoPowerOffStatus(cb);
            break;

        case GET_MULTI_AI_STATUS:
            doGetMultiAiStatus(cb);
            break;

        case GET_FIND_MY_BUDS:
            doGetFindMyBuds(cb);
            break;

        case GET_GESTURE_STATUS:
            doGetGestureStatus(cb);
            break;

        case GET_RUNNING_OTA_INFO:
            doGetRunningOtaInfo(cb);
            break;

        case GET_TWS_CONNECT_STATUS:
            doGetTwsConnectStatus(cb);
            break;

        case GET_SEALING_STATUS:
            doGetSealingStatus(cb);
            break;

        case GET_BATTERY_INFO:
            doGetBatteryInfo(cb);
            break;

        case GET_SMART_SWITCH_STATUS:
            doGetSmartSwitchStatus(cb);
            break;

        case GET_TOUCH_STATUS:
            doGetTouchStatus(cb);
            break;

        case SEND_CUSTOM_CMD:
            doSendCustomCmd(cb);
            break;

        case GET_SHARE_MODE_STATE:
            doGetShareModeState(cb);
            break;

        case GET_SIDETONE_STATUS:
            doGetSidetoneStatus(cb);
            break;

        case GET_GAME_CHAT_MIX_RATIO:
            doGetGameChatMixRatio(cb);
            break;

        case GET_GAME_MIC_VOLUME:
            doGetGameMicVolume(cb);
            break;

        case GET_ADVANCED_PASSTHROUGH_STATUS:
            doGetAdvancedPassthroughStatus(cb);
            break;

        case GET_ENVIRONMENT_DETECTION_INFO:
            doGetEnvironmentDetectionInfo(cb);
            break;

        case GET_ENVIRONMENT_DETECTION_STATUS:
            doGetEnvironmentDetectionStatus(cb);
            break;

        case GET_EAR_CANAL_COMPENSATION_STATUS:
            doGetEarCanalCompensationStatus(cb);
            break;

        case SET_DEVICE_NAME:
            doSetDeviceName(cb);
            break;

        case SET_ANC_SETTINGS:
            doSetAncSettings(cb);
            break;

        case SET_AUTO_PLAY_PAUSE_STATUS:
            doSetAutoPlayPauseStatus(cb);
            break;

        case SET_AUTO_POWER_OFF_STATUS:
            doSetAutoPowerOffStatus(cb);
            break;

        case SET_MULTI_AI_STATUS:
            doSetMultiAiStatus(cb);
            break;

        case SET_FIND_MY_BUDS:
            doSetFindMyBuds(cb);
            break;

        case SET_GESTURE_STATUS:
            doSetGestureStatus(cb);
            break;

        case RESET_GESTURE_STATUS:
            doResetGestureStatus(cb);
            break;

        case SET_SMART_SWITCH_STATUS:
            doSetSmartSwitchStatus(cb);
            break;

        case SET_TOUCH_STATUS:
            doSetTouchStatus(cb);
            break;

        case SET_SHARE_MODE:
            doSetShareMode(cb);
            break;

        case SET_SIDETONE_STATUS:
            doSetSidetoneStatus(cb);
            break;

        case SET_GAME_CHAT_MIX_RATIO:
            doSetGameChatMixRatio(cb);
            break;

        case SET_GAME_MIC_VOLUME:
            doSetGameMicVolume(cb);
            break;

        case SET_ADVANCED_PASSTHROUGH_STATUS:
            doSetAdvancedPassthroughStatus(cb);
            break;

        case START_ANC_USER_TRIGGER:
            doStartAncUserTrigger(cb);
            break;

        case STOP_ANC_USER_TRIGGER:
            doStopAncUserTrigger(cb);
            break;

        case RESTORE_ANC_USER_TRIGGER_COEF:
            doRestoreAncUserTriggerCoef(cb);
            break;

        case UPDATE_ANC_USER_TRIGGER_COEF:
            doUpdateAncUserTriggerCoef(cb);
            break;

        case SET_ENVIRONMENT_DETECTION_STATUS:
            doSetEnvironmentDetectionStatus(cb);
            break;

        case SET_EAR_CANAL_COMPENSATION_STATUS:
            doSetEarCanalCompensationStatus(cb);
            break;

        default:
            break;
        }
        // Returns true for every flow type, including those that hit default and those whose
        // handler cancelled the flow.
        return true;
    }

    public final void doGetDeviceInfo(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetDeviceInfo-begin");

        // Queues the device-info stages in a fixed order: an end stage, then the agent's role
        // stages, role id stage and alternate role stages, and then the same three for the partner
        // when one exists. onFwInfo completes the flow after the agent's reply when there is no
        // partner, or after the partner's reply otherwise.
        mmiManager.queueEndStage();
        // agent
        mmiManager.queueRoleStages(Role.AGENT);
        // The agent's MAC is taken from the target address before any stage runs, so it is set
        // even if every stage later fails.
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        mmiManager.queueRoleIdStage(Role.AGENT);
        mmiManager.queueRoleStagesAlt(Role.AGENT);

        // partner
        if (partnerExisting) {
            // The partner stages are queued only while partnerExisting is true at dispatch time;
            // onFwInfo checks the same field, which is how it knows whether to wait for a partner
            // reply.
            mmiManager.queueRoleStages(Role.PARTNER);
            mmiManager.queueRoleIdStage(Role.PARTNER);
            mmiManager.queueRoleStagesAlt(Role.PARTNER);
            // With a partner, roles are assigned locally before any reply: the agent is TWS_MASTER
            // and connectable, the partner TWS_SLAVE and not connectable, and the partner record
            // gets the agent's target address as its MAC.
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);

        } else {
            // Without a partner the agent is recorded as a plain MASTER; the partner record is
            // left as it was.
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }

        logger4.d(tag, "function = doGetDeviceInfo-end");
    }

    public final void doGetAncSettings(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetAncSettings-begin");

        // Only sends requests; the ANC status callbacks fill ancSettings from the replies, and the
        // flow ends when a callback such as onGetPassThruGain calls updateResult with the cached
        // settings.
        mmiManager.queueStartStage();
        mmiManager.queueSimpleStage();

        logger4.d(tag, "function = doGetAncSettings-end");
    }

    public final void doGetAutoPlayPauseStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetAutoPlayPauseStatus-begin");

        // Answered by onAutoPlayPauseStatus, which reports 0xFF from the device as STATUS_FAIL and
        // any other byte as a boolean.
        touchManager.enqueueQueryStage();

        logger4.d(tag, "function = doGetAutoPlayPauseStatus-end");
    }

    public final void doGetAutoPowerOffStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetAutoPowerOffStatus-begin");

        // Answered by onAutoPowerOffStatus, which turns the device's seconds into whole minutes
        // before reporting.
        touchManager.enqueueResetStage();

        logger4.d(tag, "function = doGetAutoPowerOffStatus-end");
    }

    public final void doGetMultiAiStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetMultiAiStatus-begin");

        // Earbuds without a connected partner are cancelled at once with STATUS_CANCEL and no
        // device traffic; a headset, or earbuds with a partner, go on to the stage queue.
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            sendCancelResult(flowObj, "Partner is not found.");
            logger4.d(tag, "error = doGetMultiAiStatus: " + "Partner is not found.");
        } else {
            // The second argument tells the manager whether to query the partner too; onGetVaIndex
            // then compares the agent's and partner's indexes before answering.
            mmiManager.queueAltFlaggedStages(true, partnerExisting);
        }
        logger4.d(tag, "function = doGetMultiAiStatus-end");
    }

    public final void doGetFindMyBuds(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetFindMyBuds-begin");
        // Answered locally with no device traffic from targetDeviceChannel and behavior, which
        // OnRespSuccess stores after a successful FindMe command; before any successful set both
        // read 0.
        LorvevelMyBudsInfo info = new LorvevelMyBudsInfo();
        info.setTargetDeviceChannel(targetDeviceChannel);
        info.setBehavior(behavior);
        LorvevelMyBudsMsg result = new LorvevelMyBudsMsg(info);
        result.setMsgContent(info);
        // updateResult runs inside dispatch here, so the flow is finished and runNextFlow is
        // called from the same call stack before this handler returns.
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
        logger4.d(tag, "function = doGetFindMyBuds-end");
    }

    public final void doGetGestureStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetGestureStatus-begin");

        // Empties the pending gesture list before the read; onGetKeyMap later filters that list by
        // the requested gesture key to build the answer.
        StatusRecord.clearPending();
        logger4.d(tag, "variable = mIsPartnerExisting: " + partnerExisting);
        // The partner flag decides whether the partner's key map is read as well; onGetKeyMap
        // answers on the agent's reply only when there is no partner, and on the partner's reply
        // otherwise.
        mmiManager.queueFlaggedStages(true, partnerExisting);

        logger4.d(tag, "function = doGetGestureStatus-end");
    }

    public final void doGetRunningOtaInfo(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetRunningOTAInfo-begin");

        // Uses the same earbuds-without-partner cancel rule as the multi-AI read; otherwise the
        // answer is built at once from the flow manager's fotaStatus with no device traffic.
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            sendCancelResult(flowObj, "Partner is not found.");
            logger4.d(tag, "error = doGetRunningOTAInfo: " + "Partner is not found.");
        } else {
            LorvevelOTAInfo info = new LorvevelOTAInfo();
            info.setFotaStatus(flowManager.fotaStatus);
            LorvevelOTAInfoMsg result = new LorvevelOTAInfoMsg(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
        }
        logger4.d(tag, "function = doGetRunningOTAInfo-end");
    }

    public final void doGetTwsConnectStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetTwsConnectStatus-begin");

        // Completed by onPartnerIsExisting, which refreshes partnerExisting and replies with
        // TWS_STATUS only while this flow type is the running one.
        mmiManager.queueEndStage();
        mmiManager.queueRestartStage();

        logger4.d(tag, "function = doGetTwsConnectStatus-end");
    }

    public final void doGetSealingStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetSealingStatus-begin");

        // The partner check comes before the headset check, so a headset with no partner is
        // cancelled with the "both of earbuds" message, not the headset one.
        if (!partnerExisting) {
            logger4.d(tag, "error = doGetSealingStatus: " +
                    "Please check both of earbuds exist.");
            sendCancelResult(flowObj, "Please check both of earbuds exist.");
            return;
        }

        if (flowManager.getDeviceType() == DeviceType.HEADSET) {
            logger4.d(tag, "error = doGetSealingStatus: " +
                    "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            sendCancelResult(flowObj, "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            return;
        }

        // Answered by onLeakageDetectionStatus, which needs a type-0 reply of exactly three bytes
        // starting with 1 before it reports left and right sealing values.
        mmiManager.queueRoleStage(true);

        logger4.d(tag, "function = doGetSealingStatus-end");
    }

    public final void doGetBatteryInfo(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetBatteryInfo-begin");

        // The agent is always queried; the partner only if the command's own partner flag, copied
        // in dispatch, is set.
        mmiManager.queueModeStage(Role.AGENT.getId());

        // onBattery reads the same per-flow flag, so with a partner it waits for the second reply
        // and reports both levels together.
        if (flowObj.isPartnerExisting()) {
            mmiManager.queueModeStage(Role.PARTNER.getId());
        }

        logger4.d(tag, "function = doGetBatteryInfo-end");
    }

    public final void doGetSmartSwitchStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetSmartSwitchStatus-begin");

        // Answered by onGameModeState or onGameModeStateChanged, both of which report 1 or 2, the
        // same values doSetSmartSwitchStatus accepts.
        mmiManager.queueResetStage();

        logger4.d(tag, "function = doGetSmartSwitchStatus-end");
    }

    public final void doGetTouchStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetTouchStatus-begin");

        // Answered by onTouchStatus, where only 0 and 1 count as success.
        touchManager.enqueueWriteStage();

        logger4.d(tag, "function = doGetTouchStatus-end");
    }

    public final void doSendCustomCmd(PendingCommand flowObj) {
        // Both params come from sendCustomCommand; the casts unbox, so a command queued without
        // either key throws NullPointerException here.
        byte[] cmd = (byte[]) flowObj.getParams().get(sendCustomCmdKey);
        byte type = (Byte) flowObj.getParams().get(respCustomTypeKey);

        // The device's answer comes back as raw bytes through onCustomCmdResp. This handler logs
        // no begin or end line, unlike the others.
        mmiManager.sendCustomCommand(cmd, type);
    }

    public final void doGetShareModeState(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetShareModeState-begin");

        // Answered by onShareModeState, which ends the flow when one is running and pushes the
        // state otherwise.
        touchManager.enqueueAuthStage();

        logger4.d(tag, "function = doGetShareModeState-end");
    }

    public final void doGetSidetoneStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetSidetoneStatus-begin");

        // onSidetoneLevel builds its reply from sidetoneOn, which only onSidetoneState sets, so
        // the state reply must arrive before the level reply for the reported pair to be current.
        touchManager.enqueueReadStage();
        touchManager.enqueueConfigStage();

        logger4.d(tag, "function = doGetSidetoneStatus-end");
    }

    public final void doGetGameChatMixRatio(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetGameChatMixRatio-begin");

        // Answered by onGameChatMixRatio, which widens the device byte to int with its sign.
        touchManager.enqueueChatMixStage();

        logger4.d(tag, "function = doGetGameChatMixRatio-end");
    }

    public final void doGetGameMicVolume(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetGameMicVolume-begin");

        // Answered by onGameMicVolume, which widens the byte to int with its sign.
        touchManager.enqueueMicVolumeStage();

        logger4.d(tag, "function = doGetGameMicVolume-end");
    }

    public final void doGetAdvancedPassthroughStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetAdvancedPassthroughStatus-begin");

        // Answered by onAdvancedPassthroughOnOff; only 0 and 1 count as success.
        touchManager.enqueueSyncStage();

        logger4.d(tag, "function = doGetAdvancedPassthroughStatus-end");
    }

    public final void doGetEnvironmentDetectionInfo(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetEnvironmentDetectionInfo-begin");

        // Two requests feed one answer: onEnvironmentDetectionStatus ends this flow early only on
        // a nonzero status, and onEnvironmentDetectionInfo ends it with the measured data.
        featureManager.queueReadVersionStage();
        featureManager.queueReadModeStage();

        logger4.d(tag, "function = doGetEnvironmentDetectionInfo-end");
    }

    public final void doGetEnvironmentDetectionStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doGetEnvironmentDetectionStatus-begin");

        // Completed by onEnvironmentDetectionStatus, which reports the on/off byte when the status
        // is 0 and an error text otherwise.
        featureManager.queueReadVersionStage();

        logger4.d(tag, "function = doGetEnvironmentDetectionStatus-end");
    }

    public final void doGetEarCanalCompensationStatus(PendingCommand flowObj) {
        logger4.d(tag, "doGetEarCanalCompensationStatus-begin");
        // A fresh info object is made for each read, so fields from an earlier get or set do not
        // carry over. onAncStatus or onAncStatusWithMode then stores the current UI filter in it,
        // and onTripleStatus fills the rest and compares against that filter.
        earCanalInfo = new LorvevelEarCanalCompensationInfo();

        // The read uses queueNotifyStage(true); the set handler uses false, and onTripleStatus
        // branches on which of the two flow types is running.
        featureManager.queueNotifyStage(true);
        logger4.d(tag, "doGetEarCanalCompensationStatus-end");
    }

    public final void doSetDeviceName(PendingCommand flowObj) {
        logger4.d(tag, "function = setDeviceName-begin");

        // Uses the same earbuds-without-partner cancel rule. OnRespSuccess then counts
        // DeviceNameCommand success only without a partner and RelayDeviceNameCommand success only
        // with one.
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            sendCancelResult(flowObj, "Partner is not found.");
            logger4.d(tag, "error = setDeviceName: " + "Partner is not found.");
        } else {
            // The name param is passed as is; an absent key gives null here.
            String val = (String) flowObj.getParams().get(deviceNameKey);

            mmiManager.setClassicDeviceName(val, partnerExisting);
        }
        logger4.d(tag, "function = setDeviceName-end");
    }

    public final void doSetAncSettings(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetAncSettings-begin");

        // Params come from setAncSetting: the filter is a UI_ANC_FILTER ordinal, the gain a
        // Double, then the save flag, mode and sync mode. All five casts unbox, so each key must
        // be present.
        int filter = (Integer) flowObj.getParams().get(ancPassthruFilterKey);
        double gain = (Double) flowObj.getParams().get(ancPassthruGainKey);
        boolean save = (Boolean) flowObj.getParams().get(ancSaveOrNotKey);
        int ancFilterMode = (Integer) flowObj.getParams().get(ancFilterModeKey);
        int ancFilterMode2 = (Integer) flowObj.getParams().get(ancSyncModeKey);
        // The save flag is cached because onSetAncPassThruGain reads it later: without saving it
        // completes the flow, and with saving the flow waits for the NV write to succeed in
        // OnRespSuccess.
        ancSettings.setSaveOrNot(save);
        ancSettings.setAncMode(ancFilterMode);
        // applyAncFilter updates the cached filter and gains and returns the device filter code
        // used below; for example, ordinal of ANC2 gives 2 and PassThrough1 gives 9.
        int mappingFilter = applyAncFilter(filter, gain);

        // A sync mode of -1 becomes 255; any other value keeps only its low 8 bits, so 3 gives
        // 0x03 and 256 gives 0x00.
        byte state = (byte) (ancFilterMode2 == -1 ? 255 : ancFilterMode2);

        // A device code of 0 sends only the single-byte stage and returns before any NV read or
        // write, so the save flag has no effect; onAncTurnOff then completes the flow only when
        // the requested filter index is 0.
        if (mappingFilter == 0) {
            mmiManager.queueByteStage(state);
            return;
        }

        // UI anc settings -> device command
        if (save) {
            // When saving, the NV read is queued before the set stages so that its reply reaches
            // onAncData first.
            readAncNv();
        }

        // Filter code and mode are cut to bytes; codes 0–11 fit, and a mode above 255 keeps only
        // its low 8 bits.
        mmiManager.queueTripleByteStage((byte) mappingFilter, (byte) ancFilterMode,
                state);
        // The gain is scaled by 100 and cast to short, which drops the fraction: 0.5 becomes 50
        // and 1.0 becomes 100; scaled values must stay within the short range.
        mmiManager.queueChannelStage((short) (gain * 100), state, false);

        // The NV write is queued after the set stages, so on success OnRespSuccess for
        // WriteFullKeyStage is what ends this flow.
        if (save) {
            saveAncSettingToNv();
        }
        logger4.d(tag, "function = doSetAncSettings-end");
    }

    public final void saveAncSettingToNv() {
        logger4.d(tag, "function = saveAncSettingToNv");

        // Serializes the cached settings, so applyAncFilter must already have run for this
        // request; the bytes reflect both family gains, not only the one just changed.
        byte[] data = buildAncSettingsBytes();

        // NV key ID of the ANC settings
        mmiManager.queueDataTransfer(data, partnerExisting, 0xE1E0);
        // The stage queue is polled right after queueing the NV write; no other handler here calls
        // pollStageQueue.
        mmiManager.pollStageQueue();
    }

    public final void readAncNv() {
        logger4.d(tag, "function = readAncNV");

        // Queued on the touch manager even though the data concerns ANC; the reply bytes land in
        // ancSettings through onAncData and produce no result of their own.
        touchManager.enqueueStatusStage();
    }

    public final byte[] buildAncSettingsBytes() {
        // Lays out 12 bytes: [0] is 1 when the filter code is nonzero, [1] is the code, [2] and
        // [3] stay 0, [4..5] hold ANC gain×100, [6..7] hold pass-through gain×100, and [8..11]
        // hold the mode. Byte order is whatever ByteUtils produces.
        int mappingFilter = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double passThruGain = ancSettings.getPassthruGain();
        int mode = ancSettings.getAncMode();

        // New arrays are zero-filled, which is why bytes 2 and 3 need no assignment.
        byte[] data = new byte[12];

        // For example, filter code 2, ANC gain 0.5, pass-through gain 1.0 and mode 0 give
        // data[0]=1, data[1]=2, then 50, 100 and 0 in the gain and mode fields.
        if (mappingFilter != 0) {
            data[0] = 0x01;
        } else {
            data[0] = 0x00;
        }

        data[1] = (byte) mappingFilter;
        // Same truncating ×100 scaling as the live gain stage, so the saved and sent gains match.
        byte[] gainIns = ByteUtils.shortToBytes((short)(ancGain * 100));
        data[4] = gainIns[0];
        data[5] = gainIns[1];
        byte[] ptInsensitive = ByteUtils.shortToBytes((short)(passThruGain * 100));
        data[6] = ptInsensitive[0];
        data[7] = ptInsensitive[1];
        // Only the four bytes of an int are taken here, so the whole mode value is stored, unlike
        // the one-byte copy sent in the triple stage.
        byte[] modeInSComponent = ByteUtils.intToBytes(mode);
        data[8] = modeInSComponent[0];
        data[9] = modeInSComponent[1];
        data[10] = modeInSComponent[2];
        data[11] = modeInSComponent[3];

        return data;
    }

    /**
     * Maps a UI_ANC_FILTER ordinal to a device filter code: ANC1–4 become 1–4,
     * HybridPassThrough1–3 become 5–7, PassThrough1–3 become 9–11, and anything else becomes 0.
     * The gain replaces only the cached gain of its own family; the other family's gain is kept.
     * filterIndex must be a valid ordinal, or values()[filterIndex] throws ArrayIndexOutOfBoundsException.
     * getPassthruFilterIndex performs the reverse mapping.
     */
    public final int applyAncFilter(int filterIndex, double gain) {
        // Worked case: ANC2 with gain 0.7 returns 2, sets the ANC gain to 0.7 and leaves the
        // cached pass-through gain unchanged; HybridPassThrough3 with 0.4 returns 7 and sets only
        // the pass-through gain.
        int outerFilter;
        double ancGain = ancSettings.getAncGain();
        double passThruGain = ancSettings.getPassthruGain();
        UI_ANC_FILTER ancValue = UI_ANC_FILTER.values()[filterIndex];
        switch (ancValue) {
        case ANC1:
            outerFilter = 1;
            ancGain = gain;
            break;
        case ANC2:
            outerFilter = 2;
            ancGain = gain;
            break;
        case ANC3:
            outerFilter = 3;
            ancGain = gain;
            break;
        case ANC4:
            outerFilter = 4;
            ancGain = gain;
            break;
        case PassThrough1:
            outerFilter = 9;
            passThruGain = gain;
            break;
        case PassThrough2:
            outerFilter = 10;
            passThruGain = gain;
            break;
        case PassThrough3:
            outerFilter = 11;
            passThruGain = gain;
            break;
        case HybridPassThrough1:
            outerFilter = 5;
            passThruGain = gain;
            break;
        case HybridPassThrough2:
            outerFilter = 6;
            passThruGain = gain;
            break;
        case HybridPassThrough3:
            outerFilter = 7;
            passThruGain = gain;
            break;
        default:
            outerFilter = 0;
            break;
        }
        int mappingFilter = outerFilter;
        // Both family gains are written back every time, but only the one selected by the switch
        // holds a new value; on the default path both stay as they were.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(passThruGain);

        // The raw request values go in after the mapped code, so getFilter and getGain echo
        // exactly what the caller asked for even when the code is 0.
        ancSettings.setAncPassthruFilter(mappingFilter);
        ancSettings.setGain(gain);
        ancSettings.setFilter(filterIndex);
        return mappingFilter;
    }

    public final void doSetAutoPlayPauseStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetAutoPlayPauseStatus-begin");

        // The boolean comes straight from setAutoPlayPauseStatus and selects the unlock stage's
        // argument.
        boolean enabled = (Boolean) flowObj.getParams().get(autoPauseOnOffKey);
        touchManager.enqueueUnlockStage(enabled);

        logger4.d(tag, "function = doSetAutoPlayPauseStatus-end");
    }

    public final void doSetAutoPowerOffStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetAutoPowerOffStatus-begin");

        // The stored value is multiplied by 60 before sending, so a request of 5 sends 300.
        // onAutoPowerOffStatus divides the device's value by 60 on the way back, and
        // onSetAutoPowerOffStatus echoes the unscaled request.
        int interval = (Integer) flowObj.getParams().get(autoPowerOffIntervalKey) * 60;

        boolean enabled = false;
        // Only a positive scaled value enables the feature; 0 or a negative value disables it, and
        // that value is still passed as the interval.
        if (interval > 0) {
            enabled = true;
        }
        touchManager.enqueueTimedStage(enabled, interval);

        logger4.d(tag, "function = doSetAutoPowerOffStatus-end");
    }

    public final void doSetMultiAiStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetMultiAiStatus-begin");

        // aiIndex is stored before the partner check, so the field changes even when the flow is
        // then cancelled; onReloadNv reports this value on success.
        aiIndex = (Integer) flowObj.getParams().get(multiAiKey);
        logger4.d(tag, "variable = Ai index: " + aiIndex);

        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            sendCancelResult(flowObj, "Partner is not found.");
            logger4.d(tag, "error = doSetMultiAiStatus: " + "Partner is not found.");
        } else {
            // Cleared before queueing so that a partner reload from an earlier run cannot satisfy
            // this flow's partner check in onReloadNv.
            partnerAiSet = false;
            // The index is cut to one byte, and the partner flag tells the manager whether to
            // write the partner too.
            mmiManager.queueByteStages((byte) aiIndex, partnerExisting);
        }
        logger4.d(tag, "function = doSetMultiAiStatus-end");
    }

    public final void doSetFindMyBuds(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetFindMyBuds-begin");
        // Both params are raw indexes from setFindMyBuds; they are mapped to device bytes below,
        // while OnRespSuccess later stores the raw indexes for GET_FIND_MY_BUDS.
        int channelIndex = (Integer) flowObj.getParams().get(deviceChannelKey);
        int behaviorIndex = (Integer) flowObj.getParams().get(behaviorKey);

        // Defaults used when behavior is 1: direction 0 and volume 1.
        int direction = 0x00;
        int vol = 0x01;
        int channel;
        // Channel index 0 or 3 maps to 0x02, 1 maps to 0x01, and anything else, 2 included, maps
        // to 0x00.
        switch (channelIndex) {
        case 0:
            channel = 0x02;
            break;
        case 1:
            channel = 0x01;
            break;
        case 3:
            channel = 0x02;
            break;
        default:
            channel = 0x00;
            break;
        }

        // Behavior 2 gives direction 1 with volume 0, 3 gives direction 1 with volume 1, and any
        // value other than 1–3 gives direction 0 with volume 0.
        switch (behaviorIndex) {
        case 1:
            break;
        case 2:
            direction = 0x01;
            vol = 0x00;
            break;
        case 3:
            direction = 0x01;
            break;
        default:
            vol = 0x00;
            break;
        }
        // Worked case: channel index 1 with behavior 3 sends (1, 1, 1), and channel index 2 with
        // behavior 0 sends (0, 0, 0).
        mmiManager.queueTripleStage((byte) direction, (byte) vol, (byte) channel);
        logger4.d(tag, "function = doSetFindMyBuds-end");
    }

    public final void doSetGestureStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetGestureStatus-begin");
        // Unchecked cast of the list put by setGestureStatus; the loop below calls size() on it,
        // so a null list throws.
        List<LorvevelGestureSettings> apiGestureList = (List<LorvevelGestureSettings>)
                flowObj.getParams().get(gestureListKey);
        logger4.d(tag, "state = From API: gesture info: " + formatGestureInfo(
                toGestureInfoList(apiGestureList)));
        logger4.d(tag, "state = Got Before: gesture info: " + formatGestureInfo(
                StatusRecord.getPending()));

        // combine API gesture list to Agent's gesture list
        // [1] keep for API gesture list
        StatusRecord.setCompleted(toGestureInfoList(apiGestureList));

        // check if is with partner gesture id when no partner exist
        if (!partnerExisting) {
            // Without a partner the request is checked only after it has already been stored as
            // the completed list; when the check fails the flow is cancelled and the completed
            // list still holds the rejected entries.
            if (!isGestureListValid(StatusRecord.getCompleted())) {
                logger4.d(tag, "error = SetGestureStatus: " +
                        "SetGestureInfo to partner; but partner does not exist.");
                sendCancelResult(flowObj, "SetGestureInfo to partner; but partner does not exist.");
                return;
            }
        }

        // combine API gesture list to Agent's gesture list
        // [2] add existing gesture ID of Agent but not in API gesture list
        for (int i = 0; i < StatusRecord.getPending().size(); i++) {
            // Merges the lists: each pending entry whose gesture id does not appear in the request
            // is appended after the request entries. For example, pending {(1,a),(2,b),(3,c)} with
            // request {(2,x)} gives {(2,x),(1,a),(3,c)}.
            boolean addMode = true;
            for (int j = 0; j < apiGestureList.size(); j++) {
                if (apiGestureList.get(j).getGestureId() ==
                        StatusRecord.getPending().get(i).getGestureId()) {
                    addMode = false;
                    break;
                }
            }

            if (addMode) {
                StatusRecord.addCompleted(StatusRecord.getPending().get(i));
            }
        }
        logger4.d(tag, "state = To set after Combined: gesture info: " + formatGestureInfo(
                StatusRecord.getCompleted()));

        logger4.d(tag, "state = mIsPartnerExisting: " + partnerExisting);
        // The merged completed list is what gets written; onReloadNv copies it into the pending
        // list only when the device reports a successful reload.
        mmiManager.queueFlaggedStatusStages(true, partnerExisting);
        logger4.d(tag, "function = doSetGestureStatus-end");
    }

    public final void doResetGestureStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doResetGestureStatus-begin");
        // The id comes from resetGestureStatus: 255 resets everything, while 253 and 254 pick one
        // side by gesture id parity, the same parity onGetKeyMap uses.
        int id = (Integer) flowObj.getParams().get(resetGestureKey);

        // For 255 the completed list is emptied, so the stages are queued with no entries.
        if (id == 255) {
            StatusRecord.clearCompleted();
        } else {
            logger4.d(tag, "variable = mIsAgentRight: " + agentIsRight);
            // Without a partner the side belonging to the partner is refused: 253 when the agent
            // is right, 254 when it is left. This matches isGestureListValid, which treats odd ids
            // as the partner's side when the agent is right.
            if ((!partnerExisting && agentIsRight &&
                    id == 253) ||
                    (!partnerExisting && !agentIsRight &&
                    id == 254)) {
                logger4.d(tag, "error = flowObj: " +
                        "ResetGestureInfo to partner; but partner does not exist.");
                sendCancelResult(flowObj, "ResetGestureInfo to partner; but partner does not exist.");
                return;
            }

            // Only 254 takes the branch that drops even ids; any other id drops odd ids.
            boolean isModeZero = false;
            if (id == 254) {
                isModeZero = true;
            }
            logger4.d(tag, "variable = Reset gesture ID: " + id);
            logger4.d(tag, "variable = Got Before: gesture info: " + formatGestureInfo(
                    StatusRecord.getPending()));

            // put gesture id to reset in a list
            List<GestureInfo> defaultGesture = new ArrayList<GestureInfo>();

            // Keeps the entries not being reset: with pending ids {1,2,3,4}, id 254 keeps {1,3}
            // and id 253 keeps {2,4}.
            for (int i = 0; i < StatusRecord.getPending().size(); i++) {
                boolean isAdd = true;

                if (isModeZero) {
                    if (StatusRecord.getPending().get(i).getGestureId() % 2 == 0) {
                        isAdd = false;
                    }
                } else {
                    if (StatusRecord.getPending().get(i).getGestureId() % 2 == 1) {
                        isAdd = false;
                    }
                }

                // add gesture id to default list
                if (isAdd) {
                    defaultGesture.add(StatusRecord.getPending().get(i));
                }
            }

            // Reset by setting the new gesture list.
            StatusRecord.setCompleted(defaultGesture);
        }

        logger4.d(tag, "variable = To set after Combined: gesture info: " + formatGestureInfo(
                StatusRecord.getCompleted()));

        logger4.d(tag, "variable = mIsPartnerExisting: " + partnerExisting);
        // Uses the same write stages as doSetGestureStatus, and onReloadNv handles the reply for
        // both flow types.
        mmiManager.queueFlaggedStatusStages(true, partnerExisting);
        logger4.d(tag, "function = doResetGestureStatus-end");
    }

    public final boolean isGestureListValid(List<GestureInfo> gestureInfos) {
        // check if is with partner gesture id when no partner exist
        if (agentIsRight) {
            // With the agent on the right any odd gesture id is rejected, and with the agent on
            // the left any even id is rejected; an empty list is always valid. For example, a left
            // agent accepts {1,3} and rejects {1,2}.
            for (int i = 0; i < gestureInfos.size(); i++) {
                if (gestureInfos.get(i).getGestureId() % 2 == 1) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < gestureInfos.size(); i++) {
                if (gestureInfos.get(i).getGestureId() % 2 == 0) {
                    return false;
                }
            }
        }

        // Reached only when no entry has the other side's parity.
        return true;
    }

    public final void doSetSmartSwitchStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetSmartSwitchStatus-begin");

        int val = (Integer) flowObj.getParams().get(smartSwitchStatusKey);
        // Value 1 queues false and 2 queues true, the same 1/2 scheme the smart-switch callbacks
        // report; any other value queues nothing and sends no result from here.
        if (val == 1) {
            mmiManager.queueBoolStage(false);
        } else if (val == 2) {
            mmiManager.queueBoolStage(true);
        }
        logger4.d(tag, "function = doSetSmartSwitchStatus-end");
    }

    public final void doSetTouchStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetTouchStatus-begin");

        int val = (Integer) flowObj.getParams().get(touchStatusKey);
        // Only 0 and 1 queue a stage; other values leave the flow with nothing queued and no
        // result from this handler.
        if (val == 0) {
            touchManager.enqueueFlagStage(false);
        } else if (val == 1){ 
            touchManager.enqueueFlagStage(true);
        }

        logger4.d(tag, "function = doSetTouchStatus-end");
    }

    public final void doSetShareMode(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetShareMode-begin");

        // The byte from setShareMode is sent unchanged; onSetShareModeStatus reports a nonzero
        // device status as a failure.
        byte val = (Byte) flowObj.getParams().get(shareModeOnOffKey);
        touchManager.enqueueByteStage(val);

        logger4.d(tag, "function = doSetShareMode-end");
    }

    public final void doSetSidetoneStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetSidetoneStatus-begin");

        LorvevelSidetoneInfo val = (LorvevelSidetoneInfo)
                flowObj.getParams().get(sidetoneInfoKey);
        // Two stages in order, on/off first and then the level; the cast assumes setSidetoneState
        // stored a non-null info object.
        touchManager.enqueueBoolStage(val.isOn());
        short level = val.getLevel();
        touchManager.enqueueShortStage(level);

        logger4.d(tag, "function = doSetSidetoneStatus-end");
    }

    public final void doSetGameChatMixRatio(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetGameChatMixRatio-begin");

        int val = (Integer) flowObj.getParams().get(gameChatMixRatioKey);
        // Accepted range is 0 to 20 inclusive; 21 or -1 is cancelled at once with a message naming
        // the value.
        if (val > 20 || val < 0) {
            String msg = String.format("SetGameChatMixRatio: invalid value = %d.", val);
            logger4.d(tag, "error = " + msg);
            sendCancelResult(flowObj, msg);
            return;
        }
        touchManager.enqueueIntStage(val);

        logger4.d(tag, "function = doSetGameChatMixRatio-end");
    }

    public final void doSetGameMicVolume(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetGameMicVolume-begin");
        int val = (Integer) flowObj.getParams().get(gameMicVolumeKey);
        // Accepted range is 0 to 100 inclusive; out-of-range values are cancelled before any stage
        // is queued.
        if (val > 100 || val< 0) {
            String msg = String.format("SetGameMicVolume: invalid value = %d.", val);
            logger4.d(tag, "error = " + msg);
            sendCancelResult(flowObj, msg);
            return;
        }
        touchManager.enqueueDelayStage(val);

        logger4.d(tag, "function = doSetGameMicVolume-end");
    }
     
    public final void doSetAdvancedPassthroughStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetAdvancedPassthroughStatus-begin");

        int val = (Integer) flowObj.getParams().get(advancedPassthroughStatusKey);
        // Only 0 and 1 queue a stage; other values leave nothing queued.
        if (val == 0) {
            touchManager.enqueueLockStage(false);
        } else if (val == 1) {
            touchManager.enqueueLockStage(true);
        }
        logger4.d(tag, "function = doSetAdvancedPassthroughStatus-end");
    }

    public final void doSetEnvironmentDetectionStatus(PendingCommand flowObj) {
        logger4.d(tag, "function = doSetEnvironmentDetectionStatus-begin");

        int val = (Integer) flowObj.getParams().get(environmentDetectionStatusKey);
        // Only 0 and 1 queue a stage; onEnvironmentDetectionStatus completes this flow type too,
        // reporting the on/off byte or an error text.
        if (val == 0) {
            featureManager.queueSetSetting(false);
        } else if (val == 1) {
            featureManager.queueSetSetting(true);
        }

        logger4.d(tag, "function = doSetEnvironmentDetectionStatus-end");
    }

    /**
     * Both wind-detection entry points do nothing: no flow is queued and the listener is never
     * called.
     */
    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener cb) {

    }

    @Override
    public void setWindDetectionStatus(int t, LorvevelDeviceListener cb) {

    }

    /**
     *  Transport observer triggers below.
     */
    @Override
    public final void OnRespSuccess(String desc) {
        // desc is matched against the simple class names of the stage that succeeded; only four
        // stages produce a result, and any other success returns without ending the flow.
        LorvevelBaseMsg result = null;
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // FindMe success stores the request's raw channel and behavior indexes so that a later
        // doGetFindMyBuds can answer without device traffic.
        if (desc.equals(FindMeCommand.class.getSimpleName())) {
            logger4.d(tag, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo info = new LorvevelMyBudsInfo();

            if (flowManager.runningFlow != null) {
                // Unboxing casts: the running flow must carry both keys, which only setFindMyBuds
                // puts.
                targetDeviceChannel = (Integer) flowManager.runningFlow.getParams().get(deviceChannelKey);
                behavior = (Integer) flowManager.runningFlow.getParams().get(behaviorKey);

                info.setTargetDeviceChannel(targetDeviceChannel);
                info.setBehavior(behavior);
            }
            result = new LorvevelMyBudsMsg(info);
        } else if (!partnerExisting && desc.equals(DeviceNameCommand.class.getSimpleName())) {
            logger4.d(tag, "state = OnRespSuccess - SetClassicDeviceName");

            result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (flowManager.runningFlow != null) {
                result.setMsgContent((String) flowManager.runningFlow.getParams().get(deviceNameKey));
            }
        } else if (partnerExisting && desc.equals(RelayDeviceNameCommand.class.getSimpleName())) {
            // The result echoes the requested name from the flow params, not a name read back from
            // the device.
            logger4.d(tag, "state = OnRespSuccess - SetClassicDeviceNameRelay");

            result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (flowManager.runningFlow != null) {
                result.setMsgContent((String) flowManager.runningFlow.getParams().get(deviceNameKey));
            }
        } else if (desc.equals(WriteFullKeyStage.class.getSimpleName())) {
            logger4.d(tag, "state = OnRespSuccess - MmiStage_WriteNV");
            // An NV write success ends only a SET_ANC_SETTINGS flow, reporting the cached
            // settings; writes during other flows return without a result.
            if (flowManager.runningFlow.getFlowType() != FlowCommand.SET_ANC_SETTINGS) {	
                return;
            }

            LinkedList<LorvevelAncSettings> settings = new LinkedList<LorvevelAncSettings>();
            settings.add(ancSettings);

            result = new LorvevelAncStatusMsg(settings);
        } else {
            return;
        }

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    /**
     *  mmi stage observer triggers below.
     */
    @Override
    public final void onAncTurnOff(byte filter) {
        // Reached when the device turns ANC off; it ends the flow only when the requested UI
        // filter index is 0.
        PendingCommand cb = flowManager.runningFlow;
        if (cb == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // The cast assumes the running flow carries the filter key, which only setAncSetting puts;
        // during any other flow the missing value throws on unboxing.
        if (((Integer) cb.getParams().get(ancPassthruFilterKey)).intValue() == 0) {
            LinkedList<LorvevelAncSettings> settings = new LinkedList<LorvevelAncSettings>();
            settings.add(ancSettings);

            LorvevelAncStatusMsg result = new LorvevelAncStatusMsg(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
        }
    }

    @Override
    public final void onTouchStatus(byte value) {
        // No running-flow check here; updateResult itself skips delivery when no flow is current
        // but still calls runNextFlow.
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        result.setMsgContent((int) value);

        LorvevelStatusCode code = LorvevelStatusCode.STATUS_SUCCESS;

        // Values other than 0 and 1 are reported as STATUS_FAIL, with the raw value still in the
        // message content.
        if (value != 0 && value != 1) {
            code = LorvevelStatusCode.STATUS_FAIL;
        }

        updateResult(code, result);
    }

    @Override
    public final void onAutoPowerOffStatus(byte role, int timeoutSeconds) {
        logger4.d(tag, "function = notifyAutoPowerOffStatus");
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Integer division by 60 gives whole minutes, so 90 seconds is reported as 1 and 59
        // seconds as 0; the role byte is not used.
        result.setMsgContent(timeoutSeconds / 60);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onAutoPlayPauseStatus(byte status) {
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        LorvevelStatusCode code;
        // 0xFF is the only failure value and leaves the content unset; any other nonzero byte
        // reports true.
        if (status == (byte) 0xFF) {
            code = LorvevelStatusCode.STATUS_FAIL;
        } else {
            result.setMsgContent(status != 0);
            code = LorvevelStatusCode.STATUS_SUCCESS;
        }

        updateResult(code, result);
    }

    @Override
    public final void onAncData(byte[] result) {
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // Only caches the raw NV bytes; no result is sent, so the ANC set flow continues with its
        // queued stages.
        ancSettings.setAncData(result);	
    }

    @Override
    public final void onAncStatus(byte filter, short gain) {
        logger4.d(tag, "notifyAncStatus");
        // While an ear-canal read is running, only the UI filter ordinal is recorded in
        // earCanalInfo for onTripleStatus to compare against, and the gain is ignored.
        if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalInfo.setFilter(mapFilterOrdinal(filter));
        } else {
            logger4.d(tag, "function = notifyAncStatus");
            if (flowManager.runningFlow == null) {
                logger4.d(tag, "state = mRunningFlow is null");
                return;
            }
            // The device gain is in hundredths, so 85 becomes 0.85; the filter is stored as the
            // raw device code, which getPassthruFilterIndex later maps back to a UI ordinal.
            ancSettings.setAncGain(gain / 100.0);
            ancSettings.setAncPassthruFilter(filter);
        }
    }

    @Override
    public void onAncStatusWithMode(byte filter, short gain, byte mode) {
        // Same branching as onAncStatus, but outside an ear-canal read it also caches the mode
        // byte.
        logger4.d(tag, "notifyAncStatus, status = " + filter + ", gain = " + gain + ", mode = " + mode);
        if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalInfo.setFilter(mapFilterOrdinal(filter));
        } else {
            if (flowManager.runningFlow == null) {
                logger4.d(tag, "state = mRunningFlow is null");
                return;
            }
            ancSettings.setAncGain(gain / 100.0);
            ancSettings.setAncPassthruFilter(filter);
            ancSettings.setAncMode(mode);
        }
    }

    @Override
    public final void onSetAutoPowerOffStatus(byte status) {
        logger4.d(tag, "function = notifySetAutoPowerOffStatus");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "error = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Echoes the unscaled minutes from the request rather than anything the device returned;
        // the status byte is not checked.
        result.setMsgContent((int) flowManager.runningFlow.getParams().get(autoPowerOffIntervalKey));

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public void onSetAncPassThruPureGainOnly(short gain) {
        logger4.d(tag, "function = notifySetAncPassThruPureGainOnly");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        // The content is the device's short gain as received, without the /100 scaling used
        // elsewhere.
        result.setMsgContent(gain);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onSetAncPassThruGain(short g) {
        logger4.d(tag, "function = notifySetAncPassThruGain");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        // Ends the flow only when the request did not ask to save; with saving, OnRespSuccess ends
        // it after the NV write succeeds.
        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> settings = new LinkedList<LorvevelAncSettings>();
            settings.add(ancSettings);

            LorvevelAncStatusMsg result = new LorvevelAncStatusMsg(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
        }
    }

    @Override
    public final void onGetPassThruGain(short g) {
        logger4.d(tag, "function = notifyGetPassThruGain");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        // The pass-through gain is stored first, then the UI filter is derived from the device
        // code cached earlier by an ANC status callback, and queryGain picks that filter's gain.
        // For example, a cached code of 10 with g = 60 gives pass-through gain 0.6 and filter
        // PassThrough2.
        ancSettings.setPassthruGain(g / 100.0);
        // If no status reply has cached a device code yet, the mapping falls to its default and
        // returns 0.
        int filter = getPassthruFilterIndex();
        double gain = ancSettings.queryGain(filter);
        ancSettings.setFilter(filter);
        ancSettings.setGain(gain);

        LinkedList<LorvevelAncSettings> settings = new LinkedList<LorvevelAncSettings>();
        settings.add(ancSettings);

        LorvevelAncStatusMsg result = new LorvevelAncStatusMsg(settings);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onAncState(byte state) {
        // Only records the byte in pendingState; no result is sent, whether or not a flow is
        // running.
        pendingState = state;
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void onBattery(byte role, byte level) {
        logger4.d(tag, "function = OnBattery: role: " + role + "; level: " + level);
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // An agent reply ends the read only when the flow started without a partner; a partner
        // reply always ends it; a role byte matching neither ends nothing.
        boolean callback;
        if (role == Role.AGENT.getId()) {
            callback = !flowManager.runningFlow.isPartnerExisting();
        } else {
            callback = role == Role.PARTNER.getId();
        }

        // Levels are cached whatever the flow; in the single-device case the partner level is set
        // to -1 so the report shows it as absent.
        if (role == Role.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);
            if (callback) {
                partnerDevice.setBatteryInfo((byte) -1);
            }
        } else {
            partnerDevice.setBatteryInfo(level);
        }

        // Outside GET_BATTERY_INFO the levels are only cached; for example, a paired read stores
        // the agent level first and reports both levels when the partner's reply arrives.
        if (callback && flowManager.runningFlow.getFlowType() == FlowCommand.GET_BATTERY_INFO) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(agentDevice.getBatteryInfo());
            info.setSlaveLevel(partnerDevice.getBatteryInfo());

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onCustomCmdResp(byte[] data) {
        // Raw reply bytes are passed on untouched, with no running-flow or type check.
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        result.setMsgContent(data);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onReloadNv(byte role, boolean result) {
        logger4.d(tag, "function = notifyReloadNv");

        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        // Handles reload replies for the gesture set and reset flows and for the multi-AI set; for
        // any other running flow the reply is dropped.
        if (flowManager.runningFlow != null &&
                (flowManager.runningFlow.getFlowType() == FlowCommand.SET_GESTURE_STATUS ||
                flowManager.runningFlow.getFlowType() == FlowCommand.RESET_GESTURE_STATUS)) {
            logger4.d(tag, "function = notifyReloadNv: SetGestureInfo status: " + result +
                    "; role: " + ByteUtils.byteToHex(role));
            // Same counting rule as onGetKeyMap: the agent's reply counts only without a partner,
            // the partner's reply counts only when its role id matches, and a non-counting reply
            // returns without a result.
            boolean callback = false;
            if (role == Role.AGENT.getId()) {
                if (!partnerExisting) {
                    callback = true;
                }
            } else {
                if (role == Role.PARTNER.getId()) {
                    callback = true;
                }
            }

            if (!callback) {
                return;
            }

            // On success the completed list becomes the pending list, so later gesture reads and
            // merges start from what was just written.
            if (result == true) {
                StatusRecord.setPending(StatusRecord.getCompleted());

                msg = new LorvevelGestureMsg(
                        toGestureSettingsList(StatusRecord.getCompleted()));
            } else {
                String failMsg = "SetGestureInfo has wrong status =" + result;
                logger4.d(tag, "error = notifySetGestureInfo: " + failMsg);
                sendFailResult(flowManager.runningFlow, failMsg);
                return;
            }
        } else if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.SET_MULTI_AI_STATUS) {
            // A successful partner reload only sets a flag; the flow then ends on the agent's
            // reply, so with a partner the partner must report before the agent.
            if (role == Role.PARTNER.getId() && result) {
                partnerAiSet = true;
                return;
            }

            // Fails when the reply is not the agent's, is unsuccessful, or arrives with a partner
            // whose reload has not yet succeeded; a failed partner reload therefore ends the flow
            // with STATUS_FAIL at once.
            if (role != Role.AGENT.getId() || !result || (partnerExisting && !partnerAiSet)) {
                logger4.d(tag, "error = notifyReloadNv: " + "Set AI setting then reload Nv failed.");
                sendFailResult(flowManager.runningFlow, "Set AI setting then reload Nv failed.");
                return;
            } else {
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent(aiIndex);
            }
        } else {
            return;
        }

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onSetKeyMap(byte role, boolean result) {
        // Only logs; key-map write results produce no reply here, and onReloadNv ends those flows.
        logger4.d(tag, "function = notifySetKeyMap");

        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void onSetVaIndex(byte role, boolean status) {
        // Only logs; the multi-AI set flow is ended by onReloadNv.
        logger4.d(tag, "function = notifySetVaIndex");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void onGetVaIndex(byte role, boolean isBoxDone, byte index) {
        logger4.d(tag, "function = notifyGetVaIndex");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // Without a partner the agent's reply decides the result: a not-done reply fails and
        // otherwise the index is reported. With a partner nothing is sent yet and the index is
        // kept for comparison.
        if (role == Role.AGENT.getId()) {
            if (!isBoxDone) {
                logger4.d(tag, "error = notifyGetVaIndex: " + "Agent doesn't exist AI setting.");
                if (!partnerExisting) {
                    sendFailResult(flowManager.runningFlow, "Agent doesn't exist AI setting.");
                    return;
                }
            }

            // The index is reported before vaIndex is stored; without a partner that comparison
            // field is never needed.
            if (!partnerExisting) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) index);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
            // Stored whether or not the agent reported done, so a paired read compares the partner
            // against this value either way.
            vaIndex = index;
        } else if (role == Role.PARTNER.getId()) {
            // The partner's reply ends the paired read: done with an equal index succeeds, done
            // with a different index fails, and not done fails. For example, agent 2 and partner 2
            // report 2, while agent 2 and partner 3 fail.
            if (isBoxDone) {
                if (index == vaIndex) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    msg.setMsgContent((int) index);

                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                } else {
                    logger4.d(tag, "error = notifyGetVaIndex: " +
                            "Agent and Partner have the different AI setting.");
                    sendFailResult(flowManager.runningFlow, "Agent and Partner have the different AI setting.");
                }
            } else {
                logger4.d(tag, "error = notifyGetVaIndex: " +
                        "Partner doesn't exist AI setting.");
                sendFailResult(flowManager.runningFlow, "Partner doesn't exist AI setting.");
            }
        }
    }

    @Override
    public final void onGetKeyMap(byte role, boolean onBoxOrNo, List<GestureInfo> info) {
        logger4.d(tag, "function = notifyGetKeyMap");
        // Runs only for GET_GESTURE_STATUS; replies during other flows fall through without
        // effect.
        PendingCommand cb = flowManager.runningFlow;
        if (cb == null) {
            logger4.d(tag, "error = mRunningFlow is null");
            return;
        }

        if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.GET_GESTURE_STATUS) {
            // Uses the same reply-counting rule as the gesture branch of onReloadNv.
            boolean callback = false;
            if (role == Role.AGENT.getId()) {
                if (!partnerExisting) {
                    callback = true;
                }
            } else {
                if (role == Role.PARTNER.getId()) {
                    callback = true;
                }
            }

            // A counting reply whose on-box flag is false fails the read before any filtering.
            if (callback && !onBoxOrNo) {
                String failMsg = "GetGestureInfo has wrong status: " + onBoxOrNo;
                logger4.d(tag, "error = notifyGetGestureInfo: " + failMsg);
                sendFailResult(flowManager.runningFlow, failMsg);
                return;
            }

            if (!callback) {
                return;
            }

            // The key comes from getGestureStatus: 255 returns the whole pending list, 254 the
            // even ids, 253 the odd ids, and any other value exactly that gesture id.
            int id = (Integer) flowManager.runningFlow.getParams().get(gestureKey);

            boolean isModeZero = true;
            List<GestureInfo> result = new ArrayList<GestureInfo>();

            // Get all gesture action ID
            if (id == 255) {
                // The whole pending list is returned as is, even when empty.
                logger4.d(tag, "state = GetGestureInfo: return all gesture info: " +
                        formatGestureInfo(StatusRecord.getPending()));

                LorvevelGestureMsg msg = new LorvevelGestureMsg(
                        toGestureSettingsList(StatusRecord.getPending()));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                return;
            }

            // Get gesture action IDs of one side
            if (id == 254 || id == 253) {
                // 254 keeps isModeZero and selects even ids, while 253 selects odd ids, the same
                // parity used by the reset guard and isGestureListValid.
                if (id != 254) {
                    isModeZero = false;
                }

                // Copies matching entries into new GestureInfo objects; for example, pending
                // {(1,a),(2,b)} gives [(2,b)] for 254 and [(1,a)] for 253.
                for (GestureInfo curGestureInfo : StatusRecord.getPending()) {
                    if (curGestureInfo.getGestureId() % 2 == (isModeZero ? 0 : 1)) {
                        GestureInfo ans = new GestureInfo();
                        ans.setGestureId(curGestureInfo.getGestureId());
                        ans.setActionId(curGestureInfo.getActionId());
                        result.add(ans);
                    }
                }

                // An empty selection ends the read with STATUS_FAIL rather than an empty success.
                if (result.size() > 0) {
                    logger4.d(tag, "state = GetGestureInfo: total gesture info: " +
                            formatGestureInfo(StatusRecord.getPending()));
                    logger4.d(tag, "state = GetGestureInfo: returned gesture info: " +
                            formatGestureInfo(result));

                    LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettingsList(result));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                } else {
                    logger4.d(tag, "error = notifyGetGestureInfo: " +
                            "It can't get corresponding gesture action id.");
                    sendFailResult(flowManager.runningFlow, "It can't get corresponding gesture action id.");
                }
            } else {
                // Get corresponding gesture action ID
                for (GestureInfo curGestureInfo : StatusRecord.getPending()) {
                    // Returns on the first entry with the requested id; if none matches, the loop
                    // ends and the read fails below.
                    if (curGestureInfo.getGestureId() == id) {
                        GestureInfo ans = new GestureInfo();
                        ans.setGestureId(curGestureInfo.getGestureId());
                        ans.setActionId(curGestureInfo.getActionId());
                        result.add(ans);

                        logger4.d(tag, "state = GetGestureInfo: total gesture info: " +
                                formatGestureInfo(StatusRecord.getPending()));
                        logger4.d(tag, "state = GetGestureInfo: returned gesture info: " +
                                formatGestureInfo(result));

                        LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettingsList(result));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        return;
                    }
                }

                logger4.d(tag, "error = notifyGetGestureInfo: " +
                        "It can't get corresponding gesture action id.");
                sendFailResult(flowManager.runningFlow, "It can't get corresponding gesture action id.");
            }
        }

    }

    public final String formatGestureInfo(List<GestureInfo> info) {
        String ret;

        // A null or empty list logs as "null"; otherwise the text looks like "<GestureID,ActionID>
        // <1,3> <2,4> ".
        if (info == null || info.size() == 0) {
            ret = "null";
        } else {
            ret = "";
            ret += "<GestureID,ActionID> ";
            for (GestureInfo item : info) {
                ret += ("<" + item.getGestureId() + "," + item.getActionId() + "> ");
            }
        }

        return ret;
    }
    
    @Override
    public final void onFwInfo(byte role, String vid, String pid) {
        logger4.d(tag, "function = notifyFwInfo: role: " + role);
        LorvevelBaseMsg msg;
        // Any role other than the agent's is treated as the partner. This callback has no
        // running-flow check and relies on updateResult to skip delivery when no flow is current.
        if (role == Role.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            // The pid is also stored as the mid.
            agentDevice.setDeviceMid(pid);
            
            // With a partner the agent's reply only fills the record; the partner's reply then
            // sends both devices in one message.
            if (partnerExisting) {
                return;
            }
            
            LinkedList<LorvevelDevice> result = new LinkedList<LorvevelDevice>();
            result.add(agentDevice);
            msg = new LorvevelDeviceInfoMsg(result);
        } else {
            // The partner message lists the agent first and the partner second, both as the shared
            // record objects.
            partnerDevice.setDeviceVid(vid);
            partnerDevice.setDevicePid(pid);
            partnerDevice.setDeviceMid(pid);
            
            LinkedList<LorvevelDevice> result = new LinkedList<LorvevelDevice>();
            result.add(agentDevice);
            result.add(partnerDevice);
            
            msg = new LorvevelDeviceInfoMsg(result);
        }
        
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    
    
    @Override
    public final void onFwVersion(byte role, String version) {
        logger4.d(tag, "function = notifyFwVersion: role: " + role + "; version: " + version);
        // Only caches the version on the device records; no result is sent, and the versions
        // travel with the device objects that onFwInfo sends.
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        
        // Any role other than the agent's is treated as the partner.
        if (role == Role.AGENT.getId()) {
            agentDevice.setFirmwareVer(version);
        } else {
            partnerDevice.setFirmwareVer(version);
        }
    }
    
    @Override
    public final void onDeviceName(byte role, boolean status,
            boolean isDefault, String deviceName) {
        logger4.d(tag, "function = notifyDeviceName: role: " + role + "; deviceName: "
                + deviceName + "; isDefault: " + isDefault);
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // An empty name is stored only when flagged as the default; an empty non-default name
        // leaves the old one. The status flag is not checked.
        if ((deviceName.length() != 0) || isDefault) {
            LorvevelDevice device;
            if (role == Role.AGENT.getId()) {
                device = agentDevice;
            } else {
                device = partnerDevice;
            }
            
            device.setDeviceName(deviceName);
            
        }
    }

    /**
     * Text messages from the manager are ignored.
     */
    @Override
    public void onMessage(String value) {


    }

    @Override
    public final void onPartnerIsExisting(boolean bool) {
        logger4.d(tag, "function = notifyPartnerIsExisting");
        // The field and the manager's copy are updated before the running-flow check, so the new
        // state holds even when no flow is current.
        partnerExisting = bool;
        flowManager.isPartnerExisting = partnerExisting;
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // A TWS reply is sent only while a TWS status read is running; other flows just see the
        // updated flag.
        if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(partnerExisting);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onGameModeStateChanged(boolean value) {
        logger4.d(tag, "function = onGameModeStateChanged");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // true is reported as 2 and false as 1, the two values doSetSmartSwitchStatus accepts.
        result.setMsgContent(value ? 2 : 1);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onGameModeState(byte state) {
        logger4.d(tag, "function = notifyGameModeState");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // The byte is shifted by one, so 0 reports 1 and 1 reports 2.
        result.setMsgContent(state + 1);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onAgentIsRight(boolean bool) {
        logger4.d(tag, "function = notifyAgentIsRight: " + bool);
        // agentIsRight and the manager's copy change even with no flow running; the gesture
        // checks, environment info and sealing mapping all read this field.
        agentIsRight = bool;
        flowManager.isAgentRight = bool;
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        // Channels are assigned only when a flow is running, because the method returns earlier
        // otherwise: the agent takes the side the flag names and the partner the other.
        if (bool) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    @Override
    public final void onRoleResult(byte role, boolean result) {
        // Only logs when no flow is running; role results never produce a reply here.
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void onAdvancedPassthroughOnOff(byte onOff) {
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        // Values other than 0 and 1 are reported as STATUS_FAIL with the raw value kept as
        // content.
        result.setMsgContent((int) onOff);

        LorvevelStatusCode code = LorvevelStatusCode.STATUS_SUCCESS;

        if (onOff != 0 && onOff != 1) {
            code = LorvevelStatusCode.STATUS_FAIL;
        }

        updateResult(code, result);

    }

    @Override
    public final void onEnvironmentDetectionStatus(byte status,
            byte onOff) {
        // For the status read and set, status 0 reports the on/off byte and any other status
        // reports an error text through describeEnvironmentError.
        if (flowManager.runningFlow != null &&
                (flowManager.runningFlow.getFlowType() ==
                FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS ||
                flowManager.runningFlow.getFlowType() ==
                FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            
            LorvevelStatusCode code = LorvevelStatusCode.STATUS_SUCCESS;
            if (status == 0) {
                msg.setMsgContent((int) onOff);
            } else {
                code = LorvevelStatusCode.STATUS_FAIL;
                msg.setMsgContent(describeEnvironmentError(status));
            }
            updateResult(code, msg);
        } else if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() ==
                FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
            // During an info read only a nonzero status ends the flow; status 0 leaves it running
            // for onEnvironmentDetectionInfo to complete.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            if (status != 0) {
                LorvevelStatusCode code = LorvevelStatusCode.STATUS_FAIL;
                msg.setMsgContent(describeEnvironmentError(status));
                updateResult(code, msg);
            }
        }
    }

    @Override
    public final void onEnvironmentDetectionInfo(EnvironmentDetectionData data) {
        logger4.d(tag, "function = notifyEnvironmentDetectionInfo");
        if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            LorvevelEnvironmentDetectionInfo info;
            // The levels are passed as given, while the two SNR values are passed in swapped order
            // when agentIsRight is true; onObjectEvent uses the same swap.
            if (agentIsRight) {
                info = new LorvevelEnvironmentDetectionInfo(data.getType(), data.getLeftLevel(),
                        data.getRightLevel(), data.getPartnerSnr(), data.getAgentSnr());
            } else {
                info = new LorvevelEnvironmentDetectionInfo(data.getType(), data.getLeftLevel(),
                        data.getRightLevel(), data.getAgentSnr(), data.getPartnerSnr());
            }

            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Wind info replies are ignored.
     */
    @Override
    public void onWindInfo(byte errCode, byte []windInfo) {

    }

    public final String describeEnvironmentError(byte code) {
        // Codes 1 to 4 map to fixed hints; 0 and every other value give "unknown error".
        String err = "unknown error";
        switch (code) {
        case 0x01:
            err = "Please turn on ANC.";
            break;
        case 0x02:
            err = "Please check partner status.";
            break;
        case 0x03:
            err = "Please check feature enable status.";
            break;
        case 0x04:
            err = "Please turn off PassThrough.";
            break;
        default:
            break;
        }

        return err;
    }
 
    @Override
    public final void onShareModeState(byte shareMode) {
        logger4.d(tag, "function = notifyShareModeState: " + ByteUtils.byteToHex(shareMode));

        LorvevelShareModeInfo value = new LorvevelShareModeInfo(shareMode);
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        result.setMsgContent(value);

        // With no flow running the state goes out as a push through updateGlobalResult; otherwise
        // it ends the current flow.
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "error = mRunningFlow is null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, result);
            return;
        }

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onSetShareModeStatus(byte status) {
        logger4.d(tag, "function = notifySetShareModeStatus: " + ByteUtils.byteToHex(status));

        PendingCommand cb = flowManager.runningFlow;
        if (cb == null) {
            logger4.d(tag, "error = mRunningFlow is null");
            return;
        }

        // A nonzero device status fails the set and its hex value goes into the message; 0 reports
        // STATE_SET_SUCCESS instead of echoing the requested byte.
        if (status != 0) {
            String msg = "Failed to set share mode: status= " + ByteUtils.byteToHex(status);
            sendFailResult(cb, msg);
        } else {
            LorvevelShareModeInfo value = new LorvevelShareModeInfo(
                    LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);

            LorvevelBaseMsg result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            result.setMsgContent(value);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
        }
    }

    @Override
    public final void onSidetoneState(byte state) {
        logger4.d(tag, "function = notifySidetoneState");
        // Any nonzero byte counts as on; nothing is reported until the level arrives.
        sidetoneOn = state != 0;
    }

    @Override
    public final void onSidetoneLevel(short shortData) {
        logger4.d(tag, "function = notifySidetoneLevel");
        // Combines the cached on/off with the new level, so it depends on onSidetoneState having
        // run first in the same read.
        LorvevelSidetoneInfo value = new LorvevelSidetoneInfo(sidetoneOn, shortData);

        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        result.setMsgContent(value);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public void onGameChatMixRatio(byte gameChatMixRatio) {
        logger4.d(tag, "function = notifyGameChatMixRatio");
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        // A byte above 127 widens to a negative int here.
        result.setMsgContent((int) gameChatMixRatio);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public void onGameMicVolume(byte volume) {
        logger4.d(tag, "function = notifyGameMicVolume");
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(LorvevelMessageID.GAME_MIC_VOLUME);
        result.setMsgContent((int) volume);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);
    }

    @Override
    public final void onAncInfo(AncEventData data) {
        // During START_ANC_USER_TRIGGER the event fields are copied into the result and the flow
        // ends; events during other flows are ignored.
        if (flowManager.runningFlow != null && flowManager.runningFlow.getFlowType()
                == FlowCommand.START_ANC_USER_TRIGGER) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(data.getStatus());
            settings.setFilter(data.getFilter());
            settings.setLeftAncOffset(data.getLeftAncOffset());
            settings.setLeftAncData(data.getLeftAncData());
            settings.setRightAncOffset(data.getRightAncOffset());
            settings.setRightAncData(data.getRightAncData());

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);
            // The flow is finished, and runNextFlow called, before the extra environment-detection
            // notification below is sent.
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            // dispatch fixed environment detection data to module 300
            byte zero = 0;
            double leftEd = ByteUtils.bytesToShort(zero, zero)/100.0;
            double rightEd = ByteUtils.bytesToShort(zero, zero)/100.0;
            short leftSNR = ByteUtils.bytesToShort(zero, zero);
            short rightSNR = ByteUtils.bytesToShort(((byte)0x20), ((byte)0xAC));
            // Built with type 0, both levels 0.0 and the first SNR 0; the second SNR is whatever
            // ByteUtils.bytesToShort makes of the two fixed bytes.
            EnvironmentDetectionData data1 = new EnvironmentDetectionData(0, leftEd, rightEd,
                    leftSNR, rightSNR);

            logger4.d(tag, "notifyUpdateDeviceData: module id = " + 300);
            featureManager.listenerMgr.notifyIntObject(LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue(), data1);
        }
    }

    /**
     * The adaptive EQ, role handover, mode and full adaptive ANC callbacks below are empty, so
     * those events are dropped.
     */
    @Override
    public void onAdaptiveEqIndex(Role role, byte eqIndex) {

    }

    @Override
    public void onAdaptiveEqOutOfEarDetection(Role role, byte type) {

    }

    @Override
    public void onAdaptiveEqSuspendUpdateStatus(byte l, byte r) {

    }

    @Override
    public void onAdaptiveEqDetectionStatus(byte type, byte l) {

    }

    @Override
    public void onAdaptiveEqDetectionRuntimeStatus(byte state, byte side) {

    }

    @Override
    public void onAdaptiveEqStatus(byte status, byte value) {

    }

    @Override
    public void onRhoDone(boolean success, int recordId) {

    }

    @Override
    public void onModeChanged(byte mode) {

    }

    @Override
    public void onFullAdaptiveAncStatus(byte done, AncStatus groupIdx) {

    }

    @Override
    public final void onLeakageDetectionStatus(byte type, byte status, byte[] data, Role sideResult) {
        logger4.d(tag, "function = notifyLeakageDetectionStatus");
        if (flowManager.runningFlow == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        // A nonzero status fails the running flow, whatever its type.
        if (status != 0) {
            String msg = "Status is wrong: " + status;
            logger4.d(tag, "error = notifyLeakageDetectionStatus: " + msg);
            sendFailResult(flowManager.runningFlow, msg);
            return;
        }
        // Only type 0 is handled; other types are ignored without ending the flow.
        if (type == 0) {
            if (data == null) {
                logger4.d(tag, "error = notifyLeakageDetectionStatus: " +
                        "Response data is invalid.");
                sendFailResult(flowManager.runningFlow, "Response data is invalid.");
                return;
            }

            // A reply that is not exactly three bytes or does not start with 1 is ignored
            // silently, leaving the flow running.
            if (data.length != 3 || data[0] != 1) {
                return;
            }

            LorvevelSealingInfo result = new LorvevelSealingInfo();
            // data[1] goes to the agent's side and data[2] to the partner's; for example, an agent
            // on the right with {1,30,40} gives right 30 and left 40.
            if (agentIsRight) {
                result.setRightSealing(data[1] == 0 ? 0 : data[1]);
                result.setLeftSealing(data[2] == 0 ? 0 : data[2]);
            } else {
                result.setLeftSealing(data[1] == 0 ? 0 : data[1]);
                result.setRightSealing(data[2] == 0 ? 0 : data[2]);
            }

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
            msg.setMsgContent(result);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public void onFullAdaptiveAncPerformanceData(Role role, byte type, byte[] data) {

    }


    @Override
    public void onWindDetectionStatus(byte error, byte status) {

    }
    
    @Override
    public final void onObjectEvent(int type, Object data) {
        LorvevelBaseMsg msg;
        // Pushes environment data with the same SNR swap as onEnvironmentDetectionInfo; the cast
        // requires data to be an EnvironmentDetectionData.
        if (type == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            EnvironmentDetectionData result = (EnvironmentDetectionData) data;
            LorvevelEnvironmentDetectionInfo info;
            if (agentIsRight) {
                info = new LorvevelEnvironmentDetectionInfo(result.getType(), result.getLeftLevel(),
                        result.getRightLevel(), result.getPartnerSnr(), result.getAgentSnr());
            } else {
                info = new LorvevelEnvironmentDetectionInfo(result.getType(), result.getLeftLevel(),
                        result.getRightLevel(), result.getAgentSnr(), result.getPartnerSnr());
            }

            msg.setMsgContent(info);
        } else if (type == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            // Unknown device notifications are pushed as raw bytes, and any other module id is
            // dropped.
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            msg.setMsgContent((byte[]) data);
        } else {
            return;
        }
        // Always a push, never tied to a running flow.
        updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    
    @Override
    public final void onTripleStatus(byte first, byte second, byte third) {
        logger4.d(tag, "notifyEarCanalCompensationStatus");
        
        // For an ear-canal read, status, compensation filter and default filter are taken from the
        // three bytes, with both filters mapped to UI ordinals.
        if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            
            earCanalInfo.setEarCanalCompensationStatus(first);
            earCanalInfo.setEarCanalCompensationFilter(mapFilterOrdinal(second));
            earCanalInfo.setDefaultFilter(mapFilterOrdinal(third));
            
            // Reports compensation as on only when the current filter, set earlier by onAncStatus,
            // equals the mapped compensation filter and the status is 1; for example, current
            // PassThrough1 with second byte 9 and status 1 gives on.
            if (earCanalInfo.getFilter() == mapFilterOrdinal(second) && first == 1) {
                earCanalInfo.setEarCanalCompensationOnOff(1);
            } else {
                earCanalInfo.setEarCanalCompensationOnOff(0);
            }

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent(earCanalInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType()
                == FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS) {
            
            // In the set flow earCanalInfo already holds the requested on/off from
            // doSetEarCanalCompensationStatus; the three bytes refresh the rest.
            earCanalInfo.setEarCanalCompensationStatus(first);
            earCanalInfo.setEarCanalCompensationFilter(mapFilterOrdinal(second));
            earCanalInfo.setDefaultFilter(mapFilterOrdinal(third));
            
            // Turning compensation on fails when the device status is not 1; otherwise the raw
            // device code for the compensation or default filter is sent, and onAncTurnOn ends the
            // flow.
            if (earCanalInfo.getEarCanalCompensationOnOff() == 1 && first != 1) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent("Please do ear canal testing first.");

                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            } else if (earCanalInfo.getEarCanalCompensationOnOff() == 1) {
                // Sends the unmapped device code from the reply, not the UI ordinal stored just
                // above.
                featureManager.queueSetIntValue(second);
            } else {
                featureManager.queueSetIntValue(third);
            }
        }
    }
    
    @Override
    public final void onPairInt(int module, int value) {
        LorvevelBaseMsg msg;
        // ANC status notifications cache the device filter code, then report a new settings object
        // with only the UI filter and a gain: the ANC gain for ANC1–4, the pass-through gain for
        // PassThrough1–3, and 0 otherwise.
        if (module == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            ancSettings.setAncPassthruFilter(value);
            // Hybrid codes 5–7 map to their own ordinals here but fall into neither gain group
            // below, so they report gain 0.
            int filter = getPassthruFilterIndex();
            LinkedList<LorvevelAncSettings> settings
                = new LinkedList<LorvevelAncSettings>();
            LorvevelAncSettings ancSetting = new LorvevelAncSettings();
            ancSetting.setFilter(filter);

            double g = 0;
            if (filter == UI_ANC_FILTER.ANC1.ordinal()
                    || filter == UI_ANC_FILTER.ANC2.ordinal()
                    || filter == UI_ANC_FILTER.ANC3.ordinal()
                    || filter == UI_ANC_FILTER.ANC4.ordinal()) {
                g = ancSettings.getAncGain();
            } else if (filter == UI_ANC_FILTER.PassThrough1.ordinal()
                    || filter == UI_ANC_FILTER.PassThrough2.ordinal()
                    || filter == UI_ANC_FILTER.PassThrough3.ordinal()) {
                g = ancSettings.getPassthruGain();
            }
            ancSetting.setGain(g);

            settings.add(ancSetting);

            msg = new LorvevelAncStatusMsg(settings);
        } else if (module == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            // Each battery notification reports only its own level and -1 for the other two.
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(value);
            info.setSlaveLevel(-1);
            info.setBoxLevel(-1);

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);

            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            return;
        } else if (module == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(value);
            info.setBoxLevel(-1);

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);

            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            return;
        } else if (module == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(-1);
            info.setBoxLevel(value);

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);

            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;

        } else if (module == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
           // Any nonzero value reports the partner as present; updateGlobalResult also updates
           // partnerExisting from this message.
           msg = new LorvevelBaseMsg();
           msg.setMessageId(LorvevelMessageID.TWS_STATUS);
           boolean onOff = value != 0;
           msg.setMsgContent(onOff);

           updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
           // Also queues a full TWS status read with no listener, so its result reaches only the
           // base-class notifyRead.
           getTwsConnectStatus(null);
           // Only the value 1 tells the connector that the partner connected.
           if (value == 1) {
               flowManager.getConnector().onPartnerConnected();
           }
           return;
        } else if (module == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            // Touch, pass-through, environment and wind notifications are pushed with the raw int
            // value.
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msg.setMsgContent(value);
        } else if (module == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
            msg.setMsgContent(value);
        } else if (module == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            msg.setMsgContent(value);
        } else if (module == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
            msg.setMsgContent(value);
        } else {
            return;
        }
        
        updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /* ------------------------------------------
    Result manager triggers below.
    ------------------------------------------ */
    @Override
    public final void onResponseTimeout() {
        // Ends the running flow with STATUS_TIMEOUT, using the flow's own message id and a text
        // naming the flow type.
        PendingCommand cb = flowManager.runningFlow;
        if (cb == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg result = null;

        if (flowManager.runningFlow != null) {
            logger4.d(tag, "error = onResponseTimeout: " +
                    flowManager.runningFlow.getFlowType());
            result = new LorvevelBaseMsg();
            result.setMessageId(flowManager.runningFlow.getMessageId());
            result.setMsgContent("TIMEOUT: " + flowManager.runningFlow.getFlowType());
        }

        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, result);
    }

    @Override
    public final void onStopped(String reason) {
        logger4.d(tag, "function = onStopped: " + reason);
        // Ends the running flow with STATUS_FAIL and the manager's reason text.
        PendingCommand cb = flowManager.runningFlow;
        if (cb == null) {
            logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg result = null;

        if (flowManager.runningFlow != null) {
            logger4.d(tag, "onStopped: " + flowManager.runningFlow.getFlowType());
            result = new LorvevelBaseMsg();
            result.setMessageId(flowManager.runningFlow.getMessageId());
            result.setMsgContent("FAIL: " + reason);
        }

        updateResult(LorvevelStatusCode.STATUS_FAIL, result);
    }

    public final void sendCancelResult(PendingCommand flowObj, String msgText) {
        // flowObj supplies only the message id; the result is delivered to
        // flowManager.runningFlow, so it must be the running flow.
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(flowObj.getMessageId());
        result.setMsgContent("CANCEL: " + msgText);

        updateResult(LorvevelStatusCode.STATUS_CANCEL, result);
    }

    public final void sendFailResult(PendingCommand flowObj, String msgText) {
        // Same rule as sendCancelResult: the result always goes to the running flow, whichever
        // command is passed.
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(flowObj.getMessageId());
        result.setMsgContent("FAIL: " + msgText);

        updateResult(LorvevelStatusCode.STATUS_FAIL, result);
    }

    public final void updateResult(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        logger4.d(tag, "function = updateResult");

        // Logs the message as JSON even when it is null.
        logger4.d(tag, "result = " + new Gson().toJson(msg));
        try {
            // Tries the lock without waiting first, then waits up to 3000 ms; if both attempts
            // fail, no result is delivered but the next flow is still started.
            if (flowManager.lock.tryLock() || flowManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                final PendingCommand cb = flowManager.runningFlow;

                if (cb != null) {
                    // The running flow is read under the lock and captured, so delivery on the new
                    // thread still targets it even after runNextFlow changes the current flow.
                    dispatchResultAsync(cb, code, msg);
                }
            }
        } catch (Exception e) {
            logger4.e(e);
        } finally {
            // Unlocks only if this thread holds the lock, which covers the timed-out case and the
            // exception path.
            if (flowManager.lock.isHeldByCurrentThread()) flowManager.lock.unlock();
        }
        // Runs in every case, even with no running flow or when the lock could not be taken.
        flowManager.runNextFlow();
    }

    public final void dispatchResultAsync(final PendingCommand cb, final LorvevelStatusCode code,
            final LorvevelBaseMsg msg) {
        // Each result gets a new thread, so listener calls run after updateResult returns and may
        // overlap the next flow's dispatch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read-type flows go to notifyRead and the listener's onRead.
                    switch (cb.getFlowType()) {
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
                        Ab1568DeviceControl.this.notifyRead(code, msg);
                        logger4.d(tag, "state = updateOnRead: " + cb.getFlowType());
                        if (cb.getListener() != null) {
                            cb.getListener().onRead(code, msg);
                        }
                        break;

                    // Write-type flows go to notifyChanged and the listener's onChanged.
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
                        Ab1568DeviceControl.this.notifyChanged(code, msg);
                        logger4.d(tag, "state = updateOnChanged: " + cb.getFlowType());
                        if (cb.getListener() != null) {
                            cb.getListener().onChanged(code, msg);
                        }
                        break;

                    // Flow types in neither list get no delivery at all.
                    default:
                        break;
                    }
                } catch (Exception e) {
                    // Exceptions thrown by a listener are logged on the worker thread and do not
                    // reach the caller.
                    logger4.e(e);
                }
            }
        }).start();
    }

    public final void updateGlobalResult(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        logger4.d(tag, "function = updateGlobalResult");
        // Only the listed message ids are pushed; any other id is dropped silently.
        switch (msg.getMsgID()) {
        // global notification
        case TWS_STATUS:
            // The cast needs Boolean content, which the NOTIFY_AWS_STATE branch of onPairInt
            // supplies; the field and the manager's copy change before the push.
            partnerExisting = (boolean) msg.getMsgContent();
            flowManager.isPartnerExisting = partnerExisting;
            logger4.d(tag, "variable = mIsPartnerExisting: " + partnerExisting);
            // falls through to push the TWS status as well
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
        case LEAUDIO_SET_BROADCAST_CODE:
        case ENVIRONMENT_DETECTION_STATUS:
        case WIND_DETECTION_STATUS:
        case UNKNOWN_NOTIFY_FROM_DEVICE:
            logger4.d(tag, "result = " + new Gson().toJson(msg));
            // Pushes are marked and sent through the base class only; no flow listener is
            // involved.
            msg.setPush(true);
            notifyChanged(code, msg);
            break;

        default:
            break;
        }
    }

    /* ------------------------------------------
    Helper functions
    ------------------------------------------ */
    public final List<GestureInfo> toGestureInfoList(List<LorvevelGestureSettings> input) {
        // Builds new entries in input order; a null input throws NullPointerException.
        List<GestureInfo> result = new ArrayList<GestureInfo>();
        for (int i = 0; i < input.size(); i++) {
            result.add(new GestureInfo(input.get(i).getGestureId(), input.get(i).getActionId()));
        }
        return result;
    }

    public final List<LorvevelGestureSettings> toGestureSettingsList(List<GestureInfo> input) {
        // Inverse of toGestureInfoList, again copying gesture and action ids one by one.
        List<LorvevelGestureSettings> result = new ArrayList<LorvevelGestureSettings>();
        for (int i = 0; i < input.size(); i++) {
            result.add(new LorvevelGestureSettings(input.get(i).getGestureId(), input.get(i).getActionId()));
        }
        return result;
    }

    /******************* methods that is used for new user trigger ***********************/
    @Override
    public final void onAncTurnOn(byte index) {
        logger4.d(tag, "OnAncTurnOn");
        LorvevelAncUserTriggerSettings settings;
        LorvevelBaseMsg msg;
        // A restore reports status 1 with the library's current filter; an update reports status 0
        // and echoes the request's offsets and coefficients.
        if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF) {
            settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(1);
            // The filter comes from a static field of the user-trigger library, not from this
            // control.
            settings.setFilter(AncUserTriggerLib.currentFilter);

            msg = new LorvevelBaseMsg();
        } else if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() ==
                FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF) {
            settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(0);
            settings.setFilter(AncUserTriggerLib.currentFilter);

            // The (int) casts unbox Integer values put by updateAncUserTriggerCoef.
            settings.setLeftAncOffset((int) flowManager.runningFlow.getParams()
                    .get(leftUserUnawareThresholdKey));
            settings.setRightAncOffset((int) flowManager.runningFlow.getParams()
                    .get(rightUserUnawareThresholdKey));
            settings.setLeftAncData((byte[]) flowManager.runningFlow.getParams()
                    .get(leftUserTriggerCoefKey));
            settings.setRightAncData((byte[]) flowManager.runningFlow.getParams()
                    .get(rightUserTriggerCoefKey));

            msg = new LorvevelBaseMsg();
        } else if (flowManager.runningFlow != null &&
                flowManager.runningFlow.getFlowType() == FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS) {
            // During an ear-canal set, the filter becomes the compensation filter when on was
            // requested and the default filter otherwise, and the flow ends here.
            LorvevelBaseMsg msg2 = new LorvevelBaseMsg();
            msg2.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            
            int toFilter;
            // Reads the on/off stored by doSetEarCanalCompensationStatus and the filters stored by
            // onTripleStatus earlier in the same flow.
            if (earCanalInfo.getEarCanalCompensationOnOff() == 1) {
                toFilter = earCanalInfo.getEarCanalCompensationFilter();
            } else {
                toFilter = earCanalInfo.getDefaultFilter();
            }
            
            earCanalInfo.setFilter(toFilter);
            msg2.setMsgContent(earCanalInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg2);
            
            return;
        } else {
            // In any other flow the byte is only stored, as onAncState does.
            pendingState = index;

            if (flowManager.runningFlow == null) {
                logger4.d(tag, "state = mRunningFlow is null");
                return;
            }
            return;
        }

        // Shared ending for the restore and update branches, both reporting under
        // ANC_USER_TRIGGER_STATUS.
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        msg.setMsgContent(settings);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doStartAncUserTrigger(PendingCommand flowObj) {
        logger4.d(tag, "doStartAncUserTrigger-begin");

        String userTriggerInputPath = (String) flowObj.getParams().get(ancUserTriggerInputPathKey);
        String userTriggerOutputPath = (String) flowObj.getParams().get(ancUserTriggerOutputPathKey);
        // The partner check uses the flow manager's copy of partnerExisting, which
        // onPartnerIsExisting and updateGlobalResult keep in step with the field.
        if (getUserTriggerManager().isPartnerRequired() && !flowManager.isPartnerExisting) {
            logger4.d(tag, "StartAncUserTrigger: " + "ANC user trigger init fail, please check partner is connected.");
            sendCancelResult(flowObj, "ANC user trigger init fail, please check partner is connected.");
            return;
        }

        // The library is opened with the caller's paths; a failure cancels the flow with the
        // library's error text.
        if (!AncUserTriggerLib.open(userTriggerInputPath, userTriggerOutputPath)) {
            String errorMsg = "ANC user trigger init fail, " + AncUserTriggerLib.errorMessage;
            logger4.d(tag, "StartAncUserTrigger: " + errorMsg);
            sendCancelResult(flowObj, errorMsg);
            return;
        }

        // The library version is only logged.
        int lib_version = AncUserTriggerLib.getLibVersion();
        logger4.d(tag, "lib_version = " + lib_version);

        int check_file_status = AncUserTriggerLib.checkFileStatus();
        logger4.d(tag, "check_file_status = " + check_file_status);
        // File status 1 or 2 cancels with a specific message; any other value goes on to the
        // device stage.
        if (check_file_status == 1) {
            sendCancelResult(flowObj, "ANC user trigger init fail, parameters error in ut_para.txt file.");
            return;
        } else if (check_file_status == 2) {
            sendCancelResult(flowObj, "ANC user trigger init fail, version error in ut_para.txt file.");
            return;
        }

        // Sends the partner and side flags; onAncInfo ends this flow when the device reports its
        // data.
        featureManager.queueSetTwoFlags(partnerExisting, agentIsRight);
        logger4.d(tag, "doStartAncUserTrigger-end");
    }

    public final void doStopAncUserTrigger(PendingCommand flowObj) {
        logger4.d(tag, "doStopAncUserTrigger-begin");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

        // No device traffic: the answer depends on ancUserTriggerRunning, which stopAncUserTrigger
        // set from handleUserTrigger before queueing this flow.
        if(ancUserTriggerRunning){
            msg.setMsgContent(Boolean.TRUE);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            sendCancelResult(flowObj, "ANC user trigger isn't running.");

        }

        logger4.d(tag, "doStopAncUserTrigger-end");

    }

    public final void doRestoreAncUserTriggerCoef(PendingCommand flowObj) {
        logger4.d(tag, "doRestoreAncUserTriggerCoef-begin");

        // Completed by onAncTurnOn, which reports status 1 for this flow type.
        featureManager.queueStartAnc(partnerExisting);

        logger4.d(tag, "doRestoreAncUserTriggerCoef-end");
    }

    public final void doUpdateAncUserTriggerCoef(PendingCommand flowObj) {
        logger4.d(tag, "doUpdateAncUserTriggerCoef-begin");

        AncEventData data = new AncEventData();
        // The (int) casts unbox Integer params; each key must be present, and
        // updateAncUserTriggerCoef always puts all four.
        data.setLeftAncOffset((int) flowObj.getParams().get(leftUserUnawareThresholdKey));
        data.setRightAncOffset((int) flowObj.getParams().get(rightUserUnawareThresholdKey));
        data.setLeftAncData((byte[]) flowObj.getParams().get(leftUserTriggerCoefKey));
        data.setRightAncData((byte[]) flowObj.getParams().get(rightUserTriggerCoefKey));

        // Completed by onAncTurnOn, which echoes these same params back with status 0.
        featureManager.queueStartAncWithCallback(partnerExisting, data);

        logger4.d(tag, "doUpdateAncUserTriggerCoef-end");
    }
    
    public final int mapFilterOrdinal(int filter) {
        UI_ANC_FILTER out;
        
        // Maps a device filter code to a UI ordinal: 0 to OFF, 1–4 to ANC1–4 and 9–11 to
        // PassThrough1–3; for example, 10 gives PassThrough2.
        switch (filter) {
        case 0:
            out = UI_ANC_FILTER.OFF;
            
            break;
            
        case 1:
            out = UI_ANC_FILTER.ANC1;
            
            break;
            
        case 2:
            out = UI_ANC_FILTER.ANC2;
            
            break;
            
        case 3:
            out = UI_ANC_FILTER.ANC3;
            
            break;
            
        case 4:
            out = UI_ANC_FILTER.ANC4;
            break;
            
        case 9:
            out = UI_ANC_FILTER.PassThrough1;
            
            break;
            
        case 10:
            out = UI_ANC_FILTER.PassThrough2;
            break;
            
        case 11:
            out = UI_ANC_FILTER.PassThrough3;
            break;
        // Codes 5–7 and any other value return 0 directly rather than an ordinal.
        default:
            return 0;
        }
        
        return out.ordinal();
    }
    
    public final int getPassthruFilterIndex() {
        UI_ANC_FILTER out;
        
        // Reverse of applyAncFilter's mapping, applied to the cached device code; unlike
        // mapFilterOrdinal it also covers the hybrid codes 5–7.
        switch (ancSettings.getAncPassthruFilter()) {
        case 0:
            out = UI_ANC_FILTER.OFF;
            
            break;
            
        case 1:
            out = UI_ANC_FILTER.ANC1;
            
            break;
            
        case 2:
            out = UI_ANC_FILTER.ANC2;
            
            break;
            
        case 3:
            out = UI_ANC_FILTER.ANC3;
            
            break;
            
        case 4:
            out = UI_ANC_FILTER.ANC4;
            
            break;
            
        // Hybrid codes sit between the ANC and pass-through codes; 8 has no case and falls to the
        // default.
        case 5:
            out = UI_ANC_FILTER.HybridPassThrough1;
            
            break;
            
        case 6:
            out = UI_ANC_FILTER.HybridPassThrough2;
            
            break;
            
        case 7:
            out = UI_ANC_FILTER.HybridPassThrough3;
            
            break;
            
        case 9:
            out = UI_ANC_FILTER.PassThrough1;
            
            break;
            
        case 10:
            out = UI_ANC_FILTER.PassThrough2;
            
            break;
            
        case 11:
            out = UI_ANC_FILTER.PassThrough3;
            
            break;
            
        default:
            return 0;
        }
        
        return out.ordinal();
    }

    /* ------------------------------------------
     * Keys of the flow parameters.
     * ----------------------------------------*/
    public final String deviceNameKey = "DEVICE_NAME";
    /**
     * Keys into each PendingCommand's params map: public request methods put values under them and
     * handlers and callbacks read them back with casts, so the value type must match on both
     * sides.
     */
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
    /**
     * Holds the whole LorvevelSidetoneInfo object, not separate on/off and level values.
     */
    public final String sidetoneInfoKey = "KEY_SIDETONE_INFO";
    public final String gameChatMixRatioKey = "KEY_GAME_CHAT_MIX_RATIO";
    public final String gameMicVolumeKey = "KEY_GAME_MIC_VOLUME";
    public final String environmentDetectionStatusKey = "KEY_ENVIRONMENT_DETECTION_STATUS";
    public final String ancUserTriggerInputPathKey = "ANC_USER_TRIGGER_INPUT_PATH";
    public final String ancUserTriggerOutputPathKey = "ANC_USER_TRIGGER_OUTPUT_PATH";
    public final String leftUserUnawareThresholdKey = "LEFT_USER_UNAWARE_THRESHOLD";
    public final String rightUserUnawareThresholdKey = "RIGHT_USER_UNAWARE_THRESHOLD";
    public final String leftUserTriggerCoefKey = "LEFT_USER_TRIGGER_COEF";
    public final String rightUserTriggerCoefKey = "RIGHT_USER_TRIGGER_COEF";
    /**
     * Holds the caller's whole info object; only its on/off value is read.
     */
    public final String earCanalCompensationStatusKey = "EAR_CANAL_COMPENSATION_STATUS";
    public final String ancStreamStatusKey = "KEY_ANC_STREAM_STATUS";

    /**
     * Shared by the ear-canal read and set flows, and by onAncStatus, onTripleStatus and
     * onAncTurnOn; the read replaces it while the set modifies it in place.
     */
    public LorvevelEarCanalCompensationInfo earCanalInfo = new LorvevelEarCanalCompensationInfo();
    
    public final mmi.MmiManager getTouchManager() {

        return touchManager;
    }

    /**
     * Returns the same AncManager as featureManager; doStartAncUserTrigger asks it whether a
     * partner is needed and stopAncUserTrigger calls handleUserTrigger on it.
     */
    public final AncManager getUserTriggerManager() {
        
        return featureManager;
    }

    /**
     * Last byte stored by onAncState or by onAncTurnOn outside its handled flows.
     */
    public volatile byte pendingState;
    /**
     * Set by stopAncUserTrigger before its flow is queued and read by doStopAncUserTrigger when
     * that flow runs.
     */
    public boolean ancUserTriggerRunning = false;


    public final LorvevelDevice getAgentDevice() {
        return agentDevice;
    }

    public final void doSetEarCanalCompensationStatus(PendingCommand flowObj) {
        logger4.d(tag, "doSetEarCanalCompensationStatus-begin");
        
        // Copies only the requested on/off into the shared info; onTripleStatus and onAncTurnOn
        // then choose and report the filter.
        earCanalInfo.setEarCanalCompensationOnOff(
                ((LorvevelEarCanalCompensationInfo) flowObj.getParams().get(earCanalCompensationStatusKey))
                        .getEarCanalCompensationOnOff());
        // queueNotifyStage(false) marks the set path; the read path passes true.
        featureManager.queueNotifyStage(false);
        logger4.d(tag, "doSetEarCanalCompensationStatus-end");
    }
    
    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener cb) {
        logger4.d(tag, "startAncUserTrigger-begin");
        
        // Follows the pattern of every public request method: collect params, wrap them with the
        // flow type, message id and listener, and queue; nothing is sent until the manager
        // dispatches the flow.
        HashMap<String, Object> t = new HashMap<String, Object>();
        t.put(ancUserTriggerInputPathKey, settings.getInputPath());
        t.put(ancUserTriggerOutputPathKey, settings.getOutputPath());
        PendingCommand cb1
                = new PendingCommand(FlowCommand.START_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, t, cb);
        flowManager.addFlow(cb1);
        
        logger4.d(tag, "startAncUserTrigger-end");
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener cb) {
        logger4.d(tag, "stopAncUserTrigger-begin");
        // Casts the manager's control to this class, so this method assumes the manager is driving
        // this control.
        Ab1568DeviceControl obj = (Ab1568DeviceControl) flowManager.getDeviceControl();
        // handleUserTrigger runs on the caller's thread before the flow is queued, and its return
        // value decides the stop flow's reply.
        ancUserTriggerRunning = obj.getUserTriggerManager().handleUserTrigger();
        
        PendingCommand cb1
                = new PendingCommand(FlowCommand.STOP_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, cb);
        flowManager.addFlow(cb1);
        
        logger4.d(tag, "stopAncUserTrigger-end");
    }

    @Override
    public final void restoreAncUserTriggerCoef(LorvevelDeviceListener cb) {
        logger4.d(tag, "restoreAncUserTriggerCoef-begin");

        // No params are needed; the restore path uses only the partner flag at dispatch time.
        PendingCommand cb1
                = new PendingCommand(FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, cb);
        flowManager.addFlow(cb1);

        logger4.d(tag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings,
            LorvevelDeviceListener cb) {
        logger4.d(tag, "updateAncUserTriggerCoef-begin");

        // Offsets and coefficient arrays are stored as given; doUpdateAncUserTriggerCoef reads
        // them back with casts.
        HashMap<String, Object> t = new HashMap<String, Object>();
        t.put(leftUserUnawareThresholdKey, settings.getLeftAncOffset());
        t.put(rightUserUnawareThresholdKey, settings.getRightAncOffset());
        t.put(leftUserTriggerCoefKey, settings.getLeftAncData());
        t.put(rightUserTriggerCoefKey, settings.getRightAncData());
        PendingCommand cb1
                = new PendingCommand(FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, t, cb);
        flowManager.addFlow(cb1);

        logger4.d(tag, "updateAncUserTriggerCoef-end");
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo info, LorvevelDeviceListener cb) {
        // Methods that only log "Not Support" queue no flow and never call the listener.
        logger4.e(tag, "Not Support");
    }

    @Override
    public void getNvkeyInfo(boolean leftRole, short nvkeyId, LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    /****************************** public methods ************************************************/
    @Override
    public final void getDeviceInfo(LorvevelDeviceListener cb) {
        
        // The public request methods below only queue a flow; the listener is called later from
        // dispatchResultAsync on a separate thread.
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_DEVICE_INFO,
                LorvevelMessageID.DEVICE_INFO, cb);
        
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getAncSetting(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getAncSetting-begin");
        
        // The flow is tagged ANC_STATUS, the id used for timeout, cancel and fail messages.
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_ANC_SETTINGS,
                LorvevelMessageID.ANC_STATUS, cb);
        
        flowManager.addFlow(cb1);
        
        logger4.d(tag, "function = getAncSetting-end");
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener cb) {
        

        // Whether the partner is queried is decided later at dispatch, not here.
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_BATTERY_INFO,
                LorvevelMessageID.BATTERY_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getAutoPlayPauseStatus");
        PendingCommand cb1
                = new PendingCommand(
                FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getAutoPowerOffStatus");
        
        PendingCommand cb1
                = new PendingCommand(
                FlowCommand.GET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getMultiAIStatus(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getMultiAIStatus-begin");

        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_MULTI_AI_STATUS,
                LorvevelMessageID.MULTI_AI_STATUS, cb);
        flowManager.addFlow(cb1);

        logger4.d(tag, "function = getMultiAIStatus-end");
    }

    @Override
    public final void getFindMyBuds(LorvevelDeviceListener cb) {
        
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_FIND_MY_BUDS,
                LorvevelMessageID.FIND_ME_STATUS, cb);
        
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getGestureStatus(int gestureActionIdIndex, LorvevelDeviceListener cb) {
        // The index is interpreted in onGetKeyMap: 255 for all, 254 for even ids, 253 for odd ids,
        // otherwise one gesture id.
        HashMap<String, Object> t = new HashMap<String, Object>();
        t.put(gestureKey, gestureActionIdIndex);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void resetGestureStatus(int clientResetTargetIndex, LorvevelDeviceListener cb) {
        // The index is interpreted in doResetGestureStatus: 255 clears everything, while 253 and
        // 254 reset one side by parity.
        HashMap<String, Object> t = new HashMap<String, Object>();
        t.put(resetGestureKey, clientResetTargetIndex);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.RESET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener cb) {
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_RUNNING_OTA_INFO,
                LorvevelMessageID.FOTA_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener cb) {
        
        // Also called by onPairInt with a null listener, which dispatchResultAsync skips.
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_TWS_CONNECT_STATUS,
                LorvevelMessageID.TWS_STATUS, cb);
        
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener cb) {
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_SEALING_STATUS,
                LorvevelMessageID.SEALING_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener cb) {
        
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener cb) {


        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_SHARE_MODE_STATE,
                LorvevelMessageID.SHARE_MODE_STATE, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings settings, LorvevelDeviceListener cb) {
        HashMap<String, Object> t = new HashMap<String, Object>();
        // The response type is read back as Byte in doSendCustomCmd.
        t.put(sendCustomCmdKey, settings.getCommand());
        t.put(respCustomTypeKey, settings.getRespType());
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SEND_CUSTOM_CMD,
                LorvevelMessageID.SEND_CUSTOM_CMD, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getSidetoneStatus");
        
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_SIDETONE_STATUS,
                LorvevelMessageID.SIDETONE_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo value, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setSidetoneStatus: "
                + "isOn: " + value.isOn() + "; level: " + value.getLevel());
        
        HashMap<String, Object> t = new HashMap<String, Object>();
        // The whole info object is stored; doSetSidetoneStatus reads isOn and getLevel from it.
        t.put(sidetoneInfoKey, value);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_SIDETONE_STATUS,
                LorvevelMessageID.SIDETONE_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public void setGameChatMixRatio(int value, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setGameChatMixRatio");
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Range checking to 0–20 happens at dispatch, where out-of-range values are cancelled.
        t.put(gameChatMixRatioKey, value);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_GAME_CHAT_MIX_RATIO,
                LorvevelMessageID.GAME_CHAT_MIX_RATIO, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getGameChatMixRatio");
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_GAME_CHAT_MIX_RATIO,
                    LorvevelMessageID.GAME_CHAT_MIX_RATIO, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public void setGameMicVolume(int value, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setGameMicVolume");
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Range checking to 0–100 happens at dispatch.
        t.put(gameMicVolumeKey, value);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_GAME_MIC_VOLUME,
                LorvevelMessageID.GAME_MIC_VOLUME, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public void getGameMicVolume(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getGameMicVolume");
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_GAME_MIC_VOLUME,
                    LorvevelMessageID.GAME_MIC_VOLUME, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener cb) {
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getEnvironmentDetectionInfo");

        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_ENVIRONMENT_DETECTION_INFO,
                LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener cb) {
        logger4.d(tag, "function = getEnvironmentDetectionStatus");

        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getWindInfo(LorvevelDeviceListener cb) {
        logger4.e(tag, "error = Not Support");

    }

    @Override
    public final void getAdaptiveEqInfo(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");

    }

    @Override
    public final void getAdaptiveEqDetectionStatus(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");

    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int mode, LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");

    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");

    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int onOff, LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");

    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");

    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");

    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int onOff,
            LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void setEnvironmentDetectionStatus(int onOff, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Only 0 and 1 lead to a stage at dispatch.
        t.put(environmentDetectionStatusKey, onOff);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getFullAdaptiveAncStatus(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }
    
    @Override
    public final void setFullAdaptiveAncStatus(int onOff, LorvevelFullAdaptiveAncInfo whiteInfo,
            LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int rhoIndex, LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
        
    }
    
    @Override
    public final void getEarCanalCompensationStatus(LorvevelDeviceListener cb) {
        logger4.d(tag, "getEarCanalCompensationStatus-begin");

        // Completed through onAncStatus and onTripleStatus; the ANC_USER_TRIGGER_STATUS id given
        // here is used only for timeout, cancel and fail messages.
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, cb);
        flowManager.addFlow(cb1);

        logger4.d(tag, "getEarCanalCompensationStatus-end");
    }
    
    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo value,
            LorvevelDeviceListener cb) {
        logger4.d(tag, "setEarCanalCompensationStatus-begin");
        HashMap<String, Object> t = new HashMap<String, Object>();
        t.put(earCanalCompensationStatusKey, value);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, t, cb);
        flowManager.addFlow(cb1);
        logger4.d(tag, "setEarCanalCompensationStatus-end");
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setAutoPlayPauseStatus: "
                + "enableOrNot: " + enableOrNot);
        HashMap<String, Object> t = new HashMap<String, Object>();
        t.put(autoPauseOnOffKey, enableOrNot);
        PendingCommand cb1
                = new PendingCommand(
                FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setAutoPowerOffStatus(int timeoutSeconds, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setAutoPowerOffStatus: "
                + "autoPowerOff: " + timeoutSeconds);
        
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Stored unscaled; doSetAutoPowerOffStatus multiplies it by 60 before sending.
        t.put(autoPowerOffIntervalKey, timeoutSeconds);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setMultiAIStatus(int aiIndex, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setMultiAIStatus-begin");


        HashMap<String, Object> t = new HashMap<String, Object>();
        // The index is cut to one byte when sent and reported back as the int stored in aiIndex.
        t.put(multiAiKey, aiIndex);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_MULTI_AI_STATUS,
                LorvevelMessageID.MULTI_AI_STATUS, t, cb);
        flowManager.addFlow(cb1);

        logger4.d(tag, "function = setMultiAIStatus-end");
    }

    @Override
    public final void setFindMyBuds(int channel, int behavior, LorvevelDeviceListener cb) {
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Raw indexes are stored; doSetFindMyBuds maps them to device bytes, and OnRespSuccess
        // keeps the raw values for later reads.
        t.put(deviceChannelKey, channel);
        t.put(behaviorKey, behavior);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_FIND_MY_BUDS,
                LorvevelMessageID.FIND_ME_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> gestureList,
            LorvevelDeviceListener cb) {
        HashMap<String, Object> t = new HashMap<String, Object>();
        // The caller's list is stored; doSetGestureStatus merges it with the agent's pending list
        // before writing.
        t.put(gestureListKey, gestureList);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setSmartSwitchStatus(int status, LorvevelDeviceListener cb) {
        
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Only 1 and 2 lead to a stage at dispatch.
        t.put(smartSwitchStatusKey, status);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setShareMode(byte shareModeOnOff, LorvevelDeviceListener cb) {
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Stored as a boxed Byte, matching the cast in doSetShareMode.
        t.put(shareModeOnOffKey, shareModeOnOff);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_SHARE_MODE,
                LorvevelMessageID.SHARE_MODE_STATE, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void getTouchStatus(LorvevelDeviceListener cb) {
        
        PendingCommand cb1
                = new PendingCommand(FlowCommand.GET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setTouchStatus(int status, LorvevelDeviceListener cb) {
        
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Only 0 and 1 lead to a stage at dispatch.
        t.put(touchStatusKey, status);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setAdvancedPassthroughStatus(int status, LorvevelDeviceListener cb) {
        HashMap<String, Object> t = new HashMap<String, Object>();
        // Only 0 and 1 lead to a stage at dispatch.
        t.put(advancedPassthroughStatusKey, status);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setDeviceName(String name, LorvevelDeviceListener cb) {
        HashMap<String, Object> t = new HashMap<String, Object>();
        // The name is also echoed back by OnRespSuccess as the result content.
        t.put(deviceNameKey, name);
        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_DEVICE_NAME,
                LorvevelMessageID.DEVICE_NAME, t, cb);
        flowManager.addFlow(cb1);
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings ancSetting,
            boolean needSaveIntoNvram, LorvevelDeviceListener cb) {
        logger4.d(tag, "function = setAncSetting-begin");

        HashMap<String, Object> t = new HashMap<String, Object>();
        // getFilter supplies the UI_ANC_FILTER ordinal that applyAncFilter indexes with, so it
        // must be in range.
        t.put(ancPassthruFilterKey, ancSetting.getFilter());
        t.put(ancPassthruGainKey, ancSetting.getGain());
        t.put(ancSaveOrNotKey, needSaveIntoNvram);
        t.put(ancFilterModeKey, ancSetting.getAncMode());
        // A sync mode of -1 is sent as 255 by doSetAncSettings.
        t.put(ancSyncModeKey, ancSetting.getSyncMode());

        PendingCommand cb1
                = new PendingCommand(FlowCommand.SET_ANC_SETTINGS,
                LorvevelMessageID.ANC_STATUS, t, cb);

        flowManager.addFlow(cb1);
        logger4.d(tag, "function = setAncSetting-end");
    }

    @Override
    public void resumeDsp(boolean result, LorvevelDeviceListener cb) {
        // Like the other "Not Support" methods, the listener is never called.
        logger4.e(tag, "Not Support");
    }    
    
    @Override
    public void suspendDsp(boolean result, LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }
    
    @Override
    public final void setPureAncGain(double gain, LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void setPairingModeState(int timeout, LorvevelDeviceListener cb) {
        logger4.e(tag, "error = Not Support");
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener cb) {
        logger4.e(tag, "error = Not Support");
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener cb) {
        logger4.e(tag, "error = Not Support");
    }

    @Override
    public final void setDeviceLink(byte[] address, int linkType, LorvevelDeviceListener cb) {
        logger4.e(tag, "error = Not Support");
    }

    @Override
    public final void getSealingStatusWithMusic(String musicPath, LorvevelDeviceListener cb) {
        logger4.e(tag, "error = Not Support");
    }

    @Override
    public final void scanLeAudioBroadcastSource(int scanTimeSeconds,
            LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource bisSource,
            LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup,
            LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void stopLeAudioBis(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void resetLeAudioBis(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] key, LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener cb) {
        logger4.e(tag, "Not Support");
    }
    

    // The same events as they reach this control from the ANC manager's listener.
    @Override
    public final void onAdaptiveEqValue(byte type, short value) {
        // The type byte is passed as the filter and the value as the gain, so the same ear-canal
        // versus ANC-cache branching of onAncStatus applies.
        onAncStatus(type, value);
    }

    @Override
    public final void onByteEvent(byte status) {
        // Passes the byte to onAncTurnOn, so during an ear-canal set this event ends the flow, and
        // in other unhandled flows it only sets pendingState.
        onAncTurnOn(status);
    }
}
