// Stand-in for the host that loads this module: the usual model of a mode's initializers.
package com.microchip.mplab.modules.pcg.core.models;

import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The initializers of one module instance and which of them is selected. An initializer uses an
 * option when its option contains the given text.
 */
public class DefaultModuleModel implements ModuleConfigurationModel {

    private final String moduleName;
    private final String instanceNumber;
    private final List<Initializer> initializers = new ArrayList<>();
    private int selectedIndex;

    public DefaultModuleModel(String name, String instanceNumber) {
        this.moduleName = name + instanceNumber;
        this.instanceNumber = instanceNumber;
    }

    public DefaultModuleModel(String instanceNumber) {
        this("", instanceNumber);
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }

    public List<Initializer> getInitializers() {
        return initializers;
    }

    public void addInitializer(Initializer initializer) {
        initializers.add(initializer);
    }

    public Initializer getSelectedInitializer() {
        return initializers.get(selectedIndex);
    }

    public int getSelectedInitializerIndex() {
        return selectedIndex;
    }

    public void setSelectedInitializer(int index) {
        selectedIndex = index;
    }

    // Removes the selected initializer and selects the one before it
    public void removeSelectedInitializer() {
        initializers.remove(selectedIndex);
        selectedIndex = Math.max(0, selectedIndex - 1);
    }

    public void setSelectedInitializerName(String name) {
        getSelectedInitializer().setName(name);
    }

    public void setSelectedInitializerComment(String comment) {
        getSelectedInitializer().setComment(comment);
    }

    public void updateSelectedInitializerByAlias(String alias, String option) {
        getSelectedInitializer().setOptionByAlias(alias, option);
    }

    public boolean anyInitializerUsesByAlias(String alias, String option) {
        return anyUses(alias, option, null);
    }

    public boolean anyInitializerExceptSelectedUsesByAlias(String alias, String option) {
        return anyUses(alias, option, getSelectedInitializer());
    }

    private boolean anyUses(String alias, String option, Initializer except) {
        for (Initializer init : initializers) {
            String value = init.getOptionByAlias(alias);
            if (init != except && value != null && value.contains(option)) {
                return true;
            }
        }
        return false;
    }

    // True while the module has an interrupt source listed
    public boolean getUseInterrupt() {
        for (String source : PCGManager.getManager().getInterruptSources().keySet()) {
            if (source.startsWith(moduleName + ".")) {
                return true;
            }
        }
        return false;
    }

    public void cleanUp() {
        initializers.clear();
    }
}
