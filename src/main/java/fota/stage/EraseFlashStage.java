/*
 * Sends one erase command per pair of partitions that still need erasing, pairing the next one on
 * the local side with the next one on the partner side, and tracks the answers until all commands
 * are stopped. onStart reads the shared stage maps held by ValriTec, skipping entries that are
 * invalid or already marked done. Each command is stored in stepCmds under its local address hex
 * plus its partner address hex. checkResp rebuilds that key from the two addresses in a response
 * and stops the matching command, and isCompleted reports true once every stored command is
 * stopped.
 */
package fota.stage;

import app.cmd.frame.ProfileWriteCommand;
import app.fota.FotaDevice;
import valritec.ValriTec;
import app.packet.BasePacket;
import util.ByteUtils;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class EraseFlashStage extends ValriTec {

    /**
     * Number of erase commands queued by onStart; checkResp uses it as the denominator of its
     * progress log.
     */
    public int totalCount = 0;

    public EraseFlashStage(FotaDevice context) {
        super(context);
        raceId = 0x432;
        respRaceType = 93;
        eraseTaskCount = 0;
        verbose = true;
        logTag = "21_Erase";
    }

    @Override
    public final void onStart() {
        logger.d("", "fota_step = TWS Erase Flash");

        Collection<CmdBuffer> pendingStagesBuffers = ValriTec.getPendingStages().values();
        Collection<CmdBuffer> completedStagesBuffers = ValriTec.getCompletedStages().values();

        // When device.isComplete() is true, the local side walks the pending map and the partner
        // side the completed map, and the reverse otherwise; this matches how
        // TwsGetEraseStatusExtStage.loadPartitionCommands fills the maps for the agent and the
        // partner.
        Iterator<CmdBuffer> localIterator = device.isComplete()?pendingStagesBuffers.iterator():completedStagesBuffers.iterator();
        Iterator<CmdBuffer> partnerIterator= device.isComplete()?completedStagesBuffers.iterator():pendingStagesBuffers.iterator();

        // header used for a side that has nothing left to erase
        byte[] nullBytes = {0, 0, 0, 0};
        // The sides are paired in map order until both run out; with three partitions to erase
        // locally and one on the partner, three commands are queued, and the last two carry
        // nullBytes and a zero partner address.
        while(localIterator.hasNext()||partnerIterator.hasNext()){
            byte[] localAddress = {0, 0, 0 , 0};
            byte[] partnerAddress = {0, 0, 0 , 0};
            // take the next partition that still needs erasing from each side
            byte[] lArray,pArray;
            lArray=pArray=null;
            while(localIterator.hasNext()&&lArray==null){
                CmdBuffer localBuffer = localIterator.next();
                // Partitions that updateEraseStatus marked done were reported as already erased,
                // so no command is built for them.
                if(localBuffer.valid && !localBuffer.done){
                    localAddress = localBuffer.header;
                    lArray = defaultHeader;
                }
            }
            while(partnerIterator.hasNext()&&pArray==null){
                CmdBuffer partnerBuffer = partnerIterator.next();
                if(partnerBuffer.valid && !partnerBuffer.done){
                    partnerAddress = partnerBuffer.header;
                    pArray = defaultHeader;
                }
            }

            // queue a command if either side has a partition to erase
            if(lArray!=null||pArray!=null){
                lArray=lArray==null?nullBytes:lArray;
                pArray=pArray==null?nullBytes:pArray;
                ProfileWriteCommand cmd = new ProfileWriteCommand(device.getStatusByte(), lArray, localAddress, device.getStatusByte(), pArray, partnerAddress);
                cmd.setHeader(localAddress);

                cmdQueue.offer(cmd);
                // The key must match the one checkResp builds from the response, or that response
                // can never stop this command.
                stepCmds.put(ByteUtils.bytesToHex(localAddress)+ByteUtils.bytesToHex(partnerAddress),cmd);

            }
        }
        // totalCount and eraseTaskCount both take the queue size, so they assume the queue was
        // empty when onStart began.
        totalCount = cmdQueue.size();
        completedTaskCount = 0;

        eraseTaskCount = cmdQueue.size();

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
    public final String buildDebugMessage(int event, byte[] data, int raceType) {
        String message = "";

        try {
            // Exceptions from a short response are caught and logged, and the message then stays
            // empty; only the address at offsets 12 to 15 is printed.
            byte status = data[6];
            byte subCommand1 = data[7];
            byte[] flashAddress1 = Arrays.copyOfRange(data, 8, 12);
            byte[] flashAddress2 = Arrays.copyOfRange(data, 12, 16);

            message = "rsp = " + logTag +
                    ", race_id = 0x" + ByteUtils.shortToHex((short)event) +
                    ", flash_address = " + ByteUtils.bytesToHex(flashAddress2) +
                    ", status = 0x" + ByteUtils.byteToHex(status);

        } catch (Exception e){
            logger.e(e);
        }

        return message;
    }

    @Override
    public final boolean checkResp(int event, byte[] data, byte status, int raceType) {
        if (raceType != 93){
            logger.d(logTag, "state = raceType: " + raceType);
            return false;
        }

        if (status != 0) {
            return false;
        }

        // At least 25 bytes are needed because the second address occupies offsets 21 to 24.
        if (data == null || data.length < 25) {
            return false;
        }

        // check local firmware
        byte[] firmwareImgAddr1  = new byte[4];
        System.arraycopy(data, 12, firmwareImgAddr1, 0, 4);

        byte[] firmwareImgAddr2  = new byte[4];
        System.arraycopy(data, 21, firmwareImgAddr2, 0, 4);

        BasePacket cmd = stepCmds.get(ByteUtils.bytesToHex(firmwareImgAddr1)+ByteUtils.bytesToHex(firmwareImgAddr2));


        // An address pair that matches no command is still accepted and returns true, while a
        // repeated answer for an already stopped command returns false.
        if (cmd != null) {
            if (!cmd.isStopped()) {
                cmd.stop();
                completedTaskCount++;
                logger.d(logTag, "state = " + String.format(Locale.US, "EraseFlash: %d / %d", completedTaskCount, totalCount));
            } else {
                return false;
            }
        }

        return true;
    }
}
