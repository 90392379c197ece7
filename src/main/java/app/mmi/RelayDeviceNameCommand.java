/*
 * Relay form of the device-name request. The UTF-8 name is packed exactly as for the direct
 * request, built under the inner id 0xa01 and wrapped by toRelay before it is queued under 3329.
 */
package app.mmi;

import app.listener.MmiManager;
import java.nio.charset.StandardCharsets;
import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class RelayDeviceNameCommand extends MmiStage {
    public String deviceName;
    public byte[] nameUtf8;

    public RelayDeviceNameCommand(MmiManager manager, String deviceName) throws Exception {
        super(manager);
        this.deviceName = deviceName;
        nameUtf8 = deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit is at most 30 UTF-8 bytes, so multi-byte characters count per byte; an empty
        // name passes.
        if (nameUtf8 == null || nameUtf8.length > 30) {
            throw new Exception("invalid device name");
        }

        cmdId = 3329;
        respId = 93;
        relayCmdId = 0xa01;
        relayRespId = 0x5b;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        byte[] payload = new byte[(2 + nameUtf8.length)];
        payload[0] = (byte) 0x03;
        payload[1] = (byte) 0xf2;
        System.arraycopy(nameUtf8, 0, payload, 2, nameUtf8.length);
        send(payload);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, (this.isRelay ? "Relay" : "") + " resp status: " + type);
        // isRelay is set true in the constructor, so unless it is changed later the result is
        // reported under the partner role id.
        listenerManager.notifyRoleResult(
                this.isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), type);
        BasePacket current = pending.get(stageName);
        current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }

    public final void send(byte[] payload) {
        BasePacket packet = new BasePacket((byte) 90, relayCmdId, payload);
        // The wrapped packet is queued and stored in pending under stageName, where onResponse
        // looks it up.
        packet = toRelay(packet);
        queue.offer(packet);
        pending.put(stageName, packet);
    }
}
