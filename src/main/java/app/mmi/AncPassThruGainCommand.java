/*
 * Sets an ANC pass-through gain and passes on the level the device echoes back. The fade flag is
 * never sent; it only decides which listener callback onResponse uses.
 */
package app.mmi;

import util.ByteUtils;
import app.listener.MmiManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class AncPassThruGainCommand extends MmiStage {
    public short gain;
    public byte side;
    public boolean fade;

    public AncPassThruGainCommand(MmiManager manager, short gain, byte side, boolean fade) {
        super(manager);
        this.gain = gain;
        this.side = side;
        cmdId = 3590;
        respId = 0x5b;
        this.fade = fade;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        bos.write(0xf);
        // The value is 0x00, 0x0f, the gain bytes from ByteUtils.shortToBytes, then side unless it
        // is -1. If the write fails, the packet is still sent with whatever was written.
        try {
            bos.write(ByteUtils.shortToBytes(gain));
            if (side != -1) {
                bos.write(side);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] value = bos.toByteArray();

        BasePacket packet = new BasePacket((byte) 90, cmdId, value);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetAncPassThruGain resp packet: " + ByteUtils.toHex(payload));
        BasePacket current = pending.get(stageName);
        // A response counts only if its command id matches this stage and bytes 6 and 7 are 0 and
        // 0x0f; the level read below then needs a payload of at least ten bytes.
        if (cmdId == this.cmdId
                && payload[6] == 0
                && payload[7] == 0xf) {
            // The level comes from bytes 9 and 8, passed to ByteUtils.bytesToShort in that order.
            short aidLevel = ByteUtils.bytesToShort(payload[9], payload[8]);
            if (fade) {
                listenerManager.notifySetAncPassThruPureGainOnly(aidLevel);
            } else {
                listenerManager.notifySetAncPassThruGain(aidLevel);
            }
            current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
            return;
        }
        // Any other response marks the stage not done with result -1 and leaves the packet
        // NotSend.
        done = false;
        result = -1;
        current.setStatus(MmiStatus.NotSend);
    }
}
