/*
 * Implements parametric EQ control for one device. Each request becomes a PendingCommand on
 * deviceSession. When the session dispatches it, a PeqManager operation starts, and its stage
 * results come back through callback. The callback handlers chain further manager calls for
 * multi-step flows (reading all settings, replacing one category with another, resetting). They
 * end each flow with updateResult, which notifies the flow's listener on a new thread and asks the
 * session for the next flow. The do* methods write shared fields that the callback later reads
 * (settingsList, currentSettings, currentPeqIndex, peqCount and the replace and reset ids), so
 * each flow depends on the values its own do* step stored.
 */
package control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;
import lorvevel.peq.PeqManager;
import lorvevel.peq.PeqResponseCallback;
import lorvevel.peq.model.EqPoint;
import lorvevel.peq.model.EqRecord;
import lorvevel.peq.model.PeqBandSet;
import lorvevel.peq.model.UiExtData;
import audio.SampleRate;
import host.Connection;
import app.control.DeviceConnector;
import app.control.PendingCommand;
import app.control.SdkBaseControl;
import app.control.SdkManager;
import link.BleLink;
import link.SppLink;
import link.Transport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Bridges PEQControl calls to PeqManager. Each request is queued as a PendingCommand on
 * deviceSession, and PeqManager stages report back through callback. updateResult answers the
 * running flow and then starts the next one.
 */
public class PeqController extends SdkBaseControl implements PEQControl {

    public String logTag = "LorvevelPEQControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public PeqManager peqMgr;
    /**
     * 1-based index of the running EQ group as last read from PeqManager. It is -1 until a
     * GetEqSetting, UpdateAndSave or SetPEQGroupIdx stage completes, and it is compared with
     * record indices to give the running settings status 1.
     */
    public volatile int currentPeqIndex = -1;
    /**
     * Number of EQ records, refreshed at the same stages; fetchAllEqPayload stops collecting once
     * settingsList reaches this size.
     */
    public volatile int peqCount = -1;
    /**
     * Source and target categories of a replace request, kept so the UpdateUiExtData stage can
     * rearrange settingsList after the device finishes.
     */
    public int sourceCategoryId;
    public int targetCategoryId;
    /**
     * Category to reset, stored by doResetEqSettings and read when the manager reports
     * onLoadBackupPeqSubContent.
     */
    public int resetCategoryId;
    /**
     * Save flag of the current set request; it also decides whether a newly created custom
     * settings object joins settingsList.
     */
    public boolean saveToDevice = false;
    /**
     * Settings gathered by the last get-all flow, in record order, so position i corresponds to EQ
     * index i + 1; set and replace flows look up and rewrite entries here.
     */
    public LinkedList<LorvevelEQSettings> settingsList = new LinkedList<>();
    /**
     * Settings object that the running flow is building or reporting; the load callbacks fill it
     * and the completion stages send it back.
     */
    public LorvevelEQSettings currentSettings;

    public boolean busy;

    /**
     * Connection and address are resolved once in the constructor and handed to PeqManager.
     */
    public Connection deviceLink;
    public LorvevelDevice device;
    public String targetAddress;

    /**
     * Keys into the PendingCommand params map; the public request methods write them and the do*
     * methods read them back with casts, so both sides must agree on key and value type.
     */
    public final String categoryIdKey = "CategoryId";
    public final String payloadKey = "Payload";
    public final String saveOrNotKey = "SaveOrNot";
    public final String categoryIdToKey = "CategoryIdTo";
    /**
     * ruleIdx of the source record and EQ index of the target category for a replace flow, set in
     * doReplaceEqSettings and read by the ReplacePEQSetting and ReadUiExtData stages.
     */
    public int previousId = -1;
    public int targetIndex = -1;
    public DeviceConnector deviceProvider;

    /**
     * Holds the flow queue, the running flow and the lock that updateResult takes before
     * notifying.
     */
    public SdkManager deviceSession;

    /**
     * Receives PeqManager stage results. Each handler either chains the next manager call or
     * finishes the running flow through updateResult.
     */
    public PeqResponseCallback callback = new PeqResponseCallback() {

        @Override
        public void onLoadPeqUiData(PeqBandSet peqBandSet) {

            logger.d(logTag, "function = OnLoadPeqUiData");
            PendingCommand runningFlow = deviceSession.runningFlow;

            // Stage results that arrive with no running flow are ignored.
            if(runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            // A null band set fails the flow. For get-all, the new settings take EQ index size() +
            // 1, which is the record fetchAllEqPayload asked for, because the list already holds
            // every earlier record. Other flows build settings for the running index and mark them
            // active.
            if(peqBandSet == null) {
                updateResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else if(runningFlow.getCallback() == SdkManager.FlowCommand.GET_ALL_EQ_SETTINGS) {
                int peqIndex = settingsList.size() + 1;
                currentSettings = newSettingsFromBand(peqIndex, peqBandSet);
                settingsList.add(currentSettings);
            } else {
                currentSettings = newSettingsFromBand(currentPeqIndex, peqBandSet);
                currentSettings.setStatus(1);
            }
        }

        @Override
        public void onActionError(PeqManager.PeqStage peqStage) {

            logger.d(logTag, "function = OnActionError: " + peqStage);
            // errMsg stays null when no flow is running; updateResult still runs so the session
            // moves on to its next flow.
            LorvevelBaseMsg errMsg = null;

            if(deviceSession.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");

            } else {

                logger.d(logTag, "state = RunningFlow: " +
                        deviceSession.runningFlow.getCallback());

                errMsg = new LorvevelBaseMsg();
                errMsg.setMessageId(deviceSession.runningFlow.getMessageId());
            }

            updateResult(LorvevelStatusCode.STATUS_FAIL, errMsg);
        }

        @Override
        public void onLoadPeqUiExtData(UiExtData uiExtData) {

            logger.d(logTag, "function = OnLoadPeqUiExtData");

            if(deviceSession.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            // Copies the extension data into currentSettings, so a settings object with a payload
            // must already be in place from onLoadPeqUiData or doSetEqSettings.
            if(uiExtData == null) {
                updateResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else {
                currentSettings.setCategoryId(uiExtData.getCategoryId());
                currentSettings.getEqPayload().setIndex(uiExtData.getIndex());
                currentSettings.getEqPayload().setSampleRate(uiExtData.getSampleRate());
                int[] sampleRates = getSampleRates(currentSettings.getEqPayload().getSampleRate());
                currentSettings.getEqPayload().setAllSampleRates(sampleRates);
                // a bitmask of sample rates: use 44100 unless a third rate is present
                if(uiExtData.getSampleRate() < SampleRate.R8.getSampleRateValue()) {
                    // Example: a mask naming 44100, 48000 and 96000 gives three rates and a
                    // default of 96000, while a mask naming only 44100 and 48000 keeps 44100.
                    // Values of 8000 and above are a single rate and stay as they are.
                    int defaultSampleRate = SampleRate.R441.getSampleRateValue();
                    if(sampleRates.length == 3) {
                        for(int sr : sampleRates) {
                            if(sr != SampleRate.R441.getSampleRateValue() && sr != SampleRate.R48.getSampleRateValue()) {
                                defaultSampleRate = sr;
                                break;
                            }
                        }
                    }
                    currentSettings.getEqPayload().setSampleRate(defaultSampleRate);
                }
                currentSettings.getEqPayload().setBandCount(uiExtData.getBandCount());
                // The extension data carries one gain, so left and right get the same value;
                // buildUiExtData sends only the left gain back.
                currentSettings.getEqPayload().setLeftGain((float) uiExtData.getGain());
                currentSettings.getEqPayload().setRightGain((float) uiExtData.getGain());
                currentSettings.getEqPayload().setCalibration(0.0F);
                logger.d(logTag, "state = CategoryId: " + currentSettings.getCategoryId());
                logger.d(logTag, "state = BandCount: " + currentSettings.getEqPayload().getBandCount());
                logger.d(logTag, "state = LeftGain: " + currentSettings.getEqPayload().getLeftGain());
            }
        }

        @Override
        public void onLoadBackupPeqSubContent() {

            logger.d(logTag, "function = OnLoadBackupPeqSubContent");

            if(deviceSession.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            // Second step of a reset flow started by doResetEqSettings: the reset for the stored
            // resetCategoryId is sent here, and its ResetPEQSetting completion ends the flow.
            peqMgr.resetPeqSetting(resetCategoryId, getDeviceRole());
        }

        @Override
        public void onResponseTimeout(String info) {

            logger.d(logTag, "function = onResponseTimeout: " + info);

            if(deviceSession.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            // A timeout answers with the running flow's message id and STATUS_TIMEOUT.
            LorvevelBaseMsg timeoutMsg = new LorvevelBaseMsg();
            timeoutMsg.setMessageId(deviceSession.runningFlow.getMessageId());
            logger.d(logTag, "state = RunningFlow: " + deviceSession.runningFlow.getCallback());
            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, timeoutMsg);
        }

        @Override
        public void onActionCompleted(PeqManager.PeqStage peqStage) {

            logger.d(logTag, "function = OnActionCompleted");

            if(peqStage == null) {
                logger.d(logTag, "state = action is null");
                return;
            }

            logger.d(logTag, "state = OnActionCompleted: " + peqStage);

            if(deviceSession.runningFlow == null) {
                logger.d(logTag, "state = mLorvevelSDK.mRunningFlow is null");
                return;
            }

            // Each case either answers the running flow through updateResult or starts the next
            // step of a chain. A case that does neither leaves the flow running until a later
            // stage or a timeout.
            switch (peqStage) {

                case LoadUiData:
                    switch (deviceSession.runningFlow.getCallback()) {

                        // For get-all, the custom payload just loaded was appended by
                        // onLoadPeqUiData, so collection resumes after it.
                        case GET_ALL_EQ_SETTINGS:
                            fetchAllEqPayload();
                            return;

                        case GET_RUNNING_EQ_SETTINGS: {
                            LinkedList<LorvevelEQSettings> list = new LinkedList<>();
                            list.add(currentSettings);
                            LorvevelBaseMsg statusMsg = new LorvevelEQStatusMsg(list);
                            // Inside this case the callback is GET_RUNNING_EQ_SETTINGS, so the id
                            // resolves to RUNNING_PEQ_STATUS.
                            LorvevelMessageID messageId =
                                    deviceSession.runningFlow.getCallback() == SdkManager.FlowCommand.SET_EQ_SETTINGS
                                            ? LorvevelMessageID.PEQ_INFO
                                            : LorvevelMessageID.RUNNING_PEQ_STATUS;
                            statusMsg.setMessageId(messageId);
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, statusMsg);
                            return;
                        }

                        default:
                            return;
                    }

                case GetEqSetting: {
                    // First reply of both get flows: refresh the record table, then take the count
                    // and running index from it before choosing the next step.
                    peqMgr.refreshPeqData();
                    peqCount = peqMgr.peqData.getCount();
                    currentPeqIndex = peqMgr.getRunningPeqIndex();

                    switch (deviceSession.runningFlow.getCallback()) {

                        case GET_ALL_EQ_SETTINGS:
                            fetchAllEqPayload();
                            return;

                        case GET_RUNNING_EQ_SETTINGS: {
                            // Records are 0-based while EQ indices are 1-based, so index 3 reads
                            // record 2. With no record, the reply is default settings whose
                            // categoryId equals currentPeqIndex, which therefore carry status 1.
                            EqRecord record = peqMgr.peqData.getRecord(currentPeqIndex - 1);
                            LorvevelBaseMsg statusMsg;
                            if(record == null) {
                                LorvevelEQSettings settings = newDefaultSettings(currentPeqIndex);
                                LinkedList<LorvevelEQSettings> list = new LinkedList<>();
                                list.add(settings);
                                statusMsg = new LorvevelEQStatusMsg(list);
                            } else {
                                int categoryId = record.catID;
                                // custom EQ: its payload has to be loaded first
                                if(categoryId > 100) {
                                    // Loads the record's payload on another thread; the LoadUiData
                                    // stage then replies with currentSettings.
                                    startRequestThread(record.ruleIdx);
                                    return;
                                }
                                // Preset categories (100 or below) are answered without a payload.
                                LorvevelEQSettings settings = newDefaultSettings(categoryId);
                                LinkedList<LorvevelEQSettings> list = new LinkedList<>();
                                list.add(settings);
                                statusMsg = new LorvevelEQStatusMsg(list);
                            }
                            statusMsg.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, statusMsg);
                            return;
                        }

                        default:
                            return;
                    }
                }

                case UpdateAndSave:
                case SetPEQGroupIdx: {
                    // Both stages end a set flow. The running index is re-read so later requests
                    // see the new group, and the settings chosen in doSetEqSettings are returned
                    // as PEQ_INFO.
                    peqMgr.refreshPeqData();
                    peqCount = peqMgr.peqData.getCount();
                    currentPeqIndex = peqMgr.getRunningPeqIndex();
                    LinkedList<LorvevelEQSettings> list = new LinkedList<>();
                    list.add(currentSettings);
                    LorvevelBaseMsg statusMsg = new LorvevelEQStatusMsg(list);
                    statusMsg.setMessageId(LorvevelMessageID.PEQ_INFO);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, statusMsg);
                    return;
                }

                case ResetPEQSetting:
                    // Final step of a reset flow.
                    LorvevelBaseMsg resetMsg = new LorvevelBaseMsg();
                    resetMsg.setMessageId(LorvevelMessageID.RESET_EQ_STATUS);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, resetMsg);
                    return;

                case ReplacePEQSetting:
                    // Replace chain, step 2: read the UI extension data of the source record by
                    // the ruleIdx saved in previousId.
                    peqMgr.readUiExtData(previousId, getDeviceRole());
                    return;

                case ReadUiExtData: {
                    // Step 3: move that extension data to the target's index and write it back
                    // under the same ruleIdx.
                    UiExtData uiExtData = peqMgr.peqData.getUiExtData();
                    uiExtData.setIndex(targetIndex);
                    peqMgr.updateUiExtData(previousId, uiExtData, getDeviceRole());
                    return;
                }

                case UpdateUiExtData: {
                    // Step 4: mirror the device change in settingsList. Both categories must be
                    // listed, since findSettingsIndex gives -1 otherwise. Example: [A, B, C] with
                    // source C at 2 and target A at 0 becomes [C, B, C] after set and [C, B] after
                    // remove. C gets index 1, and status 1 if A was running.
                    int sourcePos = findSettingsIndex(sourceCategoryId);
                    int targetPos = findSettingsIndex(targetCategoryId);
                    LorvevelEQSettings settings = settingsList.get(sourcePos);
                    if(settingsList.get(targetPos).getStatus() == 1) {
                        settings.setStatus(1);
                    }
                    settings.getEqPayload().setIndex(targetPos + 1);
                    settingsList.set(targetPos, settings);
                    settingsList.remove(sourcePos);
                    new LinkedList<>().addAll(settingsList);
                    LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
                    resultMsg.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, resultMsg);
                    return;
                }

                default:
                    return;
            }
        }
    } ;

    /**
     * Resolves the device, its address and its connection from the provider, picks a transport,
     * and builds the PeqManager that reports to callback.
     */
    public PeqController(SdkManager device, DeviceConnector provider) {

        deviceSession = device;
        deviceProvider = provider;
        this.device = provider.getDevice();
        targetAddress = this.device.getTargetAddr();
        deviceLink = this.deviceProvider.getConnectionFactory().getConnection(targetAddress);

        Transport transport;

        // BLE and LEA devices use BleLink, which also receives the related device MAC; any other
        // protocol uses SppLink.
        if(getDevice().getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                getDevice().getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){

            transport = new BleLink(getDevice().getTargetAddr());
            transport.setRelatedMac(getDevice().getRelatedDeviceMAC());

        } else {

            transport = new SppLink(getDevice().getTargetAddr());
        }

        peqMgr = new PeqManager(targetAddress, deviceLink, transport);
        peqMgr.reportStageError(logTag, callback);
        peqMgr.setError(true);
    }

    /**
     * The request methods only queue a flow. Nothing reaches the device until deviceSession
     * dispatches it, and the listener is answered later from notifyListener.
     */
    @Override
    public final void getAllEQSettings(LorvevelDeviceListener listener) {

        // Queue a flow to get all EQ settings
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_ALL_EQ_SETTINGS,
                LorvevelMessageID.PEQ_INFO, listener);
        deviceSession.addFlow(flow);
    }

    @Override
    public final void getRunningEQSetting(LorvevelDeviceListener listener) {

        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_RUNNING_EQ_SETTINGS,
                LorvevelMessageID.RUNNING_PEQ_STATUS, listener);
        deviceSession.addFlow(flow);
    }

    @Override
    public final void setEQSetting(int categotyId, LorvevelEQPayload eqPayload,
                             boolean saveOrNot, LorvevelDeviceListener listener) {

        // Arguments travel in the params map and are unboxed by doSetEqSettings when the flow
        // runs.
        HashMap<String, Object> params = new HashMap<>();
        params.put(categoryIdKey, categotyId);
        params.put(payloadKey, eqPayload);
        params.put(saveOrNotKey, saveOrNot);


        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.SET_EQ_SETTINGS,
                LorvevelMessageID.PEQ_INFO, params, listener);
        deviceSession.addFlow(flow);
    }

    @Override
    public final void replaceEQSetting(int categoryId1, int categoryId2, LorvevelDeviceListener listener) {

        // categoryId1 is the source and categoryId2 the target of the replace.
        HashMap<String, Object> params = new HashMap<>();
        params.put(categoryIdKey, categoryId1);
        params.put(categoryIdToKey, categoryId2);


        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.REPLACE_EQ_SETTINGS,
                LorvevelMessageID.REPLACE_EQ_STATUS, params, listener);
        deviceSession.addFlow(flow);
    }

    @Override
    public final void resetEQSetting(int categoryId, LorvevelDeviceListener listener) {

        HashMap<String, Object> params = new HashMap<>();
        params.put(categoryIdKey, categoryId);


        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.RESET_EQ_SETTINGS,
                LorvevelMessageID.RESET_EQ_STATUS, params, listener);
        deviceSession.addFlow(flow);
    }

    @Override
    public final boolean dispatch(PendingCommand flow) {

        logger.d(logTag, "function = execFlow");
        // Logs the whole flow as JSON before routing it.
        logger.d(logTag, "variable = " + new Gson().toJson(flow));

        boolean flag = true;

        // Returns true only for the five PEQ commands, with both get commands going to
        // doGetEqSettings; any other command is left alone and yields false.
        switch (flow.getCallback()) {

            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
                doGetEqSettings(flow);
                break;

            case SET_EQ_SETTINGS:
                doSetEqSettings(flow);
                break;

            case REPLACE_EQ_SETTINGS:
                doReplaceEqSettings(flow);
                break;

            case RESET_EQ_SETTINGS:
                doResetEqSettings(flow);
                break;

            default:
                flag = false;
                break;
        }

        return flag;
    }

    public final void doGetEqSettings(PendingCommand flow) {
        logger.d(logTag, "function = doGetEQSettings-begin");

        // The two get flows share one timeout and one manager call; the stage callbacks later
        // choose the path by the flow's command.
        peqMgr.setRspTimeout(2000);
        logger.d(logTag, "state = setRespTimeout:2000");

        // Get-all starts from empty lists so that settingsList positions line up with record
        // indices as fetchAllEqPayload refills them.
        if(flow.getCallback() == SdkManager.FlowCommand.GET_ALL_EQ_SETTINGS) {
            settingsList.clear();
            peqMgr.peqData.getRecordList().clear();
        }
        // Starts the read; the GetEqSetting stage continues the flow.
        peqMgr.updateGroup();

        logger.d(logTag, "function = doGetEQSettings-end");
    }

    public final void doReplaceEqSettings(PendingCommand flow) {
        logger.d(logTag, "function = doReplaceEQSettings-begin");

        peqMgr.setRspTimeout(2000);
        logger.d(logTag, "state = setRespTimeout:2000");

        // For earbuds the flow is cancelled unless deviceSession.isPartnerExisting is true.
        if(deviceSession.getDeviceType() == DeviceType.EARBUDS && deviceSession.isPartnerExisting == false){
            logger.d(logTag, "error = doReplaceEQSettings: partner is not exist.");
            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            return;
        }

        // The casts unbox the stored Integers, so the params must come from replaceEQSetting.
        sourceCategoryId = (int)flow.getParams().get(categoryIdKey);
        targetCategoryId = (int)flow.getParams().get(categoryIdToKey);
        int sourceIndex = peqMgr.peqData.getIndexByCategoryId(sourceCategoryId);
        targetIndex = peqMgr.peqData.getIndexByCategoryId(targetCategoryId);

        if(sourceIndex >= 0 && targetIndex >= 0) {
            // Indices are 1-based: the source record is read at sourceIndex - 1, and its ruleIdx
            // is kept for the ReadUiExtData step.
            previousId = peqMgr.peqData.getRecord(sourceIndex - 1).ruleIdx;
            // Starts the chain that ends in the UpdateUiExtData stage.
            peqMgr.replacePeqSetting(sourceCategoryId, targetIndex);
            if(sourceIndex > 100) {
                logger.d(logTag, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            }
            logger.d(logTag, "function = doReplaceEQSettings-end");
            return;
        }

        // If either index is negative, the flow ends with STATUS_CANCEL.
        logger.d(logTag, "error = EQ index is invalid");
        updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
    }

    public final void doSetEqSettings(PendingCommand flow) {
        logger.d(logTag, "function = setAndEnable-begin");

        // Set uses a longer timeout than the other flows, which use 2000.
        peqMgr.setRspTimeout(10000);
        logger.d(logTag, "state = setRespTimeout:10000");

        saveToDevice = (boolean)flow.getParams().get(saveOrNotKey);

        // Only a saving set on earbuds needs the partner; a set that does not save goes ahead
        // without it.
        if(deviceSession.getDeviceType() == DeviceType.EARBUDS  && saveToDevice == true &&
                deviceSession.isPartnerExisting == false){
            logger.d(logTag, "error = doSetEQSettings: partner is not exist.");
            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            return;
        }

        int categoryId = (int)flow.getParams().get(categoryIdKey);
        LorvevelEQPayload eqPayload = (LorvevelEQPayload)flow.getParams().get(payloadKey);
        // Cleared so the custom-category search below can tell whether an existing entry was
        // found.
        currentSettings = null;

        // Category ranges: 0 selects group 0, 1 to 100 selects a gathered preset, and 101 to 104
        // is a custom EQ that needs a payload unless it is only being switched to. Values above
        // 104 are cancelled.
        if(categoryId <= 100) {

            if(categoryId == 0) {

                currentSettings = new LorvevelEQSettings();
                currentSettings.setCategoryId(0);
                currentSettings.setStatus(1);
                peqMgr.sendSetPeqGroupIdx((byte)0);

            } else {

                int peqIndex;
                // The index must exist and lie within settingsList, since the settings are read at
                // peqIndex - 1; for example, index 4 needs at least four gathered settings.
                if((peqIndex = peqMgr.peqData.getIndexByCategoryId(categoryId)) < 0 || peqIndex > settingsList.size()){
                    logger.d(logTag, "error = EQ index is invalid");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    return;
                }
                logger.d(logTag, "state = peqIndex is " + peqIndex);
                logger.d(logTag, "state = mEqSettingList size is " + settingsList.size());
                // currentSettings refers to the list entry itself, so the completion stage reports
                // that same object.
                currentSettings = settingsList.get(peqIndex - 1);
                peqMgr.sendSetPeqGroupIdx((byte)peqIndex);
            }
        } else {
            if(categoryId > 100 && categoryId < 105 && eqPayload != null){

                // check Freq and Q are larger than 0
                for(LorvevelEQPayload.EQIDParam eqidParam: eqPayload.getIirParams()){
                    if(eqidParam.getFrequency() <= 0 || eqidParam.getQValue() <= 0){
                        logger.d(logTag, "error = the value of Freq and Q should be larger than 0.");
                        updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        return;
                    }
                }

                // reject unsupported sample rates
                if(eqPayload.getAllSampleRates() != null){
                    // Every listed rate must map to a SampleRate. A single unsupported value, such
                    // as 22050, cancels the whole request before anything is sent.
                    Map<SampleRate, Double> samplingRateGains = new HashMap<>();
                    for(int sr : eqPayload.getAllSampleRates()){
                        SampleRate sampleRate = toSampleRate(sr);
                        if(sampleRate == null){
                            logger.d(logTag, "error = SampleRate not support: " + sr);
                            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                            return;
                        } else {
                            samplingRateGains.put(sampleRate, (double)sr);
                        }
                    }
                    peqMgr.setSamplingRateGains(samplingRateGains);
                } else {
                    SampleRate sampleRate = toSampleRate(eqPayload.getSampleRate());
                    if(sampleRate == null){
                        logger.d(logTag, "error = SampleRate not support: " + eqPayload.getSampleRate());
                        updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        return;
                    } else {
                        peqMgr.putSamplingRateGain(sampleRate, (double)eqPayload.getSampleRate());
                    }
                }

                //Check category Id is exist or not
                for(LorvevelEQSettings settings : settingsList){
                    if(settings.getCategoryId() == categoryId){
                        currentSettings = settings;
                        break;
                    }
                }

                // A category that is not yet gathered gets new settings with status 0, and only a
                // saving request adds them to settingsList.
                if(currentSettings == null){

                    currentSettings = new LorvevelEQSettings();
                    currentSettings.setCategoryId(categoryId);
                    currentSettings.setStatus(0);
                    if(saveToDevice) {
                        settingsList.add(currentSettings);
                    }
                }
                // The payload replaces any earlier one on a found entry, so a listed entry shows
                // the new values at once.
                currentSettings.setEqPayload(eqPayload);

                // Custom categories map to slots 0 to 3: 101 gives 0 and 104 gives 3.
                int index = categoryId - 100 - 1;
                byte groupIndex;
                // A category with no group yet takes the one after the existing groups; for
                // example, 5 groups give 6.
                if((groupIndex = (byte)peqMgr.peqData.getIndexByCategoryId(categoryId)) == (byte)-1) {
                    groupIndex = (byte)(peqMgr.peqData.getCount() + 1);
                }

                logger.d(logTag, "state = doSetEQSettings: categoryId: " + categoryId);
                PeqBandSet peqBandSet = convertToBandSet(eqPayload);
                UiExtData uiExtData = buildUiExtData(categoryId, eqPayload);

                // Completion arrives as UpdateAndSave or SetPEQGroupIdx, both of which answer with
                // currentSettings.
                peqMgr.updateAndSave(index,
                        peqBandSet,
                        uiExtData,
                        getDeviceRole(),
                        saveToDevice,
                        groupIndex);

            } else {
                    //Can't trans PEQPaylaod to UiExtData, caused of payload is null.
                if(categoryId > 100 && categoryId < 105 && eqPayload == null) {
                    // Without a payload, a custom category can only be switched to, and only if it
                    // already has a group within settingsList.
                    if (!saveToDevice) {
                        if(peqMgr.peqData.getIndexByCategoryId(categoryId) != -1 &&
                                peqMgr.peqData.getIndexByCategoryId(categoryId) <= settingsList.size()) {
                            byte peqIndex = (byte)peqMgr.peqData.getIndexByCategoryId(categoryId);
                            logger.d(logTag, "state = peqIndex is " + peqIndex);
                            logger.d(logTag, "state = mEqSettingList size is " + settingsList.size());
                            currentSettings = settingsList.get(peqIndex - 1);
                            peqMgr.sendSetPeqGroupIdx(peqIndex);
                        } else {
                            logger.d(logTag, "error = EQ index is not exist; please save EQ data first.");
                            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        }
                    } else {
                        //saveOrNot should be false, so the request is cancelled
                        logger.d(logTag, "error = the eqPayload should not be null when saveOrNot is true");
                        updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    }
                } else {
                    logger.d(logTag, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                }
            }
        }
        logger.d(logTag, "function = setAndEnable-end");
    }

    /**
     * Copies only enabled bands, so bandCount equals the number of params; a null band set gives a
     * null payload. Sample rate and gains are not set here.
     */
    public final LorvevelEQPayload convertToEqPayload(PeqBandSet peqData) {

        logger.d(logTag, "function = convertToEqPayload");

        LorvevelEQPayload payload = null;

        if(peqData != null){

            payload = new LorvevelEQPayload();
            int length = 0;
            List<EqPoint> peqBandInfoList = peqData.getBands();

            logger.d(logTag, "state = peqBandInfoList size: " + peqBandInfoList.size());

            LinkedList<LorvevelEQPayload.EQIDParam> iirs = new LinkedList<>();

            for(int j = 0; j < peqBandInfoList.size(); j++){

                EqPoint band = peqBandInfoList.get(j);

                if(band.isEnabled()){

                    LorvevelEQPayload.EQIDParam iir = new LorvevelEQPayload.EQIDParam();

                    iir.setFrequency(band.getFrequency());
                    iir.setGainValue(band.getGain());
                    iir.setBandType(band.getBandType());
                    iir.setQValue(band.getQValue());
                    iirs.add(iir);

                    if(band.isEnabled()){
                        length++;
                    }
                }
            }
            payload.setBandCount(length);
            payload.setIirParams(iirs);
        }

        return payload;
    }

    public final void notifyListener(final PendingCommand flow, final LorvevelStatusCode code,
                                final LorvevelBaseMsg result) {

        // The listener runs on a new thread, so updateResult can release the lock and move to the
        // next flow without waiting for it. Get commands go to onRead and change commands to
        // onChanged, each after the matching updateOnRead or updateOnChanged call, and any
        // exception is logged.
        new Thread(
                new Runnable() {
                    public void run() {

                        try {
                            switch (flow.getCallback()) {

                                case GET_ALL_EQ_SETTINGS:
                                case GET_RUNNING_EQ_SETTINGS:
                                    updateOnRead(code, result);
                                    logger.d(logTag, "state = updateOnRead: " + flow.getCallback());
                                    flow.getListener().onRead(code, result);
                                    break;

                                case SET_EQ_SETTINGS:
                                case REPLACE_EQ_SETTINGS:
                                case RESET_EQ_SETTINGS:
                                    updateOnChanged(code, result);
                                    logger.d(logTag, "state = updateOnChanged: " + flow.getCallback());
                                    flow.getListener().onChanged(code, result);
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            logger.e(e);
                        }
                    }

                }).start();
    }

    public final PeqManager.DeviceRole2 getDeviceRole() {
        // Earbuds are addressed as DUAL; every other device type is AGENT.
        PeqManager.DeviceRole2 deviceRole = PeqManager.DeviceRole2.AGENT;

        if(deviceSession.getDeviceType() == DeviceType.EARBUDS){
            deviceRole = PeqManager.DeviceRole2.DUAL;
        }
        return deviceRole;
    }

    public final void notifyAllEqPayload(){

        logger.d(logTag, "function = notifyGetAllEqPayload()");

        // The reply carries a new list holding the gathered settings, so later additions to or
        // removals from settingsList do not change it.
        LinkedList<LorvevelEQSettings> list = new LinkedList<>();
        list.addAll(settingsList);

        LorvevelBaseMsg statusMsg = new LorvevelEQStatusMsg(list);
        statusMsg.setMessageId(LorvevelMessageID.PEQ_INFO);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, statusMsg);
    }

    public final void updateResult(LorvevelStatusCode
                                                             code, LorvevelBaseMsg result) {

        logger.d(logTag, "function = updateResult");
        logger.d(logTag, "result = " + new Gson().toJson(result));

        try {
            // Tries the session lock at once and otherwise waits up to 3000 ms; the running flow's
            // listener is notified only with the lock held and a flow present.
            if(deviceSession.lock.tryLock() ||
                    deviceSession.lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {

                PendingCommand runningFlow = deviceSession.runningFlow;
                if (runningFlow != null) {
                    notifyListener(runningFlow, code, result);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // The lock is released only by the thread that holds it, so a failed wait does not try
            // to unlock.
            if (deviceSession.lock.isHeldByCurrentThread()) deviceSession.lock.unlock();
        }
        // Runs in every case, even when the lock was not obtained and no listener was notified, so
        // the queue keeps moving.
        deviceSession.runNextFlow();
    }

    public final void doResetEqSettings(PendingCommand flow){

        // Earbuds need their partner for a reset, as for replace.
        if(deviceSession.getDeviceType() == DeviceType.EARBUDS && deviceSession.isPartnerExisting == false){
            logger.d(logTag, "error = doResetEQSettings: partner is not exist.");
            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            return;
        }
        peqMgr.setRspTimeout(2000);
        logger.d(logTag, "state = setRespTimeout:2000");

        // The reset itself is sent from onLoadBackupPeqSubContent using this value.
        resetCategoryId = (int)flow.getParams().get(categoryIdKey);
        peqMgr.clearStage();
    }

    public final UiExtData buildUiExtData(int categoryId, LorvevelEQPayload payload){
        UiExtData uiExtData = new UiExtData();
        uiExtData.setCategoryId(categoryId);
        uiExtData.setIndex(payload.getIndex());
        //for configure all sample rate
        if(payload.getAllSampleRates() != null){
            int allSampleRates = 0;
            for(int sr : payload.getAllSampleRates()){
                allSampleRates |= 1 << toSampleRate(sr).ordinal();
            }
            uiExtData.setSampleRate(allSampleRates);
        } else {
            uiExtData.setSampleRate(payload.getSampleRate());
        }
        // bandCount is narrowed to short, and only the left gain is sent.
        uiExtData.setBandCount((short)(int)payload.getBandCount());
        uiExtData.setGain(payload.getLeftGain());
        return uiExtData;
    }

    public final LorvevelEQSettings newSettingsFromBand(int peqIndex, PeqBandSet peqBandSet){

        int categoryId;
        // The category comes from the record at peqIndex - 1, and status is 1 when peqIndex is the
        // running index. The sample rate is then expanded into the full rate list and defaulted as
        // in onLoadPeqUiExtData.
        categoryId = peqMgr.peqData.getRecord(peqIndex - 1).catID;

        LorvevelEQSettings settings = new LorvevelEQSettings();
        settings.setCategoryId(categoryId);
        if(peqIndex == currentPeqIndex) {
            settings.setStatus(1);
        } else {
            settings.setStatus(0);
        }
        LorvevelEQPayload payload = convertToEqPayload(peqBandSet);

        // Example: a single rate of 96000 yields [44100, 48000, 96000], and 48000 yields [44100,
        // 48000].
        int[] sampleRates = getSampleRates(payload.getSampleRate());
        payload.setAllSampleRates(sampleRates);
        // a bitmask of sample rates: use 44100 unless a third rate is present
        if(payload.getSampleRate() < SampleRate.R8.getSampleRateValue()) {
            int defaultSampleRate = SampleRate.R441.getSampleRateValue();
            if (sampleRates.length == 3) {
                for (int sr : sampleRates) {
                    if (sr != SampleRate.R441.getSampleRateValue() && sr != SampleRate.R48.getSampleRateValue()) {
                        defaultSampleRate = sr;
                        break;
                    }
                }
            }
            payload.setSampleRate(defaultSampleRate);
        }
        settings.setEqPayload(payload);
        return settings;
    }

    public final LorvevelEQSettings newDefaultSettings(int categoryId){
        LorvevelEQSettings settings = new LorvevelEQSettings();
        settings.setCategoryId(categoryId);
        // Status is 1 only when the given value equals currentPeqIndex.
        settings.setStatus((categoryId == currentPeqIndex) ? 1 : 0);
        return settings;
    }

    /**
     * Linear search by category; returns -1 when absent, and the first match when there are
     * duplicates.
     */
    public final int findSettingsIndex(int categoryId){
        for(int i = 0; i < settingsList.size(); i ++){
            if(settingsList.get(i).getCategoryId() == categoryId){
                return i;
            }
        }

        return -1;
    }

    /**
     * Walks the records not yet in settingsList. Presets are added directly. At the first custom
     * record it starts an asynchronous load and returns, and the LoadUiData stage calls back here
     * to continue. Example: records with categories 1, 2 and 101: the first call adds two entries
     * and loads the third. After the load appends it, the next call finds 3 not below peqCount and
     * replies.
     */
    public final void fetchAllEqPayload() {

        logger.d(logTag, "function = getAllEqPayload()");

        int peqIndex = settingsList.size();

        if (peqIndex < peqCount) {

            for (int j = peqIndex; j < peqMgr.peqData.getCount(); j++) {

                EqRecord record = peqMgr.peqData.getRecord(j);

                if(record.catID > 100){
                    startRequestThread(record.ruleIdx);
                    return;
                }

                LorvevelEQSettings newSettings = newDefaultSettings(record.catID);
                settingsList.add(newSettings);

                // The reply goes out after the last record is added; if a custom record
                // interrupted the loop, a later call sends it instead.
                if(j == peqMgr.peqData.getCount() - 1){
                    notifyAllEqPayload();
                }
            }
        } else {
            notifyAllEqPayload();
        }
    }

    public final void startRequestThread(int index){
        RequestThread thread = new RequestThread(index);
        thread.start();
    }

    public final int[] getSampleRates(int sampleRate){
        LinkedList<Integer> sampleRateList = new LinkedList<>();

        // Values below 8000 are read as a mask in which bit i adds SampleRate.valueOf(i), for i up
        // to the ordinal of R96. Larger values are one rate: the list is 44100 and 48000, plus
        // that rate if it is neither.
        if(sampleRate < SampleRate.R8.getSampleRateValue()){
            for(short i = 0; i <= SampleRate.R96.ordinal(); i ++){
                int sampleRateBits = 1 << i;
                if((sampleRateBits & sampleRate) != 0){
                    int sr = SampleRate.valueOf(i).getSampleRateValue();
                    sampleRateList.add(sr);
                }
            }
        } else {
            sampleRateList.add(SampleRate.R441.getSampleRateValue());
            sampleRateList.add(SampleRate.R48.getSampleRateValue());
            if(sampleRate != SampleRate.R441.getSampleRateValue() &&
                    sampleRate != SampleRate.R48.getSampleRateValue()){
                sampleRateList.add(sampleRate);
            }
        }

        int[] sampleRates = new int[sampleRateList.size()];
        for(int i = 0; i < sampleRateList.size(); i ++){
            sampleRates[i] = sampleRateList.get(i);
        }
        return sampleRates;
    }

    /**
     * Calls loadUiData off the caller's thread. categoryId holds the value passed in, which
     * callers take from a record's ruleIdx, and exceptions are logged.
     */
    public class RequestThread extends Thread{

        public int categoryId;

        public RequestThread(int index) {
            categoryId = index;
        }

        @Override
        public final void run() {
            try{
                peqMgr.loadUiData(categoryId, getDeviceRole());
            }catch(Exception e){
                logger.e(e);
            }
        }
    }

    public final LorvevelDevice getDevice(){
        return device;
    }

    /**
     * Maps an exact rate in Hz to its SampleRate; any other value, such as 22050, gives null,
     * which callers treat as unsupported.
     */
    public final SampleRate toSampleRate(int sampleRate){
        SampleRate rate = null;
        switch (sampleRate){
            case 8000:
                rate = SampleRate.R8;
                break;
            case 16000:
                rate = SampleRate.R16;
                break;
            case 32000:
                rate = SampleRate.R32;
                break;
            case 44100:
                rate = SampleRate.R441;
                break;
            case 48000:
                rate = SampleRate.R48;
                break;
            case 88200:
                rate = SampleRate.R882;
                break;
            case 96000:
                rate = SampleRate.R96;
                break;
        }
        return rate;
    }

    public final PeqBandSet convertToBandSet(LorvevelEQPayload payload){
        // Always builds ten bands. Bandwidth is frequency over Q, so 1000 with Q 2 gives 500.
        // Params beyond bandCount and the slots after the last param are filled with type 2, zero
        // values and a 0 flag. The array has ten slots, so the payload may hold at most ten
        // params.
        EqPoint[] bandInfos = new EqPoint[10];
        List<LorvevelEQPayload.EQIDParam> iirParams = payload.getIirParams();
        for(int i = 0; i < iirParams.size(); i ++){
            float f = iirParams.get(i).getFrequency();
            float bandWidth = f / iirParams.get(i).getQValue();
            float gain = iirParams.get(i).getGainValue();
            byte bandType = (byte)iirParams.get(i).getBandType();
            if(i < payload.getBandCount()){
                bandInfos[i] = new EqPoint(bandType, f, bandWidth, gain, (byte)1);
            } else {
                bandInfos[i] = new EqPoint((byte)2, 0, 0, 0, (byte)0);
            }
        }
        //fill out eq data to 10
        for(int i = iirParams.size(); i < 10; i ++){
            bandInfos[i] = new EqPoint((byte)2, 0, 0, 0, (byte)0);
            //not filter value
        }
        PeqBandSet bandSet = new PeqBandSet(bandInfos);
        // The left gain becomes the set's gain.
        bandSet.setGain(payload.getLeftGain());
        return bandSet;
    }

    /**
     * Exposes the manager that this controller drives.
     */
    @Override
    public final PeqManager getLorvevelPeqMgr() {
        return peqMgr;
    }
}
