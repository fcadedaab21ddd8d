/**
 * Reports whether the descriptor's sw_platform attribute equals S60, ignoring case; a null
 * descriptor or missing attribute gives false.
 */
public final class PlatformUtil {

	public final static boolean isS60Platform(AppDescriptor appDescriptor) {
		boolean result = false;

		if (appDescriptor != null) {
			String value = appDescriptor.getAttribute("sw_platform");
			if (value != null) {
				value = value.toLowerCase();

				if (value.equals("S60".toLowerCase())) {
					result = true;
				}
			}
		}

		return result;
	}
}
