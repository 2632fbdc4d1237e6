// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public class Reader {
    public final String locationId;
    public final boolean isSimulated;

    public Reader(String locationId, boolean isSimulated) {
        this.locationId = locationId;
        this.isSimulated = isSimulated;
    }
}
