// Stand-in for the host that loads this module: a change in the project's settings.
package com.microchip.mplab.modules.pcg.core.events;

/**
 * A project setting that changed, such as "clockChanged".
 */
public class PCGEvent {

    private final String eventType;

    public PCGEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
