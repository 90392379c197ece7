package mmi.stage2;

import util.Log2;
import app.role.Role;
import app.registry.StatusRecord;
import app.codec.MessageCodec;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * {@code SetKeyMapRelayStage} sends the current gesture-to-key map
 * to the partner role (via relay), using {@link MessageCodec}.
 *
 * <p>
 * This class mirrors {@link SetKeyMapStage}, but wraps the command
 * using {@code wrapRelay}.
 * </p>
 */
public class SetKeyMapRelayStage extends MmiStage2 {
    public byte[] keyMap;

    /**
     * Constructs a relay-aware SetKeyMapStage with the specified stage manager.
     *
     * @param manager the {@link MmiStageManager} overseeing this relay stage
     */
    public SetKeyMapRelayStage(MmiStageManager manager) {
        super(manager);
        this.name = "MmiStageSetKeyMapRelay";
        this.cmdId = 3329;
        this.ackId = 93;
        this.innerCmdId = 2561;
        this.innerAckId = 91;
        this.isRelay = true;
    }

    /**
     * Sends the current gesture-to-key mapping to the partner role using {@link MessageCodec#encodeBytes}.
     * Constructs a 2-byte prefix (0xD6 0xF2) followed by the encoded mapping, and wraps the packet using
     * {@code wrapRelay(...)}.
     */
    @Override
    public final void start() {
        // The flags are static and shared; isRelay is true here, so encoding runs with relay set.
        MessageCodec.setFlags(isRelay, DEFAULT_FLAG);

        keyMap = MessageCodec.encodeBytes(StatusRecord.getCompleted());

        // The payload is keyMap.length + 2 bytes, e.g. a 10-byte map gives 12 bytes, with the
        // prefix in the first two.
        byte[] packet = new byte[keyMap.length + 2];
        packet[0] = (byte) 0xD6;
        packet[1] = (byte) 0xF2;

        System.arraycopy(keyMap, 0, packet, 2, keyMap.length);

        BasePacket command = new BasePacket((byte) 90, innerCmdId, packet);
        // Only the wrapped packet is queued and stored under name.
        BasePacket relayCommand = wrapRelay(command);
        queue.offer(relayCommand);
        packets.put(name, relayCommand);
    }

    /**
     * Handles the response from the remote device after sending the relayed key map.
     *
     * @param commandId  ID of the received response
     * @param packet     full payload received
     * @param statusCode status byte from response
     * @param length     length of the response packet
     */
    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
        Log2.d(name, "MmiStageSetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(packet));

        // The response is matched against the inner id 2561, not the outer 3329. Any other id is
        // ignored before status or listenerMgr change.
        if (commandId != 2561) return;

        BasePacket cmd = packets.get(name);
        Role role = isRelay ? Role.PARTNER : Role.AGENT;

        // Reported for both outcomes with PARTNER; on failure success and resultCode are left
        // unchanged.
        listenerMgr.notifyOption(role.getId(), statusCode);

        if (statusCode == 0) {
            cmd.setStatus(MmiStatus.Success);
            success = true;
            resultCode = 0;
        } else {
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
