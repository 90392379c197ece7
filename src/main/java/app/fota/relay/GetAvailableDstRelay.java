/*
 * Queues a plain RequestPacket under group 3328 with a 3000 ms timeout. It then scans the reply
 * for a two-byte header whose major value is 5 and applies that header to the device. When no such
 * header exists, the stage fails with PARTNER_NOT_FOUND and result -1.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import model.FotaError;
import stage.FileStats;
import protocol.packet.PacketHeader;
import protocol.packet.RequestPacket;
import app.packet.BasePacket;
import app.packet.MmiStatus;

import java.util.ArrayList;
import java.util.List;

public class GetAvailableDstRelay
        extends FileStats {

    public GetAvailableDstRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "00_GetAvaDst";

        group = 3328;
        timeoutMs = 3000;
    }

    @Override
    public final void execute() {
        RequestPacket packet = new RequestPacket();
        queue.offer(packet);
        pending.put(tag, packet);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        List<PacketHeader> list = new ArrayList<PacketHeader>();
        // Pairs start at index 6, and the bound value.length - 1 keeps both bytes in range. For
        // example, an 11-byte reply reads pairs at 6-7 and 8-9 and ignores byte 10.
        for (int p = 6; p < value.length - 1; p += 2) {
            PacketHeader header = new PacketHeader();
            header.major = value[p];
            header.minor = value[p+1];
            list.add(header);
        }

        PacketHeader partner = null;
        // The first match wins, and later headers with major 5 are ignored.
        for (PacketHeader header: list) {
            if (header.major == 5) {
                partner = header;
                break;
            }
        }

        BasePacket result = pending.get(tag);

        if (partner == null) {
            error =  FotaError.PARTNER_NOT_FOUND;
            this.result = -1;
            result.setStatus(MmiStatus.Error);
        } else {
            device.applyHeader(partner);
            result.setStatus(MmiStatus.Success);
            this.result = 0;
        }
        return result.toResult();
    }
}
