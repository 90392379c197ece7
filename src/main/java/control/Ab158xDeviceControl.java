package control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncPerformanceInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import connection.Connection;
import control.FlowManager.FlowType;
import lorvevel.data.EnvironmentDetectionData;
import gesture.GestureInfo;
import link.Transport;
import listener.MmiListener;
import listener.MmiManager;
import mmi.AncMmiListener;
import mmi.AncMmiManager;
import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import stage.StageListener;
import store.GestureStore;
import util.ByteUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Device control for the AB158x family. Requests are queued as flows on flowManager, and each
 * notify callback answers the flow that is currently running. Several callbacks hold back their
 * reply until both the agent and the partner have answered.
 */
public class Ab158xDeviceControl extends SdkBaseControl implements LorvevelDeviceControl, MmiListener,
        AncMmiListener, StageListener, AncListener {

    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public volatile boolean isAgentRight;
    public volatile boolean partnerExists;
    public volatile boolean partnerReloaded;
    public volatile int multiAiIndex;
    public final String bisBroadcastSourceKey;
    public final String bisScanModeKey;
    public final String fullAdaptiveAncCoefUpdateTimeKey;
    public final String fullAdaptiveAncFreezeEngineeringModeKey;
    public final String fullAdaptiveAncPassiveRateKey;
    public final String deviceChannelKey;
    public byte[] bufferOne;
    public byte[] bufferTwo;
    public byte[] bufferThree;
    public byte[] bufferFour;
    public LorvevelAncSettings ancSettings;
    public FlowManager flowManager;
    public LorvevelDevice agentDevice;
    public String targetAddress;
    public Connection deviceRecord;
    public LorvevelDevice device;
    public Transport transportLink;
    public MmiManager ancControl;
    public AncMmiManager ancController;
    public MmiStageManager audioControl;
    public AncManager adaptiveEqControl;

    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener deviceListener) {
        logger.d(logTag, "function = getWindDetectionStatus");
        PendingCommand flowTask;
        flowTask = new PendingCommand(FlowType.GET_WIND_DETECTION_STATUS,
                LorvevelMessageID.WIND_DETECTION_STATUS, deviceListener);
        flowManager.addFlow(flowTask);
    }

    @Override
    public final void getWindInfo(LorvevelDeviceListener deviceListener) {
        PendingCommand flowTask = new PendingCommand(FlowType.GET_WIND_INFO,
                LorvevelMessageID.WIND_INFO, deviceListener);
        flowManager.addFlow(flowTask);
    }

    @Override
    public final void notifyFwInfo(byte role, String vid, String pid) {
        logger.d(logTag, "function = notifyFwInfo: role: " + (int) role);
        LorvevelDeviceInfoMsg msg;
        // The agent's info is replied at once only without a partner. The partner branch lists
        // agentDevice first, so the agent's info is expected to be set by then.
        if (role == Role.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            // The mid is filled with the pid.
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

    @Override
    public final void notifyAdaptiveEqDetectionStatus(byte status, byte detectionStatus) {
        logger.d(logTag, "notifyAdaptiveEqDetectionStatus");
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS);
        LorvevelStatusCode code;
        // Status 0 is success and carries the detection state. On failure, an error message is
        // attached only for the SET flow.
        if (status == 0) {
            rsp.setMsgContent((int) detectionStatus);
            code = LorvevelStatusCode.STATUS_SUCCESS;
        } else {
            if (flowManager.runningFlow.getCallback() == FlowType.SET_ADAPTIVE_EQ_DETECTION_STATUS) {
                rsp.setMsgContent(getErrorMessage(status));
            }
            code = LorvevelStatusCode.STATUS_FAIL;
        }
        updateResult(code, rsp);
    }

    public final void doPlayLeAudioBisSubGroup(PendingCommand flowObj) {
        logger.d(logTag, "doPlayLeAudioBisSubGroup-begin");
        LorvevelLeAudioSubGroup subgroup = (LorvevelLeAudioSubGroup) flowObj.getParams().get("KEY_BIS_PLAY_SBUGROUP");
        // While a firmware update is running, the stage goes to both roles instead of only the
        // agent.
        Role role = flowManager.isFotaRunning() ? Role.BOTH : Role.AGENT;
        // The index is narrowed to a byte, so 200 is sent as -56.
        audioControl.enqueueByteStage(role, (byte) subgroup.index);
        logger.d(logTag, "doPlayLeAudioBisSubGroup-end");
    }

    /**
     * Maps a firmware filter number to an enum ordinal, not back to the input. Values 5 to 8, 12
     * and above, and negatives all return 0.
     */
    public final int getAncFilterOrdinal(int i) {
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

    @Override
    public final void notifyReloadNv(byte agent_or_parter, boolean errorcode) {
        logger.d(logTag, "function = notifyReloadNv");
        PendingCommand result = flowManager.runningFlow;
        if (result == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        boolean isUpdated = false;
        // Flows other than gesture set/reset are handled only for SET_MULTI_AI_STATUS. Any other
        // flow ignores the reload.
        if (result == null || !(result.getCallback() == FlowType.SET_GESTURE_STATUS || flowManager.runningFlow.getCallback() == FlowType.RESET_GESTURE_STATUS)) {
            PendingCommand result2 = flowManager.runningFlow;
            if (result2 == null || result2.getCallback() != FlowType.SET_MULTI_AI_STATUS) {
                return;
            }
            // A partner's successful reload only marks the partner as done. The reply then waits
            // for the agent.
            if (agent_or_parter == Role.PARTNER.getId() && errorcode) {
                this.partnerReloaded = true;
                return;
            } else if (agent_or_parter != Role.AGENT.getId() || !errorcode || partnerExists && !this.partnerReloaded) {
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
        logger.d(logTag, "function = notifyReloadNv: SetGestureInfo status: " + errorcode+"; role: "+ ByteUtils.formatByte(agent_or_parter));
        byte b = agent_or_parter;
        // For gestures, the agent's reload replies only when no partner exists; otherwise the
        // partner's reload replies. A reload from any other role never replies.
        if (b == Role.AGENT.getId()) {
            isUpdated = !partnerExists;
        } else if (b == Role.PARTNER.getId()) {
            isUpdated = true;
        }
        if (isUpdated) {
            if (!errorcode) {
                String error = "SetGestureInfo has wrong status:" + errorcode;
                logger.d(logTag, "error = notifySetGestureInfo: " + error);
                sendFailResult(flowManager.runningFlow, error);
                return;
            }
            // The pending list becomes the stored list only after a successful reload, so a
            // failure leaves the stored gestures unchanged.
            GestureStore.setGestureList(GestureStore.getPendingGestureList());
            LorvevelBaseMsg gestureMsg = new LorvevelGestureMsg(convertToGestureSettings(GestureStore.getPendingGestureList()));
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
        }
    }

    @Override
    public final void notifyFullAdaptiveAncPerformanceData(Role role, byte dataIdx, byte[] data) {
        boolean allDataReceived;
        logger.d(logTag, "notifyFullAdaptiveAncPerformanceData");
        // Requires a running flow whose params carry the ANC index and PARTNER_EXIST. Without
        // them, the unboxing fails.
        int selectedAncIndex = (int) flowManager.runningFlow.getParams().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        boolean isPartnerExisting = (boolean) flowManager.runningFlow.getParams().get("PARTNER_EXIST");
        allDataReceived = false;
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
        if (role == Role.AGENT) {
            if (dataIdx == 0) {
                this.bufferOne = Arrays.copyOfRange(data, offset, offset + 100);
            } else if (dataIdx == 1) {
                // The response buffers take two chunks. Chunk 1 fills bytes 0 to 639, and chunk 2
                // fills bytes 640 to 1199 from its first 560 payload bytes. The buffer must
                // already hold at least 1200 bytes (300 samples of 4 bytes), or arraycopy throws.
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, this.bufferTwo, 0, 640);
            } else if (dataIdx == 2) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, this.bufferTwo, 640, 560);
                // With a partner, the agent's last chunk does not finish the request; the
                // partner's chunk 2 does. So the partner's data is expected to arrive after the
                // agent's.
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
                // Each sample is 4 bytes, handed to combineBytes highest offset first. For
                // example, j = 2 reads bytes 11, 10, 9 and 8.
                inputBuffer[j] = ByteUtils.combineBytes(this.bufferTwo[fftindex + 3], this.bufferTwo[fftindex + 2], this.bufferTwo[fftindex + 1], this.bufferTwo[fftindex]);
            }
            Object[] agentData = this.adaptiveEqControl.computeFFTResponse(agentCoef, inputBuffer);
            LorvevelFullAdaptiveAncPerformanceInfo info;
            if (isPartnerExisting) {
                byte[] partnerCoef = this.bufferThree;
                // The same input buffer is refilled for the partner. agentData must therefore
                // already hold its own results before this loop runs.
                for (int j2 = 0; j2 < 300; j2++) {
                    int fftindex2 = j2 * 4;
                    inputBuffer[j2] = ByteUtils.combineBytes(this.bufferFour[fftindex2 + 3], this.bufferFour[fftindex2 + 2], this.bufferFour[fftindex2 + 1], this.bufferFour[fftindex2]);
                }
                Object[] partnerData = this.adaptiveEqControl.computeFFTResponse(partnerCoef, inputBuffer);
                // Results go in as indices 2, 1, 0 of each response. When the agent is right, the
                // partner's set fills the first triple and the agent's the second; otherwise the
                // order is swapped.
                info = this.isAgentRight ? new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[]) partnerData[2], (double[]) partnerData[1], (double[]) partnerData[0], (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0]) : new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0], (double[]) partnerData[2], (double[]) partnerData[1], (double[]) partnerData[0]);
            } else if (this.isAgentRight) {
                info = new LorvevelFullAdaptiveAncPerformanceInfo(false, null, null, null, (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0]);
            } else {
                info = new LorvevelFullAdaptiveAncPerformanceInfo(false, (double[]) agentData[2], (double[]) agentData[1], (double[]) agentData[0], null, null, null);
            }
            rsp.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
        }
    }

    public final void doResetGestureStatus(PendingCommand flowTmp) {
        logger.d(logTag, "function = doResetGestureStatus-begin");
        int gestureactionid = (int) flowTmp.getParams().get("RESET_GESTURE");
        if (gestureactionid == 255) {
            GestureStore.resetToDefault();
        } else {
            logger.d(logTag, "variable = mIsAgentRight: " + isAgentRight);
            // Id 253 targets the side opposite a right agent, and 254 the side opposite a left
            // agent. Either is rejected when that side is the missing partner.
            if (!partnerExists && isAgentRight && gestureactionid == 253 || !partnerExists && !isAgentRight && gestureactionid == 254) {
                logger.d(logTag, "error = flowObj: " + "ResetGestureInfo to partner; but partner does not exist.");
                sendCancelResult(flowTmp, "ResetGestureInfo to partner; but partner does not exist.");
                return;
            }
            // Gesture ids of one side share the same parity.
            int resetSide;
            // 254 resets even gesture ids. Every other id, including 253, resets odd ids.
            if (gestureactionid == 254) {
                resetSide = 0;
            } else {
                resetSide = 1;
            }
            logger.d(logTag, "variable = Reset gesture ID: " + gestureactionid);
            logger.d(logTag, "variable = Got Before: gesture info: " + formatGestures(GestureStore.getGestureList()));
            // The pending list keeps only the other side's gestures. The reset side's entries are
            // left out rather than given defaults.
            List<GestureInfo> updateRightLeftGestureList = new ArrayList<>();
            for (int index = 0; index < GestureStore.getGestureList().size(); index++) {
                if (((GestureInfo) GestureStore.getGestureList().get(index)).getGestureId() % 2 != resetSide) {
                    updateRightLeftGestureList.add((GestureInfo) GestureStore.getGestureList().get(index));
                }
            }
            GestureStore.setPendingGestureList(updateRightLeftGestureList);
        }
        logger.d(logTag, "variable = To set after Combined: gesture info: " + formatGestures(GestureStore.getPendingGestureList()));
        logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExists);
        audioControl.enqueueSetupStages(true, partnerExists);
        logger.d(logTag, "function = doResetGestureStatus-end");
    }

    public final void readAncNV() {
        logger.d(logTag, "function = readAncNV");
        ancController.enqueueStatusStage();
    }

    @Override
    public final void notifyGetKeyMap(byte role, boolean isSuccess, List<GestureInfo> pairs) {
        logger.d(logTag, "function = notifyGetKeyMap");
        PendingCommand result = flowManager.runningFlow;
        if (result == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        boolean shouldReply;
        if (result != null && result.getCallback() == FlowType.GET_GESTURE_STATUS) {

            // The agent replies only when there is no partner, and the partner always replies. Any
            // other role never replies, so its notification is dropped.
            shouldReply = role == Role.AGENT.getId() ? !partnerExists : role == Role.PARTNER.getId() ? true : false;

            if (shouldReply && !isSuccess) {
                String error = "GetGestureInfo has wrong status: " + isSuccess;
                logger.d(logTag, "error = notifyGetGestureInfo: " + error);
                sendFailResult(flowManager.runningFlow, error);
                return;
            }
            int reqActionId = (int) flowManager.runningFlow.getParams().get("GESTURE");
            List<GestureInfo> list = new ArrayList<>();
            // 255 returns every stored gesture, not the pairs that came with this notification.
            if (reqActionId == 255) {
                if (shouldReply) {
                    logger.d(logTag, "state = GetGestureInfo: return all gesture info: " + formatGestures(GestureStore.getGestureList()));
                    LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(convertToGestureSettings(GestureStore.getGestureList()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                }
            } else if (reqActionId == 254 || reqActionId == 253) {
                int side;
                if (!shouldReply) {
                    return;
                }
                // 254 selects even gesture ids and 253 odd ones. Copies are returned, so callers
                // cannot change the stored entries.
                if (reqActionId != 254) {
                    side = 1;
                } else {
                    side = 0;
                }
                for (Object entry : GestureStore.getGestureList()) {
                    GestureInfo item = (GestureInfo) entry;
                    if (item.getGestureId() % 2 == side) {
                        GestureInfo temp = new GestureInfo();
                        temp.setGestureId(item.getGestureId());
                        temp.setActionId(item.getActionId());
                        list.add(temp);
                    }
                }
                // If no stored gesture falls on the requested side, the request fails.
                if (list.size() > 0) {
                    logger.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestures(GestureStore.getGestureList()));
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
                for (Object entry : GestureStore.getGestureList()) {
                    GestureInfo item = (GestureInfo) entry;
                    // Only the first stored entry with the requested id is returned.
                    if (item.getGestureId() == reqActionId) {
                        GestureInfo temp = new GestureInfo();
                        temp.setGestureId(item.getGestureId());
                        temp.setActionId(item.getActionId());
                        list.add(temp);
                        logger.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestures(GestureStore.getGestureList()));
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

    @Override
    public void notifyGameChatMixRatio(byte status) {
        logger.d(logTag, "function = notifyGameChatMixRatio");
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        // The byte is sign-extended, so 0xFF is reported as -1.
        rsp.setMsgContent((int) status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    public final void doResetLeAudioBis(PendingCommand flowObj) {
        logger.d(logTag, "doResetLeAudioBis-begin");
        Role role = flowManager.isFotaRunning() ? Role.BOTH : Role.AGENT;
        audioControl.enqueueSyncStages(role);
        logger.d(logTag, "doResetLeAudioBis-end");
    }

    /**
     * Reverses in place. Empty or one-element arrays are left unchanged.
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

    @Override
    public final void notifySetAncPassThruGain(short agent_ancpth_gain) {
        logger.d(logTag, "function = notifySetAncPassThruGain");
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // A reply is sent here only when the settings are not being saved. When saving, no reply
        // is sent from this callback.
        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyEnvironmentDetectionInfo(EnvironmentDetectionData info) {
        logger.d(logTag, "function = notifyEnvironmentDetectionInfo");
        PendingCommand result = flowManager.runningFlow;
        if (result == null || result.getCallback() != FlowType.GET_ENVIRONMENT_DETECTION_INFO) {
            return;
        }
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
        // Values are ordered by side: when the agent is right, the partner's value comes first.
        if (isAgentRight) {
            rsp.setMsgContent(new LorvevelEnvironmentDetectionInfo(info.getDetectionStatus(), info.getEnvironmentLevel(), info.getEnvironmentType(), info.getPartnerValue(), info.getAgentValue()));
        } else {
            rsp.setMsgContent(new LorvevelEnvironmentDetectionInfo(info.getDetectionStatus(), info.getEnvironmentLevel(), info.getEnvironmentType(), info.getAgentValue(), info.getPartnerValue()));
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    public final void doRestoreAncUserTriggerCoef(PendingCommand flowTmp) {
        logger.d(logTag, "doRestoreAncUserTriggerCoef-begin");
        adaptiveEqControl.queueStartAnc(partnerExists);
        logger.d(logTag, "doRestoreAncUserTriggerCoef-end");
    }

    public final void saveAncSettingToNv() {
        logger.d(logTag, "function = saveAncSettingToNv");
        byte[] arrayNv = buildAncSettingsBytes();
        ancControl.queueDataTransfer(arrayNv, partnerExists, 57824);
    }

    @Override
    public final void notifyPartnerIsExisting(boolean paired_and_connected) {
        logger.d(logTag, "function = notifyPartnerIsExisting");
        // The partner state is recorded before the running-flow check, so it is kept even when no
        // request is waiting.
        partnerExists = paired_and_connected;
        // firmwareUpdating is set to the same value as partnerExists.
        flowManager.firmwareUpdating = partnerExists;
        PendingCommand result = flowManager.runningFlow;
        if (result == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (result == null || result.getCallback() != FlowType.GET_TWS_CONNECT_STATUS) {
            return;
        }
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.TWS_STATUS);
        rsp.setMsgContent(partnerExists);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    @Override
    public final void notifyFeatureCapabilities(byte[] result) {
        if (flowManager.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelFeatureCapabilities featureCapabilities = new LorvevelFeatureCapabilities(result);
        // Capabilities are cached on flowManager only when a flow is running, because the early
        // return skips this.
        flowManager.featureCapabilities = featureCapabilities;
        LorvevelBaseMsg rsp = new LorvevelBaseMsg();
        rsp.setMessageId(LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES);
        rsp.setMsgContent(featureCapabilities);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rsp);
    }

    public final void doResumeDsp(PendingCommand flowObj) {
        logger.d(logTag, "doResumeDsp-begin");
        boolean isLeftRole = (boolean) flowObj.getParams().get("KEY_DSP_RESUME_LEFT_ROLE");
        // Worked example: a left-role request with a left agent (false for isAgentRight) goes to
        // the agent, and with a right agent it goes to the partner.
        Role role = isLeftRole != isAgentRight ? Role.AGENT : Role.PARTNER;
        audioControl.enqueueResetStages(role);
        logger.d(logTag, "doResumeDsp-end");
    }
}
