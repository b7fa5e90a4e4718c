// Stand-in for the ad SDK's AdRequest: carries nothing, as there is no ad server.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The code a load answers with: no ad server, so never an ad to fill the slot. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Unlike the SDK's Builder, this one offers only build(), with no keywords or test devices to
     * add.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
