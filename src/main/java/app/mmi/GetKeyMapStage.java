/*
 * Reads the key-action setting from the directly connected device with an 0xa00 query and turns
 * the reply into a list of GestureInfo. The list comes either from the codec's defaults, when the
 * reply length is zero, or from parsing the reply bytes as text. Each entry is added to
 * StatusRecord's pending entries before the listener is told, and then the stored packet is marked
 * Success and the stage is marked done.
 */
package app.mmi;

import app.codec.MessageCodec;
import app.registry.StatusRecord;
import app.listener.MmiListenerManager;
import app.listener.MmiManager;
import gesture.GestureInfo;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;
import java.util.List;

public class GetKeyMapStage extends MmiStage {

    public GetKeyMapStage(MmiManager manager) {
        super(manager);
        // The name is fixed here because sendRequest stores the packet in pending under it and
        // onResponse reads it back with the same key.
        this.stageName = "MmiStageGetKeyMap";
        this.cmdId = 0xa00;
        this.respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        // The request body is four bytes, made from -3353 and then 100.
        byte[] part1 = ByteUtils.buildPayload((short) -3353);
        byte[] part2 = ByteUtils.buildPayload((short) 100);
        byte[] full = new byte[]{part1[0], part1[1], part2[0], part2[1]};

        BasePacket packet = new BasePacket((byte) 0x5a, 0xa00, full);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "MmiStageGetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(raw));
        // Replies whose id is not 0xa00 are ignored, and so are replies under 8 bytes, which have
        // no length field.
        if (rawId != 0xa00) return;
        if (raw.length < 8) return;

        short size = ByteUtils.bytesToShort(raw[7], raw[6]);
        logger.d(stageName, "MmiStageGetKeyMap resp length: " + size);

        List<GestureInfo> list;
        MmiListenerManager lm;
        Role role;

        // A zero length in bytes 6 and 7 means no setting is stored, so defaults are used instead
        // of parsing.
        if (size == 0) {
            // It doesn't exist key action setting.
            logger.d(stageName, "It doesn't exist key action setting.");
            MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
            list = MessageCodec.defaultSymbols();
            for (GestureInfo g : list) {
                StatusRecord.addPending(g);
            }
            lm = listenerManager;
            // This class never sets isRelay, so the role depends on the value MmiStage gives it.
            role = isRelay ? Role.PARTNER : Role.AGENT;
        } else {
            // The data starts after the 8-byte header; a 15-byte reply gives 7 bytes to decode as
            // text.
            byte[] data = new byte[raw.length - 8];
            System.arraycopy(raw, 8, data, 0, raw.length - 8);
            MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
            String text = ByteUtils.bytesToText(data);
            list = MessageCodec.parseSymbols(text);

            for (GestureInfo g : list) {
                StatusRecord.addPending(g);
            }
            lm = listenerManager;
            role = isRelay ? Role.PARTNER : Role.AGENT;
        }

        lm.notifyGetKeyMap(role.getId(), true, list);

        BasePacket pkt = pending.get(stageName);
        pkt.setStatus(MmiStatus.Success);

        this.done = true;
        this.result = 0;
    }
}
