/*
 * Holds the common link settings: address, link type, an optional related MAC and an MTU kept at
 * 23 or above.
 */
package link;

import bluetooth.LinkType;

public class Transport {
    public LinkType linkType;
    public int mtu;
    /**
     * Null until setRelatedMac is called; FotaController sets it for BLE links.
     */
    public String relatedMac = null;
    public String address;

    public Transport(String addr, LinkType link, int mtu) {
        address = addr;
        linkType = link;

        // the mtu is never set below 23
        if (mtu < 23) {
            // A requested 10 becomes 23, while BleLink's 512 and SppLink's 1100 are kept.
            this.mtu = 23;
        } else {
            this.mtu = mtu;
        }
    }

    public final LinkType getLinkType() {
        return linkType;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String addr) {
        address = addr;
    }

    public final int getMtu() {
        return mtu;
    }

    public final String getRelatedMac() {
        return relatedMac;
    }

    public final void setRelatedMac(String mac) {
        relatedMac = mac;
    }
}
