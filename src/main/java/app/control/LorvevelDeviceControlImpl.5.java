package app.control;

import android.media.MediaPlayer;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.google.gson.Gson;
import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import lorvevel.mmi.MmiListener;
import lorvevel.mmi.MmiManager;
import lorvevel.notification.NotificationHandler;
import lorvevel.notification.NotificationListener;
import lorvevel.stage.StageListener;
import lorvevel.stage.StageManager;
import app.role.Role;
import util.ByteUtils;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class LorvevelDeviceControlImpl extends SdkBaseControl implements LorvevelDeviceControl, MmiListener, NotificationListener, StageListener, AncListener {
    /**
     * The volatile fields below are written from device callbacks and read on other threads.
     */
    public volatile byte ancTurnOnValue;

    public MmiManager ancControl;

    public NotificationHandler notificationHandler;

    public AncManager adaptiveEqControl;

    public StageManager audioControl;

    public final String deviceNameKey;

    public final String deviceChannelKey;

    public final String bisPlaySbuGroupKey;

    public final String broadcastCodeKey;

    public final String addressKey;

    public final String bleKey;

    public final String dspSuspendLeftRoleKey;

    /**
     * Decides which side agent and partner values are mapped to in adaptive EQ and sealing
     * results.
     */
    public volatile boolean leftRole;

    /**
     * Updated from each TWS_STATUS push. Adaptive EQ setters cancel when it is false.
     */
    public volatile boolean partnerExists;

    public volatile boolean ancFlagTwo;

    public volatile int aiSetting;

    public int agentAdaptiveEqIndex;

    public int autoPlayPauseState;

    public MediaPlayer mediaPlayer = null;

    /**
     * Manager of the SDK flow.
     */
    public SdkManager flowManager;

    /**
     * The partner device.
     */
    public LorvevelDevice device;

    /**
     * The agent device.
     */
    public LorvevelDevice agentDevice;

    /**
     * The log tag used for debugging.
     */
    public String logTag = "AB158xDeviceControl";

    /**
     * The logger used for debugging.
     */
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Stop music for sealing.
     */
    public final void stopSealingMusic() {
        // The player is stopped on a new thread, so the caller is not blocked. Any exception is
        // only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        logger.d(logTag, "state = Music for sealing status is playing: " + mediaPlayer.isPlaying());

                        // The player is paused, then stopped, then released. The field is cleared
                        // after release, so a second call finds null and does nothing.
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.release();

                        mediaPlayer = null;

                        logger.d(logTag, "state = stop music for sealing status");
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
    public final void notifySetKeyMap(byte keyCode, boolean byteOptimization) {
        logger.d(logTag, "function = notifySetKeyMap");

        // This callback never produces a result, so a flow waiting on it ends only by timeout or
        // stop.
        if (flowManager.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }
    }

    /**
     * Callback when adaptive eq index is notified.
     */
    @Override
    public final void notifyAdaptiveEqIndex(Role role, byte index) {
        logger.d(logTag, "notifyAdaptiveEqIndex");

        PendingCommand runningFlow = flowManager.mRunningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // The running flow must carry a Boolean under "PARTNER_EXIST". A missing entry fails when
        // unboxed.
        boolean isPartner = (boolean) runningFlow.getParams().get("PARTNER_EXIST");

        // Without a partner, the agent report completes the flow and -1 marks the absent side.
        // With a partner, only the agent index is stored, and the partner report completes the
        // flow.
        if (role == Role.AGENT) {
            if (!isPartner) {
                LorvevelAdaptiveEqInfo adaptiveEqInfo = new LorvevelAdaptiveEqInfo(leftRole ? -1 : index, leftRole ? index : -1);

                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                baseMsg.setMsgContent(adaptiveEqInfo);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            }

            // This is kept so the partner report can pair its own index with the agent's. The
            // partner report assumes the agent report came first.
            agentAdaptiveEqIndex = index;
        } else if (role == Role.PARTNER) {
            // leftRole decides which slot each side fills. When leftRole is true, the partner
            // index goes first and the agent index second; otherwise the order is reversed.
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

        // The scan mode is kept in autoPlayPauseState and sent as an int stage to the agent. The
        // param must be an Integer.
        autoPlayPauseState = (int) flow.getParams().get("KEY_BIS_SCAN_MODE");

        audioControl.enqueueIntStage(Role.AGENT, autoPlayPauseState);

        logger.d(logTag, "doScanLeAudioBroadcastSource-end");
    }

    /**
     * It will callback data as a item of PendingCommand with the statusCode is cancel and data from parameter.
     */
    public final void sendCancelResult(PendingCommand flow, String errorMessage) {
        // Completes the running flow with STATUS_CANCEL. The message ID is taken from the given
        // flow and the text is prefixed "CANCEL: ".
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.getMessageId());
        baseMsg.setMsgContent("CANCEL: " + errorMessage);

        updateResult(LorvevelStatusCode.STATUS_CANCEL, baseMsg);
    }

    /**
     * Callback when share mode is set.
     */
    @Override
    public final void notifySetShareModeStatus(byte status) {
        logger.d(logTag, "function = notifySetShareModeStatus: " + ByteUtils.byteToString(status));

        PendingCommand runningFlow = flowManager.mRunningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "error = mRunningFlow is null");

            return;
        }

        // Any nonzero status fails the flow and includes the status byte in the message. Only 0
        // maps to STATE_SET_SUCCESS.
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
    public final void notifySelectDevice(Role role, byte status) {
        PendingCommand runningFlow = flowManager.mRunningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // A success from the partner is ignored. The flow completes on the agent's success or on a
        // failure from either role.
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
        logger.d(logTag, "doSelectLeAudioBroadcastSource-begin");

        LorvevelLeAudioBroadcastSource broadcastSource = (LorvevelLeAudioBroadcastSource) flow.getParams().get("KEY_BIS_BROADCAST_SOURCE");

        // While isFotaRunning reports true, the select command goes to both roles; otherwise it
        // goes to the agent only.
        Role role = (flowManager.isFotaRunning()) ? Role.BOTH : Role.AGENT;

        // The address type and advertising SID are cast to byte, so only their low 8 bits are
        // sent. For example, 0x1FF becomes 0xFF.
        audioControl.enqueueDataStage(role, broadcastSource.getAddr(), (byte) broadcastSource.getAddrType(), (byte) broadcastSource.getAdvertisingSid());

        logger.d(logTag, "doSelectLeAudioBroadcastSource-end");
    }

    /**
     * It will callback data as a item of PendingCommand with the statusCode is fail and data from parameter.
     */
    public final void sendFailResult(PendingCommand flow, String errorMessage) {
        // Completes the running flow with STATUS_FAIL. The message ID is taken from the given flow
        // and the text is prefixed "FAIL: ".
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.getMessageId());
        baseMsg.setMsgContent("FAIL: " + errorMessage);

        updateResult(LorvevelStatusCode.STATUS_FAIL, baseMsg);
    }

    /**
     * Callback when the VA index is notified.
     */
    @Override
    public final void notifyGetVaIndex(byte role, boolean isAIExist, byte status) {
        logger.d(logTag, "function = notifyGetVaIndex");

        if (flowManager.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // The agent reply is checked first. With a partner present, its status is stored in
        // aiSetting and the flow stays open until the partner replies. This still happens when the
        // agent has no AI setting.
        if (role == Role.AGENT.getId()) {
            if (!isAIExist) {
                logger.d(logTag, "error = notifyGetVaIndex: " + "Agent doesn't exist AI setting.");

                if (!partnerExists) {
                    sendFailResult(flowManager.mRunningFlow, "Agent doesn't exist AI setting.");

                    return;
                }
            }

            if (!partnerExists) {
                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                baseMsg.setMsgContent((int) status);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            }

            aiSetting = status;
        } else if (role == Role.PARTNER.getId()) {
            if (!isAIExist) {
                logger.d(logTag, "error = notifyGetVaIndex: " + "Partner doesn't exist AI setting.");

                sendFailResult(flowManager.mRunningFlow, "Partner doesn't exist AI setting.");

                return;
            }

            // The flow succeeds only when the partner reports the same setting the agent reported
            // earlier.
            if (status == aiSetting) {
                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                baseMsg.setMsgContent((int) status);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            } else {
                logger.d(logTag, "error = notifyGetVaIndex: " + "Agent and Partner have the different AI setting.");

                sendFailResult(flowManager.mRunningFlow, "Agent and Partner have the different AI setting.");
            }
        }
    }

    /**
     * It uses to send custom command. Result will be got from callback.
     */
    public final void doSendCustomCmd(PendingCommand flow) {
        byte[] customCmd = (byte[]) flow.getParams().get("SEND_CUSTOM_CMD");

        // RESP_CUSTOM_TYPE must be stored as a Byte. Any other boxed type fails the cast.
        byte customType = (byte) flow.getParams().get("RESP_CUSTOM_TYPE");

        ancControl.sendCustomCommand(customCmd, customType);
    }

    /**
     * Pushes the results of device notifications.
     */
    public final void updateGlobalResult(LorvevelStatusCode statusCode, LorvevelBaseMsg baseMsg) {
        logger.d(logTag, "function = updateGlobalResult");

        // Only the message IDs listed here are pushed to listeners. Any other ID is dropped
        // without a log.
        switch (baseMsg.getMsgID()) {
            case TWS_STATUS:
                partnerExists = (boolean) baseMsg.getMsgContent();

                // The flow manager's isFirmwareUpdating flag is set to the same value as
                // partnerExists on every TWS_STATUS push.
                flowManager.isFirmwareUpdating = partnerExists;

                logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExists);
            // TWS_STATUS falls through on purpose. After updating the partner state, it is also
            // pushed like the other notifications.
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
        PendingCommand runningFlow = flowManager.mRunningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // The message ID comes from the running flow, so the caller sees the timeout under the ID
        // it requested.
        LorvevelBaseMsg baseMsg = null;

        if (runningFlow != null) {
            logger.d(logTag, "error = onResponseTimeout: " + flowManager.mRunningFlow.getCallback());

            baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(flowManager.mRunningFlow.getMessageId());
            baseMsg.setMsgContent("TIMEOUT: " + flowManager.mRunningFlow.getCallback());
        }

        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, baseMsg);
    }

    /**
     * Callback when the flow is stopped.
     */
    @Override
    public final void onStopped(String errorMessage) {
        logger.d(logTag, "function = onStopped: " + errorMessage);

        PendingCommand runningFlow = flowManager.mRunningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // The stop reason is passed through with a "FAIL: " prefix, under the running flow's
        // message ID.
        LorvevelBaseMsg baseMsg = null;

        if (runningFlow != null) {
            logger.d(logTag, "onStopped: " + flowManager.mRunningFlow.getCallback());

            baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(flowManager.mRunningFlow.getMessageId());
            baseMsg.setMsgContent("FAIL: " + errorMessage);
        }

        updateResult(LorvevelStatusCode.STATUS_FAIL, baseMsg);
    }

    /**
     * Callback when the ANC turn-on value is notified.
     */
    @Override
    public final void notifyAncTurnOnValue(byte state) {
        // The value is stored even when no flow is running. No result is produced here.
        ancTurnOnValue = state;

        if (flowManager.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
        }
    }

    /**
     * Callback when adaptive eq suspend update status is notified.
     */
    @Override
    public final void notifyAdaptiveEqSuspendUpdateStatus(byte status, byte isSuspend) {
        logger.d(logTag, "notifyAdaptiveEqSuspendUpdateStatus");

        if (flowManager.mRunningFlow == null) {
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
            PendingCommand runningFlow = flowManager.mRunningFlow;

            // An error text is attached only when the running flow set the suspend status. Other
            // failures are reported with no content.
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
        logger.d(logTag, "doSetAdaptiveEqDetectionStatus-begin");

        // The detection status is passed on as a module ID. The param must be an Integer.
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

        try {
            // An immediate tryLock is tried first, then a wait of up to 3000 ms. Whether or not
            // the lock is taken, the finally block unlocks and runNextFlow is called, so the queue
            // always advances after a result.
            if (flowManager.lock.tryLock() || flowManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                PendingCommand runningFlow = flowManager.mRunningFlow;

                if (runningFlow != null) {
                    dispatchCallback(runningFlow, statusCode, baseMsg);

                    // Music started for a sealing check is stopped only after the caller has
                    // received the result of a GET_SEALING_STATUS_WITH_MUSIC flow.
                    if(flowManager.mRunningFlow.getCallback()!=null&&flowManager.mRunningFlow.getCallback() == SdkManager.FlowCommand.GET_SEALING_STATUS_WITH_MUSIC){
                        stopSealingMusic();
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            flowManager.lock.unlock();
        }

        flowManager.runNextFlow();
    }

    /**
     * Play to listen le audio which corresponds names of bis subgroup. Result will be got from callback.
     */
    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, LorvevelDeviceListener callback) {
        HashMap<String, Object> params = new HashMap<>();
        // The key is spelled "SBUGROUP" here. Whatever reads it must use the same spelling.
        params.put("KEY_BIS_PLAY_SBUGROUP", subGroup);

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.PLAY_SUBGROUP_BIS, LorvevelMessageID.LEAUDIO_PLAY_BIS, params, callback);

        flowManager.addFlow(flow);
    }

    /**
     * Callback when leakage detection status is notified.
     */
    @Override
    public final void notifyLeakageDetectionStatus(byte kind, byte status, byte[] buffer, Role role) {
        logger.d(logTag, "function = notifyLeakageDetectionStatus");

        if (flowManager.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // A nonzero status fails the flow before kind or buffer are looked at.
        if (status != 0) {
            String errorMessage = "Status is wrong: " + status;

            logger.d(logTag, "error = notifyLeakageDetectionStatus: " + errorMessage);

            sendFailResult(flowManager.mRunningFlow, errorMessage);

            return;
        }

        // Only kind 0 carries sealing data. Other kinds are accepted without a result, and the
        // flow stays running.
        if (kind != 0) {
            return;
        }

        if (buffer == null) {
            logger.d(logTag, "error = notifyLeakageDetectionStatus: " + "Response data is invalid.");

            sendFailResult(flowManager.mRunningFlow, "Response data is invalid.");

            return;
        }

        // Any other non-null response is ignored
        if (buffer[0] != (byte) 1 || buffer.length != 3) {
            return;
        }

        LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();

        // buffer[1] and buffer[2] are mapped to left and right according to leftRole. With
        // leftRole true, buffer[1] is the right value.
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
    public final void notifyDeviceDone(Role role, byte status) {
        PendingCommand runningFlow = flowManager.mRunningFlow;

        if (runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        // As in notifySelectDevice, only an agent success or any failure ends the flow. The reply
        // echoes the broadcast code stored in the flow's params.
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
        logger.d(logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-begin");

        // Without a partner the request is cancelled, not sent. A status of 1 enables detection,
        // and any other value disables it.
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
    public final void notifyGameModeState(byte state) {
        logger.d(logTag, "function = notifyGameModeState");

        if (flowManager.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // The reported value is shifted by one. For example, a device state of 0 is returned as 1
        // and a state of 1 as 2.
        baseMsg.setMsgContent(state + 1);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    @Override
    public void onEvent(String data) {

    }

    /**
     * It uses to set the adaptive eq suspend update status. Result will be got from callback.
     */
    public final void doSetAdaptiveEqSuspendUpdateStatus(PendingCommand flow) {
        logger.d(logTag, "doSetAdaptiveEqSuspendUpdateStatus-begin");

        // Without a partner the request is cancelled. A status of 1 suspends updates, and any
        // other value resumes them.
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
        HashMap<String, Object> params = new HashMap<>();
        String key = "RESET_GESTURE";
        // side is stored under RESET_GESTURE, and the result is reported under GESTURE_STATUS.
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
        logger.d(logTag, "restoreAncUserTriggerCoef-begin");

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, callback);

        flowManager.addFlow(flow);

        logger.d(logTag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public void resumeDsp(boolean leftRole, LorvevelDeviceListener callback) {
        HashMap<String, Object> params = new HashMap<>();

        // The leftRole parameter shadows the field. Only the argument is put into the flow params,
        // and the field is left unchanged.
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
        logger.d(logTag, "function = OnBattery: role: " + role + "; level: " + level);

        if (flowManager.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");

            return;
        }

        boolean globalBattery = false;

        // A report counts as complete battery data when it comes from the partner, or from the
        // agent while the running flow is not yet completed.
        if (role == Role.AGENT.getId() && !flowManager.mRunningFlow.getCompleted() || role == Role.PARTNER.getId()) {
            globalBattery = true;
        }

        if (role == Role.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);

            if (globalBattery) {
                // The partner level is reset to -1 until the partner reports again, so a fresh
                // agent reading is never paired with an old partner level.
                device.setBatteryInfo(-1);
            }
        } else {
            device.setBatteryInfo(level);
        }

        // Battery reports update the stored device levels for any flow, but a result is produced
        // only for GET_BATTERY_INFO.
        if (globalBattery && flowManager.mRunningFlow.getCallback() == SdkManager.FlowCommand.GET_BATTERY_INFO) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
            batteryInfo.setSlaveLevel(device.getBatteryInfo());

            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            baseMsg.setMsgContent(batteryInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }
}
