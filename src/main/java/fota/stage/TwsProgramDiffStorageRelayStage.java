/*
 * Splits partition data into 256-byte chunks, drops blank chunks, and queues the rest as
 * multi-part packets of up to batchSize parts, for the map that loadPartitionCommands fills for
 * the partner. Each packet is stored in stepCmds under the address of its first part. checkResp
 * stops the packets whose first addresses a response lists, and isCompleted reports true once all
 * of them are stopped. The constructor sets the race ids and the encryption flag used by the
 * ValriTec base.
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

public class TwsProgramDiffStorageRelayStage extends ValriTec {

    /**
     * Number of packets queued by onStart; it is used as the denominator of the progress log in
     * checkResp.
     */
    public int totalCount = 0;

    public TwsProgramDiffStorageRelayStage(FotaDevice context) {
        super(context);

        diffStorageTaskCount = 0;
        raceId = 0xD01;
        respRaceType = 93;
        encRequiredRespParam = 0x402;
        encRequiredRespType = 91;
        useEncryption = true;
    }

    @Override
    public final void onStart() {
        LinkedList<AncPacketPart> partList = new LinkedList<>();

        // create split packet list
        HashMap<String, CmdBuffer> stageMap;
        // The completed map when device.isComplete() is true and the pending map otherwise is the
        // partner's map under loadPartitionCommands, the reverse of the choice in
        // TwsWriteFlashStage.
        if (device.isComplete()) {
            stageMap = getCompletedStages();
        } else {
            stageMap = getPendingStages();
        }

        for (CmdBuffer cmdBuffer : stageMap.values()) {
            if(!cmdBuffer.valid ) continue;
            int currentAddress = ByteUtils.bytesToInt(cmdBuffer.header);
            int endAddress = currentAddress + cmdBuffer.length;
            int imageOffset = 0;

            while (currentAddress<endAddress) {
                // create firmware img
                byte[] FirmwareImg = new byte[261];
                Arrays.fill(FirmwareImg,(byte)0);

                // check last firmware img packet
                int nextAddress = currentAddress + 256;
                // A buffer of 600 bytes at 0x1000 gives chunks at 0x1000 and 0x1100 of 256 bytes
                // each, then one at 0x1200 with 88 data bytes followed by 168 bytes of 0xFF fill.
                int fwDataSize = nextAddress > endAddress ? endAddress - currentAddress : 256;
                byte[] FotaFirmwareContent = new byte[256];
                Arrays.fill(FotaFirmwareContent, (byte) -1);

                System.arraycopy(cmdBuffer.data, imageOffset, FotaFirmwareContent, 0, fwDataSize);

                // skip blank packets
                if (!Checksum.isBlank(FotaFirmwareContent)) {

                    Crc crc = new Crc((byte) 0);
                    crc.update(FotaFirmwareContent);
                    // The CRC starts from a seed of 0 and runs over all 256 bytes of the chunk,
                    // fill included; its low byte becomes the part's checksum.
                    FirmwareImg[0] = (byte) crc.getValue();

                    byte[] imgAddr = ByteUtils.intToBytes(currentAddress);
                    System.arraycopy(imgAddr, 0, FirmwareImg, 1, 4);
                    System.arraycopy(FotaFirmwareContent, 0, FirmwareImg, 5, 256);


                    AncPacketPart part = new AncPacketPart(FirmwareImg[0], imgAddr, FotaFirmwareContent);
                    partList.add(part);
                }

                imageOffset += 256;
                currentAddress = nextAddress;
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

        // The leftover parts form one shorter batch; with 10 parts and a batchSize of 4, parts 8
        // and 9 are queued, and nothing extra is queued when the count divides evenly.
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

        logger.d("ValriTec_22_TwsProgramDiffFotaStorageRelay", "all resp collected");
        return true;
    }

    @Override
    public final boolean checkResp(int event, byte[] data, byte status, int raceType) {
        if (status != 0) {
            return false;
        }

        if (data == null || data.length < 9) {
            return false;
        }

        byte eventandStatus= data[7];
        byte bBlockAddrCount = data[8];
        // The address count is a signed byte, so a negative value is rejected and at most 127
        // addresses are read, each needing 4 bytes after offset 9.
        if (bBlockAddrCount < 0 || data.length - 9 < bBlockAddrCount * 4) {
            return false;
        }



        // read block address
        byte[] alGotBlockAddr = new byte[bBlockAddrCount * 4];
        System.arraycopy(data, 9, alGotBlockAddr, 0, bBlockAddrCount * 4);


        logger.d("ValriTec_22_TwsProgramDiffFotaStorageRelay", String.format(Locale.US, "state = Current queue size: %d", cmdQueue.size()));

        for (int n = 0; n < bBlockAddrCount; n++) {
            byte[] partitionAddress = new byte[4];
            System.arraycopy(alGotBlockAddr, n * 4, partitionAddress, 0, 4);

            // Only a batch's first address is a key, so a listed address of any later part in a
            // batch finds nothing and is skipped.
            BasePacket cmd = stepCmds.get(ByteUtils.bytesToHex(partitionAddress));
            if (cmd != null) {
                if (!cmd.isStopped()) {
                    logger.d("ValriTec_22_TwsProgramDiffFotaStorageRelay", "state = cmd.setIsRespStatusSuccess(); addr:" + ByteUtils.bytesToHex(cmd.getHeader()));
                    cmd.stop();
                    completedTaskCount++;
                    logger.d("ValriTec_22_TwsProgramDiffFotaStorageRelay", "state = " + String.format(Locale.US, "WriteFlash: %d / %d", completedTaskCount, totalCount));
                } else {
                    logger.d("ValriTec_22_TwsProgramDiffFotaStorageRelay", "state = cmd isRespStatusSuccess, skip");
                    // Reporting an already stopped packet returns false at once, even if addresses
                    // later in the response were not yet handled.
                    return false;
                }
            }

        }
        return true;
    }


    /**
     * Builds one multi-part packet from the given parts, keys it by the first part's address, and
     * counts it in diffStorageTaskCount; an empty list queues nothing.
     */
    public final void queueBatch(LinkedList<AncPacketPart> multiPartList) {
        AncPacketPart[] pkt = multiPartList.toArray(new AncPacketPart[multiPartList.size()]);
        if (pkt.length == 0)
            return;
        MultiPartAncPacket cmd = new MultiPartAncPacket(device.getStatusByte(), (byte) pkt.length, pkt);
        cmdQueue.offer(cmd);
        stepCmds.put(ByteUtils.bytesToHex(pkt[0].head), cmd);
        diffStorageTaskCount++;
    }
}
