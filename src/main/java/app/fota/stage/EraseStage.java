/*
 * Erases flash for each buffer from getStages() that is valid and not yet done. onStart queues one
 * erase command per such buffer, keyed in stepCmds by the hex of the buffer header. It then sets
 * expectedCount and eraseTaskCount from the queue size. checkResp matches each response to its
 * command through the address in response bytes 12 to 15 and stops that command. isCompleted
 * reports true once every recorded command is stopped.
 */
package app.fota.stage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import util.ByteUtils;
import valritec.ValriTec;

public class EraseStage extends ValriTec {
    /**
     * Number of erase commands counted after onStart; used only in progress logs.
     */
    public int expectedCount = 0;

    public EraseStage(FotaDevice device) {
        super(device);
        raceId = 0x0404;
        respRaceType = 93;
        eraseTaskCount = 0;
        verbose = true;
        logTag = "11_Erase";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = Erase Flash");
        BasePacket cmd;
        for (CmdBuffer cmdBuffer : getStages().values()) {
            if (!cmdBuffer.valid || cmdBuffer.done) {
                continue;
            }
            byte[] value;
            ByteArrayOutputStream sinkStream;
            sinkStream = new ByteArrayOutputStream();
            // Payload order: status byte, then the 4-byte length 0x1000, then the 4-byte start
            // address taken from the buffer header.
            sinkStream.write(device.getStatusByte()); //Flag
            try {
                sinkStream.write(ByteUtils.intToBytes(0x1000)); //Length of erased packet
                sinkStream.write(cmdBuffer.header); //Start address of flash
            } catch (IOException e) {
                // After logging, the command is still built and queued with whatever was written
                // so far.
                logger.e(e);
            }
            value = sinkStream.toByteArray();
            cmd = new BasePacket((byte) 90, 0x0404);
            cmd.setHeader(cmdBuffer.header);
            cmd.setPayload(value);

            cmdQueue.offer(cmd);
            stepCmds.put(ByteUtils.bytesToHex(cmdBuffer.header), cmd);
        }
        // Taken from the whole queue size, so any command already waiting in cmdQueue is counted
        // too.
        expectedCount = cmdQueue.size();
        completedTaskCount = 0;
        eraseTaskCount = expectedCount;
    }

    @Override
    public final boolean isCompleted() {
        // make sure all the responses received
        boolean anyUndone = false;
        // If stepCmds is empty the loop finds nothing and the stage counts as completed.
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
            // Reads use fixed offsets; a packet too short for them throws into the catch, and an
            // empty string is returned.
            byte status = packet[6];
            byte ancType = packet[7];
            byte[] sector = Arrays.copyOfRange(packet, 8, 8 + 4);
            byte[] flashAddress = Arrays.copyOfRange(packet, 12, 12 + 4);
            sendMsg = String.format("rsp = %s, race_id = 0x%s, flash_address = %s, status = 0x%s",
                    logTag,
                    ByteUtils.shortToHex((short) send_seq),
                    ByteUtils.bytesToHex(flashAddress),
                    ByteUtils.byteToHex(status));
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
        // parse the rsp
        byte flag = packet[7];
        byte[] sector = Arrays.copyOfRange(packet, 8, 8 + 4);
        byte[] flashAddress = Arrays.copyOfRange(packet, 12, 12 + 4);
        // The lookup works only if this hex text matches the key built from that header in
        // onStart; an unknown address is ignored but still returns true.
        BasePacket basePacket = stepCmds.get(ByteUtils.bytesToHex(flashAddress));
        if (null != basePacket) {
            // A repeated response for the same address returns false and is not counted twice.
            if (basePacket.isStopped()) {
                return false;
            }
            basePacket.stop();
            completedTaskCount++;
            logger.d(logTag, "state = " + String.format(Locale.US, "EraseFlash: %d/%d",
                    completedTaskCount, expectedCount));
        }
        return true;
    }
}
