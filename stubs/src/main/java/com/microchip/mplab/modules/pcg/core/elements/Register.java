// Stand-in for the host that loads this module: one register in the device data.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * A register of a module and its settings.
 */
public class Register {

    private final String name;
    private final List<Setting> settings = new ArrayList<>();

    public Register(String name) {
        this.name = name;
    }

    // Adds a setting named after the register and its alias, such as "NCO1CON_NEN"
    public Register add(String alias, int bit, int width, String... options) {
        settings.add(new Setting(name + "_" + alias, alias, bit, width, options));
        return this;
    }

    public String getName() {
        return name;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    // The setting with this alias in any of the registers, or null
    public static Setting findSettingByAlias(List<Register> registers, String alias) {
        for (Register register : registers) {
            for (Setting setting : register.getSettings()) {
                if (setting.getAlias().equals(alias)) {
                    return setting;
                }
            }
        }
        return null;
    }

    // What an initializer takes to hold this register's settings
    public Register getRegisterInterface() {
        return this;
    }
}
