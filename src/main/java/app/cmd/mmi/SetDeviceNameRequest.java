/*
 * Encodes a device name as UTF-8 of at most 30 bytes, prefixes it with 03 F2 and sends it directly
 * as command 2561 with leading byte 90. Any reply's status goes to notifyRoleResult, and the
 * packet stored in pending under stageName becomes Success or NotSend.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import app.role.Role;
import java.nio.charset.StandardCharsets;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Set device name
 *
 */
public class SetDeviceNameRequest extends MmiStage {

    public String deviceName;
    public byte[] nameBytes;

    public SetDeviceNameRequest(MmiManager manager, String deviceName) throws Exception {
        super(manager);
        this.deviceName = deviceName;
        this.nameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, so a 30-byte name passes and a 31-byte name throws.
        // Multi-byte characters reach the limit sooner.
        if (this.nameBytes == null || this.nameBytes.length > 30) {
            throw new Exception("invalid device name");
        }
        this.cmdId = 2561;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        byte[] payload = new byte[nameBytes.length + 2];
        payload[0] = 0x03;
        payload[1] = (byte) 0xF2;
        System.arraycopy(nameBytes, 0 ,payload, 2, nameBytes.length);
        sendPayload(payload);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        logger.d(stageName, (isRelay ? ("Relay") : "") + " resp status: " + status);
        // isRelay is not set in this class, so the role reported depends on MmiStage's value for
        // that field.
        listenerManager.notifyRoleResult((isRelay ? Role.PARTNER : Role.AGENT).getId(), status);
        BasePacket packet = pending.get(stageName);
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }

    public final void sendPayload(byte[] payload) {
        // Unlike the relay variant, the packet is queued as is, and pending holds this packet
        // itself.
        BasePacket packet = new BasePacket((byte) 90, cmdId, payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }
}
