package app.cmd.mmi;

import app.listener2.MmiManager;
import app.role.Role;
import java.nio.charset.StandardCharsets;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Set device name
 *
 */
public class SetDeviceNameRelayRequest extends MmiCommand {

    public String deviceName;
    public byte[] nameBytes;

    public SetDeviceNameRelayRequest(MmiManager manager, String deviceName) throws Exception {
        super(manager);
        this.deviceName = deviceName;
        this.nameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        if (this.nameBytes == null || this.nameBytes.length > 30) {
            throw new Exception("invalid device name");
        }
        // Outer command 3329 wraps inner 2561, the id SetDeviceNameRequest sends directly. Name
        // limits and payload are identical.
        this.commandId = 3329;
        this.respOpCode = 93;

        this.relayCommandId = 2561;
        this.groupId = 91;
        this.isRelay = true;
    }

    @Override
    public final void createPacket() {
        byte[] payload = new byte[nameBytes.length + 2];
        payload[0] = 0x03;
        payload[1] = (byte) 0xF2;
        System.arraycopy(nameBytes, 0 ,payload, 2, nameBytes.length);
        sendPayload(payload);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        Log2.d(tag, (isRelay ? ("Relay") : "") + " resp status: " + status);
        // isRelay is set in the constructor, so listeners always get the PARTNER role.
        listenerManager.notifyFlagChanged((isRelay ? Role.PARTNER : Role.AGENT).getId(), status);
        BasePacket packet = commandMap.get(tag);
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }

    public final void sendPayload(byte[] payload) {
        // The inner packet uses relayCommandId. Only the wrapped packet is queued and stored under
        // tag.
        BasePacket packet = new BasePacket((byte) 90, relayCommandId, payload);
        BasePacket relayPacket = wrapRelay(packet);
        commandQueue.offer(relayPacket);
        commandMap.put(tag, relayPacket);
    }
}
