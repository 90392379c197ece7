/*
 * Requests a 12-byte block: it sends requestTimeout as a two-byte parameter via buildPacket and
 * reads a length field from bytes 6 and 7 of the reply. Only a reply declaring length 12 and long
 * enough to hold it succeeds. Its bytes go to notifyAncData, and done and result are set.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import app.role.Role;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class ReadVersionRequest extends MmiStage {

    public int requestTimeout = 0xE1E0;
    public Role target = Role.AGENT;

    public ReadVersionRequest(MmiManager manager) {
        super(manager);
    }

    @Override
    public final void sendRequest() {
        // Casting the int to short keeps only its low 16 bits, which are the bytes passed to
        // shortToBytes.
        byte[] paramBytes = ByteUtils.shortToBytes((short) requestTimeout);
        BasePacket packet = buildPacket(paramBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        // A reply shorter than 8 bytes is read as length 0, which then fails the check below.
        short respLength = payload.length >= 8 ? ByteUtils.bytesToShort(payload[7], payload[6]) : 0;
        logger.d(stageName, "resp length: " + respLength);
        BasePacket packet = pending.get(stageName);
        // For example, a declared length of 12 needs at least 20 bytes, and bytes 8 through 19 are
        // copied out. Any other declared length marks the packet NotSend.
        if (respLength == 12 && payload.length >= 8 + respLength) {
            byte[] versionBytes = new byte[respLength];
            System.arraycopy(payload, 8, versionBytes, 0, respLength);
            done = true;
            result = 0;
            packet.setStatus(MmiStatus.Success);
            listenerManager.notifyAncData(versionBytes);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
