/*
 * Builds one erase request for each entry that is selected and not yet done, keys each request by
 * the hex form of the entry id, and counts how many addresses report success. parseResponse finds
 * the packet from four address bytes in the response frame. isCompleted passes only once every
 * stored packet is marked Success, and then marks the stage complete. The erase count kept per
 * role is reset to zero and raised once per queued request.
 */
package app.fota.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import model.FotaStage;
import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import stage.FileStats;
import util.ByteUtils;

/**
 * @category Erase flash partition command
 */
public class EraseFlashPartitionCommand extends FileStats {

    /**
     * Role id used as the key for the erase count; set to the agent role.
     */
    public int agentOrClient;
    /**
     * Number of packets in the queue right after genPackets; responses do not update it.
     */
    public int numberingOfAddr;
    /**
     * Successful erase responses since the last genPackets.
     */
    public int erasePartitionAddrCount;

    public EraseFlashPartitionCommand(BaseFotaManager baseFotaManager) {
        super(baseFotaManager);
        this.agentOrClient = Role.AGENT.getId();
        this.numberingOfAddr = 0;
        this.erasePartitionAddrCount = 0;
        this.stageName = "11_EraseFlashPartition";
        this.commandId = 0x404;
        this.respType = 0x5D;
        this.operation = FotaStage.ErasePartition;
    }

    @Override
    public final void genPackets() {
        setEraseCount(agentOrClient, 0);
        logEraseCounts();

        for (Entry regularErasePart : getEntries()) {
            if (regularErasePart.selected && !regularErasePart.done) {
                ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();

                // Each request carries a count byte and, for each partition entry, the id, the
                // attribute, the erase entry id and the erase length, so every request repeats the
                // entry id once per partition.
                byteArrayOutputStream1.write(partitionEntries.length);
                try {
                    for (int i = 0; i < partitionEntries.length; i++) {
                        byteArrayOutputStream1.write(partitionEntries[i].partitionId);
                        byteArrayOutputStream1.write(partitionEntries[i].attribute);
                        byteArrayOutputStream1.write(regularErasePart.id);

                        byteArrayOutputStream1.write(ByteUtils.intToBytes(regularErasePart.length));
                    }
                } catch (IOException e) {
                    // On a write failure nothing more is queued, and the final count log and the
                    // counter resets below are skipped.
                    e.printStackTrace();
                    return;
                }
                byte[] dataPart1 = byteArrayOutputStream1.toByteArray();

                BasePacket packet = new BasePacket((byte) 0x5A, 0x404);
                packet.setPayload(dataPart1);

                addPacketByAddress(packet, ByteUtils.toHexString(regularErasePart.id));

                setEraseCount(agentOrClient, getEraseCount(agentOrClient) + 1);
            }
        }

        logEraseCounts();
        numberingOfAddr = packetQueue.size();
        erasePartitionAddrCount = 0;
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);
        // Bytes 10 to 13, in hex, must match the key used in addPacketByAddress; an unknown
        // address leaves every packet unchanged and returns Sent.
        byte[] address = Arrays.copyOfRange(frame, 10, 14);

        String addr = ByteUtils.toHexString(address);

        BasePacket packet = packetMap.get(addr);
        MmiStatus mmiStatus = MmiStatus.Sent;
        if (packet != null) {
            if (status == 0 || status == -48 || status == -47) {
                erasePartitionAddrCount++;
                mmiStatus = MmiStatus.Success;
            } else {
                mmiStatus = MmiStatus.Error;
            }
            packet.setStatus(mmiStatus);

            mmiStatus = packet.getStatus();
        }
        return mmiStatus;
    }

    @Override
    public final boolean isCompleted() {
        for (BasePacket packet : packetMap.values()) {
            if (packet.getStatus() != MmiStatus.Success) {
                logger.d(stageName, "addr is not resp yet: " + ByteUtils.toHexString(packet.getAddress()));
                return false;
            }
        }

        markCompleted();
        return true;
    }


    public final void addPacketByAddress(BasePacket commandPacket, String addr) {
        commandPacket.setAddressKey(addr);
        packetQueue.offer(commandPacket);
        packetMap.put(addr, commandPacket);
    }

}
