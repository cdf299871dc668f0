// Stand-in for the host that loads this module: what the host reads of a mode's configuration.
package com.microchip.mplab.modules.pcg.core.models;

import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.util.List;

/**
 * A mode's configuration as the host generates code from it.
 */
public interface ModuleConfigurationModel {

    List<Initializer> getInitializers();

    boolean getUseInterrupt();
}
