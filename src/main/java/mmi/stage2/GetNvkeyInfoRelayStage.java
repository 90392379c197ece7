/*
 * Reads one NV key's data from the partner. start sends inner command 0x0A0C carrying the key id
 * and a maximum length of 1000, wrapped for relay. onResponse checks that the reply echoes the
 * same id and holds as many data bytes as it declares, then copies them out and hands them to
 * listeners with the partner role id, data[6] and the id. A wrong opcode, a short reply, an id
 * mismatch or a bad size marks the stored packet NotSend with resultCode -1.
 */
package mmi.stage2;

import app.role.Role;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class GetNvkeyInfoRelayStage extends MmiStage2 {
    /**
     * The key id sent in the request and compared against the id echoed in the reply.
     */
    public short nvId;

    public GetNvkeyInfoRelayStage(MmiStageManager manager, short nvId) {
        super(manager);
        this.cmdId = 0x0d01;
        this.ackId = 0X5D;
        this.innerCmdId = 0x0A0C;
        this.innerAckId = 0x5b;
        this.isRelay = true;
        this.nvId = nvId;
        this.name = "MmiStageGetNvkeyInfoRelay";
    }

    @Override
    public final void start() {
        byte[] nvIdBytes = ByteUtils.toBytes(this.nvId);
        byte[] maximumLengthBytes = ByteUtils.toBytes((short) 1000);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for(byte b : nvIdBytes) os.write(b);
        for(byte b : maximumLengthBytes) os.write(b);

        // The payload is the two id bytes followed by the two bytes of 1000, four bytes in all.
        byte[] payload = os.toByteArray();
        BasePacket cp = new BasePacket((byte) 0x5a, innerCmdId, payload);
        cp = wrapRelay(cp);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        short packetLength = ByteUtils.toShort(data[3], data[2]);
        Log2.d(name, "resp length: " + packetLength);
        Log2.d(name, "resp packet: " + ByteUtils.toHex(data));

        BasePacket packet = packets.get(name);

        // At least 11 bytes are needed to cover the echoed id at 7–8 and the size at 9–10; the
        // value starts at 11.
        if (opCode == 0x0A0C && data.length >= 11) {
            short nvId = ByteUtils.toShort(data[8], data[7]);
            if (this.nvId != nvId) {
                Log2.d(name, "NV Id does not match. queryNvId=" + this.nvId + " returnNvId=" + nvId);
                this.success = false;
                this.resultCode = -1;
                packet.setStatus(MmiStatus.NotSend);
                return;
            }

            // Success is set before the size check and is reverted below if the size is bad.
            packet.setStatus(MmiStatus.Success);
            this.success = true;
            this.resultCode = 0;


            int nvDataSize = ByteUtils.toInt(data[10], data[9]);

            // The size must be non-zero and fit after offset 11. With 15 bytes of data, sizes 1 to
            // 4 pass and 5 fails.
            if (nvDataSize == 0 || nvDataSize > data.length - 11) {
                this.success = false;
                this.resultCode = -1;
                packet.setStatus(MmiStatus.NotSend);
                return;
            }
            byte[] nvData =  new byte[nvDataSize];

            System.arraycopy(data, 11, nvData, 0, nvDataSize);

            listenerMgr.notifyData(isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), data[6], this.nvId, nvData);
        } else {
            this.success = false;
            this.resultCode = -1;
            packet.setStatus(MmiStatus.NotSend);
        }

    }

}
