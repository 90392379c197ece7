/*
 * Queries the partner list with a bare request packet and scans the reply for a partner entry
 * whose major byte is 0x05. The stage ends with done set and result 0 whether or not such an entry
 * is found, and only a log line records a miss.
 */
package app.mmi;

import app.listener.MmiManager;
import protocol.packet.PacketHeader;
import protocol.packet.RequestPacket;

import java.util.ArrayList;
import java.util.List;

public class CheckPartnerStage extends MmiStage {
    public CheckPartnerStage(MmiManager manager) {
        super(manager);
        configure();
    }

    @Override
    public final void sendRequest() {
        RequestPacket requestPacket = new RequestPacket();
        queue.offer(requestPacket);
        pending.put(stageName, requestPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        List<PacketHeader> partners = new ArrayList<>();
        // Reads two-byte major/minor pairs starting at offset 6; a 10-byte payload yields pairs at
        // 6–7 and 8–9, and an odd trailing byte is ignored.
        for (int i = 6; i < responsePayload.length-1; i+=2) {
            PacketHeader header = new PacketHeader();
            header.major = responsePayload[i];
            header.minor = responsePayload[i+1];
            partners.add(header);
        }

        PacketHeader headerRequired = null;
        for (PacketHeader h : partners) {
            if(h.major == 0x05) {
                headerRequired = h;
                break;
            }
        }
        if (headerRequired == null) {
            logger.d(stageName, "partner not existing");
        }
        done = true;
        result = 0;
    }

    public final void configure() {
        cmdId = 0x0D00;
        respId = 0x5B;
    }
}
