// Stand-in for the Titanium SDK (the host program, served by no registry): an object that the
// app's script holds, with its event listeners.
package org.appcelerator.kroll;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class KrollProxy {

    /** What the app's script hands to addEventListener. */
    public interface EventListener {
        void call(KrollDict data);
    }

    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public KrollProxy() {
    }

    public void addEventListener(String eventName, EventListener listener) {
        List<EventListener> named = listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>());
        named.add(listener);
        listenerAdded(eventName, named.size(), this);
    }

    /** Called after each addEventListener, with the number of listeners the name now has. */
    public void listenerAdded(String type, int count, KrollProxy proxy) {
    }

    public boolean hasListeners(String eventName) {
        List<EventListener> named = listeners.get(eventName);
        return named != null && !named.isEmpty();
    }

    /** Hands the data to each listener of the name; false when there is none. */
    public boolean fireEvent(String eventName, KrollDict data) {
        if (!hasListeners(eventName)) {
            return false;
        }
        for (EventListener listener : listeners.get(eventName)) {
            listener.call(data);
        }
        return true;
    }
}
