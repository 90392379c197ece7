package mmi.stage2;

import util.Log2;
import app.role.Role;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * {@code ReloadNvRelayStage} triggers an NV reload operation for the partner role.
 *
 * <p>
 * This stage wraps the command for relay and reports the result for the partner role.
 * </p>
 */
public class ReloadNvRelayStage extends MmiStage2 {
    public short nvValue;

    /**
     * Constructs a new {@code ReloadNvRelayStage}.
     *
     * @param manager the current {@link MmiStageManager} instance
     * @param nvValue the NV value to reload on the remote role
     */
    public ReloadNvRelayStage(MmiStageManager manager, short nvValue) {
        super(manager);
        this.name = "MmiStageReloadNvRelay";
        this.nvValue = nvValue;
        this.cmdId = 3329;         // 0x0D01
        this.ackId = 93;    // 0x5D
        this.innerCmdId = 2569;  // 0x0A09
        this.innerAckId = 91;           // 0x5B
        this.isRelay = true;
    }

    /**
     * Sends the relay-wrapped command to reload the NV value on the remote device.
     */
    @Override
    public final void start() {
        // The payload is exactly the bytes ByteUtils.toBytes returns for nvValue, in the byte
        // order that helper uses.
        byte[] nvBytes = ByteUtils.toBytes(nvValue);
        BasePacket command = new BasePacket((byte) 90, innerCmdId, nvBytes);
        // The inner command carries innerCmdId. Only the wrapped packet is queued and stored
        // under name, so onResponse gets back the relay packet.
        BasePacket relayCommand = wrapRelay(command);

        queue.offer(relayCommand);
        packets.put(name, relayCommand);                                                // Track sent command
    }

    /**
     * Handles the response from the relay NV reload command.
     * Updates result status and notifies listenerMgr.
     *
     * @param commandId  the received command ID
     * @param packet     raw packet (unused)
     * @param statusCode status code from the remote device
     * @param length     total length of the packet
     */
    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
        Log2.d(name, "MmiStageReloadNv " + (isRelay ? "Relay" : "") + " resp status: " + statusCode);

        // This is null unless start has already run for this stage, because packets are
        // stored only under name.
        BasePacket cmd = packets.get(name);
        // isRelay is set true in the constructor, so this always resolves to PARTNER.
        Role role = isRelay ? Role.PARTNER : Role.AGENT;

        // listenerMgr is notified before the status check, so failures are reported too. On failure
        // only the packet status changes; success and resultCode keep their prior values.
        listenerMgr.notifyFlag(role.getId(), statusCode);

        if (statusCode == 0) {
            cmd.setStatus(MmiStatus.Success);
            success = true;
            resultCode = 0;
        } else {
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
