// Stand-in for the host that loads this module: a change in a requested module.
package com.microchip.mplab.modules.pcg.core.events;

/**
 * A change in a module that a mode requested; the stand-in host sends none.
 */
public class ModuleEvent {
}
