/*
 * Asks the device for its available destinations with an empty request, then splits the reply into
 * two-byte major/minor entries starting at offset 6. The first entry whose major is 0x05 goes to
 * the manager as the peer. sendRequest queues the packet and records it in pending under
 * stageName; onResponse parses the reply and sets result to 0 whether or not a match is found.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import protocol.packet.PacketHeader;
import protocol.packet.RequestPacket;

import java.util.ArrayList;
import java.util.List;

public class GetAvailableDestination extends MmiStage {
    public GetAvailableDestination(final MmiManager mmManager) {
        super(mmManager);
        stageName = "GetAvaDst";
        cmdId = 3328;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        // 建立基本封包，無 payload
        RequestPacket packet = new RequestPacket();
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int opCodeFromRx, byte[] payload, byte status, int msgIdFromRx) {
        // 解析回應中的裝置清單，每兩個位元組組成一個 PacketHeader
        List<PacketHeader> headers = new ArrayList<>();
        // Stopping at length - 1 keeps i + 1 inside the array: with 11 bytes the pairs start at 6
        // and 8, and the lone byte 10 is dropped.
        for (int i = 6; i < payload.length - 1; i += 2) {
            PacketHeader ph = new PacketHeader();
            ph.major = payload[i];
            ph.minor = payload[i + 1];
            headers.add(ph);
        }

        // 找到第一個 major == 0x05 的裝置作為 Partner
        PacketHeader partner = null;
        for (PacketHeader ph : headers) {
            if (ph.major == 0x05) {
                partner = ph;
                break;
            }
        }

        // 如果沒有找到，記錄 log
        if (partner == null) {
            logger.d(stageName, "partner not existing");
        }

        // 交給 manager（找不到時為 null）
        manager.setPeer(partner);
        // The reply has no status byte: the list itself is the answer.
        result = 0;
    }
}
