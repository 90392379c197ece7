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
        commandId = 3590;
        requestType = 0x5b;
        this.fade = fade;
    }

    @Override
    public final void queueCommand() {
        // Payload: 0x00, 0x0F, the two gain bytes, then side unless side is -1.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        bos.write(0xf);
        try {
            bos.write(ByteUtils.shortToBytes(gain));
            // A side of -1 omits the byte, giving 4 bytes instead of 5.
            if (side != -1) {
                bos.write(side);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] value = bos.toByteArray();

        BasePacket packet = new BasePacket((byte) 90, commandId, value);
        queue.offer(packet);
        stageMap.put(stageName, packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetAncPassThruGain resp packet: " + ByteUtils.toHex(payload));
        BasePacket current = stageMap.get(stageName);
        // Only a response echoing 0x00 at byte 6 and 0x0F at byte 7 counts; it must hold at least
        // 10 bytes.
        if (commandId == this.commandId
                && payload[6] == 0
                && payload[7] == 0xf) {
            // Bytes 9 and 8 are passed in that order.
            short aidLevel = ByteUtils.bytesToShort(payload[9], payload[8]);
            // fade only selects which callback receives the level.
            if (fade) {
                callback.setPassThruGainOn(aidLevel);
            } else {
                callback.setPassThruGainOff(aidLevel);
            }
            current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
            return;
        }
        // Any other response leaves the stage unfinished with result -1.
        finished = false;
        stageResult = -1;
        current.setStatus(MmiStatus.NotSend);
    }
}
