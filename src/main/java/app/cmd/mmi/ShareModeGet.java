package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * Reads the share-mode state of module 12 through command 0x0901: the reply carries the module id
 * at bytes 6-7, the status at byte 8 and the state at byte 9.
 */
public class ShareModeGet extends MmiStage {
    public final short moduleId = 12;

    public ShareModeGet(MmiManager mmManager) {
        super(mmManager);
        stageName = "MmiStageGetShareModeState";
        cmdId = 2305;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        BasePacket commandPacket = new BasePacket((byte) 90, cmdId, ByteUtils.shortToBytes(moduleId));
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp packet: " + ByteUtils.toHexString(data));
        if (data.length < 10 || ByteUtils.bytesToShort(data[7], data[6]) != moduleId) {
            result = -1;
            return;
        }
        pending.get(stageName).setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
        if (status == 0) {
            listenerManager.notifyShareModeState(data[9]);
        }
    }
}
