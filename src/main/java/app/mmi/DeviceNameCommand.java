/*
 * Sends the device name in a 0xa01 MMI request and reports the result per role. The name is
 * converted to UTF-8 once, in the constructor. sendRequest adds two fixed bytes in front and hands
 * the payload to send, which queues it and records it under stageName.
 */
package app.mmi;

import app.listener.MmiManager;
import java.nio.charset.StandardCharsets;
import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class DeviceNameCommand extends MmiStage {
    public String deviceName;
    public byte[] nameUtf8;

    public DeviceNameCommand(MmiManager manager, String deviceName) throws Exception {
        super(manager);
        this.deviceName = deviceName;
        nameUtf8 = deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit counts bytes, not characters: 30 ASCII letters pass, but 16 two-byte
        // characters (32 bytes) throw. An empty name is accepted.
        if (nameUtf8 == null || nameUtf8.length > 30) {
            throw new Exception("invalid device name");
        }

        cmdId = 0xa01;
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        // For "Buds" the payload is 6 bytes: 0x03, 0xf2, then the four name bytes.
        byte[] payload = new byte[(2 + nameUtf8.length)];
        payload[0] = (byte) 0x03;
        payload[1] = (byte) 0xf2;
        System.arraycopy(nameUtf8, 0, payload, 2, nameUtf8.length);
        send(payload);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, (this.isRelay ? "Relay" : "") + " resp status: " + type);
        // The result is reported under the partner role id when isRelay is set, and under the
        // agent id otherwise.
        listenerManager.notifyRoleResult(
                this.isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), type);
        BasePacket current = pending.get(stageName);
        current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }

    public final void send(byte[] payload) {
        BasePacket packet = new BasePacket((byte) 90, cmdId, payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }
}
