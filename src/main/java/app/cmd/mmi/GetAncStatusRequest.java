package app.cmd.mmi;

import app.listener2.MmiManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class GetAncStatusRequest extends MmiCommand {

    public final short moduleId = 5;

    public GetAncStatusRequest(MmiManager manager) {
        super(manager);
        this.commandId = 2305;
        this.respOpCode = 91;
    }

    @Override
    public final void createPacket() {
        // Asks for module 5. The reply must carry the same id at bytes 6 and 7 to count.
        byte[] paramBytes = ByteUtils.shortToBytes(moduleId);
        BasePacket packet = new BasePacket((byte) 0x5A, commandId, paramBytes);
        commandQueue.offer(packet);
        commandMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        Log2.d(tag, "MmiStageGetAncStatus resp packet: " + ByteUtils.bytesToHex(cmdPacket));
        BasePacket packet = commandMap.get(tag);
        if (type != commandId) {
            return;
        }
        // A non-zero byte 8 fails the request before the module id is compared.
        if (cmdPacket[8] != 0x00) {
            packet.setStatus(MmiStatus.NotSend);
            return;
        }
        short id = ByteUtils.bytesToShort(cmdPacket[7], cmdPacket[6]);
        Log2.d(tag, "module id = " + id);
        // A different module id is ignored and the packet status is left unchanged.
        if (id != moduleId) {
            return;
        }
        done = true;
        resultCode = 0;
        packet.setStatus(MmiStatus.Success);
        byte ancMode = cmdPacket[9];
        // Replies shorter than 12 bytes report a transparency of 100. Byte 9 is read either way,
        // so the reply needs at least 10 bytes.
        if (cmdPacket.length >= 12) {
            short adaptiveTransparency = ByteUtils.bytesToShort(cmdPacket[11], cmdPacket[10]);
            listenerManager.notifyValueReceived(ancMode, adaptiveTransparency);
        } else {
            listenerManager.notifyValueReceived(ancMode, (short) 100);
        }
    }
}
