/*
 * Sends an address, a mode byte and a channel byte directly as command 8705 for the agent role and
 * records the reply. start builds and queues the payload and stores the packet under name for
 * onResponse, which sets success and resultCode from the status byte. Only a zero status reaches
 * listenerMgr.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SelectLeAudioBroadcastSourceStage extends MmiStage2 {
    public byte mode;
    public byte channel;
    public byte[] address;
    public Role role;

    public SelectLeAudioBroadcastSourceStage(MmiStageManager manager, byte[] address, byte mode, byte channel) {
        super(manager);
        this.cmdId = 8705;
        this.address = address;
        this.mode = mode;
        this.channel = channel;
        this.name = "MmiStageSelectLeAudioBroadcastSource";
        this.role = Role.AGENT;
    }


    @Override
    public final void start() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Address bytes are written in reverse order; a six-byte address a0..a5 becomes a5..a0,
		// followed by mode and channel, for eight bytes in all. A null address throws here.
		for(int i = address.length-1; i >=0; i--) {
			bos.write(address[i]);
		}
    	bos.write(mode);
    	bos.write(channel);
    	byte[] data = bos.toByteArray();
    	BasePacket command = new BasePacket((byte) 90, cmdId, data);
    	queue.offer(command);
    	packets.put(name, command);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(name, "resp length: " + responseLength);
		BasePacket cmd = packets.get(name);
        if (statusCode == 0) {
            success = true;
            resultCode = 0;
            cmd.setStatus(MmiStatus.Success);
            // Only success reaches listenerMgr; a failure sets resultCode to -1.
            listenerMgr.notifyDeviceAction(role, statusCode);
        } else {
            success = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
