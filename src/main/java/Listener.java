/**
 * Callback that receives an event id, an int value and the source object.
 */
public interface Listener {
	void onEvent(int eventId, int value, Object src);
}
