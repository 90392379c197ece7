package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.registry.StatusRecord;
import app.role.Role;
import app.status.ModeTable;
import gesture.GestureInfo;
import util.ByteUtils;

import java.util.List;

/**
 * Reads the key actions that SetKeyActionToRam writes: NV key 0xF2E7, decoded with ModeTable. The
 * gestures read are added to the current list of StatusRecord and reported per role.
 */
public class KeyActionFromRam extends MmiStage {

    public KeyActionFromRam(MmiManager mmManager) {
        super(mmManager);
        stageName = "MmiStageGetKeyActionFromRam";
        cmdId = 2560;
        respId = 91;
    }

    @Override
    public void sendRequest() {
        byte[] key = ByteUtils.toBytes((short) 0xF2E7);
        byte[] length = ByteUtils.toBytes((short) 100);
        BasePacket commandPacket = new BasePacket((byte) 90, 2560, new byte[]{key[0], key[1], length[0], length[1]});
        if (isRelay) {
            commandPacket = toRelay(commandPacket);
        }
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp packet: " + ByteUtils.toHexString(data));
        if (cmdId != 2560 || data.length < 8) return;
        short length = ByteUtils.toShort(data[7], data[6]);
        ModeTable.setFlags(isRelay, DEFAULT_FLAG);
        List<GestureInfo> list;
        // Nothing stored yet gives the default list, as the key-map read does.
        if (length == 0) {
            list = ModeTable.buildDefaultList();
        } else {
            byte[] stored = new byte[data.length - 8];
            System.arraycopy(data, 8, stored, 0, stored.length);
            list = ModeTable.loadFromString(ByteUtils.toKeyString(stored));
        }
        for (GestureInfo g : list) {
            StatusRecord.addPending(g);
        }
        listenerManager.notifyGetKeyMap((isRelay ? Role.PARTNER : Role.AGENT).getId(), true, list);
        pending.get(stageName).setStatus(MmiStatus.Success);
        result = 0;
    }
}
