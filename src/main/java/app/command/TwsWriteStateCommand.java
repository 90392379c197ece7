/*
 * Sends one state value for both nodes. The constructor copies the same int into both fields,
 * enqueue packs them into a four-byte payload, and the response status goes straight to
 * handleStatus.
 */
package app.command;

import fota.base.BaseCommand;

import lorvevel.fota.FotaManager;

import fota2.FotaCommand;

import app.packet.BasePacket;

public class TwsWriteStateCommand extends BaseCommand {

    /**
     * These fields are public and mutable, so a caller can give the two nodes different values
     * between construction and enqueue.
     */
    public int mNodeAState;
    public int mNodeBState;

    public TwsWriteStateCommand(FotaManager fotaManager, int state) {
        super(fotaManager);
        mCommandName = "20_TwsWriteState";
        mCmd = 0x1C13;
        mNodeAState = state;
        mNodeBState = state;
        mSubCmd = 0x5d;
        mFotaCommand = FotaCommand.TwsWriteState;
    }

    @Override
    public final void enqueue() {
        // Both states as 16-bit little-endian values
        byte[] payload = new byte[4];
        // For example, state 0x0102 gives the payload {0x02, 0x01, 0x02, 0x01}; any bits above the
        // low 16 are dropped.
        payload[0] = (byte) (mNodeAState & 0xFF);
        payload[1] = (byte) ((mNodeAState >> 8) & 0xFF);
        payload[2] = (byte) (mNodeBState & 0xFF);
        payload[3] = (byte) ((mNodeBState >> 8) & 0xFF);
        BasePacket commandPacket = new BasePacket((byte)0x5A, mCmd, payload);
        mCommandQueue.offer(commandPacket);
        mCommandResponseMap.put(mCommandName, commandPacket);
    }

    @Override
    public final void onResponse(int cmd, byte[] resPayload, byte status, int len) {
        logger.d(mCommandName, "resp status: " + status);
        handleStatus(status);
    }

}
