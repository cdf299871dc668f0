// Stand-in for the host that loads this module: what a viewer tells its mode.
package com.microchip.mplab.modules.pcg.core.events;

/**
 * One thing the user did in a viewer: its type ("action" or "setting"), property and value.
 */
public class ViewerEvent {

    private final String type;
    private final String property;
    private final Object value;

    public ViewerEvent(String type, String property, Object value) {
        this.type = type;
        this.property = property;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
