/*
 * Stand-in for the IMA SDK's ad event (the SDK is not served here), with the members the app
 * calls: an event's type and data, and the listener that takes the events. No ad plays here.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface AdEvent {
    AdEventType getType();

    Map<String, String> getAdData();

    enum AdEventType { STARTED, AD_PROGRESS }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
