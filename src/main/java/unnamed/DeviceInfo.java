package unnamed;

/**
 * What the SMS purchase screen and the website link need to know about the phone. The pay mode is
 * a setting: the system property "paymode" (0, the default, builds the SMS itself; any other
 * value asks the billing SDK).
 */
public final class DeviceInfo {

	public static final int getPayMode() {
		try {
			return Integer.parseInt(property("paymode", "0"));
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * {first token of the SMS body, destination number} for a 1-yuan (1) or 2-yuan (2) channel.
	 */
	public static final String[] getSmsTarget(final int tier) {
		return new String[] {"P" + tier, property("sms.number" + tier, "10086")};
	}

	public static final String getDeviceId() {
		return property("microedition.deviceid", "0");
	}

	public static final String getModel() {
		return property("microedition.platform", "unknown");
	}

	public static final String getCarrier() {
		return property("microedition.carrier", "0");
	}

	public static final String getSimId() {
		return property("microedition.imsi", "0");
	}

	public static final String getVersion() {
		return "1.0";
	}

	public static final String urlSuffix() {
		return "";
	}

	private static String property(final String name, final String fallback) {
		final String value = System.getProperty(name);
		return value == null ? fallback : value;
	}
}
