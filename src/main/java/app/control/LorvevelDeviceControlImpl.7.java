package app.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.DeviceType;
import lorvevel.anc.AncListener;
import lorvevel.anc.AncManager;
import lorvevel.mmi.MmiStageManager;
import app.gesture.GestureInfo;
import app.listener.MmiListener;
import app.listener.MmiManager;
import app.role.Role;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Device Control API
 */
public class LorvevelDeviceControlImpl extends SdkBaseControl implements
		LorvevelDeviceControl, MmiListener, mmi.MmiListener, lorvevel.mmi.MmiListener, AncListener {

	public volatile byte ancTurnOnValue;
	public String logTag = "AB158xDeviceControl";
	public LorvevelLogger logger = LorvevelLogger.getInstance();

	public final String gestureListKey;
	public final String resetGestureKey;
	public final String deviceChannelKey;
	public final String behaviorKey;
	public final String multiAiKey;
	public final String ancPassthruFilterKey;
	public final String ancPassthruGainKey;

	public volatile int ancIndex;
	public volatile int ancMode;
	public volatile boolean leftRole;
	public volatile boolean partnerExists;
	public volatile boolean ancFlagTwo;
	public volatile int multiAiIndex;
	public boolean ancUserTriggerActive;
	public LorvevelAncSettings ancSettings;
	public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

	public SdkManager flowManager;
	public LorvevelDevice agentDevice;
	public LorvevelDevice device;

	public MmiManager ancControl;
	public mmi.MmiManager ancController;
	public MmiStageManager audioControl;
	public AncManager adaptiveEqControl;

	@Override
	public final void setShareMode(byte shareMode, LorvevelDeviceListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SHARE_MODE_ONOFF", shareMode);

		// Setters only queue a PendingCommand, and the flow manager runs it later. SET_SHARE_MODE
		// is among the commands dispatchCallback reports through onChanged.
		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SET_SHARE_MODE,
				LorvevelMessageID.SHARE_MODE_STATE, params, listener);
		flowManager.addFlow(request);
	}

	@Override
	public final void setSidetoneState(LorvevelSidetoneInfo sidetoneInfo, LorvevelDeviceListener listener) {
		// sidetoneInfo must be non-null, since it is read for logging before being queued.
		logger.d(logTag, "function = setSidetoneStatus"
		                    + ": isOn: " + sidetoneInfo.isOn()
		                    + "; level: " + (int) sidetoneInfo.getLevel()
		);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("KEY_SIDETONE_INFO", sidetoneInfo);

		PendingCommand request = new PendingCommand(SdkManager.FlowCommand.SET_SIDETONE_STATUS,
			LorvevelMessageID.SIDETONE_STATUS, params, listener);
		flowManager.addFlow(request);
	}

	@Override
	public final void setSmartSwitchStatus(int status, LorvevelDeviceListener listener) {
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
		logger.d(logTag, "startAncUserTrigger-begin");

		HashMap<String, Object> params = new HashMap<String, Object>();
		// Only the input and output paths are forwarded. No other field of the settings is sent.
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
		// getDeviceControl must return a CallbackDispatcher or this cast throws.
		ancUserTriggerActive =
				((CallbackDispatcher) flowManager.getDeviceControl()).getUserTriggerManager().handleUserTrigger();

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
	public final void notifyCustomCmdResponse(byte[] content) {
		// Raw custom command bytes are always reported as a success under SEND_CUSTOM_CMD.
		LorvevelBaseMsg respMsg = new LorvevelBaseMsg();
		respMsg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
		respMsg.setMsgContent(content);

		updateResult(LorvevelStatusCode.STATUS_SUCCESS, respMsg);
	}

	public final void applyAncSettings(PendingCommand request) {
		logger.d(logTag, "function = doSetAncSettings-begin");
		// These casts unbox the raw map values. A missing key throws NullPointerException, and a
		// wrong boxed type (for example an Integer under ANC_PASSTHRU_GAIN) throws
		// ClassCastException.
		int value = (int) request.getParams().get("ANC_PASSTHRU_FILTER");
		double gain = (double) request.getParams().get("ANC_PASSTHRU_GAIN");
		boolean isSaved = (boolean) request.getParams().get("ANC_SAVE_OR_NOT");
		int mode = (int) request.getParams().get("ANC_FILTER_MODE");
		int flag = (int) request.getParams().get("ANC_SYNC_MODE");

		ancSettings.setSaveOrNot(isSaved);
		ancSettings.setAncMode(mode);
		final int queryFilter = applyAncFilter(value, gain);
		// The sync mode is narrowed to a byte, and -1 stays -1.
		final byte sendFlag = (flag != -1) ? (byte) flag : -1;

		// A filter result of 0 queues only the sync flag byte. Mode and gain are then not sent at
		// all.
		if(queryFilter == 0){
			this.ancControl.queueByteStage(sendFlag);
		}else {
			// When the settings are to be saved, ANC updates are suspended around the filter and
			// gain stages, so both are queued together between suspend and resume.
			if(isSaved){
				this.suspendAncUpdates();
			}

			this.ancControl.queueTripleByteStage((byte) queryFilter, (byte) mode, sendFlag);
			// Gain goes to the device in hundredths, truncated toward zero, e.g. 1.25 becomes 125
			// and 0.257 becomes 25. Values past the short range do not keep their value.
			// notifyGetPassThruGain reverses this scaling.
			this.ancControl.queueChannelStage((short) (gain * 100.0), sendFlag, false);
			if(isSaved){
				this.resumeAncUpdates();
			}

			logger.d(logTag, "function = doSetAncSettings-end");
		}
	}

	@Override
	public final void notifyGetPassThruGain(short val) {
		logger.d(logTag, "function = notifyGetPassThruGain");

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		// The device reports gain in hundredths, e.g. 125 becomes 1.25.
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

	public final void applyAutoPlayPauseStatus(PendingCommand request) {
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
		logger.d(logTag, "updateAncUserTriggerCoef-begin");

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The left and right ANC offsets travel under the threshold keys, and the ANC data under
		// the coefficient keys.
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
	public final void notifyAgentIsRight(boolean isLeft) {
		logger.d(logTag, "function = notifyAgentIsRight: "
		                    + isLeft);

		// Role, share mode and feature availability are updated even with no running flow. Only
		// the channel assignment below needs one.
		leftRole = isLeft;
		audioControl.setShareEnabled(isLeft);

		flowManager.featureAvailable = isLeft;

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		// The flag names the left role. When it is true, the agent takes the right channel and the
		// other device takes the left.
		if (isLeft) {
			agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
			device.setChannel(AudioChannel.STEREO_LEFT);
		} else {
			agentDevice.setChannel(AudioChannel.STEREO_LEFT);
			device.setChannel(AudioChannel.STEREO_RIGHT);
		}
	}

	public final List<GestureInfo> convertGestureSettings(List<LorvevelGestureSettings> gestureSettingsList) {
		List<GestureInfo> gestureInfoSettings = new ArrayList<>();

		// Only gesture and action ids are copied, in list order. A null list throws.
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

	public final void applyAutoPowerOffStatus(PendingCommand request) {
		logger.d(logTag, "function = doSetAutoPowerOffStatus-begin");
		int intervalMinutes = (int) request.getParams().get("AUTO_POWER_OFF_INTERVAL");
		// Minutes are converted to seconds, e.g. 5 becomes 300. Zero or a negative interval
		// disables auto power off.
		int intervalSeconds = intervalMinutes * 60;
		boolean isEnabled = intervalSeconds > 0;
		ancController.enqueueTimedStage(isEnabled, intervalSeconds);
		logger.d(logTag, "function = doSetAutoPowerOffStatus-end");
	}

	@Override
	public final void notifySetVaIndex(byte readType, boolean val) {
		logger.d(logTag, "function = notifySetVaIndex");

		// With or without a running flow, this only logs. The values are not stored.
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

	public final void applyDeviceName(PendingCommand request) {
		logger.d(logTag, "function = setDeviceName-begin");

		// Earbuds need a partner before the name can be set. Without one the request is cancelled
		// and nothing is queued. Other device types always send the name.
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
	public final void notifyDeviceName(byte readType, boolean readSuccess,
			boolean hasDeviceName, String deviceName) {

		logger.d(logTag, "function = notifyDeviceName"
		                    + ": role: " + (int) readType
		                    + "; deviceName: " + deviceName
		                    + "; isDefault: " + hasDeviceName
		);

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		// deviceName must be non-null because its length is read first. An empty name is still
		// applied when hasDeviceName is set.
		if (!(deviceName.length() == 0) || hasDeviceName) {
			// A read type equal to the agent id updates agentDevice. Every other value updates
			// device.
			LorvevelDevice targetDevice = (readType == Role.AGENT.getId()) ? agentDevice : device;
			targetDevice.setDeviceName(deviceName);
		}
	}

	/**
	 * Under the left role every gesture id must be even. Otherwise every id must be odd. An empty
	 * list passes.
	 */
	public final boolean checkGestureParity(List<GestureInfo> gestureInfoList) {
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

	public final void applyEarCanalCompensationStatus(PendingCommand request) {
		logger.d(logTag, "doSetEarCanalCompensationStatus-begin");
		LorvevelEarCanalCompensationInfo status
				= (LorvevelEarCanalCompensationInfo) request.getParams().get("EAR_CANAL_COMPENSATION_STATUS");
		// Only the on/off flag is copied into the stored info. All other fields of the passed
		// object are ignored.
		earCanalCompensationInfo.setEarCanalCompensationOnOff(
				status.getEarCanalCompensationOnOff());
		adaptiveEqControl.queueNotifyStage(false);
		logger.d(logTag, "doSetEarCanalCompensationStatus-end");
	}

	@Override
	public final void notifyFwVersion(byte readType, String version) {
		logger.d(logTag, "function = notifyFwVersion"
		                    + ": role: " + (int) readType
		                    + "; version: " + version
		);

		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
			return;
		}

		if (readType == Role.AGENT.getId()) {
			agentDevice.setFirmwareVer(version);
			// With no partner, the agent's role stages are queued as soon as its version arrives.
			// With a partner, nothing is queued until the partner's version comes in. Agent stages
			// are then queued first, followed by the partner's.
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

	public final void dispatchCallback(final PendingCommand command, final LorvevelStatusCode status,
			final LorvevelBaseMsg response
	) {

		// Each dispatch runs on its own new thread, so the caller returns before any listener
		// runs. Two dispatches may reach listeners in either order.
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
								// Set-type commands go to onChanged, and get-type commands go to
								// onRead. Any command in neither list is dropped without notifying
								// anyone.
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

	public final void applyEnvironmentDetectionStatus(PendingCommand request) {
		logger.d(logTag, "function = doSetEnvironmentDetectionStatus-begin");
		int status = (int) request.getParams().get("KEY_ENVIRONMENT_DETECTION_STATUS");

		// Only 0 and 1 queue a setting. Any other status leaves the device unchanged.
		if (status == 0) {
			adaptiveEqControl.queueSetSetting(false);
		} else if (status == 1) {
			adaptiveEqControl.queueSetSetting(true);
		}
		logger.d(logTag, "function = doSetEnvironmentDetectionStatus-end");
	}

	@Override
	public final void notifyFlagStatus(byte id, boolean on) {

		// This only logs. The id and flag are not stored.
		if (flowManager.runningFlow == null) {
			logger.d(logTag, "state = mRunningFlow is null");
		}
	}

	public final void queryAdaptiveEqRuntimeStatus(PendingCommand request) {
		logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-begin");
		adaptiveEqControl.queueStopAnc();
		logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-end");
	}

	public final void applyFindMyBuds(PendingCommand request) {
		logger.d(logTag, "function = doSetFindMyBuds-begin");
		int channelIndex = (int) request.getParams().get("DEVICE_CHANNEL");
		int behaviorIndex = (int) request.getParams().get("BEHAVIOR");
		int channel;
		int behaviorHigh;
		int behaviorLow;

		// Channel indices 0 and 3 both map to 2, and 1 maps to 1. Index 2 and any unknown index
		// map to 0.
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
			// Behavior values outside 1..3 clear both bits. For example, 5 gives 0 and 0, not its
			// low two bits.
			default:
				behaviorHigh = 0;
				behaviorLow = 0;
		}

		this.ancControl.queueTripleStage((byte) behaviorHigh, (byte) behaviorLow, (byte) channel);
		logger.d(logTag, "function = doSetFindMyBuds-end");
	}
}
