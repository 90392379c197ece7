/*
 * Sends the completed status records, encoded with encodeBytesPlain behind the header 0xef, 0xf2,
 * as a 0xa01 request, and records only the reply's status.
 */
package app.mmi;

import app.listener.MmiManager;
import util.ByteUtils;
import app.codec.MessageCodec;
import app.registry.StatusRecord;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class PeerKeyMapCommand extends MmiStage {
    public byte[] content;

    public PeerKeyMapCommand(MmiManager manager) {
        super(manager);
        stageName = "MmiStageSetPeerKeyMap";
        cmdId = 2561; //0xa01
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
        // encodeBytesPlain is used here, where the key-map stages use encodeBytes; the flags are
        // still set before encoding.
        content = MessageCodec.encodeBytesPlain(StatusRecord.getCompleted());
        byte[] payload = new byte[(2 + content.length)];
        payload[0] = (byte) 0xef;
        payload[1] = (byte) 0xf2;
        System.arraycopy(content, 0, payload, 2, content.length);
        BasePacket packet = new BasePacket((byte) 90, cmdId, payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetPeerKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(payload));
        // Replies for other command ids are skipped. A match notifies no listener and sets neither
        // done nor result; type 0 gives Success, and anything else gives NotSend.
        if (cmdId != this.cmdId) {
            return;
        }
        BasePacket current = pending.get(stageName);
        current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
