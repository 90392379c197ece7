/*
 * Reads the key-action setting from the partner side by wrapping an 0xa00 query in a relay packet,
 * then turns the reply into a list of GestureInfo. The same list is added to StatusRecord's
 * pending entries and sent to the listener under the partner role id. Either branch marks the
 * stored packet Success and sets done, so any reply that passes the id and size checks ends the
 * stage.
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

public class GetKeyMapRelayStage extends MmiStage {

    public GetKeyMapRelayStage(MmiManager manager) {
        super(manager);
        this.cmdId = 0xd01;
        this.respId = 0x5d;
        this.relayCmdId = 0xa00;
        this.relayRespId = 0x5b;
        this.isRelay = true;
    }

    @Override
    public final void sendRequest() {
        // The payload is four bytes: the two bytes from -3353 followed by the two bytes from 100,
        // in the order buildPayload returns them.
        byte[] part1 = ByteUtils.buildPayload((short) -3353);
        byte[] part2 = ByteUtils.buildPayload((short) 100);
        byte[] full = new byte[]{part1[0], part1[1], part2[0], part2[1]};

        BasePacket packet = new BasePacket((byte) 0x5a, 0xa00, full);
        // toRelay wraps the inner 0xa00 packet, and the wrapped packet is the one queued and
        // stored in pending.
        packet = toRelay(packet);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "MmiStageGetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(raw));
        // The check is against the inner command id 0xa00, not against cmdId 0xd01.
        if (rawId != 0xa00) return;
        if (raw.length < 8) return;

        // Bytes 6 and 7 give the key-map data length; zero selects the codec's default symbols
        // instead of parsing.
        short size = ByteUtils.bytesToShort(raw[7], raw[6]);
        logger.d(stageName, "MmiStageGetKeyMap resp length: " + size);

        List<GestureInfo> list;
        MmiListenerManager lm;
        Role role;

        if (size == 0) {
            // It doesn't exist key action setting.
            logger.d(stageName, "It doesn't exist key action setting.");
            MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
            list = MessageCodec.defaultSymbols();
            for (GestureInfo g : list) {
                StatusRecord.addPending(g);
            }
            lm = listenerManager;
            role = isRelay ? Role.PARTNER : Role.AGENT;
        } else {
            // Everything after the 8-byte header is taken as data; a 20-byte reply, for example,
            // gives a 12-byte array copied from indexes 8 to 19.
            byte[] data = new byte[raw.length - 8];
            System.arraycopy(raw, 8, data, 0, raw.length - 8);
            // Both branches call setFlags with isRelay before building the list, so the codec sees
            // the same flags whichever path is taken.
            MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
            String text = ByteUtils.bytesToText(data);
            list = MessageCodec.parseSymbols(text);

            for (GestureInfo g : list) {
                StatusRecord.addPending(g);
            }
            lm = listenerManager;
            role = isRelay ? Role.PARTNER : Role.AGENT;
        }

        // Since isRelay is set to true in the constructor, role is PARTNER here.
        lm.notifyGetKeyMap(role.getId(), true, list);

        BasePacket pkt = pending.get(stageName);
        pkt.setStatus(MmiStatus.Success);

        this.done = true;
        this.result = 0;
    }
}
