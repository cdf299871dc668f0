// Stand-in for the host that loads this module: a listener to a requested module.
package com.microchip.mplab.modules.pcg.core.events;

/**
 * Told of changes in a module that it requested.
 */
public interface ModuleEventListener {

    void moduleChanged(ModuleEvent event);
}
