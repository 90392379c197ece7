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
 * {@code SetKeyMapStage} is a {@link MmiStage2} that sends the current gesture-to-key map
 * to the connected role (agent or partner), and waits for confirmation.
 *
 * <p>
 * The key map is encoded using the {@link MessageCodec#encodeBytes(List)} utility method,
 * prefixed with the two bytes 0xD6 0xF2.
 * </p>
 */
public class SetKeyMapStage extends MmiStage2 {
    public byte[] keyMap;

    /**
     * Constructs a new SetKeyMapStage with the specified stage manager.
     *
     * @param manager the {@link MmiStageManager} coordinating this stage
     */
    public SetKeyMapStage(MmiStageManager manager) {
        super(manager);
        this.name = "MmiStageSetKeyMap";
        this.cmdId = 2561;
        this.ackId = 91;
    }

    /**
     * Sends the current gesture-to-key mapping to the device,
     * using {@link MessageCodec#encodeBytes(List)} with correct flags.
     */
    @Override
    public final void start() {
        // MessageCodec.setFlags is a static call, so its flags are shared; it runs right before
        // encoding, with this stage's isRelay and DEFAULT_FLAG.
        MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
        // keyMap keeps the encoded map without the two-byte prefix.
        keyMap = MessageCodec.encodeBytes(StatusRecord.getCompleted());

        // Prepend the 2 bytes 0xD6 0xF2
        byte[] packet = new byte[keyMap.length + 2];
        // The payload is keyMap.length + 2 bytes, e.g. a 10-byte map gives 12 bytes, with the
        // prefix in the first two.
        packet[0] = (byte) 0xD6;
        packet[1] = (byte) 0xF2;
        System.arraycopy(keyMap, 0, packet, 2, keyMap.length);

        BasePacket command = new BasePacket((byte) 90, cmdId, packet);
        queue.offer(command);
        packets.put(name, command);
    }

    /**
     * Handles the response to the key map command.
     * If successful, marks operation complete; otherwise marks packet as not sent.
     *
     * @param commandId  the incoming command ID
     * @param packet     full response packet
     * @param statusCode response status code
     * @param length     packet length
     */
    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
        Log2.d(name, "MmiStageSetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(packet));

        // Responses for any other command id are dropped before status or listenerMgr are touched.
        if (commandId != 2561) return;

        BasePacket cmd = packets.get(name);
        Role role = isRelay ? Role.PARTNER : Role.AGENT;

        // Reported for both outcomes; on failure success and resultCode are left unchanged.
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
