/*
 * Queries state under packet id 7172 with a length-prefixed payload. On a success status it parses
 * the reply into status entries and hands the value of each entry whose status is -1 to the
 * device. Statuses 0, -48 and -47 count as success. Any other status marks the pending packet as
 * an error without parsing.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QueryStateRelay extends FileStats {

    public byte[] payload;

    public QueryStateRelay(BaseFotaManager mgr, byte[] payload) {
        super(mgr);
        tag = "00_QueryStateRelay";

        group = 3329;
        cmd = 93;
        packetId = 7172;
        respCmd = 93;
        expectsResponse = true;
        this.payload = payload;
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] data, byte status, int type) {
        log.d(tag, "resp status: " + status);
        BasePacket result = pending.get(tag);
        switch (status) {
            case 0:
            case -48:
            case -47:
                // A reply too short for any entry yields an empty array, so nothing is applied and
                // the stage still succeeds.
                PacketStatusEntry[] entries = PacketStatusEntry.parseStatusEntries(data);
                applyPacketStatus(entries);
                log.d(tag, "setPacketStatusEnum Success");
                result.setStatus(MmiStatus.Success);
                break;

            default:
                log.d(tag, "setPacketStatusEnum Error");
                result.setStatus(MmiStatus.Error);
                break;
        }
        return result.toResult();
    }

    public final void applyPacketStatus(PacketStatusEntry[] entries) {
        for (PacketStatusEntry packet: entries) {
            // Entries are visited in order, so with several -1 entries setStatusValue is called
            // once for each and the last call comes last.
            if (packet.status == -1) {
                device.setStatusValue(packet.value);
            }
        }
    }

    @Override
    public final void execute() {
        BasePacket packet = null;
        try {
            packet = buildQueryPacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        sendPacket(packet);
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }

    public final BasePacket buildQueryPacket() throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // payload must be non-null; for example, {0x01, 0x02} becomes 02 01 02.
        packet.write(payload.length);
        packet.write(payload);
        byte[] p = packet.toByteArray();
        BasePacket commandPacket = new BasePacket((byte) 90, 7172, null);
        commandPacket.setPayload(p);
        return commandPacket;
    }
}
