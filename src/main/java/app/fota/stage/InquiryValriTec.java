/*
 * Queries partition information and checks that the firmware image fits. onStart queues one
 * AncDataPacket keyed by logTag. On status 0 and a first response, checkResp copies fields from
 * fixed offsets into the device. Byte 7 goes to setAck, byte 8 to setCommand, bytes 9 to 12 to
 * setIndex and bytes 13 to 16 to setTimeout. It then compares the image size, rounded up to
 * 4096-byte blocks, with device.getTotalSize() minus 0x1000.
 */
package app.fota.stage;

import java.io.InputStream;

import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.packet.BasePacket;
import app.packet3.AncDataPacket;
import util.ByteUtils;
import valritec.ValriTec;

public class InquiryValriTec extends ValriTec {

    public InquiryValriTec(FotaDevice device) {
        super(device);
        raceId = 0x1C00;
        logTag = "00_InquiryFota";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Query Partition Info");
        byte[] payload = {(byte) 0x00};

        AncDataPacket cmd = new AncDataPacket(payload);
        cmdQueue.offer(cmd);

        // remember the command to match its response
        stepCmds.put(logTag, cmd);
    }

    @Override
    public final boolean checkResp(int send_seq, byte[] packet, byte status, int race_type) {
        // if receive race success
        if (status != 0) {
            return false;
        }
        BasePacket basePacket = stepCmds.get(logTag);
        if (basePacket.isStopped()) {
            return false;
        }
        basePacket.stop();
        //parse rsp
        byte[] partition = new byte[1];
        partition[0] = packet[7];
        device.setAck(partition[0]);

        logger.d(logTag, "variable = partition ID: " + partition[0]);
        byte[] storageType = new byte[1];
        storageType[0] = packet[8];
        device.setCommand(storageType[0]);

        logger.d(logTag, "variable = storageType: " + storageType[0]);
        byte[] partitionAddress = new byte[4];
        System.arraycopy(packet, 9, partitionAddress, 0, 4);
        // Converted with ByteUtils.bytesToInt, so the byte order follows that helper; the length
        // at bytes 13 to 16 is read the same way.
        int iPartitionAddress = ByteUtils.bytesToInt(partitionAddress);
        device.setIndex(iPartitionAddress);
        logger.d(logTag, "variable = partitionAddress: " + ByteUtils.bytesToHex(partitionAddress)
                + " =  " + iPartitionAddress);

        byte[] partitionLength = new byte[4];
        System.arraycopy(packet, 13, partitionLength, 0, 4);
        int iPartitionLength = ByteUtils.bytesToInt(partitionLength);
        device.setTimeout(iPartitionLength);
        logger.d(logTag, "variable = partitionLength: " + ByteUtils.bytesToHex(partitionLength)
                + "  = " + iPartitionLength);

        int rightPartitionLength, leftPartitionLength;
        InputStream binStream = device.getInputStream();
        if (device.isComplete()) {
            rightPartitionLength = device.getTotalSize();
            leftPartitionLength = device.getTotalSize();
        } else {
            rightPartitionLength = device.getTotalSize();
            leftPartitionLength = device.getTotalSize();
        }

        //check bin file size
        int binSize = 0, leftBinSize =0;
        try {
            // 0x1000 is taken off the available size before comparing; a result of zero or less
            // turns the matching check below off.
            rightPartitionLength -= 0x1000;
            leftPartitionLength -= 0x1000;
            // The image size is the stream's available() count, read once for each of the two
            // checks.
            binSize = binStream.available();
            leftBinSize = binStream.available();
            // Rounds up to whole 4096-byte blocks: 5000 becomes (5000 / 4096 + 1) * 4096 = 8192,
            // while 8192 stays 8192.
            if (binSize % 0x1000 != 0) {
                binSize = (binSize / 4096 + 1) * 0x1000;
            }
            if (leftBinSize % 0x1000 != 0) {
                leftBinSize = (leftBinSize / 4096 + 1) * 0x1000;
            }
            // Example: a total size of 0x10000 leaves 61440 after the subtraction, so an image
            // rounded to 65536 exceeds it and sets FOTA_BIN_FILE_SIZE_TOO_LARGE.
            if ((rightPartitionLength > 0) && (binSize > rightPartitionLength)) {
                logger.e(logTag, "error = Right Bin File Size is too large");
                isErrorOccurred = true;
                errorCode = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
            }

            // Both checks set the same error code, so a failure in either leaves
            // FOTA_BIN_FILE_SIZE_TOO_LARGE.
            if ((leftPartitionLength > 0) && (leftBinSize > leftPartitionLength)) {
                logger.e(logTag, "error = Left Bin File Size is too large");
                isErrorOccurred = true;
                errorCode = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
            }
        } catch (Exception e) {
            logger.e(e);

            // An exception from the stream also ends the check as an error, with EXCEPTION as the
            // code.
            isErrorOccurred = true;
            errorCode = FotaStatus2.EXCEPTION;
        }
        // Returns true even when the size check failed; the failure is reported through
        // isErrorOccurred.
        return true;
    }
}
