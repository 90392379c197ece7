/*
 * Sends a state query with no payload and, on a zero status, passes two two-byte slices of the
 * response to the manager: payload bytes 7–8 as the state and 9–10 as the rssi value. It then
 * marks the stored packet Success; any other status leaves it NotSend.
 */
package app.command;

import fota.base.BaseCommand;

import lorvevel.fota.FotaManager;

import fota2.FotaCommand;

import app.packet.BasePacket;
import app.packet.MmiStatus;

public class TwsQueryStateCommand extends BaseCommand {

    public TwsQueryStateCommand(FotaManager fotaManager) {
        super(fotaManager);
        mCommandName = "20_TwsQueryState";
        mCmd = 0x1C12;
        mSubCmd = 0x5d;
        mFotaCommand = FotaCommand.TwsQueryState;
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
            // Bytes are copied in wire order without combining or swapping, so the manager
            // receives them exactly as they arrived.
            byte[] stateRes = {resPayload[7], resPayload[8]};
            byte[] rssiRes = {resPayload[9], resPayload[10]};
            mFotaManager.onDualQueryState(stateRes, rssiRes);
            mmiStatus = MmiStatus.Success;
        }
        commandPacket.setStatus(mmiStatus);
    }

}
