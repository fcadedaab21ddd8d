import java.util.Vector;

/**
 * Maps string keys to string values in a Vector searched from the start, with every access
 * synchronized on one private lock. put ignores a key that is already present, so the first value
 * stored for a key is kept.
 */
public final class StringMap {

	public final void put(String key, String value) {
		synchronized (lock) {
			boolean alreadyMapped = false;
			for (int i = 0; i < entries.size(); i++) {
				// Because key.equals is called, a null key throws NullPointerException.
				if (key.equals(((Entry) entries.elementAt(i)).key)) {
					alreadyMapped = true;
					break;
				}
			}

			if (alreadyMapped == false) {
				entries.addElement(new Entry(key, value));
			}
		}
	}

	public final String get(String key) {
		synchronized (lock) {
			String result = null;

			for (int i = 0; i < entries.size(); i++) {
				Entry entry = ((Entry) entries.elementAt(i));
				if (key.equals(entry.key)) {
					result = entry.value;
				}
			}
			return result;
		}
	}

	private Vector entries = new Vector();
	private Object lock = new Object();

	private static class Entry {

		Entry(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String key;
		public String value;
	}


}
