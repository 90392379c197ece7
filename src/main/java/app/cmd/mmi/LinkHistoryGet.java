package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the link history: device-link command 0x2C86, get form (first byte 0x00), sub-command
 * 0x0001. The reply echoes 00 01 00 at bytes 7 to 9, byte 10 is the count and each of the count
 * entries that follow is 37 bytes: status, 6-byte address, 30-byte name.
 */
public class LinkHistoryGet extends MmiStage {
    public final short subCommand = 0x0001;
    public final int entrySize = 37;

    public LinkHistoryGet(MmiManager mmManager) {
        super(mmManager);
        stageName = "MmiStageGetLinkHistory";
        cmdId = 11398;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        BasePacket commandPacket = new BasePacket((byte) 90, cmdId, new byte[]{0x00, (byte) subCommand, (byte) (subCommand >> 8)});
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp packet: " + ByteUtils.toHexString(data));
        int count = data.length > 10 ? data[10] & 0xFF : 0;
        if (status != 0x00 || data.length < 11 + count * entrySize) {
            pending.get(stageName).setStatus(MmiStatus.Error);
            result = -1;
            return;
        }
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(Arrays.copyOfRange(data, 11 + i * entrySize, 11 + (i + 1) * entrySize));
        }
        pending.get(stageName).setStatus(MmiStatus.Success);
        listenerManager.notifyLinkHistory(count, entries);
    }

    @Override
    public final boolean isExpectedResp(int cmdId, int msgId, byte[] payload) {
        return msgId == respId && cmdId == this.cmdId && payload.length >= 10
                && payload[7] == 0x00 && payload[8] == (byte) subCommand && payload[9] == (byte) (subCommand >> 8);
    }
}
