/*
 * Requests the firmware version string for a given role id and reports it for the agent or the
 * partner role, matched on the role byte the device echoes back.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

public class GetFwVersionStage extends MmiStage {
	public byte role;

	public GetFwVersionStage(MmiManager manager, byte role) {
		super(manager);
		final byte AGENT_ROLE_ID = Role.AGENT.getId();
		stageName = "00_GetFwVersion";
		cmdId = 0x1C07;
		this.role = role;
		respId = 0x5d;
	}

	@Override
	public final void sendRequest() {
		byte[] rawCommand = new byte[1];
		rawCommand[0] = role;
		BasePacket commandPacket = new BasePacket((byte) 0x5A, cmdId, rawCommand);

		queue.offer(commandPacket);
		pending.put(stageName, commandPacket);
	}

	@Override
	public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
		logger.d(stageName, "resp status: " + status);

		BasePacket requestPacket = pending.get(stageName);
		// Any nonzero status marks the request not sent. Success is set before the payload is
		// checked, so a short payload still counts as sent.
		if (status != 0x00) {
			requestPacket.setStatus(MmiStatus.NotSend);
			return;
		}
		requestPacket.setStatus(MmiStatus.Success);

		if (responsePayload.length < 9) {
			return;
		}

		byte gotRoleId = responsePayload[7];

		int length = responsePayload[8] & 0xFF;
		// Byte 8 holds the text length and the text starts at byte 9. A 14-byte payload allows a
		// length of at most 5, and a zero length or a larger one is dropped.
		if (length == 0 || length > responsePayload.length - 9) {
			return;
		}
		byte[] partialResponse = new byte[length];
		System.arraycopy(responsePayload, 9, partialResponse, 0, length);
		if (gotRoleId == Role.AGENT.getId()) {
			listenerManager.notifyFwVersion(Role.AGENT, ByteUtils.toText(partialResponse));
		} else if (gotRoleId == Role.PARTNER.getId()) {
			listenerManager.notifyFwVersion(Role.PARTNER, ByteUtils.toText(partialResponse));
		}
	}
}
