/*
 * Sends command 11398 with a 10-byte payload: three fixed bytes, the link mode and a device
 * address. It also overrides isExpectedResp, so only replies with the expected ids and a fixed
 * three-byte signature are handed to onResponse. On status 0 it reports a left/right pair derived
 * from linkMode, together with the address and extraData.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetDeviceLinkRequest extends MmiStage {

    public int linkMode;
    public byte[] address;
    public final short linkVersion = 0x0002;
    public final byte linkType = 0x01;
    /**
     * extraData stays null unless a caller assigns it, and it is passed unchanged to
     * notifyLinkDeviceStatus.
     */
    public byte[] extraData = null;

    public SetDeviceLinkRequest(MmiManager manager, int linkMode, byte[] address) {
        super(manager);
        this.stageName = "MmiStageSetDeviceLink";
        this.cmdId = 11398;
        this.respId = 91;
        this.linkMode = linkMode;
        this.address = address;
    }

    @Override
    public final void sendRequest() {
        // Bytes 0 to 2 are 01 02 00, byte 3 is linkMode, and the address starts at byte 4. An
        // address of up to six bytes fits, and a shorter one leaves zeros at the end. A longer one
        // throws ArrayIndexOutOfBoundsException.
        byte[] payloadBytes = new byte[10];
        int index = 0;
        payloadBytes[index++] = 0x01;
        payloadBytes[index++] = 0x02;
        payloadBytes[index++] = 0x00;
        // Only the low byte of linkMode is sent; for example, 257 goes out as 0x01.
        payloadBytes[index++] = (byte) linkMode;
        for (int i = 0; i < address.length; i++) {
            payloadBytes[index++] = address[i];
        }

        BasePacket packet = new BasePacket((byte) 0x5A, cmdId, payloadBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        logger.d(stageName, "resp packet: " + ByteUtils.bytesToHex(cmdPacket));
        BasePacket packet = pending.get(stageName);
        if (status == 0x00) {
            // linkMode 1 yields left 0 and right 1, and every other mode yields 2 and 3. The
            // comparison uses the full int, so 257 still takes the 2 and 3 branch.
            int left = linkMode == 1 ? 0 : 2;
            int right = linkMode == 1 ? 1 : 3;
            packet.setStatus(MmiStatus.Success);
            done = true;
            listenerManager.notifyLinkDeviceStatus((byte) left, (byte) right, address, extraData);
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }

    /**
     * Both respId and cmdId must match, the reply must hold at least 10 bytes, and bytes 7, 8 and
     * 9 must be exactly 01 02 00.
     */
    @Override
    public final boolean isExpectedResp(int type, int payloadByte, byte[] payload) {
        if (payloadByte != respId || type != cmdId) {
            return false;
        }
        // bytes up to index 9 are read below
        if (payload.length < 10) {
            return false;
        }
        // Byte 7 is checked first, so a mismatch here returns false before bytes 8 and 9 are read.
        if (payload[7] != 0x01) {
            return false;
        }
        if (payload[8] == 0x02 && payload[9] == 0x00) {
            return true;
        }
        return false;
    }
}
