/*
 * Keeps an ordered list of Listener objects and forwards integer events to each in order of
 * registration. addListener first removes the listener, so it appears once and moves to the end.
 * The one-argument dispatch sends value -1 and null data.
 */
import java.util.Vector;

public final class EventDispatcher {
    private Vector listeners = new Vector();

    public EventDispatcher() {
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }

    public final void addListener(final Listener listener) {
        this.listeners.removeElement(listener);
        this.listeners.addElement(listener);
    }

    public final void removeListener(final Listener listener) {
        this.listeners.removeElement(listener);
    }

    public final void dispatch(int event) {
        int listenerCount = this.listeners.size();

        for (int i = 0; i < listenerCount; i++) {
            ((Listener) this.listeners.elementAt(i)).onEvent(event, -1, null);
        }

    }

    public final void dispatch(int event, int value, Object data) {
        int listenerCount = this.listeners.size();

        for (int i = 0; i < listenerCount; i++) {
            ((Listener) this.listeners.elementAt(i)).onEvent(event, value, data);
        }

    }
}
