/*
 * Turns share mode on or off with a two-byte request under command 4353: 0xB6 or 0xB5 followed by
 * 0x00. onResponse ignores replies with another opcode and takes the result from byte 6 instead of
 * the status argument. It reports that byte to the listener and marks the pending packet; done and
 * result are not changed.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.ByteUtils;

import java.io.ByteArrayOutputStream;

public class SetShareMode extends MmiStage {
    public boolean shareEnabled;

    public SetShareMode(final MmiManager mmManager, boolean shareEnabled) {
        super(mmManager);
        stageName = "MmiStageSetShareMode";
        this.shareEnabled = shareEnabled;
        cmdId = 4353;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        // 指令內容：0xB6（啟用）或 0xB5（停用）、0x00
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // write(int) stores the low eight bits, so 0xB6 lands as the single byte 0xB6.
        baos.write(shareEnabled ? 0xB6 : 0xB5);
        baos.write(0x00);
        final byte[] payload = baos.toByteArray();

        BasePacket commandPacket = new BasePacket((byte) 90, cmdId, payload);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp packet: " + ByteUtils.toHexString(data));
        // 確認操作碼正確
        if (cmdId != this.cmdId) return;

        BasePacket commandPacket = pending.get(stageName);
        // 從封包位置 6 取得執行結果狀態
        byte mmiEvent = data[6];

        // Both branches forward the result. Only zero marks the packet Success; a non-zero result
        // marks it Error.
        if (mmiEvent == 0x00) {
            listenerManager.notifyShareModeSet(mmiEvent);
            commandPacket.setStatus(MmiStatus.Success);
        } else {
            listenerManager.notifyShareModeSet(mmiEvent);
            commandPacket.setStatus(MmiStatus.Error);
        }
    }
}
