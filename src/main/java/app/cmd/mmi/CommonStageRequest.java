package app.cmd.mmi;

import app.listener2.MmiManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 *
 * 通用请求命令，透传命令第6字节之后的负载
 *
 */
public class CommonStageRequest extends MmiCommand {

    public byte[] payload;
    public byte cmdGroup;

    public CommonStageRequest(MmiManager manager, byte[] command, byte respOpCode) {
        super(manager);
        // The command id comes from bytes 4 and 5, with byte 5 passed first. The group comes from
        // byte 1. command needs at least 6 bytes.
        commandId = ByteUtils.bytesToInt(command[5], command[4]);
        this.cmdGroup = command[1];
        this.respOpCode = respOpCode;

        // Everything after byte 5 is forwarded. A 6-byte command gives an empty payload.
        payload = new byte[command.length - 6];
        System.arraycopy(command, 6, this.payload, 0, payload.length - 0);
    }

    @Override
    public final void createPacket() {
        BasePacket packet = new BasePacket(cmdGroup, commandId, payload);
        commandQueue.offer(packet);
        commandMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        Log2.d(tag, "MmiStageCommon resp: " + ByteUtils.bytesToHex(payload));
        // Any reply with a matching id counts as success. The status is not checked.
        if (commandId != type) {
            return;
        }

        BasePacket packet = commandMap.get(tag);
        packet.setStatus(MmiStatus.Success);
        done = true;
        resultCode = 0;
        listenerManager.notifyBytes(payload);
    }
}
