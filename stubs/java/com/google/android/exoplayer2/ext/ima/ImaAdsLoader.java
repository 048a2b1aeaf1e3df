/*
 * Stand-in for ExoPlayer's IMA extension (neither it nor the IMA SDK is served here): the ads
 * loader of an ad tag, which shows no ad. Started by the player's ads media source, it answers
 * that the content has no ad breaks, so the content plays at once; the ad events it is given go
 * on to its listener.
 */
package com.google.android.exoplayer2.ext.ima;

import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader, AdEvent.AdEventListener {
    private final Uri adTagUri;
    private final AdEvent.AdEventListener listener;

    public ImaAdsLoader(Uri adTagUri, AdEvent.AdEventListener listener) {
        this.adTagUri = adTagUri;
        this.listener = listener;
    }

    /** The ad tag that the loader asks for its ads. */
    public Uri getAdTagUri() {
        return adTagUri;
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        listener.onAdEvent(adEvent);
    }

    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }
}
