/*
 * Queries the module id under command 2305, sending the two bytes of a zero short as payload. A
 * reply completes the step only if its command id is 2305, it has at least 10 bytes, byte 8 is
 * zero and the short from bytes 6–7 is zero; byte 9 then becomes the queue's moduleId. Any other
 * reply returns silently and leaves the step waiting.
 */
package app.eq.stage;

import util.ByteUtils;
import util.Log2;
import app.packet.BasePacket;
import lorvevel.peq.PeqManager;

public class PeqStageModuleId extends Command
{
    public final short reserved = 0;

    public PeqStageModuleId(PeqManager manager)
    {
        super(manager);
        this.tag = "";
        this.commandId = 2305;
        this.responseCode = 91;
    }

    @Override
    public final BasePacket buildRequest()
    {
        final BasePacket packet = new BasePacket((byte) 90, this.commandId);
        byte[] reservedBytes = ByteUtils.shortToBytes(this.reserved);
        packet.setPayload(new byte[]{reservedBytes[0], reservedBytes[1]});
        return packet;
    }

    @Override
    public final void handleResponse(int commandId, byte[] payload, byte status, int synchIdentifier)
    {
        Log2.debug(this.tag, "rx packet: " + ByteUtils.toHexString(payload));

        if (commandId != 2305) return;

        // byte 9 is read below
        if (payload.length < 10) return;

        byte success = payload[8];
        if (success != 0x00) return;

        short module = ByteUtils.bytesToShort(payload[7], payload[6]);
        Log2.debug(this.tag, "module id = " + module);
        if (module != 0) return;

        this.queue.moduleId = payload[9];
        this.done = true;
    }
}
