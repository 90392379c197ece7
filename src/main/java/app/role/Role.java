/*
 * Pairs each role with a one-byte id; UNKNOWN's 255 is stored as byte -1.
 */
package app.role;

public enum Role {
    AGENT(0), PARTNER(1),
    BOTH(2), UNKNOWN(255);

    private final byte id;

    Role(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }
}
