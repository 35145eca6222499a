package hu.zaldetra.android;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** AdvertisingInfoListener is an interface for listener classes that wish to receive an
 * AdvertisingIdClient.Info object
 *
 */
public interface AdvertisingInfoListener {
    /**
     * Implementers get the Info object exactly as the caller passes it.
     */
    public void onInfoReceived(AdvertisingIdClient.Info info);
}
