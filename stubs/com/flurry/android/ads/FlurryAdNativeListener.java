package com.flurry.android.ads;

/**
 * Plain stand-in for Flurry's native-ad callbacks (never called: no ad is ever fetched).
 */
public interface FlurryAdNativeListener
{
    void onAppExit(FlurryAdNative ad);

    void onClicked(FlurryAdNative ad);

    void onCloseFullscreen(FlurryAdNative ad);

    void onError(FlurryAdNative ad, FlurryAdErrorType type, int errorCode);

    void onFetched(FlurryAdNative ad);

    void onImpressionLogged(FlurryAdNative ad);

    void onShowFullscreen(FlurryAdNative ad);
}
