package link;

import bluetooth.GattUuids;
import bluetooth.LinkType;

import java.util.UUID;

/**
 * A SppLink Object Can Be Used to Setup SPP Module
 */
public class SppLink extends Transport {
    public UUID sppUuid;

    /**
     * @param address - bluetooth address
     */
    public SppLink(String address) {
        // SPP links ask for an MTU of 1100, far above the 23 floor Transport enforces.
        super(address, LinkType.SPP, 1100);

        sppUuid = GattUuids.SPP_UUID;
    }


    public SppLink(String address, UUID spp) {
        super(address, LinkType.SPP, 1100);

        sppUuid = spp;
    }


    public final UUID getSppUuid() {
        return sppUuid;
    }
}
