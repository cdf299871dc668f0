// Stand-in for the host that loads this module: the base class of a configuration mode.
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEventListener;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.util.Map;
import java.util.TreeMap;

/**
 * A configuration mode of one module: it keeps its alerts and whether its code must be generated,
 * and reaches the project's modules and interrupt sources through PCGManager.
 */
public abstract class ModuleMode implements PCGEventListener {

    protected Module moduleBase;
    private final String modeName;
    private final Map<Integer, String> alerts = new TreeMap<>();
    private boolean inGenerateList;

    public ModuleMode(Module moduleBase, String modeName) {
        this.moduleBase = moduleBase;
        this.modeName = modeName;
    }

    public abstract ModuleConfigurationModel getDataModel();

    public abstract String reloadConfiguration(ReloadModuleData data);

    public ModuleData getModuleData() {
        return moduleBase.getModuleData();
    }

    public String getModuleName() {
        return moduleBase.getModuleName();
    }

    public String getModeName() {
        return modeName;
    }

    public void reportAlert(int id, String message) {
        alerts.put(id, message);
    }

    public void removeAlert(int id) {
        alerts.remove(id);
    }

    // The alerts the host shows, by id
    public Map<Integer, String> getAlerts() {
        return alerts;
    }

    public void addToGenerateList() {
        inGenerateList = true;
    }

    public void removeFromGenerateList() {
        inGenerateList = false;
    }

    public boolean isInGenerateList() {
        return inGenerateList;
    }

    public void needsFocus() {
        // The stand-in host has no other window to take the focus from.
    }

    public void addToIntSrcList(String source, String display, String functionName) {
        PCGManager.getManager().getInterruptSources().put(getModuleName() + "." + source, display + " (" + functionName + ")");
    }

    public void removeFromIntSrcList(String source) {
        PCGManager.getManager().getInterruptSources().remove(getModuleName() + "." + source);
    }

    public void removeAllInterrupts() {
        PCGManager.getManager().getInterruptSources().keySet().removeIf(key -> key.startsWith(getModuleName() + "."));
    }

    public boolean usesModule(String moduleName) {
        return PCGManager.getManager().getModules().contains(moduleName);
    }

    public void requestModule(String moduleName, String mode, ModuleEventListener listener) {
        PCGManager.getManager().getModules().add(moduleName);
    }

    public void releaseModule(String moduleName, ModuleEventListener listener) {
        PCGManager.getManager().getModules().remove(moduleName);
    }
}
