/*
 * Encodes a device name as UTF-8, prefixes it with 03 F2 and sends it as command 2561 inside a
 * relay packet built by toRelay. The stage ids are 3329/93, with the relay ids 2561/91. Any
 * reply's status is reported through notifyRoleResult, and the wrapper stored in pending gets
 * Success or NotSend.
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
public class SetDeviceNameRelayRequest extends MmiStage {

    public String deviceName;
    public byte[] nameBytes;

    public SetDeviceNameRelayRequest(MmiManager manager, String deviceName) throws Exception {
        super(manager);
        this.deviceName = deviceName;
        this.nameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit counts bytes, not characters: ten characters of three UTF-8 bytes each (30
        // bytes) pass, while eleven (33 bytes) throw. A null name fails earlier, inside getBytes.
        if (this.nameBytes == null || this.nameBytes.length > 30) {
            throw new Exception("invalid device name");
        }
        this.cmdId = 3329;
        this.respId = 93;

        this.relayCmdId = 2561;
        this.relayRespId = 91;
        this.isRelay = true;
    }

    @Override
    public final void sendRequest() {
        // The payload is two bytes longer than the encoded name; for example, a 4-byte name gives
        // 6 bytes: 03 F2 followed by the name.
        byte[] payload = new byte[nameBytes.length + 2];
        payload[0] = 0x03;
        payload[1] = (byte) 0xF2;
        System.arraycopy(nameBytes, 0 ,payload, 2, nameBytes.length);
        sendPayload(payload);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        logger.d(stageName, (isRelay ? ("Relay") : "") + " resp status: " + status);
        // The constructor sets isRelay, so PARTNER is reported unless the flag is changed
        // afterwards.
        listenerManager.notifyRoleResult((isRelay ? Role.PARTNER : Role.AGENT).getId(), status);
        BasePacket packet = pending.get(stageName);
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }

    public final void sendPayload(byte[] payload) {
        // The value 90 is the same byte as the 0x5A used by the other commands.
        BasePacket packet = new BasePacket((byte) 90, relayCmdId, payload);
        BasePacket relayPacket = toRelay(packet);
        queue.offer(relayPacket);
        pending.put(stageName, relayPacket);
    }
}
