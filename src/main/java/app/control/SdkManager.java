/*
 * Keeps one process-wide manager that runs commands for a connected earbud device one at a time
 * and hands out controllers built for its chip type. Callers queue PendingCommand objects with
 * addFlow. runNextFlow polls one of them into runningFlow, and execFlow routes it by its
 * FlowCommand to the PEQ, common or chip-specific device control. A new flow starts only when
 * runningFlow is empty: the queue was idle, or the previous dispatch returned false or threw. The
 * getters create controllers lazily and rebuild them when the connector's device address differs
 * from the one a controller was built for. They return null until init has created a connector
 * and, except for the common control, until mIsChipInitialized is true.
 */
package app.control;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import control.PeqController;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All state is held in public mutable fields, so other classes can change the chip type, flags and
 * controllers directly. Only the queue and reset methods below take the lock, each by an immediate
 * try followed by a wait of up to three seconds.
 */
public class SdkManager {
    @SuppressLint("StaticFieldLeak")
    public static SdkManager instance = new SdkManager();
    public String TAG = "LorvevelSDK";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Identifies the operation a PendingCommand carries. execFlow sends a few EQ and common values
     * to their own controllers, and any value without a dedicated case goes to the chip-specific
     * device control.
     */
    public enum FlowCommand {
        //EQ
        GET_ALL_EQ_SETTINGS,
        GET_RUNNING_EQ_SETTINGS,
        SET_EQ_SETTINGS,
        RESET_EQ_SETTINGS,
        REPLACE_EQ_SETTINGS,

        //Common
        GET_DEVICE_INFO,
        SET_DEVICE_NAME,
        GET_ANC_SETTINGS,
        SET_ANC_SETTINGS,
        SET_PURE_ANC_GAIN,
        GET_AUTO_PLAY_PAUSE_STATUS,
        SET_AUTO_PLAY_PAUSE_STATUS,
        GET_AUTO_POWER_OFF_STATUS,
        SET_AUTO_POWER_OFF_STATUS,
        GET_MULTI_AI_STATUS,
        SET_MULTI_AI_STATUS,
        GET_FIND_MY_BUDS,
        SET_FIND_MY_BUDS,
        GET_GESTURE_STATUS,
        SET_GESTURE_STATUS,
        RESET_GESTURE_STATUS,
        GET_RUNNING_OTA_INFO,
        GET_TWS_CONNECT_STATUS,
        SYNC_CRC_WITH_DEVICE,
        GET_SEALING_STATUS,
        GET_SEALING_STATUS_WITH_MUSIC,
        GET_BATTERY_INFO,
        GET_CHIP_NAME,
        GET_NVDM_VERSION,
        GET_DEVICE_ROLE,
        GET_SMART_SWITCH_STATUS,
        SET_SMART_SWITCH_STATUS,
        GET_TOUCH_STATUS,
        SET_TOUCH_STATUS,
        SEND_CUSTOM_CMD,
        GET_SDK_VERSION,
        GET_SHARE_MODE_STATE,
        SET_SHARE_MODE,
        GET_DEVICE_TYPE,
        GET_SIDETONE_STATUS,
        SET_SIDETONE_STATUS,
        GET_GAME_CHAT_MIX_RATIO,
        SET_GAME_CHAT_MIX_RATIO,
        GET_GAME_MIC_VOLUME,
        SET_GAME_MIC_VOLUME,
        GET_PAIRING_MODE_STATE,
        SET_PAIRING_MODE_STATE,
        GET_LINK_HISTORY,
        SET_DEVICE_LINK,
        GET_ADVANCED_PASSTHROUGH_STATUS,
        SET_ADVANCED_PASSTHROUGH_STATUS,
        START_ANC_USER_TRIGGER,
        STOP_ANC_USER_TRIGGER,
        RESTORE_ANC_USER_TRIGGER_COEF,
        UPDATE_ANC_USER_TRIGGER_COEF,
        GET_EAR_CANAL_COMPENSATION_STATUS,
        SET_EAR_CANAL_COMPENSATION_STATUS,
        // environment detection
        GET_ENVIRONMENT_DETECTION_INFO,
        GET_ENVIRONMENT_DETECTION_STATUS,
        SET_ENVIRONMENT_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS,
        SET_ADAPTIVE_EQ_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_INDEX,
        GET_FULL_ADAPTIVE_ANC_STATUS,
        SET_FULL_ADAPTIVE_ANC_STATUS,
        GET_FULL_ADAPTIVE_ANC_PERFORMANCE,
        GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
        SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
        SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
        GET_WIND_INFO,
        GET_WIND_DETECTION_STATUS,
        SET_WIND_DETECTION_STATUS,

        //Hearing aid
        GET_HEAR_THROUGH_SWITCH_ONOFF,
        SET_HEAR_THROUGH_SWITCH_ONOFF,
        GET_HA_VOLUME_LEVEL_SETTING,
        SET_HA_VOLUME_LEVEL_SETTING,
        GET_HA_RUNNING_SPECIFIC_MODE_SETTING,
        GET_HA_SPECIFIC_MODE_SETTING,
        SET_HA_SPECIFIC_MODE_SETTING,
        GET_HA_AEA_SETTING,
        SET_HA_AEA_SETTING,
        GET_HA_WNR_ONOFF,
        SET_HA_WNR_ONOFF,
        GET_HA_BEAMFORMING_SETTING,
        SET_HA_BEAMFORMING_SETTING,
        GET_HA_AFC_SETTING,
        SET_HA_AFC_SETTING,
        GET_HA_INR_SETTING,
        SET_HA_INR_SETTING,
        GET_HA_USER_EQ_SETTING,
        SET_HA_USER_EQ_SETTING,
        GET_HA_COARSE_USER_EQ_SETTING,
        SET_HA_COARSE_USER_EQ_SETTING,
        GET_HA_SPEAKER_REF_TABLE,
        GET_PURETONE_GENERATOR,
        SET_PURETONE_GENERATOR,
        GET_HA_MIX_MODE_SETTING,
        SET_HA_MIX_MODE_SETTING,
        GET_HA_TUNING_MODE_STATUS,
        SET_HA_TUNING_MODE_STATUS,
        GET_HA_TEST_MODE_STATUS,
        SET_HA_TEST_MODE_STATUS,
        RESTORE_HA_SETTING,
        SET_HA_MUTE_STATUS,
        GET_HOWLING_DETECTION_SETTING,
        SET_HOWLING_DETECTION_SETTING,
        GET_MPO_ADJUSTMENT,
        SET_MPO_ADJUSTMENT,
        GET_HA_INEAR_DETECTION_ONOFF,
        SET_HA_INEAR_DETECTION_ONOFF,
        GET_HA_MIC_CONTROL_CHANNEL,
        SET_HA_MIC_CONTROL_CHANNEL,
        CAL_HA_COMPENSATION,
        SAVE_HA_COMPENSATION,
        GET_AUDIOGRAM_INFO,


        // LE Audio
        SCAN_BROADCAST_SOURCE_BIS,
        SELECT_BROADCAST_SOURCE_BIS,
        PLAY_SUBGROUP_BIS,
        STOP_BIS,
        RESET_BIS,
        GET_BIS_STATE,
        SET_BROADCAST_CODE,
        GET_AUDIO_FEATURE_CAPABILITY,

        GET_HEAR_THROUGH_MODE,
        SET_HEAR_THROUGH_MODE,
        
        //vivid pt
        GET_VIVID_PT_AFC_SETTING,
        SET_VIVID_PT_AFC_SETTING,
        GET_VIVID_PT_LDNR_SETTING,
        SET_VIVID_PT_LDNR_SETTING,

        //DSP NVKey
        SET_NVKEY_RESP_NVID,
        GET_NVKEY_RESP_NVID,
        
        SUSPEND_DSP,
        RESUME_DSP,
        
        //Hearing Aid Self Hearing Test
        GET_HEARING_TEST_MODE,
        SET_HEARING_TEST_MODE

    }
    /**
     * Fair lock, but the untimed tryLock that each user calls first ignores fairness and takes the
     * lock at once when it is free. Only the timed tryLock that follows waits in order. Because it
     * is reentrant, runNextFlow (through execFlow) and initManagers (through destroyManagers) can
     * take it again while already holding it.
     */
    public ReentrantLock lock = new ReentrantLock(true);
    public Context mAppContext;
    public LorvevelDevice mDevice  = null;
    /**
     * Chooses which controller the getters build. UNKNOWN matches no case, so getDeviceControl and
     * getFotaControl return null while it is set.
     */
    public ChipType chipType = ChipType.UNKNOWN;
    public DeviceType deviceType = DeviceType.UNKNOWN;
    public String chipName = "";
    public FotaStatus fotaStatus = FotaStatus.STATUS_UNKNOWN;
    public boolean flowLocked = false;
    public boolean flowStarted = false;
    public boolean isPartnerExisting = false;
    /**
     * Gate for getDeviceControl, getPeqControl and getFotaControl. initManagers clears it, and no
     * method in this class sets it back to true.
     */
    public boolean mIsChipInitialized = false;
    public boolean isAgentRight = false;
    public LorvevelFeatureCapabilities featureCapabilities = new LorvevelFeatureCapabilities(new byte[]{});
    public static HashMap<LorvevelDevice, SdkManager> mSHashMap = new HashMap<>();
    public DeviceConnector mLorvevelConnector;
    /**
     * The flow currently dispatched; while it is non-null, addFlow only enqueues. It stays set
     * after a dispatch returns true, so the queue advances only once runningFlow is cleared and
     * runNextFlow is called again.
     */
    public PendingCommand runningFlow;
    public PeqController mLorvevelPeqControl;
    public CommonController mLorvevelCommonControl;
    /**
     * One field per chip family, filled by getDeviceControl or getFotaControl. init sets all of
     * them to null, while initManagers clears only the device, PEQ and common controls.
     */
    public RelayFotaControl mAB1568RelayFotaController;
    public FotaController mAB155xFotaController;
    public FotaControlImpl mAB1562FotaController;
    public FotaController2 mAB1568FotaController;
    public AB155xDeviceControl mAB155xControl;
    public AB1562DeviceControl mAB1562Control;
    public Ab1568DeviceControl mAB1568Control;
    public LorvevelDeviceControlImpl mAB158xControl;
    /**
     * addFlow writes to this queue without holding the lock, hence the concurrent queue type.
     * Every poll and clear happens under the lock.
     */
    public ConcurrentLinkedQueue<PendingCommand> mFlowQueue = new ConcurrentLinkedQueue<>();

    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * Add flow into mFlowQueue
     * @param flowObj
     */
    public final void addFlow(PendingCommand flowObj) {
        logger.d(TAG, "function = addFlow-begin");
        // A null flow is only logged and never queued.
        if (flowObj == null) {
            logger.d(TAG, "state = flowObj is null");
        } else {
            logger.d(TAG, "state = addFlow: " + flowObj.getCallback());
            // The flow is queued before the lock is taken. If the lock cannot be had within three
            // seconds, the flow stays queued and runs when a later runNextFlow reaches it.
            mFlowQueue.add(flowObj);
            boolean acquired = false;
            try {
                acquired = lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS);
                if (acquired) {
                    // Dispatch starts only when idle. Example: with flow A running and B added, B
                    // is queued and A is logged; B runs once A's slot is cleared and runNextFlow
                    // polls again.
                    if (runningFlow == null) {
                        runNextFlow();
                    } else {
                        logger.d(TAG, "state = mRunningFlow: " + runningFlow.getCallback());
                    }
                }
            } catch (Exception e) {
                // Also reached when the timed wait is interrupted, in which case acquired stays
                // false and nothing is dispatched.
                logger.e(e);
            } finally {
                if (acquired) {
                    lock.unlock();
                }
            }
            logger.d(TAG, "function = addFlow-end");
        }
    }

    /**
     * Destroy all managers
     */
    public final void destroyManagers() {
        logger.d(TAG, "function = destroyMgr-begin");
        boolean acquired = false;
        try {
            // If the lock is not obtained within three seconds, no manager is destroyed and the
            // method only logs.
            acquired = lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (acquired) {
                // Each family's managers are destroyed only if that control exists. The fields
                // stay set, so initManagers nulls them afterwards. FOTA controllers are not
                // touched here.
                if (mAB155xControl != null) {
                    mAB155xControl.getLorvevelMmiMgr().destroy();
                }
                if (mAB1562Control != null) {
                    mAB1562Control.getLorvevelMmiMgr().destroy();
                    mAB1562Control.getAncManager().destroy();
                }
                if (mAB1568Control != null) {
                    mAB1568Control.getTouchManager().destroy();
                    mAB1568Control.getLorvevelMmiMgr().destroy();
                    mAB1568Control.getUserTriggerManager().destroy();
                }
                if (mAB158xControl != null) {
                    mAB158xControl.getMiscManager().destroy();
                    mAB158xControl.getLorvevelMmiMgr().destroy();
                    mAB158xControl.getGameMicManager().destroy();
                }
                if (mLorvevelPeqControl != null) {
                    mLorvevelPeqControl.getLorvevelPeqMgr().destroy();
                }
                if (mLorvevelCommonControl != null) {
                    mLorvevelCommonControl.getCommonMgr().destroy();
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }
        logger.d(TAG, "function = destroyMgr-end");
    }

    /**
     * Dispatch the command of a flow to the matching control.
     *
     * @param flowObj - the flow to execute.
     */
    public final void execFlow(PendingCommand flowObj) {
        logger.d(TAG, "function = execFlow-begin");
        boolean ret;
        // getCallback supplies the FlowCommand. A null flowObj or a null command throws here, and
        // when called from runNextFlow that exception reaches its catch block.
        switch (flowObj.getCallback()) {
            // PEQ
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
            case SET_EQ_SETTINGS:
            case RESET_EQ_SETTINGS:
            case REPLACE_EQ_SETTINGS:
                // Reads the field directly instead of calling getPeqControl, so a PeqController
                // must already exist and is not refreshed for a changed device. A null field
                // throws, and runNextFlow's catch drops the flow.
                ret = mLorvevelPeqControl.dispatch(flowObj);
                break;
            // Common
            case GET_CHIP_NAME:
            case GET_DEVICE_TYPE:
            case GET_NVDM_VERSION:
            case GET_DEVICE_ROLE:
                // Only these four common commands use the common control, and also through the
                // field directly. Other common commands, such as GET_DEVICE_INFO, reach the
                // default branch.
                ret = mLorvevelCommonControl.dispatch(flowObj);
                break;

            //HA
            case GET_HEAR_THROUGH_SWITCH_ONOFF:
            case SET_HEAR_THROUGH_SWITCH_ONOFF:
            case GET_HA_VOLUME_LEVEL_SETTING:
            case SET_HA_VOLUME_LEVEL_SETTING:
            case GET_HA_RUNNING_SPECIFIC_MODE_SETTING:
            case GET_HA_SPECIFIC_MODE_SETTING:
            case SET_HA_SPECIFIC_MODE_SETTING:
            case GET_HA_AEA_SETTING:
            case SET_HA_AEA_SETTING:
            case GET_HA_WNR_ONOFF:
            case SET_HA_WNR_ONOFF:
            case GET_HA_BEAMFORMING_SETTING:
            case SET_HA_BEAMFORMING_SETTING:
            case GET_HA_AFC_SETTING:
            case SET_HA_AFC_SETTING:
            case GET_HA_INR_SETTING:
            case SET_HA_INR_SETTING:
            case GET_HA_USER_EQ_SETTING:
            case SET_HA_USER_EQ_SETTING:
            case GET_HA_COARSE_USER_EQ_SETTING:
            case SET_HA_COARSE_USER_EQ_SETTING:
            case GET_HA_SPEAKER_REF_TABLE:
            case GET_PURETONE_GENERATOR:
            case SET_PURETONE_GENERATOR:
            case GET_HA_MIX_MODE_SETTING:
            case SET_HA_MIX_MODE_SETTING:
            case GET_HA_TUNING_MODE_STATUS:
            case SET_HA_TUNING_MODE_STATUS:
            case GET_HA_TEST_MODE_STATUS:
            case SET_HA_TEST_MODE_STATUS:
            case RESTORE_HA_SETTING:
            case SET_HA_MUTE_STATUS:
            case GET_HOWLING_DETECTION_SETTING:
            case SET_HOWLING_DETECTION_SETTING:
            case GET_MPO_ADJUSTMENT:
            case SET_MPO_ADJUSTMENT:
            case GET_HA_INEAR_DETECTION_ONOFF:
            case SET_HA_INEAR_DETECTION_ONOFF:
            case GET_HA_MIC_CONTROL_CHANNEL:
            case SET_HA_MIC_CONTROL_CHANNEL:
            case CAL_HA_COMPENSATION:
            case SAVE_HA_COMPENSATION:
            case GET_AUDIOGRAM_INFO:

            case GET_VIVID_PT_AFC_SETTING:
            case SET_VIVID_PT_AFC_SETTING:
            case GET_VIVID_PT_LDNR_SETTING:
            case SET_VIVID_PT_LDNR_SETTING:

            case GET_HEAR_THROUGH_MODE:
            case SET_HEAR_THROUGH_MODE:

            //Hearing Aid Self Hearing Test
            case GET_HEARING_TEST_MODE:
            case SET_HEARING_TEST_MODE:

                throw null;

            // Device control
            default:
                // Resolves the chip-specific control on every call, creating or rebuilding it as
                // needed. It returns null with no connector, with an uninitialized chip or with a
                // type that has no case, and calling dispatch on null throws.
                ret = getCurrentDeviceControl().dispatch(flowObj);
                break;
        }
        // False means no flow is left running, so the slot is freed and the next queued flow
        // starts at once. Each such result nests another runNextFlow and execFlow pair on the
        // stack. True leaves runningFlow set.
        if (!ret) {
            logger.d(TAG, "state = ret is false");
            runningFlow = null;
            runNextFlow();
        }
        logger.d(TAG, "function = execFlow-end");
    }

    /**
     * Get LorvevelCommonControl instance, if it hasn't been initialized, initialize it;
     * it is created again when the connected device has changed.
     *
     * @return LorvevelCommonControl instance or null
     */
    public final CommonController getCommonControl() {
        // Unlike the other getters, this one does not check mIsChipInitialized, so a common
        // control can exist before the chip type is known.
        if (mLorvevelConnector == null) {
            logger.d(TAG, "error = mLorvevelConnector is null");
            return null;
        }

        if (mLorvevelCommonControl == null) {
            logger.d(TAG, "state = create LorvevelCommonControl");
            this.mLorvevelCommonControl = new CommonController(this, getConnector());
        } else if (isDifferentDevice(mLorvevelCommonControl.getDevice())) {
            // The old manager is destroyed before a control for the new device address replaces
            // it.
            mLorvevelCommonControl.getCommonMgr().destroy();
            logger.d(TAG, "state = create another LorvevelCommonControl");
            this.mLorvevelCommonControl = new CommonController(this, getConnector());
        }
        // Pushed on every call, so a chipType changed since creation reaches the manager the next
        // time this getter runs.
        mLorvevelCommonControl.getCommonMgr().setChipType(chipType.getName());

        return mLorvevelCommonControl;
    }

    /**
     * Get {@link DeviceConnector} instance
     *
     * @return an instance of {@link DeviceConnector}
     */
    public final DeviceConnector getConnector() {
        return mLorvevelConnector;
    }

    /**
     * Get LorvevelDeviceControl instance same as chip type
     * @return controller or null
     */
    public final synchronized LorvevelDeviceControl getDeviceControl() {
        // Synchronized on this object, not on lock. It does not wait on queue work, but two
        // callers of this method cannot build a control at the same time.
        if (mLorvevelConnector == null) {
            logger.d(TAG, "error = mLorvevelConnector is null");
            return null;
        }

        if (!mIsChipInitialized) {
            logger.d(TAG, "error = chip not initialized");
            return null;
        }

        // Several chip types share one field: AB1568, AB1565_DUAL and AB1568_DUAL use
        // mAB1568Control, and the V3, 158x and 157x types use mAB158xControl. Any type without a
        // case, including UNKNOWN, ends at the final return null.
        switch (chipType) {
            case AB155x:
                // Created on first use. If the control's agent device address differs from the
                // connector's, its managers are destroyed and a new control takes the field; the
                // same address keeps the existing instance.
                if (mAB155xControl == null) {
                    logger.d(TAG, "state = create AB155xDeviceControl");
                    mAB155xControl = new AB155xDeviceControl(this, getConnector());
                } else if (isDifferentDevice(mAB155xControl.getAgentDevice())) {
                    mAB155xControl.getLorvevelMmiMgr().destroy();
                    logger.d(TAG, "state = create another AB155xDeviceControl");
                    mAB155xControl = new AB155xDeviceControl(this, getConnector());
                }
                return mAB155xControl;
            case AB1562:
            case AB1562E:
                if (mAB1562Control == null) {
                    logger.d(TAG, "state = create AB1562DeviceControl");
                    mAB1562Control = new AB1562DeviceControl(this, getConnector());
                } else if (isDifferentDevice(mAB1562Control.getAgentDevice())) {
                    mAB1562Control.getLorvevelMmiMgr().destroy();
                    mAB1562Control.getAncManager().destroy();
                    logger.d(TAG, "state = create another AB1562DeviceControl");
                    mAB1562Control = new AB1562DeviceControl(this, getConnector());
                }
                return mAB1562Control;
            case AB1568:
            case AB1565_DUAL:
            case AB1568_DUAL:
                if (mAB1568Control == null) {
                    logger.d(TAG, "state = create AB1568DeviceControl");
                    this.mAB1568Control = new Ab1568DeviceControl(this, getConnector());
                } else if (isDifferentDevice(mAB1568Control.getAgentDevice())) {
                    mAB1568Control.getTouchManager().destroy();
                    mAB1568Control.getLorvevelMmiMgr().destroy();
                    mAB1568Control.getUserTriggerManager().destroy();
                    logger.d(TAG, "state = create another AB1568DeviceControl");
                    this.mAB1568Control = new Ab1568DeviceControl(this, getConnector());
                }
                return mAB1568Control;
            case AB1568_V3:
            case AB158x:
            case AB157x:
            case AB1565_DUAL_V3:
            case AB1568_DUAL_V3:
            case AB158x_DUAL:
            case AB157x_DUAL:
                if (mAB158xControl == null) {
                    logger.d(TAG, "state = create AB158xDeviceControl");
                    mAB158xControl = new LorvevelDeviceControlImpl(this, getConnector());
                } else if (isDifferentDevice(mAB158xControl.getDevice())) {
                    // This family is compared through getDevice rather than getAgentDevice, and
                    // its three managers are destroyed before the rebuild.
                    mAB158xControl.getMiscManager().destroy();
                    mAB158xControl.getLorvevelMmiMgr().destroy();
                    mAB158xControl.getGameMicManager().destroy();
                    logger.d(TAG, "state = create another AB158xDeviceControl");
                    mAB158xControl = new LorvevelDeviceControlImpl(this, getConnector());
                }
                return mAB158xControl;
        }
        return null;
    }

    /**
     * Get PEQControl instance, if it hasn't been initialized, initialize it;
     * PEQControl: provide EQ operation
     *
     * @return PEQControl instance or null
     */
    public final PEQControl getPeqControl() {
        if (mLorvevelConnector == null) {
            logger.d(TAG, "error = mLorvevelConnector is null");
            return null;
        }

        if (!mIsChipInitialized) {
            logger.d(TAG, "error = chip not initialized");
            return null;
        }

        // Built on first use and rebuilt, after destroying its PEQ manager, when the connector now
        // points to another device address.
        if (mLorvevelPeqControl == null) {
            logger.d(TAG, "state = create LorvevelPEQControl");
            this.mLorvevelPeqControl = new PeqController(this, getConnector());
        } else if (isDifferentDevice(mLorvevelPeqControl.getDevice())) {
            mLorvevelPeqControl.getLorvevelPeqMgr().destroy();
            logger.d(TAG, "state = create another LorvevelPEQControl");
            this.mLorvevelPeqControl = new PeqController(this, getConnector());
        }
        // The device model is set to the chip type name on every call, including for an existing
        // instance.
        this.mLorvevelPeqControl.getLorvevelPeqMgr().setDeviceModel(chipType.getName());
        return this.mLorvevelPeqControl;
    }

    /**
     * Get the FOTA control matching the chip type
     * @return FOTA control or null
     */
    public final LorvevelFOTAControl getFotaControl() {
        if (mLorvevelConnector == null) {
            logger.d(TAG, "error = mLorvevelConnector is null");
            return null;
        }

        if (!mIsChipInitialized) {
            logger.d(TAG, "error = chip not initialized");
            return null;
        }

        // initManagers does not clear FOTA controllers; only init does. A controller built under
        // an earlier chip type is therefore returned again if its device address still matches.
        switch (chipType) {
            case AB155x:
                if (mAB155xFotaController == null) {
                    logger.d(TAG, "state = create AB155xFotaControl");
                    mAB155xFotaController = new FotaController(this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB155xFotaController.getDevice())) {
                    mAB155xFotaController.destroy();
                    logger.d(TAG, "state = create another AB155xFotaControl");
                    mAB155xFotaController = new FotaController(this, mLorvevelConnector);
                }
                return mAB155xFotaController;
            case AB1562:
            case AB1562E:
                if (mAB1562FotaController == null) {
                    logger.d(TAG, "state = create AB1562FotaControl");
                    mAB1562FotaController = new FotaControlImpl(this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB1562FotaController.getDevice())) {
                    mAB1562FotaController.destroy();
                    logger.d(TAG, "state = create another AB1562FotaControl");
                    mAB1562FotaController = new FotaControlImpl(this, mLorvevelConnector);
                }
                return mAB1562FotaController;
            case AB1568:
            case AB1568_V3:
                if (mAB1568FotaController == null) {
                    logger.d(TAG, "state = create AB1568FotaControl");
                    mAB1568FotaController = new FotaController2(this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB1568FotaController.getDevice())) {
                    mAB1568FotaController.destroy();
                    logger.d(TAG, "state = create another AB1568FotaControl");
                    mAB1568FotaController = new FotaController2(this, mLorvevelConnector);
                }
                return mAB1568FotaController;
            case AB158x:
            case AB157x:
                // Shares mAB1568FotaController with the AB1568 and AB1568_V3 branch but passes the
                // extra argument 2. Whichever branch creates the field first fixes its constructor
                // form until the device changes or init clears it.
                if (mAB1568FotaController == null) {
                    logger.d(TAG, "state = create AB1568FotaControl");
                    mAB1568FotaController = new FotaController2(this, mLorvevelConnector, 2);
                } else if (isDifferentDevice(mAB1568FotaController.getDevice())) {
                    mAB1568FotaController.destroy();
                    logger.d(TAG, "state = create another AB1568FotaControl");
                    mAB1568FotaController = new FotaController2(this, mLorvevelConnector, 2);
                }
                return mAB1568FotaController;
            case AB1565_DUAL:
            case AB1568_DUAL:
            case AB1565_DUAL_V3:
            case AB1568_DUAL_V3:
                // Built without the extra argument for these dual types. The field is shared with
                // the branch below.
                if (mAB1568RelayFotaController == null) {
                    logger.d(TAG, "state = create AB1568RelayFotaControl");
                    mAB1568RelayFotaController = new RelayFotaControl(this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB1568RelayFotaController.getDevice())) {
                    mAB1568RelayFotaController.destroy();
                    logger.d(TAG, "state = create another AB1568RelayFotaControl");
                    mAB1568RelayFotaController = new RelayFotaControl(this, mLorvevelConnector);
                }
                return mAB1568RelayFotaController;
            case AB158x_DUAL:
            case AB157x_DUAL:
                // Same field as the branch above, built with the extra argument 2, so the first
                // branch to create it decides its form.
                if (mAB1568RelayFotaController == null) {
                    logger.d(TAG, "state = create AB1568RelayFotaControl:2 pages");
                    mAB1568RelayFotaController = new RelayFotaControl(this, mLorvevelConnector, 2);
                } else if (isDifferentDevice(mAB1568RelayFotaController.getDevice())) {
                    mAB1568RelayFotaController.destroy();
                    logger.d(TAG, "state = create another AB1568RelayFotaControl:2 pages");
                    mAB1568RelayFotaController = new RelayFotaControl(this, mLorvevelConnector, 2);
                }
                return mAB1568RelayFotaController;
        }
        return null;
    }

    /**
     * Get current device control
     */
    public final SdkBaseControl getCurrentDeviceControl() {
        // The cast requires every object that getDeviceControl returns to be an SdkBaseControl;
        // any other type throws ClassCastException. A null control is passed through as null.
        LorvevelDeviceControl control = getDeviceControl();
        if (control == null) {
            return null;
        }
        return (SdkBaseControl) control;
    }

    /**
     * Get chip type
     * @return {@link ChipType} instance
     */
    public final ChipType getChipType() {
        return chipType;
    }

    /**
     * Get device type
     * @return DeviceType instance
     */
    public final DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Get fota status
     * @return {@link FotaStatus} instance
     */
    public final FotaStatus getFotaStatus() {
        // No method in this class assigns fotaStatus, so it stays STATUS_UNKNOWN unless another
        // class writes the public field.
        return fotaStatus;
    }

    /**
     * Initialize SDK manager
     * @param pApplicationContext
     */
    public final void init(Context pApplicationContext) {
        logger.d(TAG, "function = init()");
        // Delegates with ChipType.UNKNOWN, so the chip-specific getters return null until chipType
        // is assigned.
        SdkManager.this.init(pApplicationContext, ChipType.UNKNOWN);
    }

    /**
     * Create the connector and clear all controls: {@link AB155xDeviceControl}, {@link AB1562DeviceControl}, etc.
     * @param pApplicationContext android context
     * @param pChipType - chip type
     */
    public final void init(Context pApplicationContext, ChipType pChipType) {
        logger.d(TAG, "function = init(): " + pChipType);
        boolean acquired = false;
        try {
            acquired = lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (acquired) {
                // Keeps the application context, which lives as long as the process, rather than
                // the given one. A null argument throws here, and that exception is caught and
                // logged before any field changes.
                this.mAppContext = pApplicationContext.getApplicationContext();
                this.chipType = pChipType;
                // A fresh connector replaces any earlier one, so isDifferentDevice later compares
                // against it. Cached controls are dropped without their destroy methods being
                // called, and mIsChipInitialized is left unchanged.
                this.mLorvevelConnector = new DeviceConnector(this, this.mAppContext);
                this.mLorvevelCommonControl = null;
                this.mLorvevelPeqControl = null;
                this.mAB1568RelayFotaController = null;
                this.mAB155xFotaController = null;
                this.mAB1562FotaController = null;
                this.mAB1568FotaController = null;
                this.mAB155xControl = null;
                this.mAB1562Control = null;
                this.mAB1568Control = null;
                this.mAB158xControl = null;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }
    }

    /**
     * Destroy and clear the controller or manager instances
     * such as {@link AB155xDeviceControl},
     * {@link AB1562DeviceControl},
     * {@link LorvevelPeqController},
     * {@link CommonController},
     * and reset the chip type
     */
    public final void initManagers() {
        logger.d(TAG, "function = initMgr-begin");
        boolean acquired = false;
        try {
            acquired = lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (acquired) {
                // destroyManagers takes the same lock again. Since the lock is reentrant and
                // already held, that inner attempt succeeds at once.
                destroyManagers();
                // Only the device, PEQ and common controls are cleared; FOTA controllers and the
                // connector survive. Clearing mIsChipInitialized makes the gated getters return
                // null until the flag is set again.
                this.mLorvevelCommonControl = null;
                this.mLorvevelPeqControl = null;
                this.mAB155xControl = null;
                this.mAB1562Control = null;
                this.mAB1568Control = null;
                this.mAB158xControl = null;
                this.chipType = ChipType.UNKNOWN;
                this.mIsChipInitialized = false;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }
        logger.d(TAG, "function = initMgr-end");
    }

    /**
     * Clear the objects inside mFlowQueue and set mRunningFlow to null
     */
    public final void initFlowQueue() {
        logger.d(TAG, "function = initFlowQueue-begin");
        boolean acquired = false;
        try {
            acquired = lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (acquired) {
                // Drops waiting flows and forgets the running one. Nothing here cancels a command
                // already sent, and the next addFlow starts dispatching immediately.
                mFlowQueue.clear();
                runningFlow = null;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }
        logger.d(TAG, "function = initFlowQueue-end");
    }

    /**
     * Get whether the agent earbud is the right one
     * @return true: right false: left
     */
    public final boolean isFeatureAvailable() {
        // Returns the isAgentRight field, which no method in this class assigns.
        return isAgentRight;
    }

    /**
     * check if the input device differs from the device of mLorvevelConnector
     * @param pDevice
     * @return true: different false: same
     */
    public final boolean isDifferentDevice(LorvevelDevice pDevice) {
        // Requires a connector holding a device and a non-null pDevice; otherwise this throws
        // NullPointerException. Only target addresses are compared, so two device objects with
        // equal addresses count as the same device.
        LorvevelDevice device = mLorvevelConnector.getDevice();
        return !(pDevice.getTargetAddr().equals(device.getTargetAddr()));
    }

    /**
     * Get whether the partner earbud is present
     * @return true: present, false: absent
     */
    public final boolean isFotaRunning() {
        // Returns isPartnerExisting, the same flag that hasPartner and isPartnerConnected below
        // return.
        return isPartnerExisting;
    }
    public final boolean hasPartner() { return isPartnerExisting; }
    public final boolean isPartnerConnected() { return isPartnerExisting; }
    public final DeviceConnector getTwsHelper() { return getConnector(); }

    /**
     * Take the next flow from mFlowQueue and execute it.
     */
    public final void runNextFlow() {
        logger.d(TAG, "function = runNextFlow-begin");
        boolean acquired = false;
        try {
            // If the lock cannot be had within three seconds, nothing is polled and runningFlow is
            // left as it was.
            acquired = lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (acquired) {
                // An empty queue marks the manager idle, so the next addFlow starts dispatch. The
                // early return still releases the lock in finally but skips the closing log.
                if (mFlowQueue.isEmpty()) {
                    runningFlow = null;
                    logger.d(TAG, "state = mFlowQueue-isEmpty");
                    return;
                }
                // Every poll and clear in this class happens under the lock, so two threads cannot
                // take flows at the same time.
                runningFlow = mFlowQueue.poll();
                if (runningFlow == null) {
                    logger.d(TAG, "state = mRunningFlow is null");
                    return;
                } else {

                    // execFlow re-enters this method when dispatch returns false, so one call can
                    // run several flows in a row while holding the lock.
                    execFlow(runningFlow);
                }
            }
        } catch (Exception e) {
            // Any exception from execFlow, such as one from a null controller or a null command,
            // drops the current flow and moves on to the next, so a throwing flow does not stall
            // the queue. An interrupted timed wait also lands here, and runningFlow is then
            // cleared without holding the lock before the next attempt.
            logger.e(e);
            runningFlow = null;
            runNextFlow();
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }
        logger.d(TAG, "function = runNextFlow-end");
    }

}
