/*
 * Replays a raw frame supplied by the caller as an MMI request and forwards any reply with the
 * same command id to notifyCustomResp. The constructor splits the frame once; sendRequest then
 * rebuilds a packet from the parts.
 */
package app.mmi;

import app.listener.MmiManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CommonCommand extends MmiStage {
    public byte[] content;
    public byte type;

    /**
     * Frame layout read here: byte 1 is the packet type, bytes 5 and 4 form the command id, and
     * everything from byte 6 on is the content, so a 10-byte frame yields 4 content bytes.
     */
    public CommonCommand(MmiManager manager, byte[] payload, byte respId) {
        super(manager);
        try {
            hasResponse = true;
            cmdId = ByteUtils.bytesToInt(payload[5], payload[4]);
            this.type = payload[1];
            this.respId = respId;
            this.content = new byte[payload.length - 6];
            System.arraycopy(payload, 6, content, 0, content.length);
        } catch (Exception e) {
            logger.e(e);
            // A null frame, or one shorter than six bytes, fails with a null, index or
            // negative-size error and surfaces here as an IllegalArgumentException.
            throw new IllegalArgumentException("Invalid command frame", e);
        }
    }

    @Override
    public final void sendRequest() {
        BasePacket packet = new BasePacket(type, cmdId, content);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageCommon resp: " + ByteUtils.toHex(payload));
        // Replies for other command ids are dropped. A match counts as success whatever its type
        // byte.
        if (this.cmdId != cmdId) {
            return;
        }
        BasePacket current = pending.get(stageName);
        current.setStatus(MmiStatus.Success);
        done = true;
        result = 0;
        listenerManager.notifyCustomResp(payload);
    }
}
