/*
 * Queries partition data, stores it on the device, and checks that two input streams fit in the
 * space the device reports. onStart sends a one-byte zero payload and files the packet under
 * logTag. checkResp needs raceType 93 and status 0, stops the packet, and parses a fixed layout
 * from offset 7. It goes on only when storageType is 1 or the index is nonzero; otherwise it flags
 * an error and returns false. Size errors and exceptions set an errorCode but still return true.
 */
package fota.stage;

import app.cmd.frame.PayloadCmd7188;
import app.fota.FotaDevice;
import app.fota.FotaStatus2;
import app.packet.BasePacket;
import util.ByteUtils;
import valritec.ValriTec;

import java.io.InputStream;

public class TwsQueryPartitionStage extends ValriTec {

    public TwsQueryPartitionStage(FotaDevice context) {
        super(context);
        respRaceType = 93;
        logTag = "ValriTecTwsQueryPartition";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = TWS Query Partition Info");

        byte[] payload = { 0x00 };
        BasePacket packet = new PayloadCmd7188(payload);
        raceId = packet.getCommandId();
        cmdQueue.offer(packet);
        stepCmds.put(logTag, packet);
    }

    @Override
    public final boolean checkResp(int cmdId, byte[] payload, byte status, int raceType) {
        if (raceType != 93) {
            logger.d(logTag, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
            return false;
        }

        BasePacket packet = stepCmds.get(logTag);
        if (packet.isStopped()) {
            return false;
        } else {
            packet.stop();
        }

        byte idx = 7;
        byte agentOrClient = payload[idx++];
        byte storageType = payload[idx++];
        device.setCommand(storageType);
        logger.d(logTag, "state = agent storageType: " + storageType);

        // The layout is: offset 7 agentOrClient, 8 storage type, 9–12 index, 13–16 timeout, 17
        // result, 18–21 progress and 22–25 retry count. A payload shorter than 26 bytes makes
        // arraycopy throw IndexOutOfBoundsException, which is outside the try below.
        byte[] buf = new byte[4];
        System.arraycopy(payload,idx,buf,0, buf.length);
        idx+=buf.length;
        byte[] bytes = new byte[4];
        System.arraycopy(payload,idx,bytes,0, bytes.length);
        idx+=bytes.length;
        byte result = payload[idx++];

        byte[] progress1 = new byte[4];
        System.arraycopy(payload,idx,progress1,0, progress1.length);
        idx+=progress1.length;
        byte[] retryCount = new byte[4];
        System.arraycopy(payload,idx,retryCount,0, retryCount.length);
        idx+=retryCount.length;

        int index = ByteUtils.toInt(buf);
        int timeout = ByteUtils.toInt(bytes);
        if (storageType == 1 ||
                (storageType != 1 && index != 0)) {
            device.setIndex(index);
            device.setTimeout(timeout);
            int progress = ByteUtils.toInt(progress1);
            int count = ByteUtils.toInt(retryCount);
            device.setProgress(progress);
            device.setRetryCount(count);

            InputStream binFileStream = device.getInputStream();
            InputStream sf0BinFileStream = device.getResponseStream();
            try {
                int max0;
                int max1;
                int availSize0;
                int availSize1;
                // isComplete only swaps slots. The getInputStream size is always checked against
                // getTotalSize minus 4096, and the getResponseStream size against getCount minus
                // 4096. Which stream lands in slot 0 (logged Right) or slot 1 (logged Left)
                // depends on the flag.
                if (device.isComplete()) {
                    max0 = device.getTotalSize() - 4096;
                    max1 = device.getCount() - 4096;
                    availSize0 = binFileStream.available();
                    availSize1 = sf0BinFileStream.available();
                } else {
                    max1 = device.getTotalSize() - 4096;
                    max0 = device.getCount() - 4096;
                    availSize0 = sf0BinFileStream.available();
                    availSize1 = binFileStream.available();
                }

                // round sizes up to whole 4096-byte blocks
                if (availSize0 % 4096 != 0) {
                    // Example: 5000 bytes becomes (1 + 1) * 4096 = 8192, while an exact 8192 is
                    // left as is.
                    availSize0 = (availSize0 / 4096+1) * 4096;
                }
                if (availSize1 % 4096 != 0) {
                    availSize1 = (availSize1 / 4096+1) * 4096;
                }

                // A limit of zero or less skips its check; both checks run and set the same code.
                if (max0 > 0 && availSize0 > max0) {
                    logger.e(logTag, "error = Right Bin File Size is too large");
                    isErrorOccurred = true;
                    errorCode = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                }
                if (max1 > 0 && availSize1 > max1) {
                    logger.e(logTag, "error = Left Bin File Size is too large");
                    isErrorOccurred = true;
                    errorCode = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                }
            } catch (Exception e) {
                // Any exception here, including one from available(), is logged and recorded as
                // EXCEPTION while checkResp still returns true.
                logger.e(e);
                isErrorOccurred = true;
                errorCode = FotaStatus2.EXCEPTION;
            }
            return true;
        } else {
            // Only the flag is set here; errorCode keeps whatever value it had.
            isErrorOccurred = true;
            return false;
        }
    }
}
