/*
 * Sends an empty request under command 3328 and parses the reply into major/minor byte pairs. The
 * first pair whose major is 5 is stored as the partner header in the shared PeqData instance, or
 * null when no pair matches. The step completes on any response, whatever its status.
 */
package app.eq.stage;

import util.ByteUtils;
import util.Log2;
import app.packet.BasePacket;
import java.util.ArrayList;
import java.util.List;
import lorvevel.peq.PeqManager;
import lorvevel.peq.model.PeqData;
import protocol.packet.PacketHeader;
import protocol.packet.RequestPacket;

public class PeqStageGetAvaDst extends Command {
    public PeqStageGetAvaDst(PeqManager manager) {
        super(manager);
        this.tag = "PeqStageGetAvaDst";
        this.commandId = 3328;
        this.responseCode = 91;
    }

    @Override
    public final BasePacket buildRequest() {
        return new RequestPacket();
    }

    @Override
    public final void handleResponse(int commandId, byte[] payload, byte status, int synchIdentifier) {
        Log2.debug(this.tag, "rx packet: " + ByteUtils.toHexString(payload));
        // entries are byte pairs following a 6-byte header
        List<PacketHeader> headerList = new ArrayList<>();
        // The bound of length - 1 drops an odd trailing byte; for example, an 11-byte payload
        // yields pairs at offsets 6–7 and 8–9, and byte 10 is ignored.
        for (int i = 6; i < payload.length - 1; i += 2) {
            byte major = payload[i];
            byte minor = payload[i + 1];
            PacketHeader header = new PacketHeader();
            header.major = major;
            header.minor = minor;
            headerList.add(header);
        }

        PacketHeader partnerHeader = null;
        // Only the first entry with major 5 is used; later matches are ignored.
        for (PacketHeader header : headerList) {
            if (header.major == 5) {
                partnerHeader = header;
                break;
            }
        }

        if (partnerHeader == null) {
            PeqData.getInstance().setPartnerHeader(null);
            Log2.debug(this.tag, "partner not existing");
        }
        // This runs on both paths, so a reply with no partner clears any header stored earlier.
        PeqData.getInstance().setPartnerHeader(partnerHeader);
        this.done = true;
    }
}
