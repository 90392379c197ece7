package lorvevel.peq.model;

import app.eq.stage.PeqStage;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import lorvevel.peq.PeqManager;
import protocol.packet.PacketHeader;
import util.ByteUtils;

/**
 * The PEQ state shared by PeqManager and its stages: the stage queue, what the next writes send and
 * where, the path data read from the device and the records parsed from it.
 *
 * NV keys (PeqManager's static ids): peqIdBaseA holds the path data, peqIdBaseB the default path
 * data. The custom slot i (0 to 3) keeps its coefficients under peqRecordBase + peqRecordOffset + i,
 * the record id its path record names; its band set (UI data) under peqRecordBase + 12 + i and its
 * UI ext data under peqRecordBase + 20 + i.
 *
 * Path data: u16 record count, then per record u16 L and L four-byte entries, each a u16 path id
 * and a u16 record id; the first entry's record id names the record.
 */
public class PeqData {
    private static PeqData instance;

    public Queue<PeqStage> stageQueue = new ConcurrentLinkedQueue<>();
    public PeqStage currentStage;
    public byte peqMode;
    public byte[] saveCoefPayload;
    /** The running group index, from the get-module-index reply. */
    public byte moduleId;

    private int uiDataIndex;
    private int uiExtDataIndex;
    private int coefIndex;
    private byte[] uiDataPayload;
    private byte[] uiExtDataPayload;
    private UiExtData uiExtData;
    private byte[] peqPathData;
    private byte[] defaultPeqPathData;
    private LinkedList<EqRecord> recordList = new LinkedList<>();
    private PacketHeader partnerHeader;

    /** Starts a new shared instance. */
    public static void init() {
        instance = new PeqData();
    }

    public static PeqData getInstance() {
        return instance;
    }

    private static byte[] key(int id) {
        return ByteUtils.shortToBytes((short) id);
    }

    public void clearStageQueue() {
        stageQueue.clear();
    }

    public void setUiDataIndex(int index) {
        uiDataIndex = index;
    }

    public void setUiDataPayload(byte[] payload) {
        uiDataPayload = payload;
    }

    public byte[] getUiDataKey() {
        return key(PeqManager.peqRecordBase + 12 + uiDataIndex);
    }

    public void setUiExtDataIndex(int index) {
        uiExtDataIndex = index;
    }

    public void setUiExtDataPayload(byte[] payload) {
        uiExtDataPayload = payload;
    }

    public byte[] getUiExtDataPayload() {
        return uiExtDataPayload;
    }

    public byte[] getUiExtDataKey() {
        return key(PeqManager.peqRecordBase + 20 + uiExtDataIndex);
    }

    /** The UI ext data read last. */
    public UiExtData getUiExtData() {
        return uiExtData;
    }

    public void addUiExtData(UiExtData data) {
        uiExtData = data;
    }

    public void setCoefIndex(int index) {
        coefIndex = index;
    }

    public byte[] getCoefData() {
        return saveCoefPayload;
    }

    public byte[] getCoefInfo() {
        return key(PeqManager.peqRecordBase + PeqManager.peqRecordOffset + coefIndex);
    }

    /** The band set to save (UI data). */
    public byte[] getPeqData() {
        return uiDataPayload;
    }

    public byte[] getPeqInfo() {
        return getUiDataKey();
    }

    public byte[] getPeqPathData() {
        return peqPathData;
    }

    public void setPeqPathData(byte[] data) {
        peqPathData = data;
    }

    public byte[] getDefaultPeqPathData() {
        return defaultPeqPathData;
    }

    public void setDefaultPeqPathData(byte[] data) {
        defaultPeqPathData = data;
    }

    /** Rebuilds the record list from the path data. */
    public void applyPeqPathData() {
        LinkedList<EqRecord> records = new LinkedList<>();
        int firstCustom = PeqManager.peqRecordBase + PeqManager.peqRecordOffset;
        int pos = 2;
        for (int n = ByteUtils.bytesToInt(peqPathData[1], peqPathData[0]); n > 0; n--) {
            EqRecord record = new EqRecord();
            record.recordId = ByteUtils.bytesToInt(peqPathData[pos + 5], peqPathData[pos + 4]);
            record.custom = record.recordId >= firstCustom && record.recordId < firstCustom + 4;
            record.ruleIdx = record.custom ? record.recordId - firstCustom : 0;
            record.catID = record.custom ? record.ruleIdx + 101 : records.size() + 1;
            records.add(record);
            pos += ByteUtils.bytesToInt(peqPathData[pos + 1], peqPathData[pos]) * 4 + 2;
        }
        recordList = records;
    }

    /**
     * Adds a record for the coefficients being saved to the path data, unless the path data names
     * that record already.
     */
    public void addCoefRecord() {
        int recordId = PeqManager.peqRecordBase + PeqManager.peqRecordOffset + coefIndex;
        byte[] path = peqPathData.length < 2 ? new byte[2] : peqPathData;
        int count = ByteUtils.bytesToInt(path[1], path[0]);
        int pos = 2;
        for (int n = 0; n < count; n++) {
            if (ByteUtils.bytesToInt(path[pos + 5], path[pos + 4]) == recordId) {
                return;
            }
            pos += ByteUtils.bytesToInt(path[pos + 1], path[pos]) * 4 + 2;
        }
        byte[] data = new byte[pos + 6];
        System.arraycopy(path, 0, data, 0, pos);
        System.arraycopy(key(count + 1), 0, data, 0, 2);
        data[pos] = 1;
        System.arraycopy(key(recordId), 0, data, pos + 4, 2);
        peqPathData = data;
    }

    public LinkedList<EqRecord> getRecordList() {
        return recordList;
    }

    public void setRecordList(LinkedList<EqRecord> records) {
        recordList = records;
    }

    /** The record at a 0-based position, or null when there is none. */
    public EqRecord getRecord(int position) {
        return position >= 0 && position < recordList.size() ? recordList.get(position) : null;
    }

    /** The 1-based position of the record of a category, or -1. */
    public int getIndexByCategoryId(int categoryId) {
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).catID == categoryId) {
                return i + 1;
            }
        }
        return -1;
    }

    public int getRecordPosition(int categoryId) {
        return getIndexByCategoryId(categoryId);
    }

    public int getCount() {
        return recordList.size();
    }

    public PacketHeader getPartnerHeader() {
        return partnerHeader;
    }

    public void setPartnerHeader(PacketHeader header) {
        partnerHeader = header;
    }
}
