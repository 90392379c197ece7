/*
 * Builds a command frame from an opcode, a 16-bit little-endian command id and an optional
 * payload, and tracks send state such as retries, timeout, a stop flag and status. setPayload
 * recomputes the length bytes that encode later writes, so the length field only matches the
 * payload when changes go through it. A static flag, shared by every instance, decides whether
 * encodeDefault ORs 16 into the flags byte. Many accessors are aliases that delegate to the same
 * fields or methods.
 */
package app.packet;

import util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class BasePacket {

    public byte headerFlags;
    public byte opCode;
    public int commandId;
    public byte[] idBytes;
    public int dataLength;
    public byte[] payload;
    public byte[] header;
    public byte[] trailer;
    public byte lastCommand;
    public byte[] lengthBytes;
    public volatile boolean stopped;
    public int timeout;
    public int retryCount;
    public MmiStatus status = MmiStatus.NotSend;
    public String addressKey;

    /**
     * Static, so one setting applies to all packets; setEncrypted, setCheckChannelEnabled and
     * setAckRequired all write this same flag.
     */
    public static boolean encrypted;

    public BasePacket(byte opCode, int commandId) {
        this(opCode, commandId, null);
    }

    public BasePacket(byte opCode, int commandId, byte[] payload) {
        this.headerFlags = (byte)(0x05);
        this.header = new byte[4];
        this.trailer = new byte[4];
        this.lastCommand = (byte)0xFF;
        this.timeout = 0;
        this.lengthBytes = new byte[2];
        this.opCode = opCode;
        this.commandId = commandId;
        // Low byte first, so commandId 0x0D01 gives {0x01, 0x0D}; bits above the low 16 are
        // dropped.
        this.idBytes = new byte[] { (byte)(commandId & 0xFF), (byte)(commandId >> 8 & 0xFF) };
        // Must run after idBytes and lengthBytes are assigned, because setPayload reads
        // idBytes.length and writes into lengthBytes.
        this.setPayload(payload);
    }

    // The leading byte of this form carries nothing the frame uses.
    public BasePacket(byte unused, byte opCode, int commandId) {
        this(opCode, commandId, null);
    }

    public static boolean isEncrypted() {
        return BasePacket.encrypted;
    }

    public static void setEncrypted(boolean encrypted) {
        BasePacket.encrypted = encrypted;
    }

    public static boolean isCheckChannelEnabled() {
        return isEncrypted();
    }

    public static void setCheckChannelEnabled(boolean enabled) {
        setEncrypted(enabled);
    }

    public static void setAckRequired(boolean enabled) {
        setEncrypted(enabled);
    }

    public final byte[] getHeader() {
        return this.header;
    }

    public final int getTimeout() {
        return this.timeout;
    }

    public final int getCommandId() {
        return this.commandId;
    }

    public final byte[] getIdBytes() {
        return this.idBytes;
    }

    // Layout: flags | opcode | length (LE) | command id (LE) | payload
    public final byte[] encode(byte flags) {
        List<Object> list = new ArrayList<Object>();
        // The given flags are ORed onto headerFlags (0x05), so flags 16 produces 0x15 and flags 0
        // leaves 0x05.
        list.add((byte)((byte) ((byte) this.headerFlags | flags)));
        list.add(this.opCode);
        list.add(this.lengthBytes[0]);
        list.add(this.lengthBytes[1]);
        list.add(this.idBytes[0]);
        list.add(this.idBytes[1]);
        if (this.payload != null) {
            for (byte payloadByte : this.payload) {
                list.add(payloadByte);
            }
        }
        // The boxed list is unboxed into a primitive array; the result is always 6 bytes plus the
        // payload length.
        Byte[] boxed = list.toArray((Byte[])new Byte[list.size()]);
        byte[] bytes = new byte[boxed.length];
        int i = 0;
        for (int length = boxed.length, j = 0; j < length; ++j) {
            bytes[i++] = boxed[j];
        }
        return bytes;
    }

    public final byte[] encodeDefault() {
        // Passes 16 when the shared static flag is set, otherwise 0, which leaves headerFlags
        // unchanged.
        return this.encode((byte) (BasePacket.encrypted ? 16 : 0));
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final void incrementRetryCount() {
        ++this.retryCount;
    }

    public final boolean isOpCodeAck() {
        // 90 is 0x5A, the same opcode HeaderedPacket passes to the superclass.
        return this.opCode == 90;
    }

    public final boolean isRetryExhausted() {
        // retryCount starts at 0, so this turns true after the third increment.
        return this.retryCount >= 3;
    }

    public final void setHeader(byte[] header) {
        this.header = header;
    }

    public final void setTrailer(byte[] trailer) {
        this.trailer = trailer;
    }

    /**
     * Both reads and writes of stopped are synchronized, and the field is also volatile, so
     * another thread sees stop() promptly.
     */
    public final synchronized boolean isStopped() {
        return this.stopped;
    }

    public final synchronized void stop() {
        this.stopped = true;
    }

    // The length field counts the command id bytes plus the payload.
    public final void setPayload(byte[] payload) {
        // Clearing first means a null argument leaves no earlier payload behind and the length
        // falls back to the two id bytes.
        this.payload = null;
        this.dataLength = this.idBytes.length;
        if (payload != null) {
            this.dataLength += payload.length;
            this.payload = payload;
        }
        // For a 10-byte payload dataLength is 12, giving {0x0C, 0x00}; lengths above 65535 keep
        // only their low 16 bits.
        this.lengthBytes[0] = (byte)(this.dataLength       & 0xFF);
        this.lengthBytes[1] = (byte)(this.dataLength >> 8 & 0xFF);
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    public final String toHexString() {

        return ByteUtils.bytesToHexString(encodeDefault());
    }

    public final String describe() {
        return toHexString();
    }

    public final byte[] getBytes() {
        return encodeDefault();
    }

    public final byte[] getRaw() {
        return encodeDefault();
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    /**
     * The address, tag and header accessors all read or write the same header field.
     */
    public final byte[] getAddress() {
        return this.header;
    }

    public final void setAddress(byte[] address) {
        setHeader(address);
    }

    public final void setTag(byte[] tag) {
        setHeader(tag);
    }

    public final void setAddressKey(String addressKey) {
        this.addressKey = addressKey;
    }

    public final MmiStatus getStatus() {
        return this.status;
    }

    public final MmiStatus toResult() {
        return this.status;
    }

    public final void setStatus(MmiStatus status) {
        this.status = status;
    }

    public final void incrementRetry() {
        incrementRetryCount();
    }

    public final boolean isRetryLimitReached() {
        return isRetryExhausted();
    }

    public final boolean needsResponse() {
        return isOpCodeAck();
    }

}
