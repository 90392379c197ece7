/*
 * Reads a one-byte index from the directly connected device with an 0xa00 query and reports it to
 * the listener manager. When the reply has no single byte to read, -1 is reported instead. Any
 * reply that passes the checks marks the stored packet Success and sets done, including those that
 * report -1.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

public class GetVaIndexStage extends MmiStage {

    public final short requestCode = -3350;

    public GetVaIndexStage(MmiManager manager) {
        super(manager);
        this.cmdId = 0xa00;
        this.respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        // The body is four bytes built from -3350 and then 100.
        byte[] part1 = ByteUtils.buildPayload(requestCode);
        byte[] part2 = ByteUtils.buildPayload((short) 100);
        byte[] payload = new byte[]{part1[0], part1[1], part2[0], part2[1]};
        BasePacket packet = new BasePacket((byte) 0x5a, 0xa00, payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "MmiStageGetVaIndex " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(raw));
        // Replies with any other id are ignored, and replies under 8 bytes have no length field to
        // read.
        if (rawId != 0xa00) return;

        if (raw.length < 8) return;
        short length = ByteUtils.bytesToShort(raw[7], raw[6]);
        // A nonzero length requires a reply of exactly 9 bytes. A zero length is accepted at any
        // size of 8 bytes or more.
        if (length != 0 && raw.length != 9) return;

        logger.d(stageName, "MmiStageGetVaIndex " + (isRelay ? "Relay" : "") + " nvkeyLength: " + length);

        // Only length 1 yields a value from byte 8; for example, length 0 with a 12-byte reply
        // reports -1.
        if (length == 1) {
            byte value = raw[8];
            listenerManager.notifyGetVaIndex(
                    (isRelay ? Role.PARTNER : Role.AGENT).getId(), true, value);
        } else {
            listenerManager.notifyGetVaIndex(
                    (isRelay ? Role.PARTNER : Role.AGENT).getId(), true, (byte) -1);
        }
        BasePacket pkt = pending.get(stageName);
        pkt.setStatus(MmiStatus.Success);

        this.done = true;
        this.result = 0;
    }
}
