package app.fota.relay;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;
import app.role.Role;
import util.ByteUtils;
import fota.BaseFotaManager;
import model.FotaStage;
import model.FotaError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

public class GetEraseStatusRelay extends FileStats {

    public int roleId;
    public int totalCount;
    public int responseCount;
    public int erasedCount;

    public InputStream inputStream;

    public GetEraseStatusRelay(BaseFotaManager manager, InputStream source) {
        super(manager);
        this.roleId = Role.PARTNER.getId();
        this.totalCount = 0;
        this.responseCount = 0;
        this.erasedCount = 0;

        tag = "23_GetEraseStatusRelay";
        vendorId = 0xd01;
        commandGroup = 0x5d;
        commandId = 0x433;
        responseGroup = 0x5d;
        hasResponse = true;
        inputStream = source;
        roleId = Role.PARTNER.getId();
        command = FotaStage.TwsGetEraseStatus;
    }

    public final void enqueue(BasePacket packet) {
        BasePacket pkt = wrapPacket(packet);
        queue.offer(pkt);
        sentPackets.put(tag, pkt);
        manager.activeRole = Role.PARTNER;
    }

    @Override
    public final void buildPackets() {
        int start = ByteUtils.bytesToInt(partitions[0].startAddress);
        InputStream stream = inputStream;

        LinkedList<FileStats.Entry> blocks = new LinkedList<FileStats.Entry>();
        byte[] data = new byte[4096];
        Arrays.fill(data, (byte) 0xFF);

        // Split the stream into 4 KB entries, then request the erase status of the whole partition
        try {
            int offset = 0;

            while (true) {
                int sz = stream.read(data);
                if (sz == -1) {
                    setEntries(blocks);

                    byte[] partitionSize = ByteUtils.intToBytes(offset);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(partitions.length);
                    for (int k = 0; k < partitions.length; k++) {
                        baos.write(partitions[k].attribute);
                        baos.write(partitions[k].partitionKind);
                        baos.write(partitions[k].startAddress);
                        baos.write(partitionSize);
                    }

                    byte[] payload = baos.toByteArray();
                    BasePacket packet = new BasePacket((byte) 0x5a, 0x433);
                    packet.setPayload(payload);

                    enqueue(packet);
                    inputStream.close();
                    break;
                }

                offset += 4096;
                byte[] startAddr = ByteUtils.intToBytes(start);
                ByteUtils.bytesToHex(startAddr);
                FileStats.Entry entry = new FileStats.Entry(
                        startAddr,
                        data,
                        sz);
                blocks.add(entry);

                start += 4096;
            }
        } catch (Exception e) {
            listener.onErrorMessage(command, FotaError.EXCEPTION, e.getMessage());
            return;
        }

        totalCount = queue.size();
        responseCount = 0;

        setBlockCount(roleId, getEntries().size());
        setTotalWritePackets(roleId, getBlockCount(roleId) * 16);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] rawData, byte status, int type) {
        if (type != 0x5d) {
            return MmiStatus.Sent;
        }

        logger.d(tag, "resp status: " + status);

        responseCount++;

        if (rawData == null || rawData.length < 20) {
            logger.d(tag, "cmd error");
            BasePacket errPacket = sentPackets.get(tag);
            if (errPacket != null) {
                errPacket.setStatus(MmiStatus.Error);
                return errPacket.getStatus();
            }
            return MmiStatus.Sent;
        }

        byte bitmapAttr = rawData[7];
        byte partitionType = rawData[8];
        byte partitionFlag = rawData[9];

        // partition_addr (4 bytes), partition_length (4 bytes), erase status size (2 bytes), erase status (n bytes)
        byte[] arrayPartitionAddr = new byte[4];
        System.arraycopy(rawData, 10, arrayPartitionAddr, 0, 4);
        logger.d(tag, "partitionAddress: " + ByteUtils.bytesToHex(arrayPartitionAddr));

        byte[] arrayPartitionLength = new byte[4];
        System.arraycopy(rawData, 14, arrayPartitionLength, 0, 4);
        logger.d(tag, "partitionLength: " + ByteUtils.bytesToHex(arrayPartitionLength));

        int totalBitNum = ByteUtils.bytesToInt(arrayPartitionLength) / 4096;
        logger.d(tag, "totalBitNum: " + totalBitNum);

        byte[] eraseStatusSize = new byte[2];
        System.arraycopy(rawData, 18, eraseStatusSize, 0, 2);
        logger.d(tag, "eraseStatusSize: " + ByteUtils.bytesToHex(eraseStatusSize));

        int eraseStatusByteLen = ByteUtils.toUnsignedShort(eraseStatusSize[1], eraseStatusSize[0]);
        eraseStatusByteLen = Math.max(0, Math.min(eraseStatusByteLen, rawData.length - 20));
        logger.d(tag, "eraseStatusByteLen: " + eraseStatusByteLen);
        totalBitNum = Math.min(totalBitNum, eraseStatusByteLen * 8);

        byte[] eraseStatus = new byte[eraseStatusByteLen];
        System.arraycopy(rawData, 20, eraseStatus, 0, eraseStatusByteLen);
        logger.d(tag, "eraseStatus: " + ByteUtils.bytesToHex(eraseStatus));

        // One bit per 4 KB block, most significant bit first
        erasedCount = 0;
        for (int i = 0; i < totalBitNum; i++) {
            int byteIdx = i / 8;
            int bitIdx = i % 8;

            int bitMask = 0x80 >> bitIdx;
            boolean erased = (eraseStatus[byteIdx] & bitMask) == bitMask;

            setErased(i, erased);

            if (erased) {
                ++erasedCount;
            }
        }

        for (int i = 0; i < eraseStatusByteLen; i++) {
            int bit = eraseStatus[i] & 0xFF;    // byte to int
            String str = Integer.toBinaryString(bit).replace(' ', '0');
            logger.d(tag, "eraseStatus: " + str);
        }

        if (erasedCount == getEntries().size()) {
            this.next = FileStats.Stage.CompareErase_stages;
        }

        BasePacket packet = sentPackets.get(tag);
        if (packet != null) {
            if (status == 0 || status == (byte) 0xD0 || status == (byte) 0xD1) {
                logger.d(tag, "cmd success");
                packet.setStatus(MmiStatus.Success);
                refreshEntries();
            } else {
                logger.d(tag, "cmd error");
                packet.setStatus(MmiStatus.Error);
            }
            return packet.getStatus();
        }

        return MmiStatus.Sent;
    }
}
