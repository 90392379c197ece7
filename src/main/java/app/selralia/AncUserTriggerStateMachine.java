/*
 * Runs a fixed exchange with one earbud, or with an agent and a partner side in dual mode, to
 * record measurement data, turn it into filter coefficients through AncUserTriggerLib and write
 * them back to the device. Incoming frames enter through onReceiveData and reach the current state
 * as message 16 carrying a ReceivedPacket. Timeouts, device termination and user stops arrive as
 * messages 32, 33 and 34. The states run CheckScenario, RecordPz, RecordSzGetPzData, GetSzData and
 * Calculate, then UpdateCoef or RestoreCoef, and end in Finish; most failures jump straight to
 * Finish. Per-side progress lives in two SideData objects, and FinishState turns the machine's
 * outcome flags into finishCode before reportFlowEnd hands the result to the listener.
 */
package app.selralia;

import android.os.Message;

import lorvevel.data.AncEventData;
import anclib.AncUserTriggerLib;
import com.lorvevel.liblogger.LorvevelLogger;
import lorvevel.statemachine.State;
import lorvevel.statemachine.StateMachine;
import lorvevel.anc.AncManager;
import app.role.Role;
import util.ByteUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AncUserTriggerStateMachine extends StateMachine {

    public static String tag = "AncUserTriggerStateMachine";

    /**
     * Progress texts passed to resultCallback.onProgress when RecordPz, GetSzData, Calculate,
     * RestoreCoef and UpdateCoef are entered. RecordSzGetPzData, CheckScenario and Finish send
     * none.
     */
    public static String recordingMessage = "Recording...";
    public static String receivingMessage = "Receiving data...";
    public static String calculatingMessage = "Calculating ANC coefficient...";
    public static String restoringMessage = "Restoring ANC coefficient...";
    public static String updatingMessage = "Updating ANC coefficient...";
    /**
     * Receives the progress texts and, from reportFlowEnd, the final AncEventData.
     */
    public ResultListener resultCallback;
    /**
     * Selector bytes that buildRecordPacket places at offsets 9 and 10, and that replies are
     * matched against at payload bytes 3 and 4. With the defaults the four phases use distinct
     * pairs: Pz recording (0, 0), Sz recording (0, 1), Pz download (1, 0) and Sz download (1, 1).
     * Changing one field changes which replies each state accepts.
     */
    public int szRecordType = 0;
    public int szDataType = 1;
    public int pzRecordType = 0;
    public int pzDataType = 1;


    /**
     * One instance of each state, all registered without a parent. The order of the flow lives
     * entirely in the transitionTo calls inside each state's processMessage.
     */
    public State checkScenarioState = new CheckScenarioState();
    public State recordPzState = new RecordPzState();
    public State recordSzGetPzDataState = new RecordSzGetPzDataState();
    public State szDataState = new GetSzDataState();
    public State calculateState = new CalculateState();
    public State restoreCoefState = new RestoreCoefState();
    public State updateCoefState = new UpdateCoefState();
    public State finishState = new FinishState();
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Timer and task behind the single pending timeout. scheduleTimer replaces both, and
     * TimeoutTask clears timer when it fires.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Every outgoing packet goes through getHostConnection().send on this link, and reportFlowEnd
     * resets its response timeout.
     */
    public AncManager connection = null;

    /**
     * Set only in dual mode, from the partner info. wrapPacket copies its first two bytes into
     * every partner-bound packet, so partner packets can only be built once it is set.
     */
    public byte[] sessionId = null;
    /**
     * isDualMode decides whether partner packets are sent and whether partner replies count in
     * each state's completion check. isPrimaryAgent only decides whether agent results are
     * reported in the primary or the secondary slot.
     */
    public boolean isDualMode = false;
    public boolean isPrimaryAgent = false;
    /**
     * Outcome flags raised by the states as failures or special cases occur. Nothing in this class
     * clears them, and FinishState reads them in a fixed priority order to choose finishCode.
     */
    public boolean isCheckScenarioFailed = false;
    public boolean isWrongData = false;
    public boolean isUserTerminated = false;
    public boolean isSilenceEnvironment = false;
    public boolean isResponseError = false;
    public boolean isTimeout = false;
    public boolean isDeviceTerminated = false;
    public boolean isCalculateFailed = false;
    public boolean isAncEnabled = false;
    public boolean isRestoreCoefRequired = false;
    public boolean isDefaultFilterChosen = false;
    public boolean isMismatchedEarTips = false;
    public boolean isLooseWearing = false;
    /**
     * Set just before the result is reported. From then on FinishState swallows every message,
     * including a late timeout or reply.
     */
    public boolean isFlowFinished = false;
    /**
     * Stays -1 until FinishState picks a code. reportFlowEnd attaches coefficients only when it is
     * 0.
     */
    public int finishCode = -1;

    /**
     * agentData holds the connected side's progress and results, partnerData the other side's. In
     * single mode partnerData keeps its defaults, such as -1 statuses, so the either-side checks
     * in CalculateState and GetSzDataState then depend on the agent alone.
     */
    public SideData agentData = null;
    public SideData partnerData = null;
    /**
     * Bookkeeping for recordStep: the name and start time of the step in progress, plus the
     * accumulated per-step text that reportFlowEnd logs. Times are currentTimeMillis truncated to
     * int and are used only as differences.
     */
    public String previousStepName = "CheckScenario";
    public String timeReport = "Time Report\n";
    public int stepStartTime = 0;
    public int startTime = 0;
    /**
     * restoreOnStatus is read from the library when CalculateState starts. currentAncIndex comes
     * from the 0x901 frame, defaultAncIndex from the UT status reply and targetAncIndex from the
     * coefficient update reply. finalAncIndex is copied from agentData.ancIndex when the ANC-on
     * command is acknowledged and is reported as the result index.
     */
    public int restoreOnStatus = -1;
    public int currentAncIndex = -1;
    public int targetAncIndex = -1;
    public int defaultAncIndex = -1;
    public int finalAncIndex = -1;

    /**
     * Both timers start here, so the time report and the total time include any wait before the
     * first reply. In dual mode the connection must already know the partner, because the session
     * bytes are read during construction.
     */
    public AncUserTriggerStateMachine(String name, AncManager connection, boolean isDualMode, boolean isPrimaryAgent, ResultListener resultCallback) {
        super(name);
        startTime = (int) System.currentTimeMillis();
        stepStartTime = (int) System.currentTimeMillis();

        this.connection = connection;
        this.isDualMode = isDualMode;

        if (this.isDualMode) {
            sessionId = connection.getPartnerInfo().toBytes();
        }

        this.isPrimaryAgent = isPrimaryAgent;
        this.resultCallback = resultCallback;
        agentData = new SideData();
        partnerData = new SideData();

        // All states are top-level. The flow order lives only in the transitionTo calls inside the
        // states.
        addState(checkScenarioState, null);
        addState(recordPzState, null);
        addState(recordSzGetPzDataState, null);
        addState(szDataState, null);
        addState(calculateState, null);
        addState(restoreCoefState, null);
        addState(updateCoefState, null);
        addState(finishState, null);

        setInitialState(checkScenarioState);
        start();
    }

    /**
     * Builds the ANC-on command from agentData.ancIndex. Indexes 1–4 and 9–11 use an 11-byte form
     * with the index at offset 8, and 0 or 0x04 respectively at offset 9. Any other index,
     * including the initial 0, falls back to the 9-byte default. Example: index 10 gives offset 8
     * = 10 and offset 9 = 4.
     */
    public final byte[] buildAncOnPacket() {
        byte[] ancOnPacket;
        ancOnPacket = new byte[]{0x05, 0x5A, 0x05, 0x00, 0x06, 0x0E, 0x00, 0x0B, 0x01};
        // build ANC filter index
        int ancFilterIndex = agentData.ancIndex;
        switch (ancFilterIndex) {
            case 1:
            case 2:
            case 3:
            case 4:
                ancOnPacket = new byte[]{0x05, 0x5A, 0x07, 0x00, 0x06, 0x0E, 0x00, 0x0A, 0x00, 0x0, 0x01};
                ancOnPacket[8] = (byte) ancFilterIndex;
                break;
            case 9:
            case 10:
            case 11:
                ancOnPacket = new byte[]{0x05, 0x5A, 0x07, 0x00, 0x06, 0x0E, 0x00, 0x0A, 0x00, 0x04, 0x01};
                ancOnPacket[8] = (byte) ancFilterIndex;
                break;
            default:
                break;
        }
        return ancOnPacket;
    }

    /**
     * UT status query. CheckScenarioState sends it only to the agent, although a wrapped partner
     * form can be built.
     */
    public final byte[] buildUtStatusPacket(boolean isPartner) {
        byte[] utStatusPacket = new byte[]{0x05, 0x5A, 0x08, 0x00, 0x16, 0x0E, 0x02, 0x03, 0x00, 0x02, 0x00, 0x01};
        utStatusPacket = isPartner ? wrapPacket(utStatusPacket) : utStatusPacket;
        return utStatusPacket;
    }

    /**
     * Record or poll command. Offsets 9–11 take the two selectors and a packet index, each
     * truncated to a byte. Callers pass index 0 when starting a recording and the 1-based packet
     * number when polling data.
     */
    public final byte[] buildRecordPacket(boolean isPartner, int scenario, int dataType, int recordType) {
        byte[] recordPacket = new byte[]{0x05, 0x5A, 0x08, 0x00, 0x16, 0x0E, 0x02, 0x03, 0x00, 0x00, 0x00, 0x00};
        recordPacket[9] = (byte) scenario;
        recordPacket[10] = (byte) dataType;
        recordPacket[11] = (byte) recordType;
        recordPacket = isPartner ? wrapPacket(recordPacket) : recordPacket;
        return recordPacket;
    }

    // wraps a packet that is addressed to the partner
    public final byte[] wrapPacket(byte[] rawPacket) {
        // Prepends an 8-byte header whose bytes 2–3 hold rawPacket.length + 4, low byte first,
        // followed by two fixed bytes and the two session bytes. Example: the 12-byte UT status
        // packet becomes 20 bytes with byte 2 = 16 and byte 3 = 0. The 208-byte coefficient packet
        // gives 212, that is 0xD4 and 0x00.
        byte[] wrappedPacket = new byte[8 + rawPacket.length];
        wrappedPacket[0] = 0x05;
        wrappedPacket[1] = 0x5A;
        wrappedPacket[2] = (byte) (((rawPacket.length + 4) & 0xFF) & 0xFF);
        wrappedPacket[3] = (byte) ((((rawPacket.length + 4) >> 8) & 0xFF) & 0xFF);
        wrappedPacket[4] = 0x01;
        wrappedPacket[5] = 0x0D;
        wrappedPacket[6] = sessionId[0];
        wrappedPacket[7] = sessionId[1];
        System.arraycopy(rawPacket, 0, wrappedPacket, 8, rawPacket.length);

        return wrappedPacket;
    }

    /**
     * Fixed body with no per-side data, so agent and partner receive the same command; only the
     * partner copy is wrapped.
     */
    public final byte[] buildRestoreCoefPacket(boolean isPartner) {
        byte[] recordPacket = new byte[]{0x05, 0x5A, 0x0C, 0x00, 0x14, 0x0E, 0x00, 0x02, 0x13, 0x00, 0x00, 0x00, 0x00, 0x12, 0x00, 0x00};
        recordPacket = isPartner ? wrapPacket(recordPacket) : recordPacket;
        return recordPacket;
    }

    /**
     * cmd goes at offset 7. This class sends 0 to clear or close the UT flow and 1 to start the
     * scenario check, matching its log texts.
     */
    public final byte[] buildUtFlowPacket(boolean isPartner, byte cmd) {
        byte[] utFlowPacket = new byte[]{0x05, 0x5A, 0x04, 0x00, 0x13, 0x0E, 0x02, 0x00};
        utFlowPacket[7] = cmd;
        utFlowPacket = isPartner ? wrapPacket(utFlowPacket) : utFlowPacket;
        return utFlowPacket;
    }

    /**
     * Coefficient write: a 16-byte header, the side's uuThreshold at offsets 16–19 as
     * ByteUtils.intToBytes renders it, and 188 coefficient bytes at offsets 20–207. resultCoef
     * must hold at least 188 bytes or the copy throws. The partner version is then wrapped to 216
     * bytes.
     */
    public final byte[] buildCoefPacket(boolean isPartner) {
        byte[] updateCoefPacket = new byte[208];
        System.arraycopy(new byte[]{0x05, 0x5A, (byte) 0xCC, 0x00, 0x14, 0x0E, 0x00, 0x02, 0x11, 0x02, 0x00, 0x00, 0x00, 0x12, (byte) 0xC0, 0x00}, 0, updateCoefPacket, 0, 16);
        if (isPartner) {
            System.arraycopy(ByteUtils.intToBytes(partnerData.uuThreshold), 0, updateCoefPacket, 16, 4);
            System.arraycopy(partnerData.resultCoef, 0, updateCoefPacket, 20, 188);
            updateCoefPacket = wrapPacket(updateCoefPacket);
        } else {
            System.arraycopy(ByteUtils.intToBytes(agentData.uuThreshold), 0, updateCoefPacket, 16, 4);
            System.arraycopy(agentData.resultCoef, 0, updateCoefPacket, 20, 188);
        }

        return updateCoefPacket;
    }

    /**
     * Replaces resultCoef with the library defaults for the agent and, in dual mode, the partner;
     * uuThreshold and the statuses are left as they are. Returns false if either lookup yields
     * null, in which case the agent's coefficients may already have been replaced. Every caller
     * treats false as a calculation failure and goes to RestoreCoefState.
     */
    public final boolean loadDefaultCoef() {
        Object[] agentResult = null;
        Object[] partnerResult = null;

        agentResult = AncUserTriggerLib.getDefaultCoef(Role.AGENT);
        if (agentResult == null) {
            return false;
        }
        agentData.resultCoef = (byte[]) agentResult[0];

        if (isDualMode) {
            partnerResult = AncUserTriggerLib.getDefaultCoef(Role.PARTNER);
            if (partnerResult == null) {
                return false;
            }
            partnerData.resultCoef = (byte[]) partnerResult[0];
        }

        return true;
    }

    /**
     * Maps the reason byte of a device termination notice to a log label. Value 4 and any unlisted
     * value give "UNKNOWN". onReceiveData ignores reason 6 instead of terminating.
     */
    public final String getTerminateReason(byte reason) {
        String ret = "UNKNOWN";
        switch (reason) {
            case 0:
                ret = "Partner Terminate";
                break;
            case 1:
                ret = "A2DP";
                break;
            case 2:
                ret = "ESCO";
                break;
            case 3:
                ret = "RHO";
                break;
            case 5:
                ret = "OTHER";
                break;
            case 6:
                ret = "STOP";
                break;
        }
        return ret;
    }

    /**
     * Logs the step times and reports the flow result to the listener.
     */
    public final void reportFlowEnd() {
        // Closes the timing of the last step. "EndFlowdone" becomes the previous step name, but no
        // later call adds its duration.
        recordStep("EndFlowdone");

        // Restores AncManager.defaultTimeoutMs on the connection at every end of flow, whatever
        // the result.
        connection.setRspTimeout(AncManager.defaultTimeoutMs);
        logger.d(tag, timeReport);
        // Measured from construction, so the total includes the wait in CheckScenarioState.
        int totalTime = (int) System.currentTimeMillis() - startTime;
        logger.d(tag, String.format(Locale.US, "Total time: %d", totalTime));
        AncEventData resultData = new AncEventData();
        resultData.setResultCode(finishCode);
        resultData.setSecondaryLibStatus(AncUserTriggerLib.secondaryLibStatus);
        resultData.setPrimaryLibStatus(AncUserTriggerLib.primaryLibStatus);

        // Coefficients and thresholds are reported only for finishCode 0. Codes 1–4 also write
        // default coefficients to the device but are reported without them. The agent fills the
        // primary slot when isPrimaryAgent and the secondary slot otherwise; the partner fills the
        // other slot only in dual mode.
        if (finishCode == 0) {
            if (isPrimaryAgent) {
                resultData.setPrimaryUuThreshold(agentData.uuThreshold);
                resultData.setPrimaryCoef(agentData.resultCoef);
                if (isDualMode) {
                    resultData.setSecondaryUuThreshold(partnerData.uuThreshold);
                    resultData.setSecondaryCoef(partnerData.resultCoef);
                }
            } else {
                resultData.setSecondaryUuThreshold(agentData.uuThreshold);
                resultData.setSecondaryCoef(agentData.resultCoef);
                if (isDualMode) {
                    resultData.setPrimaryUuThreshold(partnerData.uuThreshold);
                    resultData.setPrimaryCoef(partnerData.resultCoef);
                }
            }
        }

        resultData.setAncIndex(finalAncIndex);

        // Status fields are always reported, with the same agent/partner swap. In single mode the
        // partner slot carries SideData defaults such as -1.
        if (isPrimaryAgent) {
            resultData.setPrimaryWearingStatus(agentData.wearingStatus);
            resultData.setSecondaryWearingStatus(partnerData.wearingStatus);
            resultData.setPrimaryPzFirStatus(agentData.pzFirStatus);
            resultData.setSecondaryPzFirStatus(partnerData.pzFirStatus);
            resultData.setPrimaryPzStatus(agentData.pzStatus);
            resultData.setSecondaryPzStatus(partnerData.pzStatus);
            resultData.setPrimarySzStatus(agentData.szStatus);
            resultData.setSecondarySzStatus(partnerData.szStatus);
            resultData.setPrimaryMobileStatus(agentData.mobileStatus);
            resultData.setSecondaryMobileStatus(partnerData.mobileStatus);
            resultData.setPrimaryFfGainStatus(agentData.ffGainStatus);
            resultData.setSecondaryFfGainStatus(partnerData.ffGainStatus);
        } else {
            resultData.setSecondaryWearingStatus(agentData.wearingStatus);
            resultData.setPrimaryWearingStatus(partnerData.wearingStatus);
            resultData.setSecondaryPzFirStatus(agentData.pzFirStatus);
            resultData.setPrimaryPzFirStatus(partnerData.pzFirStatus);
            resultData.setSecondaryPzStatus(agentData.pzStatus);
            resultData.setPrimaryPzStatus(partnerData.pzStatus);
            resultData.setSecondarySzStatus(agentData.szStatus);
            resultData.setPrimarySzStatus(partnerData.szStatus);
            resultData.setSecondaryMobileStatus(agentData.mobileStatus);
            resultData.setPrimaryMobileStatus(partnerData.mobileStatus);
            resultData.setSecondaryFfGainStatus(agentData.ffGainStatus);
            resultData.setPrimaryFfGainStatus(partnerData.ffGainStatus);
        }

        resultCallback.onResult(resultData);
    }

    /**
     * Walks agentData.pzData or partnerData.pzData as records of a tag byte, a two-byte length
     * read by ByteUtils.bytesToUint16, and a value. Tag 1 sets uuThreshold, tag 2 sets
     * ffCalibrateGain and fbCalibrateGain, tag 3 appends a chunk to pzRawData and tag 4 sets
     * pzFirStatus. An unknown tag advances a single byte. Example: a tag 3 record of length 200 at
     * offset 0 copies bytes 3–202, and the next tag is read at offset 203.
     */
    public final boolean parsePzData(boolean isPartner) {
        int byteIndex = 0;
        // Fixed 3600-byte buffer. Tag 3 chunks totalling more than this throw, and the calling
        // polling state catches that as wrong data.
        byte[] pzRawData = new byte[3600];

        int pzByteIndex = 0;
        int pzData1Length = 0;
        int pzData2Length = 0;
        int pzData3Length = 0;
        int pzData4Length = 0;
        byte[] pzData2 = null;
        byte[] pzData = isPartner ? partnerData.pzData : agentData.pzData;
        while (byteIndex < pzData.length) {
            switch (pzData[byteIndex]) {
                case 0x01: {
                    // The whole value is converted by ByteUtils.bytesToInt into uuThreshold.
                    pzData1Length = ByteUtils.bytesToUint16(pzData[byteIndex + 2], pzData[byteIndex + 1]);
                    byteIndex += 3;
                    pzData2 = new byte[pzData1Length];
                    System.arraycopy(pzData, byteIndex, pzData2, 0, pzData1Length);
                    if (isPartner) {
                        partnerData.uuThreshold = ByteUtils.bytesToInt(pzData2);
                    } else {
                        agentData.uuThreshold = ByteUtils.bytesToInt(pzData2);
                    }
                    logger.d(tag, String.format(Locale.US, "parsePzData: (%s) uuThrd=%d", isPartner ? "partner" : "agent", isPartner ? partnerData.uuThreshold : agentData.uuThreshold));

                    byteIndex += pzData1Length;
                }
                break;
                case 0x2: {
                    pzData2Length = ByteUtils.bytesToUint16(pzData[byteIndex + 2], pzData[byteIndex + 1]);
                    byteIndex += 3;
                    logger.d(tag, String.format(Locale.US, "parsePzData: length of CalibrateGain=%d", pzData2Length));
                    if (isPartner) {
                        // Each gain is a signed 16-bit value, the first from value bytes 0–1 and
                        // the second from bytes 2–3, widened to float. Only four bytes are read
                        // whatever the record length says; the length only decides where the next
                        // record starts.
                        partnerData.ffCalibrateGain = ByteUtils.bytesToInt16(pzData[byteIndex + 1], pzData[byteIndex + 0]);
                        partnerData.fbCalibrateGain = ByteUtils.bytesToInt16(pzData[byteIndex + 3], pzData[byteIndex + 2]);
                        logger.d(tag, String.format(Locale.US, "parsePzData: (%s) ffCalibrateGain=%f", isPartner ? "partner" : "agent", partnerData.ffCalibrateGain));
                        logger.d(tag, String.format(Locale.US, "parsePzData: (%s) fbCalibrateGain=%f", isPartner ? "partner" : "agent", partnerData.fbCalibrateGain));
                    } else {
                        agentData.ffCalibrateGain = ByteUtils.bytesToInt16(pzData[byteIndex + 1], pzData[byteIndex + 0]);
                        agentData.fbCalibrateGain = ByteUtils.bytesToInt16(pzData[byteIndex + 3], pzData[byteIndex + 2]);
                        logger.d(tag, String.format(Locale.US, "parsePzData: (%s) ffCalibrateGain=%f", isPartner ? "partner" : "agent", agentData.ffCalibrateGain));
                        logger.d(tag, String.format(Locale.US, "parsePzData: (%s) fbCalibrateGain=%f", isPartner ? "partner" : "agent", agentData.fbCalibrateGain));
                    }

                    byteIndex += pzData2Length;
                }
                break;
                case 0x03: {
                    pzData3Length = ByteUtils.bytesToUint16(pzData[byteIndex + 2], pzData[byteIndex + 1]);
                    byteIndex += 3;
                    // Chunks are appended in record order, so pzByteIndex ends as the total FIR
                    // byte count.
                    System.arraycopy(pzData, byteIndex, pzRawData, pzByteIndex, pzData3Length);
                    pzByteIndex += pzData3Length;

                    byteIndex += pzData3Length;
                }
                break;
                case 0x4: {
                    pzData4Length = ByteUtils.bytesToUint16(pzData[byteIndex + 2], pzData[byteIndex + 1]);
                    byteIndex += 3;
                    if (isPartner) {
                        partnerData.pzFirStatus = ByteUtils.bytesToInt16(pzData[byteIndex + 1], pzData[byteIndex + 0]);
                        logger.d(tag, String.format(Locale.US, "parsePzData: (%s) pzFirStatus=%d", isPartner ? "partner" : "agent", partnerData.pzFirStatus));
                    } else {
                        agentData.pzFirStatus = ByteUtils.bytesToInt16(pzData[byteIndex + 1], pzData[byteIndex + 0]);
                        logger.d(tag, String.format(Locale.US, "parsePzData: (%s) pzFirStatus=%d", isPartner ? "partner" : "agent", agentData.pzFirStatus));
                    }

                    byteIndex += pzData4Length;
                }
                break;
                default: {
                    // The post-increment skips only the unknown tag byte and tries the next byte
                    // as a tag.
                    logger.d(tag, String.format(Locale.US, "parsePzData: (%s) unknown data type=%d", isPartner ? "partner" : "agent", pzData[byteIndex++]));
                }
                break;
            }
        }

        // Without any tag 3 record the library is not called and pzFirGenerated stays false.
        // RecordSzGetPzDataState's exit check then cannot pass, so that state waits for a timeout,
        // stop or terminate message. The callers ignore the return value.
        if (pzByteIndex == 0) {
            logger.d(tag, String.format("parsePzData: not contain Pz FIR data"));
            return false;
        }

        Role role;
        if (isPartner) {
            role = Role.PARTNER;
            // The whole 3600-byte buffer is passed, zero tail included. pzStatus and wearingStatus
            // are derived only when the FIR file was generated, and pzFileGenerated means pzStatus
            // is not -1.
            partnerData.pzFirGenerated = AncUserTriggerLib.genPzFirFile(role, pzRawData);
            if (partnerData.pzFirGenerated) {
                partnerData.pzStatus = AncUserTriggerLib.getPzStatus(role, partnerData.pzFirStatus);
                partnerData.pzFileGenerated = partnerData.pzStatus != -1;
                partnerData.wearingStatus = AncUserTriggerLib.getWearingStatus(role, partnerData.pzFirStatus);
            }
        } else {
            role = Role.AGENT;
            agentData.pzFirGenerated = AncUserTriggerLib.genPzFirFile(role, pzRawData);
            if (agentData.pzFirGenerated) {
                agentData.pzStatus = AncUserTriggerLib.getPzStatus(role, agentData.pzFirStatus);
                agentData.pzFileGenerated = agentData.pzStatus != -1;
                agentData.wearingStatus = AncUserTriggerLib.getWearingStatus(role, agentData.pzFirStatus);
            }
        }
        logger.d(tag, String.format(Locale.US, "parsePzData: (%s) isGenPzFirFileDone=%s, pzStatus=%d, isGenPzFileDone=%s, wearingStatus=%d", isPartner ? "partner" : "agent", isPartner ? partnerData.pzFirGenerated : agentData.pzFirGenerated, isPartner ? partnerData.pzStatus : agentData.pzStatus, isPartner ? partnerData.pzFileGenerated : agentData.pzFileGenerated, isPartner ? partnerData.wearingStatus : agentData.wearingStatus));

        return true;
    }

    /**
     * Same record walk over szData, with two tags. Tag 5 appends raw bytes to a 3040-byte buffer
     * and tag 6 sets szStatus from a signed 16-bit value. Without any tag 5 record szFileGenerated
     * stays false, and GetSzDataState can leave only on timeout, stop or terminate.
     */
    public final boolean parseSzData(boolean isPartner) {
        int byteIndex = 0;
        byte[] szRawData = new byte[3040];

        int szByteIndex = 0;
        int szData6Length = 0;
        int szData7Length = 0;
        byte[] szData = isPartner ? partnerData.szData : agentData.szData;
        while (byteIndex < szData.length) {
            switch (szData[byteIndex]) {
                case 0x05: {
                    szData6Length = ByteUtils.bytesToUint16(szData[byteIndex + 2], szData[byteIndex + 1]);
                    byteIndex += 3;
                    System.arraycopy(szData, byteIndex, szRawData, szByteIndex, szData6Length);
                    szByteIndex += szData6Length;

                    byteIndex += szData6Length;
                }
                break;
                case 0x06: {
                    szData7Length = ByteUtils.bytesToUint16(szData[byteIndex + 2], szData[byteIndex + 1]);
                    byteIndex += 3;
                    if (isPartner) {
                        partnerData.szStatus = ByteUtils.bytesToInt16(szData[byteIndex + 1], szData[byteIndex + 0]);
                        logger.d(tag, String.format(Locale.US, "parseSzData: (%s) szStatus=%d", isPartner ? "partner" : "agent", partnerData.szStatus));
                    } else {
                        agentData.szStatus = ByteUtils.bytesToInt16(szData[byteIndex + 1], szData[byteIndex + 0]);
                        logger.d(tag, String.format(Locale.US, "parseSzData: (%s) szStatus=%d", isPartner ? "partner" : "agent", agentData.szStatus));
                    }

                    byteIndex += szData7Length;
                }
                break;
                default: {
                    logger.d(tag, String.format(Locale.US, "parseSzData: (%s) unknown data type=%d", isPartner ? "partner" : "agent", szData[byteIndex++]));
                }
                break;
            }
        }

        if (szByteIndex == 0) {
            logger.d(tag, String.format("parseSzData: not contain Sz data"));
            return false;
        }

        Role role;
        if (isPartner) {
            role = Role.PARTNER;
            // Only the generation result is stored here; szStatus keeps the value parsed from tag
            // 6.
            partnerData.szFileGenerated = AncUserTriggerLib.genSzFile(role, szRawData);
        } else {
            role = Role.AGENT;
            agentData.szFileGenerated = AncUserTriggerLib.genSzFile(role, szRawData);
        }
        logger.d(tag, String.format("parseSzData: (%s) isGenSzFileDone=%s", isPartner ? "partner" : "agent", isPartner ? partnerData.szFileGenerated : agentData.szFileGenerated));

        return true;
    }

    /**
     * Entry point for every received frame on either link, synchronized so frames from both sides
     * are handled one at a time. A frame must be at least 7 bytes, because ReceivedPacket is built
     * before any filtering. Only types 0x5B and 0x5D go further, and partner frames are dropped
     * outside dual mode.
     */
    public final synchronized void onReceiveData(boolean isPartner, byte[] data) {
        logger.d(tag, String.format("(%s) receiveData: %s", isPartner ? "partner" : "agent", ByteUtils.bytesToHexString(data)));
        ReceivedPacket receivedPacket = new ReceivedPacket(isPartner, data);
        if (isPartner && !isDualMode) {
            return;
        }
        if (receivedPacket.getType() != (byte) 0x5B && receivedPacket.getType() != (byte) 0x5D) {
            return;
        }
        // A 0x5D frame with command 0xE13 and payload byte 12 equal to 0x0A is a device
        // termination notice, with its reason at payload byte 14. Reason 6 is ignored. Any other
        // reason sets isDeviceTerminated and posts message 33, which moves every state except
        // FinishState to FinishState.
        if (receivedPacket.getType() == (byte) 0x5D && receivedPacket.getCommand() == 0xE13) { // ANC user trigger notification
            logger.d(tag, "getAncUserTriggerNotification: " + ByteUtils.bytesToHexString(data));
            byte[] payload = receivedPacket.getPayload();
            if (payload.length >= 15 && payload[12] == 0x0A) {
                byte ancUserTriggerNotifyStorage = payload[14];
                if (ancUserTriggerNotifyStorage == 0x6) {
                    logger.d(tag, String.format("skip device terminate notification: %s", getTerminateReason(ancUserTriggerNotifyStorage)));
                    return;
                }
                logger.d(tag, String.format("device terminate notification: %s", getTerminateReason(ancUserTriggerNotifyStorage)));
                isDeviceTerminated = true;
                Message msg = new Message();
                msg.what = 33;
                sendMessage(msg);
                return;
            }
        }
        // Everything else, including 0xE13 notices with other contents, reaches the current state
        // as message 16 carrying the parsed packet.
        Message msg = new Message();
        msg.what = 16;
        msg.obj = receivedPacket;
        sendMessage(msg);
    }

    /**
     * Appends the duration of the step that is ending under that step's own name, then starts
     * timing stepName. Example: right after construction previousStepName is "CheckScenario". A
     * call to recordStep("GetUTStatusDone") 300 ms later appends "CheckScenario: 300", and the
     * next call reports under "GetUTStatusDone".
     */
    public final void recordStep(String stepName) {
        int stepDuration = ((int) System.currentTimeMillis()) - stepStartTime;
        stepStartTime = (int) System.currentTimeMillis();
        timeReport += String.format(Locale.US, "%s: %d\n", previousStepName, stepDuration);
        previousStepName = stepName;
    }

    /**
     * Keeps at most one timeout pending: any earlier timer is cancelled before a fresh Timer is
     * scheduled with the given milliseconds. Only the states' onEnter methods call this, so each
     * budget covers the whole state, not each reply.
     */
    public final void scheduleTimer(int time) {
        try {
            cancelTimer();

            timer = new Timer();
            timerTask = new TimeoutTask();
            timer.schedule(timerTask, time);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Timer.cancel discards the pending TimeoutTask and ends that timer's thread. This runs only
     * from inside scheduleTimer.
     */
    public final void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Called from outside the machine. It sets isUserTerminated and posts message 34, which moves
     * any working state to FinishState. Once the finish flow completes, the flag yields finishCode
     * 10 unless isCheckScenarioFailed is also set. FinishState itself takes no action on 34.
     */
    public final void terminateManually() {
        logger.d(tag, "Terminate manually");
        isUserTerminated = true;
        Message msg = new Message();
        msg.what = 34;
        sendMessage(msg);
    }

    @Override
    public final void onHalting() {
        // Wakes any thread waiting on this machine's monitor once the machine halts.
        logger.d(tag, "halting");
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Progress and results for one side. The phase flags are set by the matching states and
     * combined in each completion check. The index and byte counters drive the chunked downloads
     * into pzData and szData, whose sizes come from the recording-done replies.
     */
    public class SideData {

        public boolean clearFlowDone = false;
        public boolean checkScenarioDone = false;
        public boolean recordPzStarted = false;
        public boolean recordPzDone = false;
        /**
         * Pz download cursor. pzPacketIndex is the next 1-based packet to request, and 0 means the
         * download has not begun. pzPacketCount is the total announced by the device, and
         * pzByteIndex is the write offset into pzData.
         */
        public int pzByteIndex = 0;
        public int pzPacketIndex = 0;
        public int pzPacketCount = 0;
        public int pzDataSize = 0;
        public byte[] pzData = null;
        public boolean pzPollDone = false;
        public boolean szRecordStarted = false;
        public boolean szRecordDone = false;
        /**
         * Same cursor for the Sz download into szData.
         */
        public int szByteIndex = 0;
        public int szPacketIndex = 0;
        public int szPacketCount = 0;
        public int szDataSize = 0;
        public byte[] szData = null;
        public boolean szPollDone = false;
        public boolean pzFirGenerated = false;
        public boolean pzFileGenerated = false;
        public boolean szFileGenerated = false;
        public boolean restoreCoefDone = false;
        public boolean updateCoefDone = false;
        public boolean finishFlowDone = false;
        public boolean ancOnDone = false;
        /**
         * Filter index put into the ANC-on packet. It is overwritten with the current, target or
         * default index as the flow proceeds.
         */
        public int ancIndex = 0x0;
        /**
         * Start at -1, 0 or null until the parsers or the library fill them; reportFlowEnd reports
         * whatever they hold.
         */
        public int mobileStatus = -1;
        public int uuThreshold = -1;
        public float ffCalibrateGain = 0.0f;
        public float fbCalibrateGain = 0.0f;
        public int pzFirStatus = -1;
        public int pzStatus = -1;
        public int szStatus = -1;
        public int wearingStatus = -1;
        public byte[] resultCoef = null;
        public double ffGain = -1;
        public int ffGainStatus = -1;

    }

    /**
     * Sends UT flow command 0 to each side and waits for every side's flow-end notice. It then
     * switches ANC on through the agent link, derives finishCode from the outcome flags and
     * reports.
     */
    public class FinishState extends BaseState {

        public FinishState() {
            super();
            stateName = "FinishState";
        }

        @Override
        public final void onEnter() {
            enter();

            // Prevents the finish sequence from running again once a result has been reported.
            if (isFlowFinished) {
                logger.d(tag, String.format("%s mIsFlowFinished=%s", stateName, isFlowFinished));
                return;
            }

            // A device-terminated flow reports code 11 at once without talking to the device.
            // Otherwise the flow is closed on every side within a five-second budget.
            if (!isDeviceTerminated) {
                scheduleTimer(5000);
                recordStep("EndFlow");

                logger.d(tag, String.format("%s: (both) start finish UT flow", stateName));
                // Each side answers command 0 with the same notice, payload bytes 12–13 = 0x0F,
                // 0x00, that CheckScenarioState treats as "cleared".
                connection.getHostConnection().send(buildUtFlowPacket(false, (byte) 0x0));
                if (isDualMode) {
                    connection.getHostConnection().send(buildUtFlowPacket(true, (byte) 0x0));
                }
            } else {
                isFlowFinished = true;
                finishCode = 11;
                reportFlowEnd();
                logger.d(tag, String.format("ANC USER TRIGGER FLOW TERMINATED BY DEVICE!!!!"));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);
            // After the report every message is consumed, so late replies and timeouts change
            // nothing.
            if (isFlowFinished) {
                logger.d(tag, String.format(stateName + " mIsFlowFinished=%s", isFlowFinished));
                return true;
            }
            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                case 16: { // received packet
                    ReceivedPacket receivedData = (ReceivedPacket) message.obj;
                    // Only 0xE13 and 0xE06 frames are handled here; others are deferred.
                    if (receivedData.getCommand() == 0xE13 || receivedData.getCommand() == 0xE06) {
                        // A 0x5B reply to 0xE13 whose payload starts with 2, 1 is deferred rather
                        // than read as a flow-end notice.
                        if (receivedData.getCommand() == 0xE13 && receivedData.getType() == (byte) 0x5B && receivedData.getPayload().length >= 2 && receivedData.getPayload()[0] == 0x2 && receivedData.getPayload()[1] == 0x1) {
                            deferMessage(message);
                            logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                            return true;
                        }
                        // Any non-zero status ends the flow at once with code 14 and skips the
                        // ANC-on step.
                        if (receivedData.getStatus() != 0) {
                            isResponseError = true;
                            finishCode = 14;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!"));
                            isFlowFinished = true;
                            reportFlowEnd();
                            return true;
                        }
                        // Flow-end notice for one side. Once every active side has sent it, the
                        // ANC-on command goes to the agent link only, built from
                        // agentData.ancIndex.
                        if ((receivedData.getCommand() == 0xE13 && receivedData.getType() == (byte) 0x5D && receivedData.getPayload().length >= 14 && receivedData.getPayload()[12] == 0x0F && receivedData.getPayload()[13] == 0x0)) {
                            (receivedData.isPartner() ? partnerData : agentData).finishFlowDone = true;
                            logger.d(tag, String.format("%s: (%s) isFinishFlowDone=%s", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).finishFlowDone));
                            if ((!isDualMode && agentData.finishFlowDone) || (isDualMode && agentData.finishFlowDone && partnerData.finishFlowDone)) {
                                recordStep("AncOn");
                                logger.d(tag, String.format("%s: (both sync) start ANC on", stateName));
                                connection.getHostConnection().send(buildAncOnPacket());
                            }
                        } else if (receivedData.getCommand() == 0xE06 && receivedData.getPayload()[0] == 0xA) {
                            recordStep("AncOnDone");
                            agentData.ancOnDone = true;
                            partnerData.ancOnDone = true;
                            finalAncIndex = agentData.ancIndex;
                        } else if (receivedData.getCommand() == 0xE06 && receivedData.getPayload()[0] == 0xB) {
                            recordStep("AncOnDone");
                            agentData.ancOnDone = true;
                            partnerData.ancOnDone = true;
                            finalAncIndex = agentData.ancIndex;
                        }

                        // Waits until ANC on is acknowledged and every side that completed the
                        // scenario check has also sent its flow-end notice. A side whose check
                        // never completed is not waited for. Example: in dual mode, with only the
                        // agent checked and finished, the partner is ignored.
                        if (((!isDualMode) && agentData.checkScenarioDone && !agentData.finishFlowDone) || ((isDualMode) && ((agentData.checkScenarioDone && !agentData.finishFlowDone) || (partnerData.checkScenarioDone && !partnerData.finishFlowDone))) || !agentData.ancOnDone) {
                            return true;
                        }

                        // The first matching flag wins, so failures outrank the special cases.
                        // Order: check-scenario failure 12, user stop 10, timeout 16, silence 13,
                        // response error 14, wrong data 15, calculation failure 17. Then, only if
                        // UpdateCoefState ran: default filter 2, mismatched ear tips 3, restore 1,
                        // loose wearing 4, otherwise 0. With none set, finishCode stays -1.
                        if (isCheckScenarioFailed) {
                            finishCode = 12;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW TERMINATED BY CHECK SCENARIO FAIL!!!!"));
                        } else if (isUserTerminated) {
                            finishCode = 10;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW TERMINATED BY USER!!!!"));
                        } else if (isTimeout) {
                            finishCode = 16;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW STOPPED BY TIMEOUT!!!!"));
                        } else if (isSilenceEnvironment) {
                            finishCode = 13;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW STOPPED BY SILENCE ENVIRONMENT!!!!"));
                        } else if (isResponseError) {
                            finishCode = 14;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!"));
                        } else if (isWrongData) {
                            finishCode = 15;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW STOPPED BY WRONG DATA!!!!"));
                        } else if (isCalculateFailed) {
                            finishCode = 17;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW FINISHED (CALCULATE FAIL)!!!!"));
                        } else if (isAncEnabled && isDefaultFilterChosen) {
                            finishCode = 2;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW FINISHED (CHOOSE TO DEFAULT FILTER)!!!!"));
                        } else if (isAncEnabled && isMismatchedEarTips) {
                            finishCode = 3;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW FINISHED (MISMATCHED EAR TIPS)!!!!"));
                        } else if (isAncEnabled && isRestoreCoefRequired) {
                            finishCode = 1;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW FINISHED (RESTORE COEF)!!!!"));
                        } else if (isAncEnabled && isLooseWearing) {
                            finishCode = 4;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW FINISHED (LOOSE_WEARING)!!!!"));
                        } else if (isAncEnabled) {
                            finishCode = 0;
                            logger.d(tag, String.format("ANC USER TRIGGER FLOW FINISHED (UPDATE COEF)!!!!"));
                        }
                        isFlowFinished = true;
                        reportFlowEnd();
                    } else {
                        deferMessage(message);
                        logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                        return true;
                    }

                }
                break;
                // Timeout in the last state: the flow gives up on the device and reports code 16
                // directly.
                case 32: { // timeout
                    isFlowFinished = true;
                    finishCode = 16;
                    logger.d(tag, String.format("ANC USER TRIGGER FLOW STOPPED FORCIBLY BY NO RESPONSE!!!!"));
                    reportFlowEnd();
                }
                break;
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }
    }

    /**
     * Writes the coefficients held in agentData and partnerData to the device, then always moves
     * to FinishState. It is entered after a successful calculation and after default coefficients
     * were loaded. Setting isAncEnabled on entry is what makes finish codes 0–4 reachable.
     */
    public class UpdateCoefState extends BaseState {

        public UpdateCoefState() {
            super();
            stateName = "UpdateCoefState";
        }

        @Override
        public final void onEnter() {
            enter();
            resultCallback.onProgress(updatingMessage);
            scheduleTimer(4000);
            isAncEnabled = true;
            recordStep("UpdateCoef");

            logger.d(tag, String.format("%s: (both) start update coef", stateName));
            // Each side gets its own threshold and coefficients; the partner packet is wrapped
            // with the session bytes.
            connection.getHostConnection().send(buildCoefPacket(false));
            if (isDualMode) {
                connection.getHostConnection().send(buildCoefPacket(true));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);

            // A positive exitMessageId means transitionTo has already been called. Anything still
            // arriving is deferred so that the next state can see it; the same check opens every
            // state's processMessage.
            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                case 16: { // received packet
                    ReceivedPacket receivedData = (ReceivedPacket) message.obj;
                    // Only 0xE14 replies count; others are deferred.
                    if (receivedData.getCommand() == 0xE14) {
                        if (receivedData.getStatus() != 0) {
                            isResponseError = true;
                            exitMessageId = 6;
                            transitionTo(finishState);
                            return true;
                        }
                        // Marks the replying side done and takes payload byte 1 as the new filter
                        // index for both sides, so in dual mode the last reply decides it.
                        if (receivedData.getCommand() == 0xE14 && receivedData.getPayload().length >= 2) {
                            (receivedData.isPartner() ? partnerData : agentData).updateCoefDone = true;
                            targetAncIndex = receivedData.getPayload()[1];
                            logger.d(tag, String.format(Locale.US, "%s: (%s) isUpdateCoefDone=%s, mTargetAncIndex = %d", stateName, receivedData.isPartner() ? "partner" : "agent", agentData.updateCoefDone, targetAncIndex));

                            agentData.ancIndex = targetAncIndex;
                            partnerData.ancIndex = targetAncIndex;
                        }

                        // Leaves once every active side has acknowledged; onExit then posts
                        // message 6.
                        if ((!isDualMode && (agentData.updateCoefDone)) || (isDualMode && (agentData.updateCoefDone) && (partnerData.updateCoefDone))) {
                            recordStep("UpdateCoefDone");
                            exitMessageId = 6;
                            transitionTo(finishState);
                        }
                        break;
                    } else {
                        deferMessage(message);
                        logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                        return true;
                    }
                }
                // Timeout, stop and termination all move to FinishState, which reads the flags set
                // before these messages were posted.
                case 32: // timeout
                case 34: // stop
                case 33: { // terminate
                    exitMessageId = 6;
                    transitionTo(finishState);
                }
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }
    }

    /**
     * Restores the device coefficients after a calculation or default-load failure, then moves to
     * FinishState. isAncEnabled stays false on this path, so the finish code comes from
     * isCalculateFailed (17) or a higher-ranked failure.
     */
    public class RestoreCoefState extends BaseState {

        public RestoreCoefState() {
            super();
            stateName = "RestoreCoefState";
        }

        @Override
        public final void onEnter() {
            enter();
            resultCallback.onProgress(restoringMessage);
            scheduleTimer(4000);
            recordStep("RestoreCoef");

            logger.d(tag, String.format("%s: (both) start restore coef", stateName));
            // Same fixed command for each side; only the partner copy is wrapped.
            connection.getHostConnection().send(buildRestoreCoefPacket(false));
            if (isDualMode) {
                connection.getHostConnection().send(buildRestoreCoefPacket(true));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);

            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                case 16: { // received packet
                    ReceivedPacket receivedData = (ReceivedPacket) message.obj;
                    if (receivedData.getCommand() == 0xE14) {
                        if (receivedData.getStatus() != 0) {
                            isResponseError = true;
                            exitMessageId = 6;
                            transitionTo(finishState);
                            return true;
                        }
                        // Each acknowledgement points both sides' index at defaultAncIndex, taken
                        // from the UT status reply in CheckScenarioState, so the later ANC-on
                        // command selects that filter.
                        if (receivedData.getCommand() == 0xE14) {
                            (receivedData.isPartner() ? partnerData : agentData).restoreCoefDone = true;
                            agentData.ancIndex = defaultAncIndex;
                            partnerData.ancIndex = defaultAncIndex;
                            logger.d(tag, String.format(Locale.US, "%s: (%s) isRestoreCoefDone=%s, ancFilterIndex=%d", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).restoreCoefDone, (receivedData.isPartner() ? partnerData : agentData).ancIndex));
                        }

                        if ((!isDualMode && (agentData.restoreCoefDone)) || (isDualMode && (agentData.restoreCoefDone) && (partnerData.restoreCoefDone))) {
                            recordStep("RestoreCoefDone");
                            exitMessageId = 6;
                            transitionTo(finishState);
                        }
                        break;
                    } else {
                        deferMessage(message);
                        logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                        return true;
                    }
                }
                case 32: // timeout
                case 34: // stop
                case 33: { // terminate
                    exitMessageId = 6;
                    transitionTo(finishState);
                }
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }
    }

    /**
     * Does its work only when message 4 arrives, which GetSzDataState posts when it chooses this
     * state. Entry only reads restoreOnStatus, reports progress and sets a 20-second budget.
     */
    public class CalculateState extends BaseState {

        public CalculateState() {
            super();
            stateName = "CalculateState";
        }

        @Override
        public final void onEnter() {
            enter();

            restoreOnStatus = AncUserTriggerLib.getRestoreOnStatus();
            logger.d(tag, String.format(Locale.US, "%s: mRestoreOnStatus=%d", stateName, restoreOnStatus));

            resultCallback.onProgress(calculatingMessage);
            scheduleTimer(20000);
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);

            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                // The agent is calculated first, and the partner only if the agent succeeded. A
                // null result on either side counts as failure and leads to RestoreCoefState. On
                // success each result array holds, at indexes 0–4, mobileStatus, uuThreshold,
                // coefficients, ffGain and ffGainStatus.
                case 4: { // start calculation
                    recordStep("CalculateAgent");
                    Object[] agentResult = null;
                    agentResult = AncUserTriggerLib.calculate(Role.AGENT, agentData.pzStatus, agentData.pzFirStatus, agentData.ffCalibrateGain, agentData.fbCalibrateGain, agentData.uuThreshold);
                    recordStep("CalculateAgentDone");
                    Object[] partnerResult = null;
                    if (isDualMode && (agentResult != null)) {
                        recordStep("CalculatePartner");
                        partnerResult = AncUserTriggerLib.calculate(Role.PARTNER, partnerData.pzStatus, partnerData.pzFirStatus, partnerData.ffCalibrateGain, partnerData.fbCalibrateGain, partnerData.uuThreshold);
                        recordStep("CalculatePartnerDone");
                    }

                    if ((agentResult == null) || (isDualMode && (partnerResult == null))) {
                        isCalculateFailed = true;
                        logger.d(tag, String.format("%s: Calculate fail", stateName));
                        exitMessageId = 5;
                        transitionTo(restoreCoefState);
                        return true;
                    }

                    agentData.mobileStatus = (Integer) agentResult[0];
                    agentData.uuThreshold = (Integer) agentResult[1];
                    agentData.resultCoef = (byte[]) agentResult[2];
                    agentData.ffGain = (double) agentResult[3];
                    agentData.ffGainStatus = (int) agentResult[4];
                    logger.d(tag, String.format(Locale.US, "%s: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", stateName, "agent", agentData.mobileStatus, agentData.uuThreshold, ByteUtils.bytesToString(agentData.resultCoef), agentData.ffGain, agentData.ffGainStatus));

                    if (isDualMode) {
                        partnerData.mobileStatus = (Integer) partnerResult[0];
                        partnerData.uuThreshold = (Integer) partnerResult[1];
                        partnerData.resultCoef = (byte[]) partnerResult[2];
                        partnerData.ffGain = (double) partnerResult[3];
                        partnerData.ffGainStatus = (int) partnerResult[4];
                        logger.d(tag, String.format(Locale.US, "%s: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", stateName, "partner", partnerData.mobileStatus, partnerData.uuThreshold, ByteUtils.bytesToString(partnerData.resultCoef), partnerData.ffGain, partnerData.ffGainStatus));
                    }
                    // choose restore on status
                    if ((restoreOnStatus == 1) && ((agentData.mobileStatus == 2) || (partnerData.mobileStatus == 2))) {
                        if (loadDefaultCoef()) {
                            isDefaultFilterChosen = true;
                        } else {
                            isCalculateFailed = true;
                        }
                    } else if ((agentData.ffGainStatus == 2) || (partnerData.ffGainStatus == 2)) {
                        if (loadDefaultCoef()) {
                            isMismatchedEarTips = true;
                        } else {
                            isCalculateFailed = true;
                        }
                    } else if ((agentData.ffGainStatus == 3) || (partnerData.ffGainStatus == 3)) {
                        if (loadDefaultCoef()) {
                            isLooseWearing = true;
                        } else {
                            isCalculateFailed = true;
                        }
                    }

                    // A failed default load goes to RestoreCoefState. Otherwise UpdateCoefState
                    // writes the calculated or default coefficients.
                    if (isCalculateFailed) {
                        logger.d(tag, String.format("%s: getDefaultCoef fail", stateName));
                        exitMessageId = 5;
                        transitionTo(restoreCoefState);
                    } else {
                        exitMessageId = 4;
                        transitionTo(updateCoefState);
                    }
                }
                break;
                case 32: // timeout
                case 34: // stop
                case 33: { // terminate
                    exitMessageId = 6;
                    transitionTo(finishState);
                }
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }
    }

    /**
     * Downloads the recorded Sz data one numbered packet per request, agent first and then
     * partner. Each side is parsed when its last packet arrives, and the parsed statuses pick the
     * next state. The five-second budget covers the whole download.
     */
    public class GetSzDataState extends BaseState {

        public GetSzDataState() {
            super();
            stateName = "GetSzDataState";
        }

        @Override
        public final void onEnter() {
            enter();
            resultCallback.onProgress(receivingMessage);
            scheduleTimer(5000);
            recordStep("PullAgentSz");

            // Polling starts at packet 1 into szData, which RecordSzGetPzDataState sized from the
            // recording-done reply.
            agentData.szPacketIndex = 1;
            partnerData.szByteIndex = 0x0;
            logger.d(tag, String.format(Locale.US, "%s: (agent) start request Sz data, szPollPacketIndex=%d", stateName, agentData.szPacketIndex));
            connection.getHostConnection().send(buildRecordPacket(false, szDataType, pzDataType, agentData.szPacketIndex));
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);

            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                case 16: { // received packet
                    ReceivedPacket receivedData = (ReceivedPacket) message.obj;
                    if (receivedData.getCommand() == 0xE16) {
                        if (receivedData.getStatus() != 0) {
                            isResponseError = true;
                            exitMessageId = 6;
                            transitionTo(finishState);
                            return true;
                        }

                        // Data replies carry the selector pair at payload bytes 3–4, the packet
                        // number at byte 5 and data from byte 8 on. A packet whose number is not
                        // the one expected from that side is ignored, and no new request is sent.
                        // Example: a 108-byte payload for packet 1 copies 100 bytes to offset 0,
                        // then packet 2 is requested with the offset at 100.
                        if ((receivedData.getType() == 0x5D && receivedData.getStatus() == 0x00) && (receivedData.getPayload().length >= 9) && (receivedData.getPayload()[3] == szDataType) && (receivedData.getPayload()[4] == pzDataType)) {
                            // Any exception while copying or parsing, such as data beyond the
                            // announced size, ends the flow as wrong data.
                            try {
                                if ((!receivedData.isPartner()) && (receivedData.getPayload()[5] == agentData.szPacketIndex)) {
                                    logger.d(tag, String.format(Locale.US, "%s: (agent) szPollPacketIndex=%d, payload_length=%d", stateName, agentData.szPacketIndex, receivedData.getPayload().length - 8));
                                    System.arraycopy(receivedData.getPayload(), 8, agentData.szData, agentData.szByteIndex, receivedData.getPayload().length - 8);
                                    agentData.szPacketIndex++;
                                    agentData.szByteIndex += (receivedData.getPayload().length - 8);
                                    logger.d(tag, String.format(Locale.US, "%s: (agent) szPollByteIndex=%d", stateName, agentData.szByteIndex));

                                    // Packet numbers are 1-based, so the download is complete once
                                    // the next index passes the announced count.
                                    if (agentData.szPacketIndex > agentData.szPacketCount) {
                                        recordStep("PullAgentSzDone");

                                        agentData.szPollDone = true;
                                        logger.d(tag, String.format("%s: (agent) isPollSzDone=%s", stateName, agentData.szPollDone));
                                        parseSzData(false);
                                    } else {
                                        logger.d(tag, String.format(Locale.US, "%s: (agent) start request Sz data, szPollPacketIndex=%d", stateName, agentData.szPacketIndex));
                                        connection.getHostConnection().send(buildRecordPacket(false, szDataType, pzDataType, agentData.szPacketIndex));
                                    }

                                    // The partner download begins only after the agent's has
                                    // finished, so the two sides never poll at the same time.
                                    if (isDualMode && agentData.szPollDone) {
                                        recordStep("PullPartnerSz");
                                        partnerData.szPacketIndex = 0x1;
                                        partnerData.szByteIndex = 0x0;
                                        logger.d(tag, String.format(Locale.US, "%s: (partner) start request Sz data, szPollPacketIndex=%d", stateName, partnerData.szPacketIndex));
                                        connection.getHostConnection().send(buildRecordPacket(true, szDataType, pzDataType, partnerData.szPacketIndex));
                                    }
                                } else if ((receivedData.isPartner()) && (receivedData.getPayload()[5] == partnerData.szPacketIndex)) {
                                    logger.d(tag, String.format(Locale.US, "%s: (partner) szPollPacketIndex=%d, payload_length=%d", stateName, partnerData.szPacketIndex, receivedData.getPayload().length - 8));
                                    System.arraycopy(receivedData.getPayload(), 8, partnerData.szData, partnerData.szByteIndex, receivedData.getPayload().length - 8);
                                    partnerData.szPacketIndex++;
                                    partnerData.szByteIndex += (receivedData.getPayload().length - 8);
                                    logger.d(tag, String.format(Locale.US, "%s: (partner) szPollByteIndex=%d", stateName, partnerData.szByteIndex));

                                    if (partnerData.szPacketIndex > partnerData.szPacketCount) {
                                        recordStep("PullPartnerSzDone");

                                        partnerData.szPollDone = true;
                                        logger.d(tag, String.format("%s: (partner) isPollSzDone=%s", stateName, partnerData.szPollDone));
                                        parseSzData(true);
                                    } else {
                                        logger.d(tag, String.format(Locale.US, "%s: (partner) start request Sz data, szPollPacketIndex=%d", stateName, partnerData.szPacketIndex));
                                        connection.getHostConnection().send(buildRecordPacket(true, szDataType, pzDataType, partnerData.szPacketIndex));
                                    }
                                }
                            } catch (Exception e) {
                                logger.d(tag, String.format("%s: ERROR_WRONG_DATA", stateName));
                                isWrongData = true;
                                exitMessageId = 6;
                                transitionTo(finishState);
                            }
                        }

                        // Runs once every active side is downloaded and parsed. pzFirStatus 2 or
                        // 4, or szStatus 2, on either side loads defaults and flags a required
                        // restore. Otherwise pzStatus 2 loads defaults as the chosen default
                        // filter, and otherwise the calculation runs. A failed default load goes
                        // to RestoreCoefState.
                        if ((!isDualMode && (agentData.szPollDone && agentData.szFileGenerated)) || (isDualMode && (agentData.szPollDone && agentData.szFileGenerated) && (partnerData.szPollDone && partnerData.szFileGenerated))) {
                            if ((agentData.pzFirStatus == 2) || (agentData.pzFirStatus == 4) || (agentData.szStatus == 2) || (partnerData.pzFirStatus == 2) || (partnerData.pzFirStatus == 4) || (partnerData.szStatus == 2)) {
                                if (!loadDefaultCoef()) {
                                    isCalculateFailed = true;
                                    logger.d(tag, String.format("%s: getDefaultCoef fail", stateName));
                                    exitMessageId = 5;
                                    transitionTo(restoreCoefState);
                                } else {
                                    isRestoreCoefRequired = true;
                                    exitMessageId = 4;
                                    transitionTo(updateCoefState);
                                }
                            } else if ((agentData.pzStatus == 2) || partnerData.pzStatus == 2) {
                                if (!loadDefaultCoef()) {
                                    isCalculateFailed = true;
                                    logger.d(tag, String.format("%s: getDefaultCoef fail", stateName));
                                    exitMessageId = 5;
                                    transitionTo(restoreCoefState);
                                } else {
                                    isDefaultFilterChosen = true;
                                    exitMessageId = 4;
                                    transitionTo(updateCoefState);
                                }
                            } else {
                                // CalculateState acts only on message 4, so one is posted along
                                // with the transition.
                                exitMessageId = 4;
                                transitionTo(calculateState);
                                Message msg = new Message();
                                msg.what = 4;
                                sendMessage(msg);
                            }
                        }
                        break;
                    } else {
                        deferMessage(message);
                        logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                        return true;
                    }
                }
                case 32: // timeout
                case 34: // stop
                case 33: { // terminate
                    exitMessageId = 6;
                    transitionTo(finishState);
                }
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }
    }

    /**
     * Starts the Sz recording on every side. Once every side reports the recording started, it
     * downloads the agent's and then the partner's Pz data while recording continues. It moves to
     * GetSzDataState when every side has finished recording and has its Pz data pulled and turned
     * into FIR and Pz files, all within ten seconds.
     */
    public class RecordSzGetPzDataState extends BaseState {

        public RecordSzGetPzDataState() {
            super();
            stateName = "RecordSzGetPzDataState";
        }

        @Override
        public final void onEnter() {
            enter();
            scheduleTimer(10000);
            recordStep("RecordSz");

            logger.d(tag, String.format("%s: (both) start record Sz", stateName));
            // The Sz recording command pairs szRecordType with pzDataType, (0, 1) by default, and
            // uses packet index 0.
            connection.getHostConnection().send(buildRecordPacket(false, szRecordType, pzDataType, 0));
            if (isDualMode) {
                connection.getHostConnection().send(buildRecordPacket(true, szRecordType, pzDataType, 0));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);

            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                case 16: { // received packet
                    ReceivedPacket receivedData = (ReceivedPacket) message.obj;
                    if (receivedData.getCommand() == 0xE16) {
                        if (receivedData.getStatus() != 0) {
                            isResponseError = true;
                            exitMessageId = 6;
                            transitionTo(finishState);
                            return true;
                        }

                        // Three reply kinds are told apart by type and selector pair. A 0x5B reply
                        // with the Sz recording pair means recording started. A 0x5D reply with
                        // that pair means recording done, with the packet count at payload byte 8
                        // and the size from bytes 9–10. A 0x5D reply with the Pz download pair is
                        // a data packet.
                        if (receivedData.getType() == 0x5B && receivedData.getStatus() == 0x00 && receivedData.getPayload().length >= 5 && receivedData.getPayload()[3] == szRecordType && receivedData.getPayload()[4] == pzDataType) {
                            (receivedData.isPartner() ? partnerData : agentData).szRecordStarted = true;
                            logger.d(tag, String.format("%s: (%s) isStartRecordSz=%s", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).szRecordStarted));
                        } else if (receivedData.getType() == 0x5D && receivedData.getStatus() == 0x00 && receivedData.getPayload().length >= 11 && receivedData.getPayload()[3] == szRecordType && receivedData.getPayload()[4] == pzDataType) {
                            if (receivedData.isPartner()) {
                                recordStep("RecordPartnerSzDone");
                                partnerData.szRecordDone = true;
                                // szData is sized here so GetSzDataState can copy into it; packets
                                // totalling more than this size throw and are reported as wrong
                                // data.
                                partnerData.szPacketCount = receivedData.getPayload()[8];
                                partnerData.szDataSize = ByteUtils.bytesToInt16(receivedData.getPayload()[10], receivedData.getPayload()[9]);
                                partnerData.szData = new byte[partnerData.szDataSize];
                            } else {
                                recordStep("RecordAgentSzDone");
                                agentData.szRecordDone = true;
                                agentData.szPacketCount = receivedData.getPayload()[8];
                                agentData.szDataSize = ByteUtils.bytesToInt16(receivedData.getPayload()[10], receivedData.getPayload()[9]);
                                agentData.szData = new byte[agentData.szDataSize];
                            }
                            logger.d(tag, String.format(Locale.US, "%s: (%s) szDataPacketCnt=%d, szDataSize=%d", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).szPacketCount, (receivedData.isPartner() ? partnerData : agentData).szDataSize));
                        } else if (receivedData.getType() == 0x5D && receivedData.getStatus() == 0x00 && (receivedData.getPayload().length >= 9) && (receivedData.getPayload()[3] == szDataType) && (receivedData.getPayload()[4] == pzRecordType)) {
                            try {
                                if ((!receivedData.isPartner()) && (receivedData.getPayload()[5] == agentData.pzPacketIndex)) {
                                    logger.d(tag, String.format(Locale.US, "%s: (agent) pzPollPacketIndex=%d, payload_length=%d", stateName, agentData.pzPacketIndex, receivedData.getPayload().length - 8));
                                    // Same copy scheme as the Sz download: data starts at payload
                                    // byte 8, and a packet with an unexpected number is ignored.
                                    System.arraycopy(receivedData.getPayload(), 8, agentData.pzData, agentData.pzByteIndex, receivedData.getPayload().length - 8);
                                    agentData.pzPacketIndex++;
                                    agentData.pzByteIndex += (receivedData.getPayload().length - 8);
                                    logger.d(tag, String.format(Locale.US, "%s: (agent) pzPollByteIndex=%d", stateName, agentData.pzByteIndex));

                                    if (agentData.pzPacketIndex > agentData.pzPacketCount) {
                                        agentData.pzPollDone = true;
                                        // The agent's data is parsed as soon as its last packet
                                        // arrives, so pzFirGenerated and pzFileGenerated are ready
                                        // for the exit check below.
                                        parsePzData(false);
                                    } else {
                                        logger.d(tag, String.format(Locale.US, "%s: (agent) start request Pz data, pzPollPacketIndex=%d", stateName, agentData.pzPacketIndex));
                                        connection.getHostConnection().send(buildRecordPacket(false, szDataType, pzRecordType, agentData.pzPacketIndex));
                                    }

                                    if (isDualMode && agentData.pzPollDone) {
                                        recordStep("PullAgentPzDataDone");

                                        recordStep("PullPartnerPzData");
                                        partnerData.pzPacketIndex = 1;
                                        partnerData.pzByteIndex = 0x0;
                                        logger.d(tag, String.format(Locale.US, "%s: (partner) start request Pz data, pzPollPacketIndex=%d", stateName, partnerData.pzPacketIndex));
                                        // The partner download starts at packet 1, only after the
                                        // agent's last packet.
                                        connection.getHostConnection().send(buildRecordPacket(true, szDataType, pzRecordType, partnerData.pzPacketIndex));
                                    }
                                } else if ((receivedData.isPartner()) && (receivedData.getPayload()[5] == partnerData.pzPacketIndex)) {
                                    logger.d(tag, String.format(Locale.US, "%s: (partner) pzPollPacketIndex=%d, payload_length=%d", stateName, partnerData.pzPacketIndex, receivedData.getPayload().length - 8));
                                    System.arraycopy(receivedData.getPayload(), 8, partnerData.pzData, partnerData.pzByteIndex, receivedData.getPayload().length - 8);
                                    partnerData.pzPacketIndex++;
                                    partnerData.pzByteIndex += (receivedData.getPayload().length - 8);
                                    logger.d(tag, String.format(Locale.US, "%s: (partner) pzPollByteIndex=%d", stateName, partnerData.pzByteIndex));

                                    if (partnerData.pzPacketIndex > partnerData.pzPacketCount) {
                                        recordStep("PullPartnerPzDataDone");

                                        partnerData.pzPollDone = true;
                                        parsePzData(true);
                                    } else {
                                        logger.d(tag, String.format(Locale.US, "%s: (partner) start request partner Pz data, pzPollPacketIndex=%d", stateName, partnerData.pzPacketIndex));
                                        connection.getHostConnection().send(buildRecordPacket(true, szDataType, pzRecordType, partnerData.pzPacketIndex));
                                    }
                                }
                            } catch (Exception e) {
                                logger.d(tag, String.format("%s: ERROR_WRONG_DATA", stateName));
                                isWrongData = true;
                                exitMessageId = 6;
                                transitionTo(finishState);
                            }
                        }

                        // pzPacketIndex 0 means the Pz download has not begun, so this block
                        // starts it once every side has confirmed the Sz recording started. The
                        // increment to 1 keeps the block from running again.
                        if (((!isDualMode && agentData.szRecordStarted) || (isDualMode && agentData.szRecordStarted && partnerData.szRecordStarted)) && (agentData.pzPacketIndex == 0)) {
                            recordStep("RecordSzStartNotify");

                            recordStep("PullAgentPzData");
                            agentData.pzPacketIndex++;
                            partnerData.pzByteIndex = 0x0;
                            logger.d(tag, String.format(Locale.US, "%s: (agent) start request partner Pz data, pzPollPacketIndex=%d", stateName, agentData.pzPacketIndex));
                            connection.getHostConnection().send(buildRecordPacket(false, szDataType, pzRecordType, agentData.pzPacketIndex));
                        }

                        // Every condition must hold on every active side. A parse that failed to
                        // generate either file keeps the state here until a timeout, stop or
                        // termination.
                        if ((!isDualMode && agentData.szRecordDone && agentData.pzPollDone && agentData.pzFirGenerated && agentData.pzFileGenerated) || (isDualMode && agentData.szRecordDone && agentData.pzPollDone && agentData.pzFirGenerated && agentData.pzFileGenerated && partnerData.szRecordDone && partnerData.pzPollDone && partnerData.pzFirGenerated && partnerData.pzFileGenerated)) {
                            exitMessageId = 3;
                            transitionTo(szDataState);
                        }
                        break;
                    } else {
                        deferMessage(message);
                        logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                        return true;
                    }
                }
                case 32: // timeout
                case 34: // stop
                case 33: { // terminate
                    exitMessageId = 6;
                    transitionTo(finishState);
                }
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }

    }

    /**
     * Starts the Pz recording on every side and waits for each side's recording-done reply, which
     * gives the packet count and the data size used to allocate pzData. A non-zero status here is
     * read as a silent environment, not as a response error.
     */
    public class RecordPzState extends BaseState {

        public RecordPzState() {
            super();
            stateName = "RecordPzState";
        }

        @Override
        public final void onEnter() {
            enter();
            resultCallback.onProgress(recordingMessage);
            scheduleTimer(5000);
            recordStep("RecordPz");

            logger.d(tag, String.format("%s: (both) start record Pz", stateName));
            // Both recording selectors, (0, 0) by default, with index 0 start the Pz recording.
            connection.getHostConnection().send(buildRecordPacket(false, szRecordType, pzRecordType, 0));
            if (isDualMode) {
                connection.getHostConnection().send(buildRecordPacket(true, szRecordType, pzRecordType, 0));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);

            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                case 16: { // received packet
                    ReceivedPacket receivedData = (ReceivedPacket) message.obj;
                    if (receivedData.getCommand() == 0xE16) {
                        if (receivedData.getStatus() != 0) {
                            isSilenceEnvironment = true;
                            exitMessageId = 6;
                            transitionTo(finishState);
                            return true;
                        }

                        // The 0x5B "started" reply is recorded but is not needed to leave the
                        // state; only each side's 0x5D "done" reply is.
                        if (receivedData.getType() == 0x5B && receivedData.getStatus() == 0x00 && receivedData.getPayload().length >= 11 && receivedData.getPayload()[3] == szRecordType && receivedData.getPayload()[4] == pzRecordType) {
                            (receivedData.isPartner() ? partnerData : agentData).recordPzStarted = true;
                            logger.d(tag, String.format("%s: (%s) isStartRecordPz=%s", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).recordPzStarted));
                        } else if (receivedData.getType() == 0x5D && receivedData.getStatus() == 0x00 && receivedData.getPayload().length >= 11 && receivedData.getPayload()[3] == szRecordType && receivedData.getPayload()[4] == pzRecordType) {
                            if (receivedData.isPartner()) {
                                partnerData.recordPzDone = true;
                                // Packet count comes from payload byte 8 and size from bytes 9–10.
                                // pzData is allocated at that size so the next state can fill it.
                                partnerData.pzPacketCount = receivedData.getPayload()[8];
                                partnerData.pzDataSize = ByteUtils.bytesToInt16(receivedData.getPayload()[10], receivedData.getPayload()[9]);
                                partnerData.pzData = new byte[partnerData.pzDataSize];
                            } else {
                                agentData.recordPzDone = true;
                                agentData.pzPacketCount = receivedData.getPayload()[8];
                                agentData.pzDataSize = ByteUtils.bytesToInt16(receivedData.getPayload()[10], receivedData.getPayload()[9]);
                                agentData.pzData = new byte[agentData.pzDataSize];
                            }
                            logger.d(tag, String.format(Locale.US, "%s: (%s) isRecordPzDone=%s, pzDataPacketCnt=%d, pzDataSize=%d", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).recordPzDone, (receivedData.isPartner() ? partnerData : agentData).pzPacketCount, (receivedData.isPartner() ? partnerData : agentData).pzDataSize));
                        }

                        // Leaves once every active side has reported recording done; onExit then
                        // posts message 2.
                        if ((!isDualMode && agentData.recordPzDone) || (isDualMode && agentData.recordPzDone && partnerData.recordPzDone)) {
                            exitMessageId = 2;
                            transitionTo(recordSzGetPzDataState);
                            recordStep("RecordPzDone");
                        }
                        break;
                    } else {
                        deferMessage(message);
                        logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                        return true;
                    }
                }
                case 32: // timeout
                case 34: // stop
                case 33: { // terminate
                    exitMessageId = 6;
                    transitionTo(finishState);
                }
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }
    }

    /**
     * Sends nothing on entry and waits for a 0x901 frame that gives the current filter index. It
     * then asks the agent for the UT status, clears the UT flow on every side and starts the
     * scenario check on every side. It leaves once every side has confirmed both the clear and the
     * check, within five seconds.
     */
    public class CheckScenarioState extends BaseState {

        public CheckScenarioState() {
            super();
            stateName = "CheckScenarioState";
        }

        @Override
        public final void onEnter() {
            enter();
            scheduleTimer(5000);
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d(tag, stateName + " message: " + message.what);

            if (exitMessageId > 0) {
                deferMessage(message);
                logger.d(tag, stateName + " _exitMsgID:" + exitMessageId);
                return true;
            }
            switch (message.what) {
                case 16: { // received packet
                    ReceivedPacket receivedData = (ReceivedPacket) message.obj;

                    if (receivedData.getCommand() == 0xE13 || receivedData.getCommand() == 0x901 || receivedData.getCommand() == 0xE16) {
                        // Evaluates as (0x901 with raw byte 8 non-zero) or (0xE13 or 0xE16 with
                        // non-zero status); either means the scenario check failed. Raw byte 8 is
                        // payload byte 1, because the payload starts at raw byte 7. A 0x901 frame
                        // shorter than 9 bytes is not a failure.
                        if (receivedData.getCommand() == 0x901 && receivedData.getRawPacket().length >= 9 && receivedData.getRawPacket()[8] != 0 || ((receivedData.getCommand() != 0x901 && receivedData.getStatus() != 0))) {
                            isCheckScenarioFailed = true;
                            exitMessageId = 6;
                            transitionTo(finishState);
                            return true;
                        }
                        // Raw byte 9 (payload byte 2) is the current filter index. It is applied
                        // to both sides until a later state replaces it.
                        if (receivedData.getCommand() == 0x901 && receivedData.getRawPacket().length >= 10) {
                            currentAncIndex = receivedData.getRawPacket()[9];
                            logger.d(tag, String.format(Locale.US, "%s: mCurrentAncIndex=%d", stateName, currentAncIndex));

                            agentData.ancIndex = currentAncIndex;
                            partnerData.ancIndex = currentAncIndex;

                            logger.d(tag, String.format("%s: get UT status", stateName));
                            // The status is requested from the agent link only.
                            connection.getHostConnection().send(buildUtStatusPacket(false));
                        } else if (receivedData.getCommand() == 0xE16 && receivedData.getPayload().length >= 11 && receivedData.getPayload()[3] == 2) {
                            recordStep("GetUTStatusDone");
                            defaultAncIndex = receivedData.getPayload()[10];
                            logger.d(tag, String.format(Locale.US, "%s: mDefaultAncIndex=%d", stateName, defaultAncIndex));

                            logger.d(tag, String.format("%s: (both) clear UT flow", stateName));
                            connection.getHostConnection().send(buildUtFlowPacket(false, (byte) 0x00));
                            if (isDualMode) {
                                connection.getHostConnection().send(buildUtFlowPacket(true, (byte) 0x00));
                            }
                        } else if (receivedData.getCommand() == 0xE13 && receivedData.getType() == (byte) 0x5D && receivedData.getPayload().length >= 14 && receivedData.getPayload()[12] == 0x0F && receivedData.getPayload()[13] == 0x00) {
                            (receivedData.isPartner() ? partnerData : agentData).clearFlowDone = true;
                            logger.d(tag, String.format("%s: (%s) isClearFlowDone=%s", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).clearFlowDone));
                            // The same 0x0F notice means "cleared" when payload byte 13 is 0 and
                            // "checked" when it is 1. The check starts only after every active
                            // side has cleared.
                            if ((!isDualMode && agentData.clearFlowDone) || (isDualMode && agentData.clearFlowDone && partnerData.clearFlowDone)) {
                                logger.d(tag, String.format("%s: (both) start check scenario", stateName));
                                // Command 1 starts the scenario check on each side.
                                connection.getHostConnection().send(buildUtFlowPacket(false, (byte) 0x01));
                                if (isDualMode) {
                                    connection.getHostConnection().send(buildUtFlowPacket(true, (byte) 0x01));
                                }
                            }
                        } else if (receivedData.getCommand() == 0xE13 && receivedData.getType() == (byte) 0x5D && receivedData.getPayload().length >= 14 && receivedData.getPayload()[12] == 0x0F && receivedData.getPayload()[13] == 0x01) {
                            (receivedData.isPartner() ? partnerData : agentData).checkScenarioDone = true;
                            logger.d(tag, String.format("%s: (%s) isCheckScenario=%s", stateName, receivedData.isPartner() ? "partner" : "agent", (receivedData.isPartner() ? partnerData : agentData).checkScenarioDone));
                        }

                        // Both phases must be confirmed on every active side before RecordPzState
                        // starts; onExit then posts message 1.
                        if ((!isDualMode && agentData.checkScenarioDone && agentData.clearFlowDone) || (isDualMode && agentData.checkScenarioDone && agentData.clearFlowDone && partnerData.checkScenarioDone && partnerData.clearFlowDone)) {
                            exitMessageId = 1;
                            transitionTo(recordPzState);
                            recordStep("CheckScenarioDone");
                        }
                        break;
                    } else {
                        deferMessage(message);
                        logger.d(tag, "Not Response for " + stateName + " _exitMsgID:" + exitMessageId);
                        return true;
                    }
                }
                case 32: // timeout
                case 34: // stop
                case 33: { // terminate
                    exitMessageId = 6;
                    transitionTo(finishState);
                }
            }
            logger.d(tag, stateName + " msg HANDLED");
            return true;
        }
    }

    /**
     * enter() resets exitMessageId to -1, so a state posts nothing on exit unless it set an id.
     * onExit posts that id as a message. Any id above 0 also makes processMessage defer incoming
     * messages.
     */
    public abstract class BaseState extends State {

        public volatile String stateName = "BaseState";
        public volatile int stepCount = 0;
        /**
         * The states set values 1 through 6 just before calling transitionTo.
         */
        public volatile int exitMessageId = -1;

        @Override
        public final void onExit() {
            logger.d(AncUserTriggerStateMachine.tag, "exit " + stateName);
            if (exitMessageId >= 0) {
                logger.d(AncUserTriggerStateMachine.tag, "sendMessage " + exitMessageId);
                sendMessage(obtainMessage(exitMessageId));
            }
        }

        public final void enter() {
            logger.d(AncUserTriggerStateMachine.tag, "enter " + stateName);
            exitMessageId = -1;
            stepCount = 0;
        }

    }

    /**
     * Splits a received frame. Byte 1 is the frame type, bytes 4–5 the command via
     * ByteUtils.bytesToUint16, byte 6 the status and the rest the payload, so payload index k is
     * raw index k + 7. rawPacket is a full copy of the frame.
     */
    public class ReceivedPacket {

        public boolean isPartner = false;
        public byte type = 0x00;
        public int command = 0x0000;
        public byte status = 0x00;
        public byte[] payload = null;
        public byte[] rawPacket = null;

        public ReceivedPacket(boolean isPartner, byte[] data) {
            this.isPartner = isPartner;
            this.type = data[1];
            this.command = ByteUtils.bytesToUint16(data[5], data[4]);
            this.status = data[6];
            byte[] payload = new byte[data.length - 7];
            this.payload = payload;
            System.arraycopy(data, 7, payload, 0, payload.length);
            rawPacket = new byte[data.length];
            System.arraycopy(data, 0, rawPacket, 0, rawPacket.length);
        }

        public final byte[] getPayload() {
            return payload;
        }

        public final int getCommand() {
            return command;
        }

        public final byte[] getRawPacket() {
            return rawPacket;
        }

        public final byte getType() {
            return type;
        }

        public final byte getStatus() {
            return status;
        }

        public final boolean isPartner() {
            return isPartner;
        }
    }

    /**
     * Runs on the Timer thread. It clears timer, sets isTimeout and posts message 32, which moves
     * any working state to FinishState and makes FinishState itself report code 16.
     */
    public class TimeoutTask extends TimerTask {

        @Override
        public final void run() {
            logger.d(tag, String.format("%s: ERROR_TIMEOUT", getCurrentState().getName()));
            try {
                timer = null;
                isTimeout = true;
                Message msg = new Message();
                msg.what = 32;
                sendMessage(msg);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

}
