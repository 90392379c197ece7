/*
 * Requests a six-byte address and passes it to the listener manager when the reply carries exactly
 * six data bytes; the queued packet is stored in pending under stageName so that onResponse can
 * set its status.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

public class GetBdAddressStage extends MmiStage {

    public int requestCode = 57740;

    public Role target;

    public GetBdAddressStage(MmiManager manager) {
        super(manager);
        this.target = Role.AGENT;
    }

    @Override
    public final void sendRequest() {
        // Casting the int 57740 to short wraps it, so buildPayload receives -7796.
        BasePacket packet = buildPacket(ByteUtils.buildPayload((short) requestCode));
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        if (raw.length < 8) return;
        // Bytes 6 and 7 give the data length; with a length of 6 the copy reads bytes 8 to 13, so
        // raw needs at least 14 bytes.
        short length = ByteUtils.bytesToShort(raw[7], raw[6]);
        logger.d(stageName, "resp length: " + length);

        BasePacket packet = pending.get(stageName);
        if (length == 6) {
            byte[] addr = new byte[6];
            System.arraycopy(raw, 8, addr, 0, 6);
            this.done = true;
            this.result = 0;
            packet.setStatus(MmiStatus.Success);
            listenerManager.notifyAncData(addr);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
