/*
 * Drives one connected device, the agent, and its partner earbud when one is present. Each
 * supported request method packs its arguments into a PendingCommand and hands it to the
 * SdkManager. When the manager passes the command back through dispatch, the matching do method
 * either queues MMI stages on the MmiManager or answers at once from cached state. Device replies
 * come back through the MmiListener callbacks, which read flowManager.runningFlow, update shared
 * state (partnerExisting, agentIsRight, ancSettings, the find-my-buds values and the StatusRecord
 * gesture lists) and end the flow with dispatchResult, cancelFlow or failFlow; dispatchResult then
 * calls flowManager.runNextFlow. Unsolicited device notifications go through dispatchGlobalResult
 * as push messages and end no flow, and the unsupported API methods only log an error.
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

import host.Connection;
import app.registry.StatusRecord;
import app.listener.MmiListener;
import app.listener.MmiManager;
import app.mmi.DeviceNameCommand;
import app.mmi.FindMeCommand;
import app.mmi.RelayDeviceNameCommand;
import app.mmi.WriteFullKeyStage;
import gesture.GestureInfo;
import app.role.Role;
import util.ByteUtils;
import link.BleLink;
import link.SppLink;
import link.Transport;

public class AB155xDeviceControl extends SdkBaseControl implements LorvevelDeviceControl, MmiListener {

    /**
     * Used as the log tag, and as the name under which the constructor passes this object to the
     * MmiManager.
     */
    public String tag = AB155xDeviceControl.class.getSimpleName();
    public LorvevelLogger logger2 = LorvevelLogger.getInstance();
    /**
     * Keys of the params map: each request method fills it and the matching do method reads it
     * back with a cast. The stored type must fit that cast. For example, keyDeviceChannel must
     * hold an Integer, keyAncPassthruGain a Double and keyRespCustomType a Byte, or the cast
     * throws ClassCastException when the flow runs.
     */
    public final String keyDeviceName = "DEVICE_NAME";
    public final String keyDeviceChannel = "DEVICE_CHANNEL";
    public final String keyBehavior = "BEHAVIOR";
    public final String keyMultiAi = "MULTIAI";
    public final String keyGesture = "GESTURE";
    public final String keyGestureList = "GESTURELIST";
    public final String keyResetGesture = "RESET_GESTURE";
    public final String keyAncPassthruFilter = "ANC_PASSTHRU_FILTER";
    public final String keyAncPassthruGain = "ANC_PASSTHRU_GAIN";
    public final String keyAncSaveOrNot = "ANC_SAVE_OR_NOT";
    public final String keyAncFilterMode = "ANC_FILTER_MODE";
    public final String keyAncSyncMode = "ANC_SYNC_MODE";
    public final String keyAutoPauseOnOff = "AUTO_PAUSE_ONOFF";
    public final String keyAutoPowerOffInterval = "AUTO_POWER_OFF_INTERVAL";
    public final String keySmartSwitchStatus = "SMART_SWITCH_STATUS";
    public final String keySendCustomCmd = "SEND_CUSTOM_CMD";
    public final String keyRespCustomType = "RESP_CUSTOM_TYPE";
    public final String keyShareModeOnOff = "SHARE_MODE_ONOFF";
    /**
     * ANC state shared by the ANC requests and callbacks. Device callbacks fill in the hardware
     * filter index, both gains and the raw NV record, and applyAncFilter overwrites them from a
     * request. Most LorvevelAncStatusMsg results built here return this same object.
     */
    public LorvevelAncSettings ancSettings = new LorvevelAncSettings();
    /**
     * Last state byte from onAncTurnOn or onAncState, stored even when no flow is running.
     */
    public volatile byte lastStatus;
    /**
     * Channel and behavior from the last find-my-buds request that succeeded, kept in the
     * request's own encoding. doGetFindMyBuds answers from these without asking the device, and
     * both read 0 until a set succeeds.
     */
    public volatile int deviceChannel = 0;
    public volatile int behavior = 0;
    /**
     * Written by onAgentIsRight. It decides which gesture-ID parity belongs to the agent, and
     * whether the first or the second sealing value is the right earbud's.
     */
    public volatile boolean agentIsRight = false;
    /**
     * Set by onPartnerIsExisting and by TWS_STATUS pushes, and mirrored into
     * flowManager.isPartnerExisting. dispatch copies it into each flow's completed flag when the
     * flow starts, so the battery flow works from that snapshot rather than from this live value.
     */
    public volatile boolean partnerExisting = false;
    /**
     * Cleared when a multi-AI set is queued, and set when the partner reports a successful NV
     * reload. While a partner exists, the agent's reply only succeeds once this is true.
     */
    public volatile boolean multiAiSynced = false;
    /**
     * Index requested by the running multi-AI set, echoed back when the set succeeds.
     */
    public volatile int aiIndex = 0;
    /**
     * The agent's value from the last multi-AI read, compared with the partner's value in
     * onGetVaIndex.
     */
    public volatile int agentAiIndex = 0;
    public SdkManager flowManager;
    public DeviceConnector deviceSession;
    /**
     * SPP or BLE link, picked in the constructor from the agent's preferred protocol.
     */
    public Transport deviceLink;
    public MmiManager mmiManager;
    public LorvevelDevice agentDevice;
    /**
     * Record for the partner earbud, created here and filled in from replies whose role is not the
     * agent's.
     */
    public LorvevelDevice partnerDevice;
    public Connection deviceRecord;
    public String targetAddress;

    /**
     * Takes the agent device and its connection record from the session, builds the link and the
     * MmiManager on the agent's target address, and starts the partner record with the agent's
     * preferred protocol.
     */
    public AB155xDeviceControl(SdkManager sdkManager, DeviceConnector deviceSession) {
        this.flowManager = sdkManager;
        this.deviceSession = deviceSession;
        this.agentDevice = deviceSession.getDevice();
        this.targetAddress = agentDevice.getTargetAddr();
        this.deviceRecord = deviceSession.getConnectionFactory().getConnection(targetAddress);
        this.partnerDevice = new LorvevelDevice();
        this.partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());
        // BLE and LEA both use a BleLink, which also gets the agent's related MAC. Any other
        // protocol gets an SppLink on the same address.
        if (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            deviceLink = new BleLink(agentDevice.getTargetAddr());
            ((BleLink)deviceLink).setRelatedMac(agentDevice.getRelatedDeviceMAC());
        } else {
            deviceLink = new SppLink(agentDevice.getTargetAddr());
        }
        // The MmiManager shares the address, the connection record and the link. This object is
        // passed to forwardListenerResult before setEnabled(true) is called.
        this.mmiManager = new MmiManager(targetAddress, deviceRecord, deviceLink);
        this.mmiManager.forwardListenerResult(tag, this);
        this.mmiManager.setEnabled(true);
    }

    public final LorvevelDevice getAgentDevice() {
        return agentDevice;
    }

    @Override
    public final MmiManager getLorvevelMmiMgr() {
        return mmiManager;
    }

    /**
     * For earbuds the rename needs the partner, so without one the flow is cancelled at once.
     * Otherwise the name goes out with partnerExisting. OnRespSuccess then ends the flow on
     * DeviceNameCommand when there is no partner, and on RelayDeviceNameCommand when there is one.
     */
    public final void doSetDeviceName(PendingCommand flowObj) {
        logger2.d(tag, "function = setDeviceName-begin");
        // cancelFlow goes through dispatchResult, so the listener is told and the next flow is
        // started before the end log line below.
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            cancelFlow(flowObj,"Partner is not found.");
            logger2.d(tag, "error = " + "setDeviceName: " + "Partner is not found.");
        } else {
            String deviceName = (String) flowObj.getParams().get(keyDeviceName);
            mmiManager.setClassicDeviceName(deviceName, partnerExisting);
        }

        logger2.d(tag, "function = setDeviceName-end");
    }

    /**
     * Queues the info stages for the agent, then for the partner when one exists, and sets the
     * roles locally rather than reading them from the device. The flow ends in onFwInfo: with a
     * partner, on the partner's reply; without one, on the agent's.
     */
    public final void doGetDeviceInfo(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetDeviceInfo-begin");

        mmiManager.queueEndStage();

        mmiManager.queueRoleStages(Role.AGENT);
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        mmiManager.queueRoleIdStage(Role.AGENT);
        mmiManager.queueRoleStagesAlt(Role.AGENT);
        // With a partner, the agent becomes TWS_MASTER and the partner TWS_SLAVE. A lone agent
        // becomes MASTER. Only the agent is marked connectable.
        if (partnerExisting) {
            mmiManager.queueRoleStages(Role.PARTNER);
            mmiManager.queueRoleIdStage(Role.PARTNER);
            mmiManager.queueRoleStagesAlt(Role.PARTNER);

            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            // The partner record gets the agent's target address as its MAC.
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }

        logger2.d(tag, "function = doGetDeviceInfo-end");
    }

    /**
     * Any role byte other than the agent's id is treated as the partner. The MID is set to the
     * same value as the PID. For example, with a partner the agent's reply only stores its ids and
     * returns, and the partner's reply then sends both devices. Without a partner, the agent's
     * reply sends the agent alone.
     */
    @Override
    public final void onFwInfo(byte role, String vid, String pid) {
        logger2.d(tag, "function = notifyFwInfo: role: " + role);
        LorvevelBaseMsg msg;
        if (role == Role.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            agentDevice.setDeviceMid(pid);

            // Waits for the partner's reply, which carries both devices.
            if (partnerExisting) {
                return;
            }

            LinkedList<LorvevelDevice> devices = new LinkedList<>();
            devices.add(agentDevice);
            msg = new LorvevelDeviceInfoMsg(devices);
        } else {
            partnerDevice.setDeviceVid(vid);
            partnerDevice.setDevicePid(pid);
            partnerDevice.setDeviceMid(pid);

            LinkedList<LorvevelDevice> devices = new LinkedList<>();
            devices.add(agentDevice);
            devices.add(partnerDevice);
            msg = new LorvevelDeviceInfoMsg(devices);
        }

        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * The flag and its copy in the manager are updated even when no flow is running. Only a
     * GET_TWS_CONNECT_STATUS flow is ended here, with the boolean as content.
     */
    @Override
    public final void onPartnerIsExisting(boolean existing) {
        logger2.d(tag, "function = notifyPartnerIsExisting");
        partnerExisting = existing;
        flowManager.isPartnerExisting = partnerExisting;

        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        if (flowObj != null && flowObj.getCallback() == SdkManager.FlowCommand.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(partnerExisting);

            dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Matches the finished stage by its class's simple name. FindMe, the device-name stage that
     * fits partnerExisting, and the NV write during an ANC set each end the flow with a message
     * built here. Any other stage name returns without reporting.
     */
    @Override
    public final void OnRespSuccess(String stageName) {
        if (flowManager.runningFlow == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;
        if (stageName.equals(FindMeCommand.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
            PendingCommand flowObj = flowManager.runningFlow;
            if (flowObj != null) {
                // The request values are stored only on success, so a failed set leaves the
                // previous ones for getFindMyBuds. The stored values are the request's own channel
                // and behavior, not the device values doSetFindMyBuds mapped them to.
                deviceChannel = (int) flowObj.getParams().get(keyDeviceChannel);
                behavior = (int) flowManager.runningFlow.getParams().get(keyBehavior);
                myBudsInfo.setTargetDeviceChannel(deviceChannel);
                myBudsInfo.setBehavior(behavior);
            }
            msg = new LorvevelMyBudsMsg(myBudsInfo);
        } else if (!partnerExisting && stageName.equals(DeviceNameCommand.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - SetClassicDeviceName");
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            PendingCommand flowObj = flowManager.runningFlow;
            if (flowObj != null) {
                msg.setMsgContent((String) flowObj.getParams().get(keyDeviceName));
            }
        } else if (partnerExisting && stageName.equals(RelayDeviceNameCommand.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - SetClassicDeviceNameRelay");
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            PendingCommand flowObj = flowManager.runningFlow;
            if (flowObj != null) {
                msg.setMsgContent((String) flowObj.getParams().get(keyDeviceName));
            }
        } else if (stageName.equals(WriteFullKeyStage.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - MmiStage_WriteNV");
            // An NV write that succeeds during any other flow is ignored here. For a saving ANC
            // set, this is the step that reports the cached settings.
            if (flowManager.runningFlow.getCallback() != SdkManager.FlowCommand.SET_ANC_SETTINGS) {
                return;
            }

            LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            ancSettingsList.add(ancSettings);
            msg = new LorvevelAncStatusMsg(ancSettingsList);
        } else {
            return;
        }

        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Ignored by this control.
     */
    @Override
    public void onRhoDone(boolean vid, int pid) {
    }


    /**
     * The NV record is cached only while some flow is running. It is cached even outside an ANC
     * set, so buildAncData works from the latest record received. buildAncData reads its first
     * byte, so the buffer needs at least one byte.
     */
    @Override
    public final void onAncData(byte[] buffer) {
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        ancSettings.setAncData(buffer);
        if (flowObj.getCallback() == SdkManager.FlowCommand.SET_ANC_SETTINGS) {
            saveAncSettings();
        }
    }

    /**
     * Only checks for a running flow; the result itself is not used.
     */
    @Override
    public final void onRoleResult(byte role, boolean enabled) {
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Only logs. Gesture set and reset flows end in onReloadNv instead.
     */
    @Override
    public final void onSetKeyMap(byte vid, boolean pid) {
        logger2.d(tag, "function = notifySetKeyMap");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Ends two kinds of flow: gesture set or reset, and multi-AI set. A reload reported during any
     * other flow is ignored.
     */
    @Override
    public final void onReloadNv(byte role, boolean enabled) {
        logger2.d(tag, "function = notifyReloadNv");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;
        if(flowObj != null && (flowObj.getCallback() == SdkManager.FlowCommand.SET_GESTURE_STATUS ||
                flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.RESET_GESTURE_STATUS)) {
            logger2.d(tag, "function = notifyReloadNv: SetGestureInfo status: " + enabled + "; role: " + ByteUtils.byteToString(role));

            // Only the last expected response (agent alone, or partner when both exist) completes the flow
            boolean isDesignatedDelivery = ((role == Role.AGENT.getId()) ? !partnerExisting : (role == Role.PARTNER.getId()));
            if (!isDesignatedDelivery) {
                return;
            }

            // Only the designated reply is checked, so a failed agent reload is not looked at when
            // a partner exists.
            if (!enabled) {
                String result = "SetGestureInfo has wrong status =" + enabled;
                logger2.d(tag, "error = notifySetGestureInfo: " + result);
                failFlow(flowManager.runningFlow, result);
                return;
            }

            // After a successful write, the combined list becomes the current list. The next set
            // or reset merges against what was written, and the message echoes that list.
            StatusRecord.setPending(StatusRecord.getCompleted());
            msg = new LorvevelGestureMsg(toGestureSettings(StatusRecord.getCompleted()));
        } else if(flowObj != null && flowObj.getCallback() == SdkManager.FlowCommand.SET_MULTI_AI_STATUS) {
            // The partner's success only marks the sync and waits for the agent. For example, with
            // a partner, partner(true) then agent(true) succeeds with aiIndex, while agent(true)
            // arriving first fails because multiAiSynced is still false.
            if ((role == Role.PARTNER.getId() && enabled)) {
                multiAiSynced = true;
                return;
            } else if ((role != Role.AGENT.getId() || !enabled) || (partnerExisting && !multiAiSynced)) {
                logger2.d(tag, "error = " + "notifyReloadNv: " + "Set AI setting then reload Nv failed.");
                failFlow(flowManager.runningFlow, "Set AI setting then reload Nv failed.");
                return;
            }

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
            msg.setMsgContent(aiIndex);
        } else {
            return;
        }
        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * getCompleted holds the partnerExisting value copied in dispatch, so the partner is asked
     * only if it existed when this flow started.
     */
    public final void doGetBatteryInfo(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetBatteryInfo-begin");

        mmiManager.queueModeStage(Role.AGENT.getId());
        if (flowObj.getCompleted()) {
            mmiManager.queueModeStage(Role.PARTNER.getId());
        }

        logger2.d(tag, "function = doGetBatteryInfo-end");
    }

    /**
     * The designated reply is the agent's when the flow started without a partner, and otherwise
     * the partner's. For example, with a partner, agent 80 is stored and partner 70 then sends
     * master 80, slave 70. Without one, agent 80 sends master 80, slave -1.
     */
    @Override
    public final void onBattery(byte role, byte value) {
        logger2.d(tag, "function = OnBattery: role: " + role + "; level: " + value);

        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        boolean isDesignatedDelivery = ((role == Role.AGENT.getId()) ? !flowObj.getCompleted() : (role == Role.PARTNER.getId()));
        if (role == Role.AGENT.getId()) {
            agentDevice.setBatteryInfo(value);
            if (isDesignatedDelivery) {
                // A lone agent's reply resets the partner level to -1, so a level from an earlier
                // partner is not reported.
                partnerDevice.setBatteryInfo((byte) -1);
            }
        } else {
            partnerDevice.setBatteryInfo(value);
        }

        // Levels are stored during any flow, but only a GET_BATTERY_INFO flow is ended here.
        if (isDesignatedDelivery && flowManager.runningFlow.getCallback() == SdkManager.FlowCommand.GET_BATTERY_INFO) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
            batteryInfo.setSlaveLevel(partnerDevice.getBatteryInfo());

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);

            dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * For earbuds the set needs the partner. The reloads that follow are judged in onReloadNv
     * against aiIndex and multiAiSynced.
     */
    public final void doSetMultiAiStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doSetMultiAiStatus-begin");
        // Stored before the partner check, so a cancelled request still replaces aiIndex.
        aiIndex = (int) flowObj.getParams().get(keyMultiAi);
        logger2.d(tag, "variable = " + "Ai index: " + aiIndex);
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            cancelFlow(flowObj,"Partner is not found.");
            logger2.d(tag, "error = " + "doSetMultiAiStatus: " + "Partner is not found.");
        } else {
            // Cleared before queueing, so a partner acknowledgement from an earlier set cannot
            // count for this one.
            multiAiSynced = false;
            mmiManager.queueByteStages((byte) aiIndex, partnerExisting);
        }
        logger2.d(tag, "function = doSetMultiAiStatus-end");
    }

    /**
     * Does not look at which flow is running. For example, with agent 2 and partner 2 the result
     * is MULTI_AI_STATUS 2, while agent 2 and partner 1 fails. Without a partner, the agent's
     * value is reported directly.
     */
    @Override
    public final void onGetVaIndex(byte role, boolean enabled, byte dataLen) {
        logger2.d(tag, "function = notifyGetVaIndex");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        // An agent without the setting fails only when it is alone. With a partner present the
        // agent's value is still stored, and the partner's reply decides the result.
        if (role == Role.AGENT.getId()) {
            if (!enabled) {
                logger2.d(tag, "error = " + "notifyGetVaIndex: " + "Agent doesn't exist AI setting.");
                if (!partnerExisting) {
                    failFlow(flowManager.runningFlow, "Agent doesn't exist AI setting.");
                    return;
                }
            }

            if (!partnerExisting) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) dataLen);

                dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            // The byte is widened to int here and in the comparison below in the same way, so
            // equal bytes compare equal. The partner's reply is compared with whatever this holds,
            // so the agent's reply has to arrive first.
            agentAiIndex = dataLen;
        } else if (role == Role.PARTNER.getId()) {
            if (!enabled) {
                logger2.d(tag, "error = " + "notifyGetVaIndex: " + "Partner doesn't exist AI setting.");
                failFlow(flowManager.runningFlow, "Partner doesn't exist AI setting.");
                return;
            }

            if (dataLen == agentAiIndex) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) dataLen);

                dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                logger2.d(tag, "error = " + "notifyGetVaIndex: " + "Agent and Partner have the different AI setting.");
                failFlow(flowManager.runningFlow, "Agent and Partner have the different AI setting.");
            }
        }
    }

    /**
     * Only checks for a running flow. The multi-AI set ends in onReloadNv.
     */
    @Override
    public final void onSetVaIndex(byte role, boolean enabled) {
        logger2.d(tag, "function = notifySetVaIndex");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Writes the requested mode and save flag into the cache, lets applyAncFilter turn the UI
     * filter into a hardware index, and queues stages according to that index. The flow ends in
     * onAncTurnOff for the off path, in onSetAncPassThruGain when not saving, and on the NV
     * write's success when saving.
     */
    public final void doSetAncSettings(PendingCommand flowObj) {
        logger2.d(tag, "function = doSetAncSettings-begin");

        // Each value is unboxed from the params map, so each key set by setAncSetting must hold
        // the matching boxed type.
        int ancPassthruFilter = (int) flowObj.getParams().get(keyAncPassthruFilter);
        double ancPassthruGain = (double) flowObj.getParams().get(keyAncPassthruGain);
        boolean ancSaveOrNot = (boolean) flowObj.getParams().get(keyAncSaveOrNot);
        int ancFilterMode = (int) flowObj.getParams().get(keyAncFilterMode);
        int ancSyncMode = (int) flowObj.getParams().get(keyAncSyncMode);

        ancSettings.setSaveOrNot(ancSaveOrNot);
        ancSettings.setAncMode(ancFilterMode);

        int filterIndex = applyAncFilter(ancPassthruFilter, ancPassthruGain);

        // Narrowed to a byte; a sync mode of -1 becomes 0xFF.
        byte syncIndex = ((ancSyncMode == -1) ? (byte) (ancSyncMode) : (byte) ancSyncMode);
        // Index 0 means the request named none of the ANC or pass-through filters. Only the sync
        // stage is sent, and onAncTurnOff, which reports only when the requested filter is 0, ends
        // the flow.
        if (filterIndex == 0) {
            mmiManager.queueByteStage(syncIndex);
            return;
        }
        // When saving, the NV read is queued ahead of the filter and gain stages.
        if (ancSaveOrNot) {
            readAncNv();
        }

        mmiManager.queueTripleByteStage((byte) filterIndex, (byte) ancFilterMode, syncIndex);
        // The gain goes out in hundredths, and the cast drops any fraction; 1.5 becomes 150.
        mmiManager.queueChannelStage((short) (ancPassthruGain * 100), syncIndex, false);
        // The NV write is queued last, so it follows the filter and gain stages. Its success is
        // what ends a saving flow.
        // onAncData queues it once the NV read has brought the record whose first byte it keeps.

        logger2.d(tag, "function = doSetAncSettings-end");
    }

    /**
     * Maps a UI filter ordinal to the hardware index, 1 to 4 for ANC1 to ANC4 and 5 to 7 for
     * PassThrough1 to PassThrough3. Only the gain of the chosen family is replaced, and the other
     * cached gain is kept. For example, PassThrough2 with 0.8 gives index 6 and a pass-through
     * gain of 0.8, with the ANC gain unchanged. getAncFilterIndex is the reverse mapping.
     */
    public final int applyAncFilter(int ancPassthruFilter, double ancPassthruGain) {
        double ancGain = ancSettings.getAncGain();
        double passthruGain = ancSettings.getPassthruGain();
        int ancIndex = 0;
        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException. A constant not
        // handled below leaves index 0 and both gains as cached.
        switch (UI_ANC_FILTER.values()[ancPassthruFilter]) {
            case ANC1:
                ancIndex = 1;
                ancGain = ancPassthruGain;
                break;
            case ANC2:
                ancIndex = 2;
                ancGain = ancPassthruGain;
                break;
            case ANC3:
                ancIndex = 3;
                ancGain = ancPassthruGain;
                break;
            case ANC4:
                ancIndex = 4;
                ancGain = ancPassthruGain;
                break;
            case PassThrough1:
                ancIndex = 5;
                passthruGain = ancPassthruGain;
                break;
            case PassThrough2:
                ancIndex = 6;
                passthruGain = ancPassthruGain;
                break;
            case PassThrough3:
                ancIndex = 7;
                passthruGain = ancPassthruGain;
                break;
        }

        // The UI ordinal and the requested gain are stored too, so the cache describes the request
        // in both encodings.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(passthruGain);
        ancSettings.setAncPassthruFilter(ancIndex);
        ancSettings.setGain(ancPassthruGain);
        ancSettings.setFilter(ancPassthruFilter);
        return ancIndex;
    }

    /**
     * Maps the request's channel and behavior to the device encoding and queues one FindMe stage.
     * OnRespSuccess ends the flow and stores the request values.
     */
    public final void doSetFindMyBuds(PendingCommand flowObj) {
        logger2.d(tag, "function = doSetFindMyBuds-begin");

        int findDeviceChannel = (int) flowObj.getParams().get(keyDeviceChannel);
        int findBehavior = (int) flowObj.getParams().get(keyBehavior);

        int targetChannel = 0;
        // Channel mapping: 0 and 3 go to 2, 1 stays 1, 2 goes to 0, and any other value gives 0.
        switch (findDeviceChannel) {
            case 0:
                targetChannel = 2;
                break;
            case 1:
                targetChannel = 1;
                break;
            case 2:
                targetChannel = 0;
                break;
            case 3:
                targetChannel = 2;
                break;
        }

        int i = 0, j = 0;
        // Behavior 1 sets j, 2 sets i, 3 sets both, and any other value leaves both 0. For
        // example, channel 1 with behavior 3 queues (1, 1, 1).
        switch (findBehavior) {
            case 0:
                break;
            case 1:
                j = 1;
                break;
            case 2:
                i = 1;
                break;
            case 3:
                i = 1;
                j = 1;
                break;
        }

        mmiManager.queueTripleStage((byte) i, (byte) j, (byte) targetChannel);

        logger2.d(tag, "function = doSetFindMyBuds-end");
    }

    /**
     * Answers in the same encoding doSetSmartSwitchStatus accepts: 2 when enabled, 1 when not. It
     * ends whatever flow is running.
     */
    @Override
    public final void onGameModeStateChanged(boolean enabled) {
        logger2.d(tag, "function = onGameModeStateChanged");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msg.setMsgContent(enabled ? 2 : 1);

        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Smart-switch value 1 queues false and 2 queues true. Any other value queues no stage.
     */
    public final void doSetSmartSwitchStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doSetSmartSwitchStatus-begin");

        int gameMode = (int) flowObj.getParams().get(keySmartSwitchStatus);

        if (gameMode == 1) {
            mmiManager.queueBoolStage(false);
        } else if (gameMode == 2) {
            mmiManager.queueBoolStage(true);
        }

        logger2.d(tag, "function = doSetSmartSwitchStatus-end");
    }

    /**
     * Reports only for the off path of doSetAncSettings, where the requested filter is 0, and
     * returns the cached settings. It reads the filter key from whichever flow is running, so that
     * flow is expected to carry it.
     */
    @Override
    public final void onAncTurnOff(byte state) {
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        int ancPassthruFilter = (int) flowObj.getParams().get(keyAncPassthruFilter);
        if (ancPassthruFilter != 0) {
            return;
        }

        LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
        ancSettingsList.add(ancSettings);

        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettingsList);
        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Queues one stage; onAutoPlayPauseStatus reports the answer.
     */
    public final void doGetAutoPlayPauseStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetAutoPlayPauseStatus-begin");
        mmiManager.queueCleanupStage();
        logger2.d(tag, "function = doGetAutoPlayPauseStatus-end");
    }

    /**
     * Reports without checking for a running flow. If none is running, dispatchResult reaches no
     * listener but still calls runNextFlow.
     */
    @Override
    public final void onAutoPlayPauseStatus(byte state) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);

        LorvevelStatusCode code = LorvevelStatusCode.STATUS_SUCCESS;
        // 0xFF means the read failed: the result is STATUS_FAIL with no content. Any other value
        // reports true when non-zero.
        if (state == (byte) 0xFF) {
            code = LorvevelStatusCode.STATUS_FAIL;
        } else {
            msg.setMsgContent(state != 0);
        }
        dispatchResult(code, msg);
    }

    public final void doSetAutoPlayPauseStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doSetAutoPlayPauseStatus-begin");

        boolean enabled = (boolean) flowObj.getParams().get(keyAutoPauseOnOff);
        mmiManager.queueFlagStage(enabled);
        logger2.d(tag, "function = doSetAutoPlayPauseStatus-end");
    }

    /**
     * The device sends the pass-through gain in hundredths; 150 becomes 1.5. The UI filter and its
     * gain are then worked out from the hardware index cached by onAncStatus or onPairInt, and the
     * whole cache is reported.
     */
    @Override
    public final void onGetPassThruGain(short gain) {
        logger2.d(tag, "function = notifyGetPassThruGain");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        ancSettings.setPassthruGain(gain / 100d);

        int filterIndex = getAncFilterIndex();
        double filterGain = ancSettings.queryGain(filterIndex);
        ancSettings.setFilter(filterIndex);
        ancSettings.setGain(filterGain);

        LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
        ancSettingsList.add(ancSettings);

        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettingsList);
        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Ends the flow only when not saving. A saving set waits for the NV write, which OnRespSuccess
     * reports.
     */
    @Override
    public final void onSetAncPassThruGain(short gain) {
        logger2.d(tag, "function = notifySetAncPassThruGain");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            ancSettingsList.add(ancSettings);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettingsList);
            dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Reports the gain as the device sent it, in hundredths, without converting it to a double.
     */
    @Override
    public void onSetAncPassThruPureGainOnly(short gain) {
        logger2.d(tag, "function = notifySetAncPassThruPureGainOnly");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        msg.setMsgContent(gain);

        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Reverse of applyAncFilter: hardware index 0 to 7 becomes the matching UI_ANC_FILTER ordinal.
     * For example, 6 gives PassThrough2.ordinal(). Any other value gives 0.
     */
    public final int getAncFilterIndex() {
        int ancIndex = 0;
        int ancPassthruFilter = ancSettings.getAncPassthruFilter();
        switch(ancPassthruFilter) {
            case 0:
                ancIndex = UI_ANC_FILTER.OFF.ordinal();
                break;
            case 1:
                ancIndex = UI_ANC_FILTER.ANC1.ordinal();
                break;
            case 2:
                ancIndex = UI_ANC_FILTER.ANC2.ordinal();
                break;
            case 3:
                ancIndex = UI_ANC_FILTER.ANC3.ordinal();
                break;
            case 4:
                ancIndex = UI_ANC_FILTER.ANC4.ordinal();
                break;
            case 5:
                ancIndex = UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case 6:
                ancIndex = UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case 7:
                ancIndex = UI_ANC_FILTER.PassThrough3.ordinal();
                break;
            default:
                break;
        }
        return ancIndex;
    }

    /**
     * Queues two stages. onAncStatus caches the index and ANC gain without reporting, and
     * onGetPassThruGain is the callback that reports the full cached settings.
     */
    public final void doGetAncSettings(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetAncSettings-begin");

        mmiManager.queueStartStage();
        mmiManager.queueSimpleStage();

        logger2.d(tag, "function = doGetAncSettings-end");
    }

    /**
     * Same earbuds guard as the set. The replies are judged in onGetVaIndex.
     */
    public final void doGetMultiAiStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetMultiAiStatus-begin");

        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            cancelFlow(flowObj,"Partner is not found.");
            logger2.d(tag, "error = " + "doGetMultiAiStatus: " + "Partner is not found.");
        } else {
            mmiManager.queueAltFlaggedStages(true, partnerExisting);
        }

        logger2.d(tag, "function = doGetMultiAiStatus-end");
    }

    /**
     * Answers at once from the values the last successful set stored; the device is not asked.
     */
    public final void doGetFindMyBuds(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetFindMyBuds-begin");

        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(deviceChannel);
        myBudsInfo.setBehavior(behavior);

        LorvevelBaseMsg msg = new LorvevelMyBudsMsg(myBudsInfo);
        msg.setMsgContent(myBudsInfo);

        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        logger2.d(tag, "function = doGetFindMyBuds-end");
    }

    /**
     * Empties the pending gesture list before the read is queued. onGetKeyMap then answers from
     * that list.
     */
    public final void doGetGestureStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetGestureStatus-begin");

        StatusRecord.clearPending();

        logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiManager.queueFlaggedStages(true, partnerExisting);

        logger2.d(tag, "function = doGetGestureStatus-end");
    }

    /**
     * 0xFF clears the combined list, so nothing is kept. Any other ID removes one parity from the
     * current list. The write's result is judged in onReloadNv, which then makes the combined list
     * current.
     */
    public final void doResetGestureStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doResetGestureStatus-begin");

        int resetGestureID = (int) flowObj.getParams().get(keyResetGesture);
        if (resetGestureID == 0xFF) {
            StatusRecord.clearCompleted();
        } else {
            logger2.d(tag, "variable = mIsAgentRight: " + agentIsRight);
            // Without a partner, resetting the parity that isGestureSideValid assigns to the
            // partner is cancelled: 0xFD when the agent is right, 0xFE when it is left.
            if ((!partnerExisting && (agentIsRight && resetGestureID == 0xFD)) || (!partnerExisting && (!agentIsRight && resetGestureID == 0xFE))) {
                logger2.d(tag, "error = " + "flowObj: " + "ResetGestureInfo to partner; but partner does not exist.");
                cancelFlow(flowObj,"ResetGestureInfo to partner; but partner does not exist.");
                return;
            }

            // Any ID other than 0xFE, 0xFD included, counts as the right side here.
            boolean isRightSide = (resetGestureID != 0xFE);
            logger2.d(tag, "variable = Reset gesture ID: " + resetGestureID);
            logger2.d(tag, "variable = Got Before: gesture info: " + describeGestures(StatusRecord.getPending()));
            List<GestureInfo> gestureInfoList = new ArrayList<>();
            for (int i = 0; i < StatusRecord.getPending().size(); i++) {
                // Keeps the gestures whose parity differs from the side's. For example, with
                // current {(1,a),(2,b),(3,c)}, 0xFD keeps {(2,b)} and 0xFE keeps {(1,a),(3,c)}.
                if ((StatusRecord.getPending().get(i).getGestureId() % 2) != (isRightSide ? 1 : 0)) {
                    gestureInfoList.add(StatusRecord.getPending().get(i));
                }
            }

            StatusRecord.setCompleted(gestureInfoList);
        }

        logger2.d(tag, "variable = To set after Combined: gesture info: " + describeGestures(StatusRecord.getCompleted()));
        logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiManager.queueFlaggedStatusStages(true, partnerExisting);

        logger2.d(tag, "function = doResetGestureStatus-end");
    }

    /**
     * Builds the list to write from the request, rejects requests this device cannot take, merges
     * in the current gestures the request does not name, and queues the write. onReloadNv ends the
     * flow.
     */
    public final void doSetGestureStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doSetGestureStatus-begin");

        // The list is read back with an unchecked cast. setGestureStatus must put a List of
        // LorvevelGestureSettings under this key.
        List<LorvevelGestureSettings> gestureSettingsList = (List<LorvevelGestureSettings>) flowObj.getParams().get(keyGestureList);

        logger2.d(tag, "variable = From API: gesture info: " + describeGestures(toGestureInfos(gestureSettingsList)));
        logger2.d(tag, "variable = Got Before: gesture info: " + describeGestures(StatusRecord.getPending()));

        // Set before validation, so a cancelled request leaves the combined list changed while the
        // current list stays as it was.
        StatusRecord.setCompleted(toGestureInfos(gestureSettingsList));

        // Without a partner, every requested ID must have the agent's parity. One ID of the other
        // parity cancels the whole request.
        if (!partnerExisting && !isGestureSideValid(StatusRecord.getCompleted())) {
            logger2.d(tag, "error = " + "SetGestureStatus: "+ "SetGestureInfo to partner; but partner does not exist.");
            cancelFlow(flowObj, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }

        // Gesture IDs 0x9 and 0xA, and action IDs 0xD2 and 0xD3, cancel the request with the
        // messages below.
        for (int i = 0; i < StatusRecord.getCompleted().size(); i++) {
            String errorMsg = "";
            if (StatusRecord.getCompleted().get(i).getGestureId() == 0x9 || StatusRecord.getCompleted().get(i).getGestureId() == 0xA) {
                errorMsg = "AB155x doesn't support gesture (DLONG)";
            } else if (StatusRecord.getCompleted().get(i).getActionId() == 0xD2 || StatusRecord.getCompleted().get(i).getActionId() == 0xD3) {
                errorMsg = "AB155x doesn't support gesture action (SHARE_MODE_SWITCH/SHARE_MODE_FOLLOWER_SWITCH)";
            }

            if (errorMsg != "") {
                logger2.d(tag, "error = " + "SetGestureStatus: " + errorMsg);
                cancelFlow(flowObj, errorMsg);
                return;
            }
        }

        // Keep the current gestures that the request does not override
        for (int i = 0; i < StatusRecord.getPending().size(); i++) {
            // For example, with current {(2,x),(4,y)} and request {(2,z)}, the list to write
            // becomes {(2,z),(4,y)}.
            boolean shouldRemove = true;
            for (int j = 0; j < gestureSettingsList.size(); j++) {
                if (gestureSettingsList.get(j).getGestureId() == StatusRecord.getPending().get(i).getGestureId()) {
                    shouldRemove = false;
                    break;
                }
            }
            if (shouldRemove) {
                StatusRecord.addCompleted(StatusRecord.getPending().get(i));
            }
        }

        logger2.d(tag, "state = To set after Combined: gesture info: " + describeGestures(StatusRecord.getCompleted()));
        logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExisting);
        // Queues the write for the agent, and for the partner when one exists.
        mmiManager.queueFlaggedStatusStages(true, partnerExisting);

        logger2.d(tag, "function = doSetGestureStatus-end");
    }

    /**
     * Answers only a GET_GESTURE_STATUS flow, and builds its answers from StatusRecord's pending
     * list. Replies that are not the designated one return without reporting, except for the
     * status failure check.
     */
    @Override
    public final void onGetKeyMap(byte role, boolean status, List<GestureInfo> gestureInfoList) {
        logger2.d(tag, "function = notifyGetKeyMap");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        if (flowObj != null && flowObj.getCallback() == SdkManager.FlowCommand.GET_GESTURE_STATUS) {
            // The designated reply is the agent's when it is alone, and otherwise the partner's.
            boolean isDesignatedDelivery = ((role == Role.AGENT.getId()) ? !partnerExisting : (role == Role.PARTNER.getId()));
            if (isDesignatedDelivery && !status) {
                String result = "GetGestureInfo has wrong status = " + status;
                logger2.d(tag, "error = notifyGetGestureInfo: " + result);
                failFlow(flowManager.runningFlow, result);
                return;
            }

            int gestureID = (int) flowObj.getParams().get(keyGesture);
            List<GestureInfo> returnGestureInfoList = new ArrayList<>();

            // 0xFF returns every current gesture except IDs 0x9 and 0xA.
            if (gestureID == 0xFF) {
                if (isDesignatedDelivery) {
                    for (int i = 0; i < StatusRecord.getPending().size(); i++) {
                        if (StatusRecord.getPending().get(i).getGestureId() != 0x9 && StatusRecord.getPending().get(i).getGestureId() != 0xA) {
                            returnGestureInfoList.add(StatusRecord.getPending().get(i));
                        }
                    }

                    logger2.d(tag, "state = GetGestureInfo: return all gesture info: " + describeGestures(returnGestureInfoList));

                    LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(returnGestureInfoList));
                    dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }

                return;
            } else if (gestureID == 0xFE || gestureID == 0xFD) {
                if (!isDesignatedDelivery) {
                    return;
                }

                boolean isRightSide = (gestureID != 0xFE);
                for (int i = 0; i < StatusRecord.getPending().size(); i++) {
                    if (StatusRecord.getPending().get(i).getGestureId() != 0x9 && StatusRecord.getPending().get(i).getGestureId() != 0xA &&
                            (StatusRecord.getPending().get(i).getGestureId()  % 2) == (isRightSide ? 1 : 0)) {
                        GestureInfo gestureInfo = new GestureInfo();
                        gestureInfo.setGestureId(StatusRecord.getPending().get(i).getGestureId());
                        gestureInfo.setActionId(StatusRecord.getPending().get(i).getActionId());
                        returnGestureInfoList.add(gestureInfo);
                    }
                }

                if (returnGestureInfoList.size() > 0) {
                    logger2.d(tag, "variable = GetGestureInfo: total gesture info: " + describeGestures(StatusRecord.getPending()));
                    logger2.d(tag, "variable = GetGestureInfo: returned gesture info: " + describeGestures(returnGestureInfoList));

                    LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(returnGestureInfoList));
                    dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    return;
                } else {
                    logger2.d(tag, "error = " + "notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
                    failFlow(flowManager.runningFlow, "It can't get corresponding gesture action id.");
                    return;
                }
            }

            if (!isDesignatedDelivery) {
                return;
            }

            // Any other ID returns the first current gesture with that ID. The flow fails when
            // none has it.
            for (GestureInfo gestureInfo : StatusRecord.getPending()) {
                if (gestureInfo.getGestureId() == gestureID) {
                    GestureInfo info = new GestureInfo();
                    info.setGestureId(gestureInfo.getGestureId());
                    info.setActionId(gestureInfo.getActionId());
                    returnGestureInfoList.add(info);

                    logger2.d(tag, "variable = GetGestureInfo: total gesture info: " + describeGestures(StatusRecord.getPending()));
                    logger2.d(tag, "variable = GetGestureInfo: returned gesture info: " + describeGestures(returnGestureInfoList));

                    LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(returnGestureInfoList));
                    dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    return;
                }
            }

            logger2.d(tag, "error = " + "notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
            failFlow(flowManager.runningFlow, "It can't get corresponding gesture action id.");
        }
    }

    /**
     * Packs the cache into the 6-byte record, queues its transfer with partnerExisting and the key
     * value passed, and then calls pollStageQueue.
     */
    public final void saveAncSettings() {
        logger2.d(tag, "function = saveAncSettingToNv");
        byte[] ancData = buildAncData();
        mmiManager.queueDataTransfer(ancData, partnerExisting,0xE18C);
        mmiManager.pollStageQueue();
    }

    /**
     * Queues the NV read whose record arrives in onAncData.
     */
    public final void readAncNv() {
        logger2.d(tag, "function = readAncNV");
        mmiManager.queueStopStage();
    }

    /**
     * Handles device notifications by opCode. ANC, battery, TWS and touch notifications become
     * push messages through dispatchGlobalResult. Any other opCode is dropped.
     */
    @Override
    public final void onPairInt(int opCode, int value) {
        logger2.d(tag, "function = notifyUpdateDeviceStatus");
        LorvevelBaseMsg msg = null;
        if (opCode == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            // The hardware index is cached, so later ANC reads and writes use it.
            ancSettings.setAncPassthruFilter(value);
            int filterIndex = getAncFilterIndex();
            LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            // This local object shadows the field, so the cached gains below are read through
            // this.ancSettings. The pushed object carries only the UI filter and its gain.
            LorvevelAncSettings ancSettings = new LorvevelAncSettings();
            ancSettings.setFilter(filterIndex);
            // The gain is the cached gain of the filter's family, ANC or pass-through. For off or
            // an unmapped index it stays 0.
            double filterGain = 0d;
            if (filterIndex == UI_ANC_FILTER.ANC1.ordinal() || filterIndex == UI_ANC_FILTER.ANC2.ordinal() ||
                    filterIndex == UI_ANC_FILTER.ANC3.ordinal() || filterIndex == UI_ANC_FILTER.ANC4.ordinal()) {
                filterGain = this.ancSettings.getAncGain();
            } else if (filterIndex == UI_ANC_FILTER.PassThrough1.ordinal() || filterIndex == UI_ANC_FILTER.PassThrough2.ordinal() ||
                    filterIndex == UI_ANC_FILTER.PassThrough3.ordinal()) {
                filterGain = this.ancSettings.getPassthruGain();
            }
            ancSettings.setGain(filterGain);
            ancSettingsList.add(ancSettings);

            msg = new LorvevelAncStatusMsg(ancSettingsList);
        } else if (opCode == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(value);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            dispatchGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        } else if (opCode == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(value);
            batteryInfo.setBoxLevel(-1);

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            dispatchGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        } else if (opCode == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(value);

            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            dispatchGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        } else if (opCode == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(value != 0);
            dispatchGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            // After the push, which also updates partnerExisting in dispatchGlobalResult, a TWS
            // status flow is queued with no listener. Its result still goes to notifyRead in
            // dispatchToListener.
            getTwsConnectStatus(null);
            // Only the value 1 tells the connector that TWS is connected.
            if (value == 0x01) {
                flowManager.getConnector().onTwsConnected();
            }
            return;
        } else if (opCode == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msg.setMsgContent(value);
        } else {
            return;
        }

        dispatchGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Only NOTIFY_UNKNOWN is forwarded, as raw bytes. The object must be a byte[], or the cast
     * throws ClassCastException.
     */
    @Override
    public void onObjectEvent(int opCode, Object object) {
        if (opCode == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            msg.setMsgContent((byte[]) object);

            dispatchGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Stores the version under the role without reporting. Any role other than the agent's goes to
     * the partner record.
     */
    @Override
    public final void onFwVersion(byte role, String version) {
        logger2.d(tag, "function = notifyFwVersion: role: " + role + "; version: " + version);

        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        if (role == Role.AGENT.getId()) {
            agentDevice.setFirmwareVer(version);
        } else {
            partnerDevice.setFirmwareVer(version);
        }
    }

    @Override
    public final void onDeviceName(byte role, boolean enabled, boolean isDefault, String deviceName) {
        logger2.d(tag, "function = notifyDeviceName: role: " + role + "; deviceName: " + deviceName + "; isDefault: " + isDefault);
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        // An empty name is stored only when isDefault is set. Otherwise it leaves the stored name
        // unchanged.
        if (deviceName.length() == 0 && !isDefault) {
            return;
        }

        if (role == Role.AGENT.getId()) {
            agentDevice.setDeviceName(deviceName);
        } else {
            partnerDevice.setDeviceName(deviceName);
        }
    }

    /**
     * The flags are updated whether or not a flow is running.
     */
    @Override
    public final void onAgentIsRight(boolean isRight) {
        logger2.d(tag, "function = notifyAgentIsRight: " + isRight);
        agentIsRight = isRight;
        flowManager.isAgentRight = isRight;

        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        // The channels are set only while a flow is running, and the partner always gets the side
        // opposite the agent's.
        if (isRight) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    /**
     * For earbuds the partner must exist. The answer is the manager's fotaStatus field; the device
     * is not asked.
     */
    public final void doGetRunningOtaInfo(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetRunningOTAInfo-begin");
        if (flowManager.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            cancelFlow(flowObj,"Partner is not found.");
            logger2.d(tag, "error = " + "doGetRunningOTAInfo: " + "Partner is not found.");
        } else {
            LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
            otaInfo.setFotaStatus(flowManager.fotaStatus);

            LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg(otaInfo);

            dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        logger2.d(tag, "function = doGetRunningOTAInfo-end");
    }

    /**
     * Queues two stages; onPartnerIsExisting ends the flow.
     */
    public final void doGetTwsConnectStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetTwsConnectStatus-begin");
        mmiManager.queueEndStage();
        mmiManager.queueRestartStage();
        logger2.d(tag, "function = doGetTwsConnectStatus-end");
    }

    /**
     * The partner check comes first, so a headset without a partner is cancelled with the
     * both-earbuds message, not the headset one.
     */
    public final void doGetSealingStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetSealingStatus-begin");
        if (!partnerExisting) {
            logger2.d(tag, "error = " + "doGetSealingStatus: " + "Please check both of earbuds exist.");
            cancelFlow(flowObj, "Please check both of earbuds exist.");
            return;
        }

        if (flowManager.getDeviceType() == DeviceType.HEADSET) {
            logger2.d(tag, "error = " + "doGetSealingStatus: " + "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            cancelFlow(flowObj, "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            return;
        }

        mmiManager.queueRoleStage(true);

        logger2.d(tag, "function = doGetSealingStatus-end");
    }

    /**
     * Any non-zero status fails the flow, and null data with opCode 0 fails it. Other opCodes, or
     * data that is not 3 bytes starting with 1, end nothing here.
     */
    @Override
    public final void onLeakageDetectionStatus(byte opCode, byte status, byte[] data, Role role) {
        logger2.d(tag, "function = notifyLeakageDetectionStatus");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        if (status != 0) {
            String result = "Status is wrong: " + status;
            logger2.d(tag, "error = notifyLeakageDetectionStatus: " + result);
            failFlow(flowManager.runningFlow, result);
            return;
        }

        if (opCode == 0) {
            if (data != null) {
                if (data.length == 3 && data[0] == 1) {
                    LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();
                    // data[1] is the agent's value and data[2] the partner's, and agentIsRight
                    // puts them on sides. For example, agent right with {1, 5, 7} gives right 5,
                    // left 7.
                    if (agentIsRight) {
                        sealingInfo.setRightSealing((data[1] == 0) ? 0 : data[1]);
                        sealingInfo.setLeftSealing((data[2] == 0) ? 0 : data[2]);
                    } else {
                        sealingInfo.setLeftSealing((data[1] == 0) ? 0 : data[1]);
                        sealingInfo.setRightSealing((data[2] == 0) ? 0 : data[2]);
                    }

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                    msg.setMsgContent(sealingInfo);

                    dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            } else {
                logger2.d(tag, "error = " + "notifyLeakageDetectionStatus: " + "Response data is invalid.");
                failFlow(flowManager.runningFlow, "Response data is invalid.");
            }
        }
    }

    /**
     * Queues one stage; onGameModeState reports the answer.
     */
    public final void doGetSmartSwitchStatus(PendingCommand flowObj) {
        logger2.d(tag, "function = doGetSmartSwitchStatus-begin");
        mmiManager.queueResetStage();
        logger2.d(tag, "function = doGetSmartSwitchStatus-end");
    }

    @Override
    public final void onGameModeState(byte state) {
        logger2.d(tag, "function = notifyGameModeState");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // The device state plus one matches the request encoding: 0 reports 1 and 1 reports 2.
        msg.setMsgContent(state + 1);

        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Stores the state even when no flow is running; nothing is reported.
     */
    @Override
    public final void onAncTurnOn(byte state) {
        lastStatus = state;

        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void onAncState(byte state) {
        lastStatus = state;

        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Sends the caller's bytes as given. The response type must be stored as a Byte for the cast.
     */
    public final void doSendCustomCommand(PendingCommand flowObj) {
        byte[] cmdBytes = (byte[]) flowObj.getParams().get(keySendCustomCmd);
        byte respType = (byte) flowObj.getParams().get(keyRespCustomType);

        mmiManager.sendCustomCommand(cmdBytes, respType);
    }

    /**
     * Echoes the device's raw response bytes to the running flow.
     */
    @Override
    public final void onCustomCmdResp(byte[] buffer) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(buffer);

        dispatchResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Converts entry by entry in order, into a new list.
     */
    public final List<GestureInfo> toGestureInfos(List<LorvevelGestureSettings> gestureSettingsList) {
        List<GestureInfo> gestureInfoList = new ArrayList<>();
        for (int i = 0; i < gestureSettingsList.size(); i++) {
            gestureInfoList.add(new GestureInfo(gestureSettingsList.get(i).getGestureId(),
                    gestureSettingsList.get(i).getActionId()));
        }
        return gestureInfoList;
    }

    /**
     * Reverse of toGestureInfos, in the same order and into a new list.
     */
    public final List<LorvevelGestureSettings> toGestureSettings(List<GestureInfo> gestureInfoList) {
        List<LorvevelGestureSettings> gestureSettingsList = new ArrayList<>();
        for (int i = 0; i < gestureInfoList.size(); i++) {
            gestureSettingsList.add(new LorvevelGestureSettings(gestureInfoList.get(i).getGestureId(),
                    gestureInfoList.get(i).getActionId()));
        }
        return gestureSettingsList;
    }

    /**
     * Log text only. Null or an empty list prints "null"; otherwise it looks like
     * "<GestureID,ActionID> <2,5> ".
     */
    public final String describeGestures(List<GestureInfo> gestureInfoList) {
        String result = "";
        if (gestureInfoList != null && gestureInfoList.size() != 0) {
            result += ("<GestureID,ActionID> ");
            for (GestureInfo gestureInfo : gestureInfoList) {
                result += ("<" + gestureInfo.getGestureId() + "," + gestureInfo.getActionId() + "> ");
            }
        } else {
            result = "null";
        }

        return result;
    }

    // True when every gesture belongs to the agent's side (even IDs if the agent is right, odd otherwise)
    public final boolean isGestureSideValid(List<GestureInfo> gestureInfoList) {
        // An empty list passes on either side.
        if (agentIsRight) {
            boolean result = true;
            for (int i = 0; i < gestureInfoList.size(); i++) {
                if (gestureInfoList.get(i).getGestureId() % 2 == 1) {
                    result = false;
                    break;
                }
            }

            return result;
        } else {
            boolean result = true;
            for (int i = 0; i < gestureInfoList.size(); i++) {
                if (gestureInfoList.get(i).getGestureId() % 2 == 0) {
                    result = false;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Layout: byte 0 is the NV record's first byte with bit 0 set or cleared, byte 1 the hardware
     * filter index, bytes 2 and 3 the ANC gain and bytes 4 and 5 the pass-through gain, both in
     * hundredths in the byte order of shortToBytes. For example, filter 6 with gains 1.0 and 0.5
     * gives byte 1 = 6 and gains 100 and 50.
     */
    public final byte[] buildAncData() {
        int ancPassthruFilter = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double passthruGain = ancSettings.getPassthruGain();
        // Comes from onAncData, so the NV read has to have returned before this runs.
        byte[] ancData = ancSettings.getAncData();
        byte[] newAncData = new byte[6];
        // Bit 0 of the first byte marks whether a filter is active
        if (ancPassthruFilter != 0) {
            newAncData[0] = (byte) (ancData[0] | (1 << 0));
        } else {
            newAncData[0] = (byte) (ancData[0] & ~(1 << 0) & 0xFF);
        }
        newAncData[1] = (byte) ancPassthruFilter;

        byte[] gainData = ByteUtils.shortToBytes((short) (ancGain * 100));
        newAncData[2] = gainData[0];
        newAncData[3] = gainData[1];

        gainData = ByteUtils.shortToBytes((short) (passthruGain * 100));
        newAncData[4] = gainData[0];
        newAncData[5] = gainData[1];

        return newAncData;
    }

    /**
     * Like the other supported requests, this only queues a PendingCommand. The work starts when
     * the manager passes the command to dispatch.
     */
    @Override
    public final void getDeviceInfo(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void setDeviceName(String deviceName, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(keyDeviceName, deviceName);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings settings, boolean saveOrNot, LorvevelDeviceListener listener) {
        logger2.d(tag,"function = setAncSetting-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put(keyAncPassthruFilter, settings.getFilter());
        // Stored as returned by getGain, and read back in doSetAncSettings with a cast to double.
        params.put(keyAncPassthruGain, settings.getGain());
        params.put(keyAncSaveOrNot, saveOrNot);
        params.put(keyAncFilterMode, settings.getAncMode());
        params.put(keyAncSyncMode, settings.getSyncMode());

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, listener);
        flowManager.addFlow(flow);

        logger2.d(tag,"function = setAncSetting-end");
    }

    @Override
    public final void getAncSetting(LorvevelDeviceListener listener) {
        logger2.d(tag,"function = getAncSetting-begin");
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        flowManager.addFlow(flow);
        logger2.d(tag,"function = getAncSetting-end");
    }

    /**
     * Unsupported calls like this one only log, and the listener is not called.
     */
    @Override
    public final void setPureAncGain(double gain, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    /**
     * The caller's list goes into the params map as is, and doSetGestureStatus reads it back from
     * there.
     */
    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> settings, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(keyGestureList, settings);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(keyGesture, gestureId);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void resetGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(keyResetGesture, gestureId);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getMultiAIStatus(LorvevelDeviceListener listener) {
        logger2.d(tag,"function = getMultiAIStatus-begin");
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        flowManager.addFlow(flow);
        logger2.d(tag,"function = getMultiAIStatus-end");
    }

    @Override
    public final void setMultiAIStatus(int status, LorvevelDeviceListener listener) {
        logger2.d(tag,"function = setMultiAIStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put(keyMultiAi, status);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, listener);
        flowManager.addFlow(flow);
        logger2.d(tag,"function = setMultiAIStatus-end");
    }

    @Override
    public final void getFindMyBuds(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void setFindMyBuds(int deviceChannel, int behavior, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(keyDeviceChannel, deviceChannel);
        params.put(keyBehavior, behavior);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        logger2.d(tag,"function = getAutoPlayPauseStatus");

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        logger2.d(tag,"function = setAutoPlayPauseStatus: " + "enableOrNot:" + enableOrNot);

        HashMap<String, Object> params = new HashMap<>();
        params.put(keyAutoPauseOnOff, enableOrNot);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getWindInfo(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void setAutoPowerOffStatus(int autoPowerOffTime, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = " + "Not Support");
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(keySendCustomCmd, cmdSettings.getCommand());
        params.put(keyRespCustomType, cmdSettings.getRespType());

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo sidetoneInfo, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void setPairingModeState(int connectionTime, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void getSealingStatusWithMusic(String musicPath, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void setSmartSwitchStatus(int smartSwitchStatus, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(keySmartSwitchStatus, smartSwitchStatus);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, params, listener);
        flowManager.addFlow(flow);
    }

    @Override
    public final void setTouchStatus(int touchStatus, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getTouchStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void setShareMode(byte shareModeEn, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void setDeviceLink(byte[] macAddress, int connectReason, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }
    @Override
    public void setGameChatMixRatio(int stateChatMixRatio, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }
    @Override
    public void getGameMicVolume(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }
    @Override
    public void setGameMicVolume(int micVolume, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }
    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void setAdvancedPassthroughStatus(int eqId, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void setEnvironmentDetectionStatus(int eqId, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public final void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo data, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int status, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getAdaptiveEqInfo(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getFullAdaptiveAncStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void setFullAdaptiveAncStatus(int eqId, LorvevelFullAdaptiveAncInfo data, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int eqId, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int eqId, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int runId, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void scanLeAudioBroadcastSource(int scanTime, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource source, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] broadcastCode, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void stopLeAudioBis(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public final void resetLeAudioBis(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void getNvkeyInfo(boolean leftRole, short nvkeyId, LorvevelDeviceListener listener){
        logger2.e(tag,"Not Support");
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo info, LorvevelDeviceListener listener){
        logger2.e(tag,"Not Support");
    }

    @Override
    public void suspendDsp(boolean support, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void resumeDsp(boolean support, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void setWindDetectionStatus(int suppression, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void onModeChanged(byte suppression) {
    }

    /**
     * Caches the ANC gain, sent in hundredths, and the hardware index without reporting; 250
     * becomes 2.5. Nothing is cached when no flow is running.
     */
    @Override
    public void onAncStatusWithMode(byte mode, short status, byte aSingle) {
        logger2.d(tag, "function = notifyAncStatus(byte status, short gain, byte mode)");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        ancSettings.setAncGain(status / 100d);
        ancSettings.setAncPassthruFilter(mode);
    }

    /**
     * Same caching as onAncStatusWithMode, for replies without the extra byte.
     */
    @Override
    public final void onAncStatus(byte mode, short status) {
        logger2.d(tag, "function = notifyAncStatus");
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        ancSettings.setAncGain(status / 100d);
        ancSettings.setAncPassthruFilter(mode);
    }

    /**
     * Ends the running flow with STATUS_TIMEOUT. The message uses the flow's message ID and names
     * its callback.
     */
    @Override
    public final void onResponseTimeout() {
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        if (flowObj != null) {
            logger2.d(tag, "error = onResponseTimeout: " + flowManager.runningFlow.getCallback());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(flowManager.runningFlow.getMessageId());
            msg.setMsgContent("TIMEOUT: " + flowManager.runningFlow.getCallback());
        }

        dispatchResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
    }

    /**
     * Ends the running flow with STATUS_FAIL and the given reason, under the flow's message ID.
     */
    @Override
    public final void onStopped(String reason) {
        logger2.d(tag, "function = onStopped: " + reason);
        PendingCommand flowObj = flowManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        if (flowObj != null) {
            logger2.d(tag, "onStopped: " + flowManager.runningFlow.getCallback());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(flowManager.runningFlow.getMessageId());
            msg.setMsgContent("FAIL: " + reason);
        }

        dispatchResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    /**
     * Called when the manager starts a flow. It returns false for callbacks this class does not
     * run, and true once the matching do method has been called.
     */
    @Override
    public final boolean dispatch(PendingCommand flowObj) {
        logger2.d(tag,"function = execFlow");
        logger2.d(tag, "execFlow: " + flowObj.getCallback());
        // Snapshot of the partner flag for this flow; doGetBatteryInfo and onBattery rely on it.
        flowObj.setCompleted(partnerExisting);
        logger2.d(tag, "variable = " + new Gson().toJson(flowObj));
        switch (flowObj.getCallback()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(flowObj);
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(flowObj);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(flowObj);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(flowObj);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(flowObj);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(flowObj);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(flowObj);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(flowObj);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(flowObj);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(flowObj);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(flowObj);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flowObj);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flowObj);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOtaInfo(flowObj);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(flowObj);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(flowObj);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(flowObj);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(flowObj);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(flowObj);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(flowObj);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Reports on a new thread, so the listener can run after dispatchResult has already started
     * the next flow. Read-type callbacks go to notifyRead and onRead, change-type callbacks to
     * notifyChanged and onChanged, and any other callback reports nothing. An exception in a
     * listener is logged and does not reach the caller.
     */
    public final void dispatchToListener(PendingCommand flowObj, LorvevelStatusCode status, LorvevelBaseMsg msg) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (flowObj.getCallback()) {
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
                            notifyRead(status, msg);
                            logger2.d(tag, "state = updateOnRead: " + flowObj.getCallback());

                            // A flow queued with a null listener, such as the one onPairInt
                            // starts, is still passed to notifyRead.
                            if(flowObj.getListener() != null) {
                                flowObj.getListener().onRead(status, msg);
                            }
                            break;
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
                            notifyChanged(status, msg);
                            logger2.d(tag, "state = updateOnChanged: " + flowObj.getCallback());

                            if(flowObj.getListener() != null) {
                                flowObj.getListener().onChanged(status, msg);
                            }
                            break;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    logger2.e(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Reports to the running flow and then starts the next one. The lock is tried at once and then
     * waited on for up to 3000 ms. If it cannot be taken, the listener is not told, but
     * runNextFlow is still called.
     */
    public final void dispatchResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger2.d(tag, "function = updateResult");
        logger2.d(tag, "result = " + new Gson().toJson(msg));
        try {
            if (flowManager.lock.tryLock() || flowManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                PendingCommand flowObj = flowManager.runningFlow;
                if (flowObj != null) {
                    dispatchToListener(flowObj, status, msg);
                }
            }
        } catch (Exception e) {
            logger2.e(e);
        } finally {
            // Released only if this thread holds it, which covers both the timeout and the
            // interrupted case.
            if (flowManager.lock.isHeldByCurrentThread()) flowManager.lock.unlock();
        }
        // Runs even when no flow was running, so each reply that reaches here moves the queue on.
        flowManager.runNextFlow();
    }

    /**
     * Sends device pushes to notifyChanged with the push flag set. No flow listener is told and
     * runNextFlow is not called. Message IDs not listed are dropped.
     */
    public final void dispatchGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger2.d(tag, "function = updateGlobalResult");
        switch (msg.getMsgID()) {
            // TWS_STATUS updates the partner flag and then falls through to the shared push path.
            // Its content must be a Boolean.
            case TWS_STATUS:
                partnerExisting = (boolean) msg.getMsgContent();
                flowManager.isPartnerExisting = partnerExisting;
                logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExisting);
            case BATTERY_STATUS:
            case ANC_STATUS:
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
            case UNKNOWN_NOTIFY_FROM_DEVICE:
                logger2.d(tag, "result = " + new Gson().toJson(msg));
                msg.setPush(true);
                notifyChanged(status, msg);
                break;
            default:
                return;
        }
    }

    /**
     * The message ID comes from the given flow, but dispatchResult delivers the message to
     * whatever flow is running at that moment.
     */
    public final void cancelFlow(PendingCommand flowObj, String reason) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMessageId());
        msg.setMsgContent("CANCEL: " + reason);

        dispatchResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    /**
     * Like cancelFlow, with STATUS_FAIL and a "FAIL: " prefix on the reason.
     */
    public final void failFlow(PendingCommand flowObj, String reason) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMessageId());
        msg.setMsgContent("FAIL: " + reason);

        dispatchResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }
}
