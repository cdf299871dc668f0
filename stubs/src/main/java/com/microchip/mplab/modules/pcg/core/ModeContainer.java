// Stand-in for the host that loads this module: the panel type that a mode's viewer extends.
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

/**
 * A mode's viewer: a panel that keeps its listeners and lets its subclass send them events.
 */
public class ModeContainer extends JPanel {

    private final List<ViewerEventListener> listeners = new ArrayList<>();

    public void addViewerListener(ViewerEventListener listener) {
        listeners.add(listener);
    }

    public void removeViewerListener(ViewerEventListener listener) {
        listeners.remove(listener);
    }

    public void cleanUp() {
        listeners.clear();
    }

    // Sends one event, of type "action" or "setting", to every listener
    protected void fireViewerEvent(String type, String property, Object value) {
        ViewerEvent event = new ViewerEvent(type, property, value);
        for (ViewerEventListener listener : new ArrayList<>(listeners)) {
            listener.viewerChanged(event);
        }
    }
}
