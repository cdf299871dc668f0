// Stand-in for the host that loads this module: the one manager of the project.
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.events.PCGEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The project's shared state: the system clock, the pins and the module holding each, the
 * modules in the project and the interrupt sources.
 */
public class PCGManager {

    private static PCGManager manager = new PCGManager(0);

    private double clockFrequency;
    // Each pin of the part and the name of the module that holds it, null while it is free
    private final Map<Pin, String> pins = new LinkedHashMap<>();
    private final Set<String> modules = new LinkedHashSet<>();
    private final Map<String, String> interruptSources = new LinkedHashMap<>();
    private final List<PCGEventListener> listeners = new ArrayList<>();

    private PCGManager(double clockFrequency) {
        this.clockFrequency = clockFrequency;
    }

    public static PCGManager getManager() {
        return manager;
    }

    // Opens a new project on a part with the given system clock and pins, all of them free
    public static PCGManager newProject(double clockFrequency, Pin... partPins) {
        manager = new PCGManager(clockFrequency);
        for (Pin pin : partPins) {
            manager.pins.put(pin, null);
        }
        return manager;
    }

    public double getClockFrequency() {
        return clockFrequency;
    }

    public void setClockFrequency(double clockFrequency) {
        this.clockFrequency = clockFrequency;
        for (PCGEventListener listener : new ArrayList<>(listeners)) {
            listener.pcgSettingChanged(new PCGEvent("clockChanged"));
        }
    }

    public boolean isPinAvailable(String functionName, Module module) {
        Pin pin = findPin(functionName);
        return pin != null && (pins.get(pin) == null || pins.get(pin).equals(module.getModuleName()));
    }

    public Pin requestPin(String functionName, Module module) {
        Pin pin = findPin(functionName);
        pins.put(pin, module.getModuleName());
        return pin;
    }

    public void releasePin(Pin pin) {
        pins.put(pin, null);
    }

    private Pin findPin(String functionName) {
        for (Pin pin : pins.keySet()) {
            if (pin.getFunctionName().equals(functionName)) {
                return pin;
            }
        }
        return null;
    }

    public Map<Pin, String> getPins() {
        return pins;
    }

    public Set<String> getModules() {
        return modules;
    }

    public Map<String, String> getInterruptSources() {
        return interruptSources;
    }

    public void addPCGListener(PCGEventListener listener) {
        listeners.add(listener);
    }

    public void removePCGListener(PCGEventListener listener) {
        listeners.remove(listener);
    }
}
