/*
 * Splits the agent's partition data into 256-byte chunks, skips blank ones, and queues the rest as
 * multi-part write packets of up to batchSize parts each. It takes the map that
 * loadPartitionCommands fills for the agent, the pending map when device.isComplete() is true and
 * the completed map otherwise. Each packet is keyed in stepCmds by the address of its first part.
 * checkResp stops every packet whose first address a response lists, and isCompleted reports true
 * only when all packets are stopped.
 */
package fota.stage;

import app.fota.FotaDevice;
import valritec.ValriTec;
import app.packet3.AncPacketPart;
import app.packet3.MultiPartAncPacket;
import app.packet.BasePacket;
import util.ByteUtils;
import util.Checksum;
import util.Crc;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class TwsWriteFlashStage extends ValriTec{

    /**
     * Packet count after onStart, shown with completedTaskCount in the progress log of checkResp.
     */
    public int totalCount = 0;

    public TwsWriteFlashStage(FotaDevice context) {
        super(context);
        raceId = 0x402;
        writeTaskCount = 0;
        verbose = true;
        logTag = "22_TwsWrite";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = TWS Write Flash");

        LinkedList<AncPacketPart> partList = new LinkedList<>();
        HashMap<String, CmdBuffer> stageMap;

        // create split packet list
        if (device.isComplete()) {
            stageMap = getPendingStages();
        } else {
            stageMap = getCompletedStages();
        }

        for (CmdBuffer cmdBuffer : stageMap.values()) {
            // Invalid buffers are skipped entirely; valid ones are written whether or not they
            // were marked done.
            if (cmdBuffer.valid) {
                int currentAddress = ByteUtils.bytesToInt(cmdBuffer.header);
                int endAddress = currentAddress + cmdBuffer.length;
                int imageOffset = 0;
                // The loop steps in 256-byte units from the header address up to header plus
                // length; a 300-byte buffer gives a full chunk and then one with 44 data bytes and
                // 212 bytes of 0xFF.
                while (currentAddress<endAddress) {
                    // create firmware img
                    byte[] FirmwareImg = new byte[261];
                    Arrays.fill(FirmwareImg,(byte)0);

                    // check last firmware img packet
                    int nextAddress = currentAddress + 256;
                    int fwDataSize = nextAddress > endAddress ? endAddress - currentAddress : 256;
                    byte[] FotaFirmwareContent = new byte[256];
                    Arrays.fill(FotaFirmwareContent, (byte) -1);

                    System.arraycopy(cmdBuffer.data, imageOffset, FotaFirmwareContent, 0, fwDataSize);

                    // skip blank packets
                    if (!Checksum.isBlank(FotaFirmwareContent)) {

                        Crc crc = new Crc((byte)0);
                        crc.update(FotaFirmwareContent);
                        FirmwareImg[0] = (byte)crc.getValue();

                        byte[] imgAddr = ByteUtils.intToBytes(currentAddress);
                        System.arraycopy(imgAddr, 0, FirmwareImg, 1, 4);
                        System.arraycopy(FotaFirmwareContent, 0, FirmwareImg, 5, 256);


                        // The part takes the one-byte CRC, the 4-byte chunk address and the
                        // 256-byte content, so every part is the same size even for the last,
                        // shorter chunk.
                        AncPacketPart part = new AncPacketPart(FirmwareImg[0], imgAddr, FotaFirmwareContent);
                        partList.add(part);
                    }

                    imageOffset += 256;
                    currentAddress = nextAddress;
                }
            }
        }

        // add multi part packet
        for (int i = 0; i < partList.size(); i+=batchSize ) {
            if (i+batchSize > partList.size())
                break;

            LinkedList<AncPacketPart> multiPartList = new LinkedList<>();
            for (int j = 0; j < batchSize; j++) {
                multiPartList.add(partList.get(i+j));
            }
            queueBatch(multiPartList);

        }

        // The remainder gets its own shorter packet: 7 parts with a batchSize of 3 leave 1, so
        // part 6 goes alone in a third packet.
        int lastIndex = partList.size()%batchSize;
        if (lastIndex > 0) {
            LinkedList<AncPacketPart> lastMultiPartList = new LinkedList<>();
            for (int j = partList.size()-lastIndex; j < partList.size(); j++) {
                lastMultiPartList.add(partList.get(j));
            }
            queueBatch(lastMultiPartList);
        }

        totalCount = cmdQueue.size();
        completedTaskCount = 0;
    }

    @Override
    public final boolean isCompleted() {
        for (BasePacket cmd : stepCmds.values()) {
            if (!cmd.isStopped()) {
                return false;
            }
        }

        logger.d(logTag, "state = all resp collected");
        return true;
    }

    @Override
    public final String buildDebugMessage(int raceId, byte[] rsp, int taskType) {
        String message;

        try {

            // Offset 6 is printed as the status and offset 8 gives the address count; a short or
            // malformed response throws, the exception is logged, and the message becomes empty.
            byte bLocalIndex = rsp[6];
            byte bRawdataReport = rsp[7];
            byte bBlockAddrCount = rsp[8];

            // read block address
            byte[] alGotBlockAddr = new byte[bBlockAddrCount * 4];
            System.arraycopy(rsp, 9, alGotBlockAddr, 0, bBlockAddrCount * 4);


            message = "rsp = " + logTag + ", race_id = 0x" + ByteUtils.shortToHex((short) raceId);

            for(int n = 0; n < bBlockAddrCount; n++) {
                byte[] partitionAddress = new byte[4];
                System.arraycopy(alGotBlockAddr, n*4, partitionAddress, 0, 4);

                message += ", flash_address = " + ByteUtils.bytesToHex(partitionAddress);
            }

            message += ", race_type = 0x" + ByteUtils.byteToHex((byte)taskType);
            message += ", status = 0x" + ByteUtils.byteToHex(bLocalIndex);

        } catch (Exception e){
            message = "";
            logger.e(e);
        }


        return message;
    }

    @Override
    public final boolean checkResp(int raceId, byte[] rsp, byte status, int taskType) {
        if (status != 0) {
            return false;
        }

        if (rsp == null || rsp.length < 9) {
            return false;
        }

        byte bLocalIndex = rsp[7];
        byte bBlockAddrCount = rsp[8];
        // The count is a signed byte, so negative counts are rejected, and the response must hold
        // 4 bytes per address after offset 9 before anything is copied.
        if (bBlockAddrCount < 0 || rsp.length - 9 < bBlockAddrCount * 4) {
            return false;
        }

        // read block address
        byte[] alGotBlockAddr = new byte[bBlockAddrCount * 4];
        System.arraycopy(rsp, 9, alGotBlockAddr, 0, bBlockAddrCount * 4);

        for(int n = 0; n < bBlockAddrCount; n++) {
            byte[] partitionAddress = new byte[4];
            System.arraycopy(alGotBlockAddr, n*4, partitionAddress, 0, 4);

            // Addresses that are not a batch's first address match no key and are passed over
            // without stopping anything.
            BasePacket cmd = stepCmds.get(ByteUtils.bytesToHex(partitionAddress));
            if (cmd != null) {
                if (!cmd.isStopped()) {
                    cmd.stop();
                    completedTaskCount++;
                    logger.d(logTag, "state = " + String.format(Locale.US, "WriteFlash: %d / %d", completedTaskCount, totalCount));
                } else {
                    // A repeated report for a stopped packet makes the whole response return
                    // false, and any addresses after it are not processed.
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Wraps the parts in one packet, stores it under its first part's address, and counts it in
     * writeTaskCount; an empty list is ignored, so no empty packet is sent.
     */
    public final void queueBatch(LinkedList<AncPacketPart> multiPartList) {
        AncPacketPart[] pkt = multiPartList.toArray(new AncPacketPart[multiPartList.size()]);
        if (pkt.length == 0)
            return;
        MultiPartAncPacket cmd = new MultiPartAncPacket(device.getStatusByte(), (byte) pkt.length, pkt);
        cmdQueue.offer(cmd);
        stepCmds.put(ByteUtils.bytesToHex(pkt[0].head), cmd);
        writeTaskCount++;
    }
}
