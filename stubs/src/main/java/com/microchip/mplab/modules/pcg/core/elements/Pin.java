// Stand-in for the host that loads this module: one pin of the part.
package com.microchip.mplab.modules.pcg.core.elements;

/**
 * A pin that offers one function, such as "NCO1", and the setup that the holding module gives it.
 */
public class Pin {

    public static final int INPUT = 1;
    public static final int OUTPUT = 0;

    private final String pinName;
    private final String functionName;
    private String customName;
    private int direction = INPUT;
    private boolean digital;
    private boolean startingValue;
    private boolean wpu;

    public Pin(String pinName, String functionName) {
        this.pinName = pinName;
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setDigital(boolean digital) {
        this.digital = digital;
    }

    public void setStartingValue(boolean startingValue) {
        this.startingValue = startingValue;
    }

    public void enableWpu(boolean wpu) {
        this.wpu = wpu;
    }

    public String toString() {
        return pinName + " " + functionName + ((customName == null) ? "" : " as " + customName
                + ((direction == INPUT) ? " input" : " output") + (digital ? " digital" : " analog")
                + (startingValue ? " high" : " low") + (wpu ? " wpu" : ""));
    }
}
