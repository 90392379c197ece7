package app.fota.relay;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;
import app.role.Role;
import util.ByteUtils;
import fota.BaseFotaManager;
import model.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class EraseFlashPartitionRelay extends FileStats {

    public int roleId;
    public int totalCount;
    public int doneCount;

    public EraseFlashPartitionRelay(BaseFotaManager sender) {
        super(sender);
        this.roleId = Role.PARTNER.getId();
        this.totalCount = 0;
        this.doneCount = 0;

        tag = "21_EraseFlashPartitionRelay";
        vendorId = 0xd01;
        commandGroup = 0x5d;
        commandId = 0x404;
        responseGroup = 0x5d;
        hasResponse = true;
        command = FotaStage.TwsErasePartition;
    }

    public final void enqueue(BasePacket packet, String addr) {
        BasePacket pkt = wrapPacket(packet);
        pkt.setAddressKey(addr);
        queue.offer(pkt);
        sentPackets.put(addr, pkt);
    }

    @Override
    public final void buildPackets() {
        setEraseCount(roleId, 0);
        refreshEntries();
        for (FileStats.Entry e : getEntries()) {
            boolean selected = e.selected;
            boolean done = e.done;
            if (selected && !done) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(partitions.length);
                try {
                    for (int i = 0; i < partitions.length; i++) {
                        baos.write(partitions[i].attribute);
                        baos.write(partitions[i].partitionKind);
                        baos.write(e.id);
                        baos.write(ByteUtils.intToBytes(e.length));
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }

                byte[] payload = baos.toByteArray();
                BasePacket packet = new BasePacket((byte) 0x5a, 0x404);
                packet.setPayload(payload);

                enqueue(packet, ByteUtils.bytesToHex(e.id));
                setEraseCount(roleId, getEraseCount(roleId) + 1);
            }
        }
        refreshEntries();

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
    public final MmiStatus onResponse(int id, byte[] rawData, byte status, int type) {
        logger.d(tag, "resp status: " + status);

        byte[] ra = Arrays.copyOfRange(rawData, 10, 10+4);
        String addr = ByteUtils.bytesToHex(ra);

        BasePacket packet = sentPackets.get(addr);
        if (packet != null) {
            MmiStatus newStatus;

            if (status == 0 || status == (byte) 0xD0 || status == (byte) 0xD1) {
                newStatus = MmiStatus.Success;
                doneCount++;
            } else {
                newStatus = MmiStatus.Error;
            }
            packet.setStatus(newStatus);
            return packet.getStatus();
        }

        return MmiStatus.Sent;
    }
}
