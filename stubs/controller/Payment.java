package controller;

/**
 * Stand-in for the carrier billing SDK (not rebuilt): it builds the SMS for a service and channel
 * and bills nothing.
 */
public class Payment {

	/**
	 * {SMS body, destination number}.
	 */
	public String[] createSms(final int serviceId, final int channelId) {
		return new String[] {"PAY " + serviceId + " " + channelId, "1066" + channelId + serviceId};
	}
}
