// Stand-in for the host that loads this module: a listener to a viewer.
package com.microchip.mplab.modules.pcg.core.events;

/**
 * Told of each ViewerEvent a viewer sends.
 */
public interface ViewerEventListener {

    void viewerChanged(ViewerEvent event);
}
