/*
 * Sends one fixed two-byte query built by createMmiPacket and hands the channel from the response
 * to the manager. Any response marks the packet Success and clears the retry count. A frame
 * shorter than 13 bytes sets the channel to -1 instead of reading it. parseResponse needs
 * genPackets to have run, as it looks the packet up by stage name.
 */
package app.fota.command;

import fota.BaseFotaManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import stage.FileStats;

/**
 * @category Get audio channel status
 */
public class GetAudioChannelCommand extends FileStats {
    public final void setChannel(byte channel) {
        manager.setAudioChannel(channel);
    }

    public GetAudioChannelCommand(BaseFotaManager phoenixMmiManager) {
        super(phoenixMmiManager);
        this.stageName = "00_GetAudioChannel";
        this.commandId = 0xA00;
        this.respType = 0x5B;
    }

    @Override
    public final void genPackets() {
        BasePacket packet = createMmiPacket(new byte[]{
                (byte) 0xB5,
                (byte) 0xF2
        });
        addPacket(packet);
    }

    @Override
    public final MmiStatus parseResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp status: " + status);

        BasePacket packet = packetMap.get(stageName);

        if (frame.length >= 13) {
            // With at least 13 bytes, the channel is byte 9, and the whole frame is forwarded to
            // the manager, with the last argument false in quiet mode.
            byte channel = frame[9];
            setChannel(channel);

            manager.notifyMmiResponse("0xF2B5", frame, !quietMode);
        } else {
            setChannel((byte) -1);
        }

        // Marked Success whatever the status byte or the response length, so this stage never
        // triggers a retry.
        packet.setStatus(MmiStatus.Success);
        this.retryCount = 0;

        return packet.getStatus();
    }

    public final void addPacket(BasePacket commandPacket) {
        packetQueue.offer(commandPacket);
        this.packetMap.put(stageName, commandPacket);
    }
}
