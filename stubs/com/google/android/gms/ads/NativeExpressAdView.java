// Stand-in for the ad SDK's native express ad view (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context, null);
    }

    /**
     * Attributes only reach FrameLayout: an ad size or ad unit id set in layout XML is ignored,
     * whereas the SDK's NativeExpressAdView reads them.
     */
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
