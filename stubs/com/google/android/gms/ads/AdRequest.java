/*
 * Ad-service stand-in for play-services-ads' AdRequest, which no registry serves: an empty request
 * made by its Builder, for the stand-in AdView that shows no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
