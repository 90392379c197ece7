package app.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceRole;
import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import app.mmi.DeviceNameCommand;
import app.mmi.FindMeCommand;
import app.mmi.RelayDeviceNameCommand;
import app.mmi.WriteFullKeyStage;
import lorvevel.data.AncEventData;
import anclib.AncUserTriggerLib;
import lorvevel.data.EnvironmentDetectionData;
import mmi.MmiListener;
import mmi.MmiManager;
import app.role.Role;
import settings.SettingsListener;
import settings.SettingsManager;
import lorvevel.mmi.MmiStageManager;
import stage.StageListener;
import util.ByteUtils;
import java.util.LinkedList;
import java.util.Map;

/**
 * Device control implementation for AB158x devices.
 * Implements LorvevelDeviceControl interface to provide APIs for device operations.
 */
public class LorvevelDeviceControlImpl extends SdkBaseControl
        implements LorvevelDeviceControl, MmiListener, SettingsListener, StageListener, AncListener {
    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public final String deviceKey;
    public final String modeKey;
    public final String statusKey;
    public final String configKey;
    public final String gameMicVolumeKey;
    public final String gameChatMixRatioKey;
    public final String environmentDetectionStatusKey;
    public final String valueKey;
    public final String ancUserTriggerInputPathKey;
    public final String infoKey;

    // Find My Buds state
    public volatile int ancIndex;
    /**
     * Together with ancIndex, this is written only by a successful find-me response and read by
     * doGetFindMyBuds.
     */
    public volatile int ancMode;

    // States
    public volatile boolean leftRole;
    /**
     * This decides the TWS roles set on the device handles and which device-name response gets
     * reported.
     */
    public volatile boolean partnerExists;
    public boolean sidetoneEnabled;
    public boolean ancUserTriggerActive;

    // Adaptive EQ related
    public byte adaptiveEqStatus;
    public int agentAdaptiveEqIndex;
    public int partnerAdaptiveEqIndex;

    public LorvevelAncSettings ancSettings;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

    // Flow Manager
    public FlowManager flowManager;

    // Device handles
    public LorvevelDevice agentDevice;
    public LorvevelDevice device;

    // Controls
    public MmiManager ancControl;
    public SettingsManager ancController;
    public MmiStageManager audioControl;
    public AncManager adaptiveEqControl;

    public final void doSetNvkey(PendingCommand cmd) {
        logger.d(logTag, "doSetNvkey-begin");
        Map<String, Object> mParams = cmd.getParams();
        LorvevelNvkeyInfo mNvkeyRespNvidInfo = (LorvevelNvkeyInfo) mParams.get("KEY_NVKEY_RESP_NVID_INFO");
        // The target is the agent when the entry's left-role flag differs from leftRole, and the
        // partner when they match. For example, if leftRole is true and the entry is not left, the
        // agent is chosen.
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

    public final void doSetPureAncGain(PendingCommand cmd) {
        logger.d(logTag, "function = doSetPureAncGain-begin");
        Map<String, Object> gain = cmd.getParams();
        double value1 = ((double) gain.get("ANC_PASSTHRU_GAIN"));
        int syncMode = (int) gain.get("ANC_SYNC_MODE");
        // A sync mode of -1 passes through as -1. Any other value keeps only its low byte, so 258
        // becomes 2.
        byte pairBidirCtrlMode = -1;

        if (syncMode != -1) {
            pairBidirCtrlMode = (byte) syncMode;
        }

        // The gain is scaled by 100 and truncated toward zero, so 0.756 becomes 75. The double is
        // narrowed through int to short, so only results within the short range keep their value.
        short fakeChannelStageArgs = (short) (value1 * 100);
        ancControl.queueChannelStage(fakeChannelStageArgs, pairBidirCtrlMode, true);

        logger.d(logTag, "function = doSetPureAncGain-end");
    }

    @Override
    public final void notifySidetoneState(byte b) {
        logger.d(logTag, "function = notifySidetoneState");
        // Any nonzero byte counts as enabled.
        sidetoneEnabled = (b != 0);
    }

    public final void doGetAutoPowerOffStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doGetAutoPowerOffStatus-begin");
        ancController.enqueueResetStage();
        logger.d(logTag, "function = doGetAutoPowerOffStatus-end");
    }

    public final void doSetShareMode(PendingCommand cmd) {
        logger.d(logTag, "function = doSetShareMode-begin");
        Map<String, Object> shareInfo = cmd.getParams();
        byte shareMode = (byte) shareInfo.get("SHARE_MODE_ONOFF");
        ancController.enqueueByteStage(shareMode);
        logger.d(logTag, "function = doSetShareMode-end");
    }

    @Override
    public void onDeviceParams(Role role, byte mode, byte status) {
        // Events that arrive while no flow is running are dropped and produce no result.
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // A failure is reported from either side, a success only from the agent.
        if (mode != 0 || (role == Role.AGENT)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_GET_BIS_STATE);
            msg.setMsgContent((int) status);
            // A mode of 0 means success. Any other mode is reported as a failure, carrying the
            // status byte as content.
            LorvevelStatusCode mStatusCode = (mode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
            updateResult(mStatusCode, msg);
        }
    }

    public final void doGetBatteryInfo(PendingCommand cmd) {
        logger.d(logTag, "function = doGetBatteryInfo-begin");
        // The agent is always queried. The partner is queued only when the command reports itself
        // completed.
        ancControl.queueModeStage(Role.AGENT.getId());
        if (cmd.getCompleted()) {
            ancControl.queueModeStage(Role.PARTNER.getId());
        }
        logger.d(logTag, "function = doGetBatteryInfo-end");
    }

    public final void doSetSidetoneStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetSidetoneStatus-begin");
        Map<String, Object> sidetoneInfoMap = cmd.getParams();
        LorvevelSidetoneInfo sidetoneInfo = (LorvevelSidetoneInfo) sidetoneInfoMap.get("KEY_SIDETONE_INFO");
        // The on/off stage is queued before the level stage, so the device receives them in that
        // order.
        ancController.enqueueBoolStage(sidetoneInfo.isOn());
        ancController.enqueueShortStage(sidetoneInfo.getLevel());
        logger.d(logTag, "function = doSetSidetoneStatus-end");

    }

    @Override
    public void onStatusReport(byte status) {
    }

    public final void doGetDeviceInfo(PendingCommand cmd) {
        logger.d(logTag, "function = doGetDeviceInfo-begin");
        this.ancControl.queueEndStage();
        MmiManager mMmiManager = this.ancControl;
        Role role = Role.AGENT;
        mMmiManager.queueRoleStages(role);
        // The agent's MAC is taken from its target address. With a partner, the device handle is
        // given that same address.
        this.agentDevice.setDeviceMAC(this.agentDevice.getTargetAddr());
        this.ancControl.queueRoleIdStage(role);

        // With a partner, the agent becomes a connectable TWS master and the device handle a
        // non-connectable TWS slave. Without one, the agent becomes a connectable plain master.
        if (this.partnerExists) {
            MmiManager mMmiManager2 = this.ancControl;
            Role partnerRole = Role.PARTNER;
            mMmiManager2.queueRoleStages(partnerRole);
            this.ancControl.queueRoleIdStage(partnerRole);

            this.agentDevice.setRole(DeviceRole.TWS_MASTER);
            this.agentDevice.setConnectable(true);

            this.device.setDeviceMAC(this.agentDevice.getTargetAddr());
            this.device.setRole(DeviceRole.TWS_SLAVE);
            this.device.setConnectable(false);
        } else {
            this.agentDevice.setRole(DeviceRole.MASTER);
            this.agentDevice.setConnectable(true);
        }

        logger.d(logTag, "function = doGetDeviceInfo-end");
    }

    public final void doSetSmartSwitchStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetSmartSwitchStatus-begin");
        Map<String, Object> smartSwitchMap = cmd.getParams();
        int smartSwitchStatus = (int) smartSwitchMap.get("SMART_SWITCH_STATUS");
        // Status 1 queues false and 2 queues true. Any other status queues no stage.
        boolean value = true;
        if (smartSwitchStatus == 1) {
            value = !value;
            ancControl.queueBoolStage(value);
        } else if (smartSwitchStatus == 2) {
            ancControl.queueBoolStage(value);
        }

        logger.d(logTag, "function = doSetSmartSwitchStatus-end");
    }

    @Override
    public final void onAdvancedPassthroughOnOff(byte b) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // Only 0 and 1 count as valid. Other values are still passed on as content, but with a
        // fail status.
        boolean isValid = (b == 0 || b == 1);

        msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        msg.setMsgContent((int) b);
        LorvevelStatusCode mStatusCode = isValid ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(mStatusCode, msg);
    }

    public final void doGetEarCanalCompensationStatus(PendingCommand cmd) {
        logger.d(logTag, "doGetEarCanalCompensationStatus-begin");
        // A fresh info object replaces the previous one, so values from an earlier query do not
        // carry over.
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        adaptiveEqControl.queueNotifyStage(true);
        logger.d(logTag, "doGetEarCanalCompensationStatus-end");
    }

    public final void doSetTouchStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetTouchStatus-begin");
        Map<String, Object> touchStatus = cmd.getParams();
        int touchStatusValue = (int) touchStatus.get("TOUCH_STATUS");
        // Only 0 and 1 queue a stage. Any other value queues nothing.
        if (touchStatusValue == 0) {
            ancController.enqueueFlagStage(false);
        } else if (touchStatusValue == 1) {
            ancController.enqueueFlagStage(true);
        }

        logger.d(logTag, "function = doSetTouchStatus-end");
    }

    @Override
    public void onModeChanged(byte mode, byte status) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // Java reads this as (mode == AGENT id) != leftRole, because == and != share a precedence
        // and group left to right. For example, if mode is the agent id and leftRole is false, the
        // content is true.
        boolean aBoolean = mode == Role.AGENT.getId() != leftRole;
        LorvevelStatusCode mStatusCode = (status == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        msg.setMessageId(LorvevelMessageID.DSP_SUSPEND);
        msg.setMsgContent(aBoolean);
        updateResult(mStatusCode, msg);
    }

    public final void doGetEnvironmentDetectionInfo(PendingCommand cmd) {
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-begin");
        adaptiveEqControl.queueReadVersionStage();
        adaptiveEqControl.queueReadModeStage();
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-end");
    }

    public final void doSetWindDetectionStatus(PendingCommand cmd) {
        logger.d(logTag, "function = doSetWindDetectionStatus-begin");
        Map<String, Object> windStatusMap = cmd.getParams();
        int windStatus = (int) windStatusMap.get("KEY_WIND_DETECTION_STATUS");
        // Only 0 and 1 queue a stage. Any other value queues nothing.
        if (windStatus == 0) {
            adaptiveEqControl.queueSetFlagStage(false);
        } else if (windStatus == 1) {
            adaptiveEqControl.queueSetFlagStage(true);
        }
        logger.d(logTag, "function = doSetWindDetectionStatus-end");
    }

    @Override
    public void onDataReceived(byte mode, byte status, short idVar, byte[] bytes) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LorvevelStatusCode mStatusCode;
        // This uses the same grouping as the suspend callback: (mode == AGENT id) != leftRole. The
        // result becomes the left-role flag carried by the reported nvkey info.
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

    public final void doStartAncUserTrigger(PendingCommand cmd) {
        logger.d(logTag, "doStartAncUserTrigger-begin");
        Map<String, Object> map = cmd.getParams();
        String para = (String) map.get("ANC_USER_TRIGGER_INPUT_PATH");
        String para2 = (String) map.get("ANC_USER_TRIGGER_OUTPUT_PATH");

        boolean lAncUserTriggerLibrary = getGameMicManager().isReopenAllowed();
        // The trigger is cancelled before the library is opened when reopen is allowed and no
        // firmware update is running.
        if (lAncUserTriggerLibrary && !flowManager.firmwareUpdating) {
            String msg = "ANC user trigger init fail, please check partner is connected.";
            logger.d(logTag, "StartAncUserTrigger: " + msg);
            sendCancelResult(cmd, msg);
            return;
        }
        // The library is opened with the input and output paths. When opening fails, the library's
        // own error text is added to the cancel message.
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
        // A file status of 1 or 2 cancels the command. Any other value continues to the device
        // stage.
        if (check_file_status == 1) {
            String msg = "ANC user trigger init fail, parameters error in ut_para.txt file.";
            sendCancelResult(cmd, msg);
            return;
        } else if (check_file_status == 2) {
            String msg = "ANC user trigger init fail, version error in ut_para.txt file.";
            sendCancelResult(cmd, msg);
            return;
        }
        // The arguments go in this order: partner presence first, then leftRole.
        adaptiveEqControl.queueSetTwoFlags(partnerExists, leftRole);
        logger.d(logTag, "doStartAncUserTrigger-end");
    }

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
        // On success, data must hold at least 3 bytes. Bytes 0 and 1 form a short that is scaled
        // by 1/100, so 250 gives a wind scale of 2.5, and byte 2 is the sensitivity. On failure,
        // data is not read.
        if (status == 0) {
            mStatusCode = LorvevelStatusCode.STATUS_SUCCESS;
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

    public final void doGetFindMyBuds(PendingCommand cmd) {
        logger.d(logTag, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo lorvevelMyBudsInfo = new LorvevelMyBudsInfo();

        // These are the values cached by the last successful find-me response, or 0 if none has
        // arrived. The device is not queried.
        lorvevelMyBudsInfo.setTargetDeviceChannel(ancIndex);
        lorvevelMyBudsInfo.setBehavior(ancMode);
        LorvevelMyBudsMsg response = new LorvevelMyBudsMsg(lorvevelMyBudsInfo);
        response.setMsgContent(lorvevelMyBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, response);

        logger.d(logTag, "function = doGetFindMyBuds-end");
    }

    public final void doStopAncUserTrigger(PendingCommand cmd) {
        logger.d(logTag, "doStopAncUserTrigger-begin");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        // Stopping succeeds only while ancUserTriggerActive is set. Otherwise the command is
        // cancelled.
        if (ancUserTriggerActive) {
            msg.setMsgContent(true);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            String msgString = "ANC user trigger isn't running.";
            sendCancelResult(cmd, msgString);
        }
        logger.d(logTag, "doStopAncUserTrigger-end");
    }

    @Override
    public final void OnRespSuccess(String cmd) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;

        // Responses are matched by the simple class name of the stage that succeeded. Names that
        // match no branch produce no result.
        if (cmd.equals(FindMeCommand.class.getSimpleName())) {
            logger.d(logTag, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();

            final PendingCommand findMeCmd = flowManager.runningFlow;
            if (findMeCmd != null) {
                // The channel and behavior of a successful find-me are cached so doGetFindMyBuds
                // can answer later without a device query.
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

            // This branch reports and returns on its own, so the shared updateResult at the end
            // runs only for the find-me and ANC settings branches.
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
            // A full-key write is reported only while a SET_ANC_SETTINGS flow is running. It is
            // sent as a one-element list holding the current ancSettings.
            if (flowManager.runningFlow.getCallback() != FlowManager.FlowType.SET_ANC_SETTINGS) {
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

    @Override
    public final void onAncInfo(AncEventData ancEventData) {
        PendingCommand runningFlow = flowManager.runningFlow;

        // ANC info is reported only to a running START_ANC_USER_TRIGGER flow. In every other case
        // it is dropped, and no device data is dispatched.
        if ((null == runningFlow) || runningFlow.getCallback() != FlowManager.FlowType.START_ANC_USER_TRIGGER) {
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

        // After the status is reported, environment detection data is dispatched under module id
        // 300. Every value is built from fixed bytes rather than from ancEventData.
        double wind_direction = ByteUtils.toShort((byte) 0, (byte) 0) / 100.0;
        double wind_strength = ByteUtils.toShort((byte) 0, (byte) 0) / 100.0;
        short driving_status = ByteUtils.toShort((byte) 0, (byte) 0);
        short timeout = ByteUtils.toShort((byte) 0x20, (byte) 0xAC);
        EnvironmentDetectionData environmentDetectionData = new EnvironmentDetectionData(0, wind_direction, wind_strength, driving_status, timeout);
        logger.d(logTag, "notifyUpdateDeviceData: module id = 300");
        adaptiveEqControl.listenerDispatcher.notifyUpdateDeviceData(300, environmentDetectionData);
    }

    public final void doGetFullAdaptiveAncPerformance(PendingCommand cmd) {
        logger.d(logTag, "doGetFullAdaptiveAncPerformance-begin");
        int ancIndex = (int) cmd.getParams().get("KEY_FULL_ADAPTIVE_ANC_INDEX");

        // UI filter ordinals for ANC1 to ANC4 are mapped to device indexes 1 to 4. Any other value
        // passes through unchanged and must already be in 1 to 4, or the command is cancelled.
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
        // PARTNER_EXIST is written into the command's own params before validation, so a cancelled
        // command carries it too. The params map must accept puts.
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
        // Both devices are queried while a firmware update is running, and only the agent
        // otherwise.
        Role whichDev = flowManager.isFotaRunning() ? Role.BOTH : Role.AGENT;
        audioControl.enqueueStatusQuery(whichDev);
        logger.d(logTag, "doStopLeAudioBis-end");
    }

    @Override
    public void onStateChanged(byte con, byte status) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // This is grouped as (con == AGENT id) != leftRole, the same rule the suspend and nvkey
        // callbacks use.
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

    public final void doSuspendDsp(PendingCommand cmd) {
        logger.d(logTag, "doSuspendDsp-begin");
        Map<String, Object> suspendParams = cmd.getParams();
        boolean isLeftRole = (Boolean) suspendParams.get("KEY_DSP_SUSPEND_LEFT_ROLE");
        // The agent is queried when the requested left-role flag differs from leftRole, and the
        // partner when it matches. The nvkey write uses the same rule.
        audioControl.enqueueInfoQuery(isLeftRole != leftRole ? Role.AGENT : Role.PARTNER);
        logger.d(logTag, "doSuspendDsp-end");
    }

    @Override
    public final void onTouchStatus(byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // Only 0 and 1 count as valid. Other values are still passed on as content, with a fail
        // status.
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
}
