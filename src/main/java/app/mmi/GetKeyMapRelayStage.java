package app.mmi;

import app.codec.MessageCodec;
import app.gesture.GestureManager;
import app.listener.MmiListenerManager;
import app.listener.MmiManager;
import app.model.GestureInfo;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import app.util.ByteUtils;
import java.util.List;

/**
 * Same key-map read as GetKeyMapStage, but wrapped by toRelay, so it is reported for Role.PARTNER.
 */
public class GetKeyMapRelayStage extends MmiStage {

    public GetKeyMapRelayStage(MmiManager manager) {
        super(manager);
        this.directCmdId = 0xd01;
        this.directType = 0x5d;
        // The inner command stays 0xa00, which is the id onResponse compares rawId against, not
        // the outer 0xd01.
        this.relayCmdId = 0xa00;
        this.relayType = 0x5b;
        this.relay = true;
    }

    @Override
    public final void sendRequest() {
        byte[] part1 = ByteUtils.buildPayload((short) -3353);
        byte[] part2 = ByteUtils.buildPayload((short) 100);
        byte[] full = new byte[]{part1[0], part1[1], part2[0], part2[1]};

        BasePacket packet = new BasePacket((byte) 0x5a, 0xa00, full);
        // Wrap before queuing so pendingPackets holds the relayed packet that onResponse marks.
        packet = toRelay(packet);
        outQueue.offer(packet);
        pendingPackets.put(mmiName, packet);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(mmiName, "MmiStageGetKeyMap " + (relay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(raw));
        if (rawId != 0xa00) return;
        // The guard keeps the header readable, since the length comes from bytes 6 and 7.
        if (raw.length < 8) return;

        short size = ByteUtils.bytesToShort(raw[7], raw[6]);
        logger.d(mmiName, "MmiStageGetKeyMap resp length: " + size);

        List<GestureInfo> list;
        MmiListenerManager lm;
        Role role;

        // An empty stored value falls back to the codec's default symbols, registered and reported
        // like parsed ones.
        if (size == 0) {
            // It doesn't exist key action setting.
            logger.d(mmiName, "It doesn't exist key action setting.");
            MessageCodec.setFlags(relay, DEFAULT_FLAG);
            list = MessageCodec.defaultSymbols();
            for (GestureInfo g : list) {
                GestureManager.add(g);
            }
            lm = listenerManager;
            role = relay ? Role.PARTNER : Role.AGENT;
        } else {
            // Parsing uses every byte after the 8-byte header.
            byte[] data = new byte[raw.length - 8];
            System.arraycopy(raw, 8, data, 0, raw.length - 8);
            MessageCodec.setFlags(relay, DEFAULT_FLAG);
            String text = ByteUtils.bytesToText(data);
            list = MessageCodec.parseSymbols(text);

            for (GestureInfo g : list) {
                GestureManager.add(g);
            }
            lm = listenerManager;
            role = relay ? Role.PARTNER : Role.AGENT;
        }

        // Both branches report success. The packet is then marked Success and retries cleared.
        lm.notifyKeyMap(role.getId(), true, list);

        BasePacket pkt = pendingPackets.get(mmiName);
        pkt.setStatus(MmiStatus.Success);

        this.done = true;
        this.retries = 0;
    }
}
