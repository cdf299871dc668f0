// Stand-in for the host that loads this module: a module's device data.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The registers of a module and their settings, as the part describes them.
 */
public class ModuleData {

    private final List<Register> registers;

    public ModuleData(Register... registers) {
        this.registers = Arrays.asList(registers);
    }

    public Iterator<Register> getRegistersIterator() {
        return registers.iterator();
    }

    public boolean containsSettingByAlias(String alias) {
        return getSettingByAlias(alias) != null;
    }

    public Setting getSettingByAlias(String alias) {
        return Register.findSettingByAlias(registers, alias);
    }
}
