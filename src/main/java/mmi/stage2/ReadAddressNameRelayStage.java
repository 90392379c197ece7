/*
 * Reads the agent and partner-agent names over the relay. start wraps an inner 0x0A00 request
 * whose payload holds the code 0x1003 and a maximum length of 1000. onResponse accepts only a
 * reply whose length field equals 0x002c. It slices two 20-byte names from that reply, converts
 * each with ByteUtils.toNameString and passes both to listeners with role PARTNER.
 */
package mmi.stage2;

import app.role.Role;
import java.util.Arrays;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class ReadAddressNameRelayStage extends MmiStage2 {
    /**
     * The code placed in the request payload. The opCode parameter of onResponse hides this field,
     * so only start reads it.
     */
    public int opCode = 0x1003;

    public Role role;

    public ReadAddressNameRelayStage(MmiStageManager manager) {
        super(manager);
        cmdId = 0x0D01;
        ackId = 0X5D;
        innerCmdId = 0x0A00;
        innerAckId = 0x5B;
        this.isRelay = true;
        this.role = Role.PARTNER;
    }

    @Override
    public final void start() {
        // The cast to short keeps the low 16 bits, so 0x1003 goes into the payload unchanged.
        byte[] cmdPayload = ByteUtils.toBytes((short) opCode);
        byte[] payloadLen = ByteUtils.toBytes((short) 1000);
        byte[] payload = new byte[] { cmdPayload[0], cmdPayload[1], payloadLen[0], payloadLen[1] };
        BasePacket cp = new BasePacket((byte) 0x5a, 0x0A00, payload);
        cp = wrapRelay(cp);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);
        // Any length other than 0x002c (44) fails the stage before anything past the header is
        // read.
        if (packetLength != 0x002c) {
            packet.setStatus(MmiStatus.NotSend);
            this.success = false;
            this.resultCode = -1;
            return;
        }

        if (packetLength > 40) {
            // Two 20-byte name fields follow the header
            byte[] agentName = Arrays.copyOfRange(data, 8, 28);
            byte[] partnerAgentName = Arrays.copyOfRange(data, 28, 48);

            String agentName2 = ByteUtils.toNameString(agentName);
            String partnerAgentName2 = ByteUtils.toNameString(partnerAgentName);

            this.success = true;
            this.resultCode = 0;
            packet.setStatus(MmiStatus.Success);

            listenerMgr.notifyMessage(this.role, agentName2, partnerAgentName2);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
