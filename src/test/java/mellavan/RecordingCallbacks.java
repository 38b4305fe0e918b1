/*
 * Keeps every JavaPOS event the service fires, in arrival order, and lets a test poll for the
 * first event of a given type that passes a predicate.
 */
package mellavan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/** A caller's EventCallbacks that keeps every event it is given. */
class RecordingCallbacks implements EventCallbacks {
	/**
	 * Copy-on-write, so await can iterate while the service's threads add events.
	 */
	final List<JposEvent> events = new CopyOnWriteArrayList<>();

	public void fireDataEvent(DataEvent e) { events.add(e); }
	public void fireDirectIOEvent(DirectIOEvent e) { events.add(e); }
	public void fireErrorEvent(ErrorEvent e) { events.add(e); }
	public void fireOutputCompleteEvent(OutputCompleteEvent e) { events.add(e); }
	public void fireStatusUpdateEvent(StatusUpdateEvent e) { events.add(e); }
	public BaseControl getEventSource() { return null; }

	/** Waits for an event of the type that matches. */
	<T extends JposEvent> T await(Class<T> type, java.util.function.Predicate<T> match) throws InterruptedException {
		// Up to 500 scans 10 ms apart, about 5 s. The whole list is scanned each time, so an event
		// fired before the call still matches, and null means none came.
		for (int i = 0; i < 500; i++) {
			for (JposEvent e : events) {
				if (type.isInstance(e) && match.test(type.cast(e))) {
					return type.cast(e);
				}
			}
			Thread.sleep(10);
		}
		return null;
	}
}
