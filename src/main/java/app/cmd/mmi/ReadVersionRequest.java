package app.cmd.mmi;

import app.listener2.MmiManager;
import app.role.Role;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class ReadVersionRequest extends MmiCommand {

    public int requestTimeout = 0xE1E0;
    public Role target = Role.AGENT;

    public ReadVersionRequest(MmiManager manager) {
        super(manager);
    }

    @Override
    public final void createPacket() {
        // The cast keeps the low 16 bits. 0xE1E0 becomes a negative short, but the bit pattern
        // sent is unchanged.
        byte[] paramBytes = ByteUtils.shortToBytes((short) requestTimeout);
        BasePacket packet = buildPacket(paramBytes);
        commandQueue.offer(packet);
        commandMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        // Length is taken from bytes 6 and 7, with index 7 passed first. A length of 12 needs at
        // least 20 bytes for the copy from offset 8.
        short respLength = ByteUtils.bytesToShort(payload[7], payload[6]);
        Log2.d(tag, "resp length: " + respLength);
        BasePacket packet = commandMap.get(tag);
        if (respLength == 12) {
            byte[] versionBytes = new byte[respLength];
            System.arraycopy(payload, 8, versionBytes, 0, respLength);
            done = true;
            resultCode = 0;
            packet.setStatus(MmiStatus.Success);
            listenerManager.notifyBytesReceived(versionBytes);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
