// Stand-in for the host that loads this module: what a mode saves of its configuration.
package com.microchip.mplab.modules.pcg.core.elements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A mode's initializers, the pins it uses and its other settings, written to a properties file
 * that ReloadModuleData reads back.
 */
public class SaveConfigurationData {

    private final Properties properties = new Properties();

    public SaveConfigurationData(List<Initializer> initializers) {
        for (int i = 0; i < initializers.size(); i++) {
            Initializer init = initializers.get(i);
            String key = "initializer." + i + ".";
            properties.setProperty(key + "name", init.getName());
            properties.setProperty(key + "comment", init.getComment());
            for (Register register : init.getRegisters()) {
                for (Setting setting : register.getSettings()) {
                    properties.setProperty(key + "setting." + setting.getName(), init.getOption(setting.getName()));
                }
            }
            for (Map.Entry<String, String> additional : init.getAdditionalSettings().entrySet()) {
                properties.setProperty(key + "additional." + additional.getKey(), additional.getValue());
            }
        }
    }

    public void addUsedPin(Pin pin, boolean locked) {
        properties.setProperty("pin." + pin.getFunctionName(), Boolean.toString(locked));
    }

    public void addSetting(String name, String option) {
        properties.setProperty("setting." + name, option);
    }

    public void store(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "NCO configuration");
        }
    }
}
