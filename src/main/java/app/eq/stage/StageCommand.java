/*
 * Sends a request whose payload is the first two device-info bytes followed by a caller-chosen
 * extra byte. The command is marked done when a 0x900 reply reports success. Both methods are
 * final, so callers vary only the extra byte.
 */
package app.eq.stage;

import app.packet.BasePacket;
import util.Log2;
import lorvevel.peq.PeqManager;
import util.ByteUtils;

public class StageCommand extends Command {
    public byte extraCmd = 0;
    public PeqManager ctx = null;

    public StageCommand(PeqManager ctx, byte cmd) {
        super(ctx);
        this.ctx = ctx;
        extraCmd = cmd;
        commandId = 0x900;
        responseCode = 0x5B;
    }

    @Override
    public final BasePacket buildRequest() {
        BasePacket packet = new BasePacket((byte)90, commandId);
        byte[] payload = ByteUtils.getDeviceInfo((short)0);
        // Only the first two bytes of getDeviceInfo are kept, plus extraCmd, giving three bytes;
        // the info array therefore needs at least two bytes.
        payload = new byte[]{payload[0], payload[1], extraCmd};
        packet.setPayload(payload);
        Log2.debug(tag,  "cmd: " + ByteUtils.toHex(payload));
        return packet;
    }

    @Override
    public final void handleResponse(int cmd, byte[] data, byte status, int src) {
        Log2.debug(tag, "rx packet: " + ByteUtils.toHex(data));
        switch (cmd) {
            case 0x900:
                // A non-zero status byte leaves done false without setting failed.
                if (data[8] == 0) { // success
                    done = true;
                } else {
                    Log2.debug(tag, "status is not success");
                }
                break;
            default:
                break;
        }
    }
}
