/*
 * Queues one packet with no payload for the start-transaction command and files it under its
 * command name. The response payload and length are never read: the status is logged and passed to
 * the base class's handleStatus, which alone decides the outcome.
 */
package app.command;

import fota.base.BaseCommand;

import lorvevel.fota.FotaManager;

import fota2.FotaCommand;

import app.packet.BasePacket;

public class TwsStartTransactionCommand extends BaseCommand {

    public TwsStartTransactionCommand(FotaManager fotaManager) {
        super(fotaManager);
        mCommandName = "20_TwsStartTranscation";
        mCmd = 0x1C10;
        mSubCmd = 0x5d;
        mFotaCommand = FotaCommand.TwsStartTranscation;
    }

    @Override
    public final void enqueue() {
        BasePacket commandPacket = new BasePacket((byte)0x5A, mCmd, null);
        mCommandQueue.offer(commandPacket);
        mCommandResponseMap.put(mCommandName, commandPacket);
    }

    @Override
    public final void onResponse(int cmd, byte[] resPayload, byte status, int len) {
        logger.d(mCommandName, "resp status: " + status);
        handleStatus(status);
    }

}
