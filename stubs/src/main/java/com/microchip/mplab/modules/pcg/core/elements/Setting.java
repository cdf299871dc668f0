// Stand-in for the host that loads this module: one setting of a register in the device data.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Arrays;
import java.util.List;

/**
 * A bit field of a register: its name, alias, lowest bit, width and options. An empty option
 * list means a free value, such as an increment byte.
 */
public class Setting {

    private final String name;
    private final String alias;
    private final int bit;
    private final int width;
    private final List<String> options;

    public Setting(String name, String alias, int bit, int width, String... options) {
        this.name = name;
        this.alias = alias;
        this.bit = bit;
        this.width = width;
        this.options = Arrays.asList(options);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public List<String> getOptions() {
        return options;
    }

    public boolean containsOption(String option) {
        return options.contains(option);
    }

    // The option's first value: the first option, or 0 for a free value
    public String getDefaultOption() {
        return options.isEmpty() ? "0" : options.get(0);
    }

    // The register bits that an option sets: its index, or the free value read as "0x7f" or "127"
    public int getValue(String option) {
        long value = options.isEmpty() ? Long.decode(option) : options.indexOf(option);
        return (int) ((value & ((1L << width) - 1)) << bit);
    }
}
