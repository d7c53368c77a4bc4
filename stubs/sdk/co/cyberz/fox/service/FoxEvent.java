/*
 * Stand-in for the event class of CyberZ's F.O.X ad-measurement SDK, which no package registry serves:
 * only the constructor and fields that MorningTecJPSDK uses.
 */
package co.cyberz.fox.service;

public class FoxEvent {

	public final String eventName;
	public final int eventId;
	public String buid;
	public double price;
	public String currency;
	public String sku;
	public int quantity;

	public FoxEvent(String eventName, int eventId) {
		this.eventName = eventName;
		this.eventId = eventId;
	}
}
