/*
 * Sends the given payload as a length-prefixed request and, on a successful response, hands the
 * partition state found in the response entries to the manager. Status 0, -48 and -47 count as
 * success; any other status marks the packet Error without parsing the frame. parseResponse looks
 * the packet up by stage name, so genPackets has to run first.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.fota.relay.PacketStatusEntry;
import stage.FileStats;

/**
 * @category Query state
 */
public class QueryStateCommand extends FileStats {

    public byte[] payload;

    public QueryStateCommand(BaseFotaManager phoenixMmiManager, byte[] payload) {
        super(phoenixMmiManager);
        this.stageName = "00_QueryState";
        this.commandId = 0x1C04;
        this.respType = 0x5D;
        this.payload = payload;
    }

    @Override
    public final void genPackets() {
        BasePacket packet;
        try {
            packet = buildPacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        addPacket(packet);
    }

    /**
     * Writes a count byte and the payload; a write failure propagates to genPackets, which prints
     * it and queues nothing.
     */
    public final BasePacket buildPacket() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(payload.length);
        byteArrayOutputStream.write(payload);
        byte[] dataPart = byteArrayOutputStream.toByteArray();
        // Created with a null payload, which setPayload then replaces.
        BasePacket packet = new BasePacket((byte) 0x5A, 0x1C04, null);
        packet.setPayload(dataPart);
        return packet;
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);

        MmiStatus mmiStatus = null;
        BasePacket packet = packetMap.get(stageName);
        if (status == 0 || status == -48 || status == -47) {
            PacketStatusEntry[] entries = PacketStatusEntry.parseStatusEntries(frame);

            applyStatus(entries);

            logger.d(stageName, "setPacketStatusEnum Success");
            mmiStatus = MmiStatus.Success;
        } else {
            logger.d(stageName, "setPacketStatusEnum Error");
            mmiStatus = MmiStatus.Error;
        }

        packet.setStatus(mmiStatus);

        return packet.getStatus();
    }

    /**
     * Passes the value of each entry whose status byte is -1 to setPartitionState, in entry order,
     * so with several matches the manager sees the last one last; other entries are ignored.
     */
    public final void applyStatus(PacketStatusEntry[] entries) {
        for (PacketStatusEntry entry : entries) {
            if (entry.status == -1) {
                manager.setPartitionState(entry.value);
            }
        }
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }

}
