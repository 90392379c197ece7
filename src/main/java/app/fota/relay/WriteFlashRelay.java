package app.fota.relay;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;
import app.role.Role;
import util.ByteUtils;
import util.Checksum;
import util.Crc;
import fota.BaseFotaManager;
import model.FotaStage;
import app.packet3.AncPacketPart;
import frames.MultiFramePacket;

import java.util.Arrays;
import java.util.Locale;
import java.util.Stack;

public class WriteFlashRelay extends FileStats {

    public int roleId;
    public int totalCount;
    public int doneCount;
    public byte mode;

    public WriteFlashRelay(BaseFotaManager sender) {
        super(sender);

        this.roleId = Role.AGENT.getId();
        this.totalCount = 0;
        this.doneCount = 0;
        this.mode = 1;

        tag = "22_WriteFlashRelay";
        vendorId = 0xd01;
        commandGroup = 0x5d;
        commandId = 0x402;
        responseGroup = 0x5b;
        hasResponse = true;
        roleId = Role.PARTNER.getId();
        command = FotaStage.TwsWriteFlash;
    }

    public final void enqueue(BasePacket packet, String addr) {
        BasePacket pkt = wrapPacket(packet);
        pkt.setAddressKey(addr);
        queue.offer(pkt);
        sentPackets.put(addr, pkt);

        int nextCount = getWriteCount(roleId) + 1;
        setWriteCount(roleId, nextCount);
    }

    @Override
    public final void buildPackets() {
        setWriteCount(roleId, 0);

        for (FileStats.Entry e : getEntries()) {
            if (!e.selected) continue;

            Stack<AncPacketPart> rawDataStack = new Stack<AncPacketPart>();

            int flashPtr = ByteUtils.bytesToInt(e.id);

            int total = flashPtr + e.length;
            int idx = 0;
            for (int i = flashPtr; i < total; i = i+256) {
                int writeSizePerFrame = (i+256) > total ? total - i : 256;
                byte[] crcData = new byte[5+256];
                Arrays.fill(crcData, (byte) 0x00);

                // Tail-fill data with FF's
                byte[] tailFilledData = new byte[256];
                Arrays.fill(tailFilledData, (byte) 0xFF);

                System.arraycopy(e.data, idx, tailFilledData, 0, writeSizePerFrame);

                boolean isErasedBlock =
                        Checksum.isErased(tailFilledData);

                idx += 256;

                byte[] addrArr = ByteUtils.intToBytes(i);
                if (!isErasedBlock) { // Skip erased blocks
                    // Calculate CRC-8
                    Crc crc = new Crc((byte) 0);
                    crc.update(tailFilledData);
                    byte crc8 = (byte) crc.getValue();
                    crcData[0] = crc8;
                    System.arraycopy(addrArr, 0, crcData, 1, 4);
                    System.arraycopy(tailFilledData, 0, crcData, 5, 256);
                    rawDataStack.push(new AncPacketPart(crc8, addrArr, tailFilledData));
                }
            }

            while (!rawDataStack.empty()) {
                // Send frames one by one.
                AncPacketPart frameData = rawDataStack.pop();

                // One frame per packet.
                byte attr = partitions[0].partitionKind;
                AncPacketPart[] tmp = new AncPacketPart[]{frameData};
                MultiFramePacket packet = new MultiFramePacket(attr, (byte) 1, tmp);
                String recordId = ByteUtils.bytesToHex(tmp[0].head);
                enqueue(packet, recordId);
            }
        }
        totalCount = queue.size();
        doneCount = 0;
    }

    @Override
    public final boolean isCompleted() {
        for (BasePacket packet : sentPackets.values()) {
            MmiStatus status = packet.getStatus();
            if (status != MmiStatus.Success) {
                logger.d(tag, "addr is not resp yet: "
                                + ByteUtils.bytesToHex(packet.getAddress())
                );
                return false;
            }
        }
        finish();
        return true;
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] payload, byte status, int type) {
        logger.d(tag, "resp status: " + status);

        if (payload == null || payload.length < 9) {
            return MmiStatus.Sent;
        }

        byte attr = payload[7];
        byte num = payload[8];
        int count = Math.min(num & 0xFF, (payload.length - 9) / 4);
        int detailsSize = count * 4;
        byte[] details = new byte[detailsSize];
        System.arraycopy(payload, 9, details, 0, detailsSize);
        for (int i = 0; i < count; i++) {
            byte[] addr = new byte[4];
            System.arraycopy(details, i * 4, addr, 0, 4);

            String recordId = ByteUtils.bytesToHex(addr);
            BasePacket packet = sentPackets.get(recordId);
            if (packet != null) {
                if (status == 0 || status == (byte) 0xD0 || status == (byte) 0xD1) {
                    logger.d(tag, "setPacketStatusEnum(success)");
                    packet.setStatus(MmiStatus.Success);
                    doneCount++;

                    logger.d(tag, String.format(Locale.US, "Programming: %d / %d", doneCount, totalCount));
                    logger.d(tag, String.format(Locale.US, "Current queue size: %d", queue.size()));
                } else { // cmd error
                    logger.d(tag, "cmd status = " + ByteUtils.byteToHex(status));
                    packet.setStatus(MmiStatus.Error);
                }

                return packet.getStatus();
            }
        }

        return MmiStatus.Sent;
    }
}
