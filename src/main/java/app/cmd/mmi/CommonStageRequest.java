/*
 * Turns a raw command array into a stage that re-sends its group, id and tail under the same
 * framing. A reply whose type equals the command id marks the stage done and is forwarded to
 * notifyCustomResp.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 *
 * 通用请求命令，透传命令第6字节之后的负载
 *
 */
public class CommonStageRequest extends MmiStage {

    public byte[] payload;
    public byte cmdGroup;

    public CommonStageRequest(MmiManager manager, byte[] command, byte respId) {
        super(manager);
        // The id is built from bytes 4 and 5, passed as (command[5], command[4]), and the group
        // byte comes from index 1.
        cmdId = ByteUtils.bytesToInt(command[5], command[4]);
        this.cmdGroup = command[1];
        this.respId = respId;

        // The command must be at least six bytes long, or this size is negative and the array
        // cannot be created. Exactly six bytes gives an empty payload.
        payload = new byte[command.length - 6];
        System.arraycopy(command, 6, this.payload, 0, payload.length - 0);
    }

    @Override
    public final void sendRequest() {
        BasePacket packet = new BasePacket(cmdGroup, cmdId, payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        logger.d(stageName, "MmiStageCommon resp: " + ByteUtils.bytesToHex(payload));
        // Only a reply whose type equals cmdId completes the stage; every other reply is logged
        // and dropped.
        if (cmdId != type) {
            return;
        }

        BasePacket packet = pending.get(stageName);
        packet.setStatus(MmiStatus.Success);
        done = true;
        result = 0;
        // Here payload is the parameter, which shadows the field, so the listener gets the reply
        // bytes rather than the request payload.
        listenerManager.notifyCustomResp(payload);
    }
}
