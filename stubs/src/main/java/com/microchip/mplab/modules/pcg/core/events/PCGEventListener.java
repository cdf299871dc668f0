// Stand-in for the host that loads this module: a listener to the project's settings.
package com.microchip.mplab.modules.pcg.core.events;

/**
 * Told by PCGManager of each project setting that changes.
 */
public interface PCGEventListener {

    void pcgSettingChanged(PCGEvent event);
}
