// Stand-in for the host that loads this module: a saved configuration read back.
package com.microchip.mplab.modules.pcg.core.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The initializers, pins and other settings that SaveConfigurationData wrote to a file.
 */
public class ReloadModuleData {

    private final Properties properties = new Properties();

    public ReloadModuleData(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    public Iterator<ReloadedInitializer> getInitializersIterator() {
        List<ReloadedInitializer> initializers = new ArrayList<>();
        for (int i = 0; properties.containsKey("initializer." + i + ".name"); i++) {
            initializers.add(new ReloadedInitializer("initializer." + i + "."));
        }
        return initializers.iterator();
    }

    public String getOtherSettingOption(String name) {
        return properties.getProperty("setting." + name);
    }

    public Iterator<ReloadedPin> getReloadedPinsIterator() {
        List<ReloadedPin> pins = new ArrayList<>();
        for (String name : keysAfter("pin.")) {
            pins.add(new ReloadedPin(name));
        }
        return pins.iterator();
    }

    // The rest of each key that starts with the prefix
    private List<String> keysAfter(String prefix) {
        List<String> names = new ArrayList<>();
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                names.add(key.substring(prefix.length()));
            }
        }
        return names;
    }

    /**
     * One saved initializer.
     */
    public class ReloadedInitializer {

        private final String key;

        ReloadedInitializer(String key) {
            this.key = key;
        }

        public String getName() {
            return properties.getProperty(key + "name");
        }

        public String getComment() {
            return properties.getProperty(key + "comment");
        }

        public Iterator<String> getSettings() {
            return keysAfter(key + "setting.").iterator();
        }

        public String getOption(String settingName) {
            return properties.getProperty(key + "setting." + settingName);
        }

        public Iterator<String> getAdditionalSettings() {
            return keysAfter(key + "additional.").iterator();
        }

        public String getAdditionalSetting(String settingName) {
            return properties.getProperty(key + "additional." + settingName);
        }
    }

    /**
     * One saved pin, by its function.
     */
    public class ReloadedPin {

        private final String function;

        ReloadedPin(String function) {
            this.function = function;
        }

        public String getFunction() {
            return function;
        }
    }
}
