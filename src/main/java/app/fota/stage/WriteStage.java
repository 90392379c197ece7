/*
 * Writes the image to flash in 256-byte slices. onStart walks every valid buffer from getStages()
 * and builds a CRC-tagged AncPacketPart for each non-blank slice. It groups the slices into
 * MultiPartAncPacket batches through sendBatch, which queues each batch and records it in stepCmds
 * under the hex of its first slice's address. checkResp matches a response by the first flash
 * address it lists and stops that batch. isCompleted waits until every recorded batch is stopped.
 */
package app.fota.stage;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import app.packet3.AncPacketPart;
import app.packet3.MultiPartAncPacket;
import util.ByteUtils;
import util.Checksum;
import util.Crc;
import valritec.ValriTec;

/**
 * Cuts each valid buffer into 256-byte slices, drops blank ones and sends them in batches of
 * batchSize slices.
 */
public class WriteStage extends ValriTec {
    /**
     * Set from the queue size once all batches are queued; used only in progress logs.
     */
    public int expectedCount = 0;

    public WriteStage(FotaDevice device) {
        super(device);
        raceId = 0x0402;

        writeTaskCount = 0;
        verbose = true;
        logTag = "12_Write";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Write Flash");
        LinkedList<AncPacketPart> slices = new LinkedList<>();
        for (CmdBuffer cmdBuffer : getStages().values()) {
            // Unlike EraseStage, buffers already marked done are not skipped here.
            if (!cmdBuffer.valid) {
                continue;
            }
            int iStartAddr = ByteUtils.bytesToInt(cmdBuffer.header);
            // The buffer covers cmdBuffer.length bytes from the header address; a length of 700 at
            // 0x1000 yields slices at 0x1000, 0x1100 and 0x1200, the last holding 188 bytes.
            int iEndAddr = cmdBuffer.length + iStartAddr;
            int iResidualData;
            int iOffset = 0;
            int iMaxData = 256;
            while (iStartAddr < iEndAddr) {
                byte[] data = new byte[261];
                Arrays.fill(data, (byte) 0);
                if (iStartAddr + iMaxData > iEndAddr) {
                    iResidualData = iEndAddr - iStartAddr;
                } else {
                    iResidualData = iMaxData;
                }
                // a short last slice is padded up to 256 bytes with 0xFF
                byte[] checkSum = new byte[256];
                Arrays.fill(checkSum, (byte) 0xFF);
                // iOffset indexes cmdBuffer.data while iStartAddr tracks the flash address; both
                // advance by 256 together.
                System.arraycopy(cmdBuffer.data, iOffset, checkSum, 0, iResidualData);
                // A slice that Checksum.isBlank reports as blank after padding produces no part,
                // so its address gets no write and no response.
                if (!Checksum.isBlank(checkSum)) {
                    Crc crc = new Crc((byte) 0);
                    crc.update(checkSum);
                    // Only the low byte of the CRC value is stored, both in data and in the slice.
                    int iCrc = (int) crc.getValue();
                    data[0] = (byte) iCrc;
                    //Start address of flash
                    byte[] address = ByteUtils.intToBytes(iStartAddr);
                    // layout: crc, 4-byte address, 256 bytes of data
                    System.arraycopy(address, 0, data, 1, 4);
                    System.arraycopy(checkSum, 0, data, 5, 256);
                    AncPacketPart slice = new AncPacketPart((byte) iCrc, address, checkSum);
                    slices.add(slice);
                }
                iStartAddr += iMaxData;
                iOffset += iMaxData;
            }
        }
        // send full batches first, then the rest in one last batch
        for (int step = 0; step < slices.size(); step += batchSize) {
            // Stops at the first incomplete batch; for example, 10 slices with batchSize = 4 send
            // 4 and 4 here and the last 2 below. batchSize must be above zero.
            if ((step + batchSize) > slices.size()) {
                break;
            }
            LinkedList<AncPacketPart> container = new LinkedList<AncPacketPart>();
            for (int inner = 0; inner < batchSize; inner++) {
                container.add(slices.get(step + inner));
            }
            sendBatch(container);
        }
        // Gives the slices left after the full batches; with 10 slices and batchSize 4, k runs
        // from 8 to 9.
        int remainder = slices.size() % batchSize;
        if (remainder > 0) {
            LinkedList<AncPacketPart> collector = new LinkedList<AncPacketPart>();
            for (int k = slices.size() - remainder; k < slices.size(); k++) {
                collector.add(slices.get(k));
            }
            sendBatch(collector);
        }
        // Counts queued batches rather than slices, so progress is reported per batch.
        expectedCount = cmdQueue.size();
        completedTaskCount = 0;
    }

    @Override
    public final boolean isCompleted() {
        // make sure all the responses received
        boolean anyUndone = false;
        for (BasePacket command : stepCmds.values()) {
            if (!command.isStopped()) {
                anyUndone = true;
                break;
            }
        }
        // if all response received, go to the next step
        if (!anyUndone) {
            logger.d(logTag, "state = all resp collected");
            return true;
        }
        return false;
    }

    @Override
    public final String buildDebugMessage(int send_seq, byte[] packet, int race_type) {
        String sendMsg = "";
        try {
            // Short or malformed packets throw into the catch, and an empty string is returned.
            byte raceStatus = packet[6];
            byte ancType = packet[7];
            byte total = packet[8];
            byte[] flashaddressTamp = new byte[4 * total];
            System.arraycopy(packet, 9, flashaddressTamp, 0, flashaddressTamp.length);
            sendMsg = String.format("rsp = %s, race_id = 0x%s",
                    logTag,
                    ByteUtils.shortToHex((short) send_seq));
            for (int i = 0; i < total; i++) {
                byte[] flashAddress = new byte[4];
                System.arraycopy(flashaddressTamp, i * 4, flashAddress, 0, flashAddress.length);
                sendMsg += String.format(", flash_address = %s", ByteUtils.bytesToHex(flashAddress));
            }
            sendMsg += String.format(", race_type = 0x%s", ByteUtils.byteToHex((byte) race_type));
            sendMsg += String.format(", status = 0x%s", ByteUtils.byteToHex(raceStatus));
        } catch (Exception e) {
            logger.e(e);
        }
        return sendMsg;
    }

    @Override
    public final boolean checkResp(int send_seq, byte[] packet, byte status, int race_type) {
        // if receive race success
        if (status != 0) {
            return false;
        }
        // parse the rsp, parse payload
        byte flag = packet[7];
        //the number of flash addresses in the response
        byte total = packet[8];
        // A response listing no addresses cannot be matched to a batch and is rejected.
        if (total == 0) {
            return false;
        }
        byte[] flashaddressTamp = new byte[4 * total];
        System.arraycopy(packet, 9, flashaddressTamp, 0, flashaddressTamp.length);
        byte[] flashAddress = new byte[4];
        // Only the first listed address is used, because sendBatch keys each batch by its first
        // slice's address.
        System.arraycopy(flashaddressTamp, 0, flashAddress, 0, flashAddress.length);
        // Both sides build the key with bytesToHex on a 4-byte address, so the same address gives
        // the same text.
        BasePacket basePacket = stepCmds.get(ByteUtils.bytesToHex(flashAddress));
        if (null != basePacket) {
            if (basePacket.isStopped()) {
                return false;
            }
            basePacket.stop();
            completedTaskCount++;
            logger.d(logTag, "state = " + String.format(Locale.US, "WriteFlash: %d / %d",
                    completedTaskCount, expectedCount));
        }
        return true;
    }

    /**
     * Organize the write packet format
     */
    public final void sendBatch(LinkedList<AncPacketPart> slices) {
        // value
        AncPacketPart[] packetParts = slices.toArray(new AncPacketPart[slices.size()]);
        // An empty list queues nothing and leaves writeTaskCount unchanged.
        if (packetParts.length == 0) {
            return;
        }
        byte count = (byte) packetParts.length;
        // Every batch carries the device status byte as its flag, like the erase and integrity
        // commands.
        byte flag = (byte) device.getStatusByte();
        MultiPartAncPacket pkts = new MultiPartAncPacket(flag, count, packetParts);
        cmdQueue.offer(pkts);
        // The batch is found again by its first slice's head, so checkResp must see that same
        // address first in the response.
        stepCmds.put(ByteUtils.bytesToHex(packetParts[0].head), pkts);
        // writeTaskCount counts the batches queued.
        writeTaskCount += 1;
    }
}
