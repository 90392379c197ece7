/*
 * Builds one request packet with no payload, queues it and files it under its command name so the
 * response handler can find it again. On a zero status, the eighth payload byte becomes the
 * manager's commit flag and the packet is marked Success. Any other status leaves it NotSend.
 */
package app.command;

import fota.base.BaseCommand;

import lorvevel.fota.FotaManager;

import fota2.FotaCommand;

import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CheckAgentChannelCommand extends BaseCommand {

    public CheckAgentChannelCommand(FotaManager fotaManager) {
        super(fotaManager);
        mCommandName = "20_CheckAgentChannel";
        mCmd = 0xCD4;
        mFotaCommand = FotaCommand.CheckAgentChannel;
    }

    @Override
    public final void enqueue() {
        BasePacket commandPacket = new BasePacket((byte)0x5A, mCmd, null);
        mCommandQueue.offer(commandPacket);
        mCommandResponseMap.put(mCommandName, commandPacket);
    }

    @Override
    public final void onResponse(int cmd, byte[] resPayload, byte status, int len) {
        MmiStatus mmiStatus = MmiStatus.NotSend;
        logger.d(mCommandName, "resp status: " + status);
        BasePacket commandPacket = mCommandResponseMap.get(mCommandName);
        if (status == 0x00) {
            // Only a byte value of 1 sets the flag; 0 or any other value clears it.
            boolean commitFlag = resPayload[7] == 1;
            mFotaManager.setCommitFlag(commitFlag);
            mmiStatus = MmiStatus.Success;
        }
        commandPacket.setStatus(mmiStatus);
    }

}
