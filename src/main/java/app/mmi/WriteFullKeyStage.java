package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import calvivan.Race2561DataPacket;

public class WriteFullKeyStage extends MmiStage {
    public int keyIndex;
    public byte[] keyData;

    public WriteFullKeyStage(MmiManager manager, int keyIndex, byte[] keyData, int aux) {
        super(manager);
        setKeyData(keyIndex, keyData);
        this.maxRetry = aux;
    }

    @Override
    public final void sendRequest() {
        enqueue(new Race2561DataPacket(keyIndex, keyData));
        manager.setRspTimeoutMs(5000);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "RACE_NVKEY_WRITEFULLKEY resp status: " + status);

        BasePacket requestPacket = pending.get(stageName);
        requestPacket.setStatus((status == 0x00) ? MmiStatus.Success : MmiStatus.NotSend);

        this.manager.setRspTimeoutMs(MmiManager.defaultTimeoutMs);
    }

    public final void setKeyData(int keyIndex, byte[] keyData) {
        cmdId = 0x0A01;
        respId = 0x05b;

        this.keyIndex = keyIndex;
        this.keyData = keyData;
        needsReply = true;
    }

    public final void enqueue(BasePacket commandPacket) {
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }
}
