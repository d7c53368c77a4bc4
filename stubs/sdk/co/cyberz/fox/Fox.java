/*
 * Stand-in for CyberZ's F.O.X ad-measurement SDK, which no package registry serves: an ad service is not
 * rebuilt, so trackEvent logs what the SDK would send, under the tag "Fox".
 */
package co.cyberz.fox;

import android.util.Log;

import co.cyberz.fox.service.FoxEvent;

public class Fox {

	public static void trackEvent(FoxEvent event) {
		Log.i("Fox", "trackEvent " + event.eventName + " id=" + event.eventId + " buid=" + event.buid + " price=" + event.price
				+ " currency=" + event.currency + " sku=" + event.sku + " quantity=" + event.quantity);
	}
}
