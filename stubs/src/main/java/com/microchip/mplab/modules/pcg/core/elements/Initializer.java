// Stand-in for the host that loads this module: one named set of register values.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An initializer: the option of each setting of its registers (by setting name, reachable by
 * alias too), its additional settings, its name and comment.
 */
public class Initializer {

    private String name;
    private String comment = "";
    private final List<Register> registers = new ArrayList<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, String> additionalSettings = new LinkedHashMap<>();

    public Initializer(String name) {
        this.name = name;
    }

    // The base name, or the base name followed by the first number no initializer has
    public static String getInitializerUniqueName(String base, List<Initializer> initializers) {
        String name = base;
        for (int i = 1; nameUsed(name, initializers); i++) {
            name = base + i;
        }
        return name;
    }

    private static boolean nameUsed(String name, List<Initializer> initializers) {
        for (Initializer initializer : initializers) {
            if (initializer.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // Takes a register and starts each of its settings at its first option
    public void add(Register register) {
        registers.add(register);
        for (Setting setting : register.getSettings()) {
            options.put(setting.getName(), setting.getDefaultOption());
        }
    }

    public List<Register> getRegisters() {
        return registers;
    }

    public String getOptionByAlias(String alias) {
        Setting setting = Register.findSettingByAlias(registers, alias);
        return (setting == null) ? null : options.get(setting.getName());
    }

    public void setOptionByAlias(String alias, String option) {
        Setting setting = Register.findSettingByAlias(registers, alias);
        if (setting != null) {
            options.put(setting.getName(), option);
        }
    }

    public String getOption(String settingName) {
        return options.get(settingName);
    }

    public void setOption(String settingName, String option) {
        options.put(settingName, option);
    }

    public String getAdditionalSettingOption(String settingName) {
        return additionalSettings.get(settingName);
    }

    public void setAdditionalSetting(String settingName, String option) {
        additionalSettings.put(settingName, option);
    }

    public Map<String, String> getAdditionalSettings() {
        return additionalSettings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String toString() {
        return name;
    }
}
