/*
 * Builds one stop request that sends the same flag for every target. The request is queued, kept
 * in a field for getPacket and stored under the stage name.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;

import model.FotaStage;
import fota.BaseFotaManager;
import app.packet.BasePacket;
import stage.FileStats;

/**
 * @category Stop command
 */
public class StopCommand extends FileStats {
    public byte[] targets;
    public byte flag;
    public BasePacket packet;

    public StopCommand(BaseFotaManager phoenixMmiManager, byte[] targets, byte flag) {
        super(phoenixMmiManager);
        this.stageName = "06_Stop";
        this.commandId = 0x1C03;
        this.respType = 0x5D;
        this.targets = targets;
        this.flag = flag;
        this.operation = FotaStage.Cancel;
    }

    @Override
    public final void genPackets() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The layout is the constant 7, a target count, then a target and flag pair for each
        // target; targets a and b with flag f give 7, 2, a, f, b, f.
        byteArrayOutputStream.write(7);
        byteArrayOutputStream.write(targets.length);

        for (int i = 0; i < targets.length; i++) {
            byteArrayOutputStream.write(targets[i]);
            byteArrayOutputStream.write(flag);
        }

        byte[] dataPart = byteArrayOutputStream.toByteArray();
        packet = new BasePacket((byte) 0x5A, 0x1C03);
        packet.setPayload(dataPart);
        addPacket(packet);
    }

    /**
     * Returns null until genPackets has run.
     */
    public final BasePacket getPacket() {
        return packet;
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }

}
