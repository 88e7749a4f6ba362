/*
 * Stand-in for the ad service's request (not the real library): built by AdRequest.Builder and
 * handed to AdView.loadAd, which ignores it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * This stub builder takes no settings; it returns a request with nothing in it.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
