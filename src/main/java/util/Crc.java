package util;

/**
 * CRC-8 (polynomial 0x07, most significant bit first) over a flash frame, starting from the
 * given value.
 */
public class Crc {

    private int crc;

    public Crc(byte init) {
        this.crc = init & 0xFF;
    }

    public void update(byte[] data) {
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
    }

    public long getValue() {
        return crc;
    }
}
