/*
 * Reads the agent and partner-agent names directly. start builds the request with the inherited
 * buildPacket from the two bytes of 0x1003. onResponse requires a length field of 0x002c, cuts two
 * 20-byte name fields from the reply and sends both decoded strings to listeners with role AGENT.
 */
package mmi.stage2;

import app.role.Role;
import java.util.Arrays;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class ReadAddressNameStage extends MmiStage2 {
    /**
     * The request code; onResponse's parameter of the same name hides it there.
     */
    public int opCode = 0x1003;

    public Role role = Role.AGENT;
    public ReadAddressNameStage(MmiStageManager manager) {
        super(manager);
    }

    @Override
    public final void start() {
        byte[] payload = ByteUtils.toBytes((short) opCode);
        // The packet is stored under name so that onResponse can find it again.
        BasePacket cp = buildPacket(payload);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);

        BasePacket packet = packets.get(name);
        // Only a length of exactly 44 is accepted; any other value fails with resultCode -1.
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
