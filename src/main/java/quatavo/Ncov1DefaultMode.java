/*
 * Configures one numerically controlled oscillator instance for a code generator by keeping a list
 * of named initializers in a DefaultModuleModel and showing the selected one in an
 * Ncov1DefaultModeViewer. Viewer events arrive through viewerChanged and are split between
 * viewerAction and viewerSetting. Those handlers write register options and derived values (source
 * clock, output frequency limits, output frequency, Ton, Toff and accumulator frequency) into the
 * selected initializer as additional settings, and push the same values back to the viewer. The
 * clock-input and output pins are requested from and released to PCGManager as initializers start
 * or stop needing them, and alerts are raised while a needed pin is missing. The fields
 * sourceClock, minOutputClock and maxOutputClock are scratch state that every recompute
 * overwrites. enableMode must run before any handler that touches the viewer, because that is
 * where the viewer is created.
 */
package quatavo;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.ModuleMode;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEvent;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;
import com.microchip.mplab.modules.pcg.core.models.DefaultModuleModel;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as both the viewer's listener and a module-event listener, and registers itself as a PCG
 * listener in additionalActions so it receives clock changes through pcgSettingChanged.
 */
public class Ncov1DefaultMode extends ModuleMode implements ViewerEventListener, ModuleEventListener {

    /**
     * Null until enableMode creates it and again after cleanUp; every handler that calls it
     * assumes enableMode has already run.
     */
    private Ncov1DefaultModeViewer viewer;
    /**
     * Holds every initializer and which one is selected; handlers read and write the selected
     * initializer through it.
     */
    private DefaultModuleModel model;
    /**
     * Set once code generation succeeds; the next configuration change clears it and puts the
     * module back on the generate list.
     */
    private boolean codeGenerated;

    /**
     * SETTING_ constants are setting aliases looked up with getOptionByAlias, and the OPTION_
     * constants are values those settings are compared against.
     */
    public static final String SETTING_NCO_ENABLE = "NEN";
    public static final String OPTION_NCO_ON = "enabled";
    public static final String OPTION_NCO_OFF = "diabled";
    public static final String SETTING_OUTPUT_ENABLE = "NOE";
    public static final String OPTION_OUTPUT_ENABLED = "enabled";
    public static final String OPTION_OUTPUT_DISABLED = "disabled";
    public static final String SETTING_OUTPUT_HILO = "NOUT";
    public static final String OPTION_OUTPUT_LO = "out_lo";
    public static final String OPTION_OUTPUT_HI = "out_hi";
    public static final String SETTING_OUTPUT_POLARITY = "NPOL";
    public static final String OPTION_OUTPUT_ACTIVELO = "active_lo";
    public static final String OPTION_OUTPUT_ACTIVEHI = "active_hi";
    /**
     * Code throughout treats only OPTION_PFM_MODE as the pulse-frequency case, passing pws = true;
     * any other value of this setting is computed as the halved, toggled output.
     */
    public static final String SETTING_PFMFDC_MODE = "NPFM";
    public static final String OPTION_PFM_MODE = "PFM_mode";
    public static final String OPTION_FDC_MODE = "FDC_mode";
    /**
     * computeTon and computeToff strip "_clk" from the viewer's pulse width option and parse the
     * rest, so "16_clk" becomes 16 input clock periods.
     */
    public static final String SETTING_PFM_WIDTH = "NPWS";
    public static final String OPTION_PFM_1CLK = "1_clk";
    public static final String OPTION_PFM_2CLK = "2_clk";
    public static final String OPTION_PFM_4CLK = "4_clk";
    public static final String OPTION_PFM_8CLK = "8_clk";
    public static final String OPTION_PFM_16CLK = "16_clk";
    public static final String OPTION_PFM_32CLK = "32_clk";
    public static final String OPTION_PFM_64CLK = "64_clk";
    public static final String OPTION_PFM_128CLK = "128_clk";
    /**
     * addNewInitializer and viewerSetting match these options by substring ("16MHz", "HF", "FOSC",
     * "LC", "CLK") as well as by exact equality.
     */
    public static final String SETTING_CLOCK_SRC = "NCKS";
    public static final String OPTION_CLOCK_HFINTOSC = "HFINTOSC_16MHz";
    public static final String OPTION_CLOCK_FOSC = "FOSC";
    public static final String OPTION_CLOCK_LCOUT = "OUT";
    public static final String OPTION_CLOCK_NCOCLK = "CLK";
    /**
     * Keys of additional settings that are stored per initializer as strings and parsed back with
     * Double.parseDouble or Long.parseLong when frequencies are recomputed.
     */
    public static final String SETTING_NCO_CLOCK = "nco_clock";
    public static final String SETTING_NCO_INTERRUPT = "interrupt";
    public static final String SETTING_EXTERNAL_CLOCK = "extclock";
    public static final String SETTING_EXT_CLOCK_HZ = "extclockhz";
    public static final String SETTING_OUTPUT_CLOCK = "outclock";
    public static final String SETTING_OUT_CLOCK_HZ = "outclockhz";
    public static final String SETTING_MIN_EXT_CLOCK = "minextclock";
    public static final String SETTING_MAX_EXT_CLOCK = "maxextclock";
    public static final String SETTING_MIN_OUT_CLOCK = "minoutclock";
    public static final String SETTING_MAX_OUT_CLOCK = "maxoutclock";
    public static final String SETTING_TON = "ton";
    public static final String SETTING_TOFF = "toff";
    public static final String SETTING_EXT_HZ_CHANGED = "exthzchanged";
    public static final String SETTING_OUT_HZ_CHANGED = "outhzchanged";
    public static final String SETTING_INCREMENT = "increment";
    public static final String SETTING_ACCUMULATOR_FREQUENCY = "accfreq";

    /**
     * Fixed source clock used whenever the clock source names the 16 MHz internal oscillator.
     */
    public static final double SETTING_SOURCE_CLOCK_16MHz = 16000000;
    public static final double SETTING_EXT_CLOCK_DEFAULT = 0;
    public static final double SETTING_MIN_EXT_CLOCK_DEFAULT = 0;
    public static final double SETTING_MAX_EXT_CLOCK_DEFAULT = 64000000;
    public static final double SETTING_CLC_CLOCK_DEFAULT = 0;
    public static final double SETTING_MIN_CLC_CLOCK_DEFAULT = 0;
    public static final double SETTING_MAX_CLC_CLOCK_DEFAULT = 64000000;
    /**
     * 499992 matches the 16-bit maximum at 16 MHz in the halved mode: 16000000 / 2^20 * 65535 / 2
     * is about 499992.4 Hz.
     */
    public static final double SETTING_OUT_CLOCK_DEFAULT = 250000;
    public static final double SETTING_MIN_OUT_CLOCK_DEFAULT = 7.62;
    public static final double SETTING_MAX_OUT_CLOCK_DEFAULT = 499992;
    public static final String SETTING_ACCUMULATOR_FREQUENCY_DEFAULT = "999.98 KHz";
    public static final String SETTING_TON_DEFAULT = "2.0 us";
    public static final String SETTING_TOFF_DEFAULT = "2.0 us";
    /**
     * Accumulator width in bits, used as 2^20 = 1048576 in every frequency and increment formula,
     * for 16-bit and 20-bit increments alike.
     */
    public static final int SETTING_ACCUMULATOR_WIDTH_DEFAULT = 20;
    public static final int SETTING_16b_INCREMENT_DEFAULT = 0;
    public static final long SETTING_20b_INCREMENT_DEFAULT = 0;
    public static final int SETTING_MIN_INCREMENT = 0;
    /**
     * 65535 is 2^16 - 1 and 1048575 is 2^20 - 1; setting a new increment clamps to whichever one
     * hasNCOINCU selects.
     */
    public static final int SETTING_MAX_16b_INCREMENT = 65535;
    public static final long SETTING_MAX_20b_INCREMENT = 1048575;

    /**
     * Register aliases that carry the increment split into bytes: upper holds bits 16 to 19 when
     * present, high holds bits 8 to 15 and low holds bits 0 to 7.
     */
    public static final String SETTING_INCREMENT_UPPER = "NCOINCU";
    public static final String SETTING_INCREMENT_HIGH = "NCOINCH";
    public static final String SETTING_INCREMENT_LOW = "NCOINCL";

    //Interrupt Info
    public static final String NCO_INTERRUPT = "NCOI";
    /**
     * Display name and handler function name passed to addToIntSrcList when the NCO interrupt is
     * enabled from the viewer or restored on reload.
     */
    public static final String NCO_INTERRUPT_DISPLAY = "NCO Interrupt";
    public static final String NCO_INTERRUPT_FUNCTION_NAME = "ISR";
    /**
     * Static, so a single value is shared across all instances; it is read and written only
     * through getUseInterrupt and setUseInterrupt.
     */
    public static boolean useInterrupt;

    /**
     * Module name with every "NCO" removed, so a module named "NCO1" gives "1"; it is also passed
     * to the model and the viewer.
     */
    public String instanceNumber;
    public static boolean usesCLC;
    /**
     * Scratch clock in Hz, overwritten by each recompute; handlers re-read the stored NCO clock
     * from the initializer rather than trusting this value.
     */
    public double sourceClock;
    public double minOutputClock;
    public double maxOutputClock;

    //Pin variables
    private Pin pinNCOCLK;
    /**
     * Each pin is non-null only while this mode holds it; cleanUp and the release paths set it
     * back to null after returning it to PCGManager.
     */
    private Pin pinNCOOUT;

    //Alert IDs
    private static final int ALERT_ID_NO_NCOCLK_PIN = 0;
    /**
     * Alert IDs 0 to 3 key reportAlert and removeAlert, so reporting the same ID again and
     * removing it by ID both refer to a single alert slot.
     */
    private static final String ALERT_MESSAGE_NO_NCOCLK_PIN = "If using the external clock source please select the NCOCLK pin below or in the Pin Manager window.";
    private static final int ALERT_ID_NO_NCOCLK_PIN_AVAILABLE = 1;
    private static final String ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE = "The NCOCLK pin is not available";
    private static final int ALERT_ID_NO_NCOOUT_PIN = 2;
    private static final String ALERT_MESSAGE_NO_NCOOUT_PIN = "The NCOOUT pin is not selected. Please enable the NCO Output checkbox below or select the pin in the Pin Manager window.";
    private static final int ALERT_ID_NO_NCOOUT_PIN_AVAILABLE = 3;
    private static final String ALERT_MESSAGE_NO_NCOOUT_PIN_AVAILABLE = "The NCOOUT pin is not available";

    /**
     * Capability flags fixed in the constructor from the device's module data: whether an
     * output-enable setting exists, whether a 20-bit upper increment register exists, and whether
     * the clock source list offers a clock input pin.
     */
    private boolean hasNOE;
    private boolean hasNCOINCU;
    private boolean hasNCOCLK;

    private double maxFreq;

    /**
     * Takes its capabilities from the module data before any initializer exists, so every later
     * branch on hasNOE, hasNCOINCU or hasNCOCLK sees fixed values.
     */
    public Ncov1DefaultMode(Module moduleBase) {
        super(moduleBase, "Default Numerically Controlled Oscillator");
        // replaceAll removes every "NCO", so "NCO2" yields "2"; the pin names "NCO2CLK" and "NCO2"
        // are later built from this number.
        instanceNumber = moduleBase.getModuleName().replaceAll("NCO", "");
        model = new DefaultModuleModel("NCO", instanceNumber);
        if (moduleBase.getModuleData().containsSettingByAlias(SETTING_OUTPUT_ENABLE)) {
            hasNOE = true;
        } else {
            hasNOE = false;
        }
        if (moduleBase.getModuleData().containsSettingByAlias(SETTING_INCREMENT_UPPER)) {
            hasNCOINCU = true;
        } else {
            hasNCOINCU = false;
        }
        // The NCKS setting is dereferenced directly, so the module data must define it; hasNCOCLK
        // is true if either spelling of the clock-input option is offered.
        if (moduleBase.getModuleData().getSettingByAlias(SETTING_CLOCK_SRC).containsOption("NCO1CLK") || moduleBase.getModuleData().getSettingByAlias(SETTING_CLOCK_SRC).containsOption("NCOCLK")) {
            hasNCOCLK = true;
        } else {
            hasNCOCLK = false;
        }
    }

    /**
     * Called when a pin is assigned to this module. The pin is stored and configured, its
     * missing-pin alerts are cleared, and the viewer is told. Both branches end by putting the
     * module on the generate list.
     */
    public String pinAllocated(Pin pin) {
        String clkPin = "NCO" + model.getInstanceNumber() + "CLK";
        String outPin = "NCO" + model.getInstanceNumber();

        // The clock pin is tested first because "NCO1" is a substring of "NCO1CLK"; swapping the
        // tests would file the clock pin as the output pin.
        if (pin.getFunctionName().contains(clkPin)) {
            setNCOCLKPin(pin, clkPin);
            removeAlert(ALERT_ID_NO_NCOCLK_PIN); //Remove any alerts about no clock pin allocated
            removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE); //Remove any alerts about clock pin not available
            // The external-clock controls are enabled only if some initializer actually selects
            // the clock input as its source; otherwise the pin is held but the controls stay as
            // they were.
            if (model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, clkPin)) {   //Enable it if at least one initializer uses it
                viewer.enableExtClock(true);
            }
        } else if (pin.getFunctionName().contains(outPin)) {
            setNCOOUTPin(pin, outPin);
            removeAlert(ALERT_ID_NO_NCOOUT_PIN);
            removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
            viewer.enableNCOOutput(true);
        }
        // Returns null in every case.
        addToGenerateList();
        return null;
    }

    /**
     * Reverses pinAllocated for whichever held pin was removed. The pin is forgotten and the
     * matching viewer control is disabled, and an alert is raised only if some initializer still
     * needs that pin.
     */
    public void pinDeallocated(Pin pin) {
        //Check to see if the deallocated pin was the one that is used
        if (pin.equals(pinNCOCLK)) {
            if (model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, "NCO" + model.getInstanceNumber() + "CLK")) {
                reportAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE);
            }
            viewer.enableExtClock(false);
            pinNCOCLK = null;
        } else if (pin.equals(pinNCOOUT)) {
            // Without an output-enable setting, no initializer can need the output pin, so no
            // alert is raised.
            if (hasNOE && model.anyInitializerUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED)) {   //Report an alert if at least one initializer uses it                
                reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
            }
            viewer.enableNCOOutput(false);
            pinNCOOUT = null;
        }
        addToGenerateList();
    }

    //Add an Initializer with default values
    private void addNewInitializer(String name) {
        // Builds an initializer from the device's register defaults and then fills in every
        // derived additional setting, so that later handlers can parse them without null checks.
        // It also overwrites the shared sourceClock, minOutputClock and maxOutputClock fields.
        Initializer init = new Initializer(name);

        //Adds the default settings to the initalizer using what's in moduleDataTable
        ModuleData moduleData = super.getModuleData();
        // Copies each register's interface into the initializer; later getOptionByAlias calls
        // depend on these registers being present.
        Iterator<Register> registersIterator = moduleData.getRegistersIterator();
        while (registersIterator.hasNext()) {
            init.add(registersIterator.next().getRegisterInterface());
        }

        // Determine the initial source clock
        String clockSetting = init.getOptionByAlias(SETTING_CLOCK_SRC);
        // The 16 MHz internal oscillator sets a known clock, while the logic-cell and clock-pin
        // sources are external and start at 0 Hz until the user enters a frequency; any other
        // source takes the system clock from PCGManager.
        if (clockSetting.equals(OPTION_CLOCK_HFINTOSC) || clockSetting.contains("16MHz")) {
            sourceClock = SETTING_SOURCE_CLOCK_16MHz;
        } else {
            if (clockSetting.contains("LC") || clockSetting.contains("CLK")) {
                sourceClock = 0;
            } else {
                sourceClock = PCGManager.getManager().getClockFrequency();
            }
        }
        // Stored as a string, for example "1.6E7" for 16 MHz, and parsed back with
        // Double.parseDouble in viewerSetting and pcgSettingChanged.
        init.setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(sourceClock));

        init.setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(SETTING_EXT_CLOCK_DEFAULT));
        init.setAdditionalSetting(SETTING_MIN_EXT_CLOCK, Double.toString(SETTING_MIN_EXT_CLOCK_DEFAULT));
        init.setAdditionalSetting(SETTING_MAX_EXT_CLOCK, Double.toString(SETTING_MAX_EXT_CLOCK_DEFAULT));

        long increment;
        // The default increment is 0 in both widths, so every increment register is written as
        // "0x0" whatever shift is applied.
        if (hasNCOINCU) {
            increment = SETTING_20b_INCREMENT_DEFAULT;
            //Set increment registers            
            init.setOptionByAlias(SETTING_INCREMENT_UPPER, "0x" + Long.toHexString((increment >> 12) & 0x0F));
            init.setOptionByAlias(SETTING_INCREMENT_HIGH, "0x" + Long.toHexString((increment >> 8) & 0xFF));
            init.setOptionByAlias(SETTING_INCREMENT_LOW, "0x" + Long.toHexString(increment & 0xFF));
        } else {
            increment = SETTING_16b_INCREMENT_DEFAULT;
            //Set increment registers            
            init.setOptionByAlias(SETTING_INCREMENT_HIGH, "0x" + Long.toHexString((increment >> 8) & 0xFF));
            init.setOptionByAlias(SETTING_INCREMENT_LOW, "0x" + Long.toHexString(increment & 0xFF));

        }
        // The whole increment is also kept as a decimal string so the handlers can recompute
        // without reassembling register bytes.
        init.setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
        // Determine initial Min and Max Output Clock & Ton value
        String pws = init.getOptionByAlias(SETTING_PFMFDC_MODE);
        // With increment 0, the output frequency computes to 0 Hz, and the minimum is always 0 Hz
        // because computeMinOutputFrequency uses increment 0.
        minOutputClock = computeMinOutputFrequency(sourceClock, pws.equals(OPTION_PFM_MODE));
        maxOutputClock = computeMaxOutputFrequency(sourceClock, pws.equals(OPTION_PFM_MODE));
        double outputClock = computeOutputFrequency(sourceClock, pws.equals(OPTION_PFM_MODE), increment);
        init.setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(minOutputClock));
        init.setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(maxOutputClock));
        init.setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(outputClock));
        // Because the output frequency is 0 here, computeTon and computeToff return "0 ns" without
        // reading the viewer. That matters on the first call from enableMode, where the viewer
        // does not exist yet.
        init.setAdditionalSetting(SETTING_TON, computeTon(sourceClock, outputClock, pws.equals(OPTION_PFM_MODE)));
        init.setAdditionalSetting(SETTING_TOFF, computeToff(sourceClock, outputClock, pws.equals(OPTION_PFM_MODE)));
        init.setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, Double.toString(computeAccumulatorFrequency(sourceClock, pws.equals(OPTION_PFM_MODE), increment)));
        // The enable state lives in the additional setting, which reloadConfiguration also keeps,
        // while the register option stays disabled.
        init.setAdditionalSetting(SETTING_NCO_ENABLE, OPTION_OUTPUT_DISABLED);

        // These checks run before the new initializer is added, so they look only at existing
        // initializers; the new one has NEN disabled and its register default for output enable.
        if (hasNOE && model.anyInitializerUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED) && (pinNCOOUT == null)) {   //Report an alert if at least one initializer uses it                
            reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
        }
        // The clock-pin alert is raised only when some existing initializer selects the
        // clock-input source and the pin is not held.
        if (model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, "NCO" + model.getInstanceNumber() + "CLK")
            && (pinNCOCLK == null)) {
            reportAlert(ALERT_ID_NO_NCOCLK_PIN, ALERT_MESSAGE_NO_NCOCLK_PIN);
        }

        //Add the new initializer to the list
        model.addInitializer(init);
    }

    /**
     * Pushes every stored field of the selected initializer to the viewer. When the device has no
     * output-enable setting, an empty string is sent in its place.
     */
    private void displayCurrentInitializerSettings() {
        int selectedInitializerIndex = model.getSelectedInitializerIndex();
        Initializer initializer = model.getSelectedInitializer();
        String noe;
        if (hasNOE) {
            noe = initializer.getOptionByAlias(SETTING_OUTPUT_ENABLE);
        } else {
            noe = "";
        }
        String accFreqString = initializer.getAdditionalSettingOption(SETTING_ACCUMULATOR_FREQUENCY);
        // Formats the upper increment limit in upper-case hex: "0xFFFFF" with the 20-bit register,
        // "0xFFFF" without it.
        String maxIncrement = "0x" + Long.toHexString(
                ((hasNCOINCU) ? SETTING_MAX_20b_INCREMENT : SETTING_MAX_16b_INCREMENT)).toUpperCase(Locale.ENGLISH);

        viewer.displayCurrentInitializerSettings(
                selectedInitializerIndex,
                initializer.getAdditionalSettingOption(SETTING_NCO_ENABLE),
                noe,
                initializer.getOptionByAlias(SETTING_OUTPUT_POLARITY),
                initializer.getOptionByAlias(SETTING_PFMFDC_MODE),
                initializer.getOptionByAlias(SETTING_PFM_WIDTH),
                initializer.getOptionByAlias(SETTING_CLOCK_SRC),
                initializer.getAdditionalSettingOption(SETTING_NCO_CLOCK),
                initializer.getAdditionalSettingOption(SETTING_EXTERNAL_CLOCK),
                initializer.getAdditionalSettingOption(SETTING_MIN_EXT_CLOCK),
                initializer.getAdditionalSettingOption(SETTING_MAX_EXT_CLOCK),
                initializer.getAdditionalSettingOption(SETTING_OUTPUT_CLOCK),
                initializer.getAdditionalSettingOption(SETTING_MIN_OUT_CLOCK),
                initializer.getAdditionalSettingOption(SETTING_MAX_OUT_CLOCK),
                initializer.getAdditionalSettingOption(SETTING_TON),
                initializer.getAdditionalSettingOption(SETTING_TOFF),
                accFreqString,
                initializer.getAdditionalSettingOption(SETTING_INCREMENT),
                maxIncrement);

    }

    /**
     * Returns null before enableMode has run.
     */
    public ModeContainer getViewer() {
        return viewer;
    }

    /**
     * Prepares the model, makes sure one initializer exists and is selected, builds the viewer,
     * and then claims any pins the initializers need. Saved initializers restored by
     * reloadConfiguration are kept because the default one is added only when the list is empty.
     */
    public void enableMode() {

        //Handle the possibility that the initializers file has a number of initializers but the module isn't included
        if (model == null) {
            // The model normally exists from the constructor; this guard rebuilds it if it is
            // null.
            model = new DefaultModuleModel(instanceNumber);
        }
        ModuleData data = super.getModuleData();

        //Creates initializer with default values and displays it on the viewer        
        //Request the NCO1CLK pin from Pin Manager                
        if (model.getInitializers().isEmpty()) {             //Create a default initializer only if a saved one from previous session wasn't found
            // Runs while viewer is still null, which is allowed only because the default increment
            // of 0 keeps computeTon and computeToff away from the viewer.
            addNewInitializer("InitializerDefault");
        }
        // Index 0 always exists at this point, because an empty list was just filled.
        model.setSelectedInitializer(0);
        // The viewer receives the live initializer list and the device's pulse-width and
        // clock-source settings, so its choices match this device.
        viewer = new Ncov1DefaultModeViewer(model.getInitializers(), instanceNumber, data.getSettingByAlias(SETTING_PFM_WIDTH),
                data.getSettingByAlias(SETTING_CLOCK_SRC), model.getUseInterrupt(), hasNOE, hasNCOCLK);
        viewer.setName(getModuleName());
        viewer.addViewerListener(this);

        // Is NCOCLK pin available?
        boolean usesCLKIN = model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, "NCO" + model.getInstanceNumber() + "CLK");
        // The pin is requested only if the availability check passes first; otherwise the
        // unavailable alert stays until a pin is allocated.
        if (usesCLKIN && pinNCOCLK == null) {
            String pinName = "NCO" + model.getInstanceNumber() + "CLK";
            if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                setNCOCLKPin(pin, pinName);
                removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
                removeAlert(ALERT_ID_NO_NCOCLK_PIN);
            } else {
                reportAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE);
            }
        }

        // Is NCOOUT pin available?
        if (hasNOE) {
            // The output pin is wanted only when some initializer enables the output; otherwise
            // the not-selected alert below prompts the user to choose one.
            boolean usesCLKOUT = model.anyInitializerUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED);
            if (usesCLKOUT && pinNCOOUT == null) {
                String pinName = "NCO" + model.getInstanceNumber();
                if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                    Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                    setNCOOUTPin(pin, pinName);
                    removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
                    removeAlert(ALERT_ID_NO_NCOOUT_PIN);
                } else {
                    reportAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOOUT_PIN_AVAILABLE);
                }
            } else if (pinNCOOUT == null) {
                // Raised when no initializer enables the output and no output pin is held.
                reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
            }
        }

        displayCurrentInitializerSettings();
    }

    /**
     * Subscribes to PCG events such as clock changes, queues the module for code generation and
     * asks for focus.
     */
    public void additionalActions() {
        PCGManager manager = PCGManager.getManager();
        manager.addPCGListener(this);
        addToGenerateList();
        needsFocus();
    }

    /**
     * Tears down in order: interrupts and the model, the viewer listener and the viewer, both
     * pins, and the PCG listener. Each step is guarded so a partly initialized mode can be cleaned
     * up. removeAllInterrupts runs again at the end whatever the model's interrupt flag.
     */
    public void cleanUp() {
        if (model != null) {
            if (model.getUseInterrupt()) {
                removeAllInterrupts();
            }
            model.cleanUp();
        }
        if (viewer != null) {
            viewer.removeViewerListener(this);
            viewer.cleanUp();
            viewer = null;
        }

        if (pinNCOCLK != null) {
            PCGManager.getManager().releasePin(pinNCOCLK);
            pinNCOCLK = null;
        }
        if (pinNCOOUT != null) {
            PCGManager.getManager().releasePin(pinNCOOUT);
            pinNCOOUT = null;
        }
        PCGManager.getManager().removePCGListener(this);
        removeAllInterrupts();
    }

    /**
     * Saves the initializer list, any held pins, and the interrupt flag as "true" or "false";
     * reloadConfiguration looks for exactly "true" under the same key.
     */
    public SaveConfigurationData getSaveConfiguration() {
        SaveConfigurationData retVal = new SaveConfigurationData(model.getInitializers());
        if (pinNCOCLK != null) {
            retVal.addUsedPin(pinNCOCLK, false);
        }
        if (pinNCOOUT != null) {
            retVal.addUsedPin(pinNCOOUT, false);
        }
        // Reads the model's interrupt flag, not the static useInterrupt field.
        retVal.addSetting(NCO_INTERRUPT, Boolean.toString(model.getUseInterrupt()));
        return retVal;
    }

    public String getConfigurationDescription() {
        return getModeName();
    }

    /**
     * Marks the current configuration as generated, so viewerChanged re-queues generation on the
     * next edit.
     */
    public void codeGenerationSuccessful() {
        removeFromGenerateList();
        codeGenerated = true;
    }

    /**
     * Does nothing, so codeGenerated keeps whatever value it had.
     */
    public void codeGenerationFailed() {
    }

    @Override
    public ModuleConfigurationModel getDataModel() {
        return model;
    }

    @Override
    public String reloadConfiguration(ReloadModuleData data) {
        // The model normally exists from the constructor; this guard rebuilds it if it is null.
        if (model == null) {
            model = new DefaultModuleModel(instanceNumber);
        }
        Iterator<ReloadModuleData.ReloadedInitializer> initializers = data.getInitializersIterator();
        ModuleData moduleData = super.getModuleData();
        while (initializers.hasNext()) {
            ReloadModuleData.ReloadedInitializer next = initializers.next();
            // Each reloaded initializer starts from fresh register interfaces so that settings the
            // saved data lacks keep device defaults.
            Initializer init = new Initializer(next.getName());
            init.setComment(next.getComment());
            //Get the registers settings
            Iterator<Register> registersIterator = moduleData.getRegistersIterator();
            // Registers must be added before the saved options are applied, so setOption has a
            // setting to write into.
            while (registersIterator.hasNext()) {
                init.add(registersIterator.next().getRegisterInterface());
            }
            //Get the settings in case the names changed
            Iterator<String> settings = next.getSettings();
            // Saved options are applied by name over the defaults; names absent from the saved
            // data keep their register defaults.
            while (settings.hasNext()) {
                String settingName = settings.next();
                init.setOption(settingName, next.getOption(settingName));
            }
            //Get the additional settings
            settings = next.getAdditionalSettings();
            while (settings.hasNext()) {
                String settingName = settings.next();
                init.setAdditionalSetting(settingName, next.getAdditionalSetting(settingName));
            }
            //If NEN is not saved as an additional setting, move it there and turn off NEN
            if (init.getAdditionalSettingOption(SETTING_NCO_ENABLE) == null) {
                // Data saved without an NEN additional setting gets the register's NEN value
                // copied there before the register option is forced to disabled, so the user's
                // enable choice is kept.
                init.setAdditionalSetting(SETTING_NCO_ENABLE, init.getOptionByAlias(SETTING_NCO_ENABLE));
                init.setOptionByAlias(SETTING_NCO_ENABLE, OPTION_OUTPUT_DISABLED);
            }
            //Turn NEN off in the given init.
            init.setOptionByAlias(SETTING_NCO_ENABLE, OPTION_OUTPUT_DISABLED);
            //Add the initializer to the list
            model.addInitializer(init);
        }

        //Get the interrupt settings
        String otherSettingOption = data.getOtherSettingOption(NCO_INTERRUPT);
        // Only the exact string "true" restores the interrupt source; a missing key or any other
        // value leaves it off.
        if (otherSettingOption != null && otherSettingOption.equals("true")) {
            addToIntSrcList(NCO_INTERRUPT, NCO_INTERRUPT_DISPLAY, NCO_INTERRUPT_FUNCTION_NAME);
        }

        //Read the pin allocations
        Iterator<ReloadModuleData.ReloadedPin> iterator = data.getReloadedPinsIterator();
        // Pins are matched by exact function name; "NCO1" and "NCO1CLK" are distinct, so the
        // equals tests here do not overlap.
        String clkPin = "NCO" + model.getInstanceNumber() + "CLK";
        String pinOut = "NCO" + model.getInstanceNumber();
        while (iterator.hasNext()) {
            ReloadModuleData.ReloadedPin rPin = iterator.next();
            // A saved pin that is no longer available is skipped silently here; enableMode later
            // raises the unavailable alert if an initializer still needs it.
            if ((pinNCOOUT == null) && (rPin.getFunction().equals(pinOut))) {
                if (PCGManager.getManager().isPinAvailable(pinOut, moduleBase)) {
                    Pin pin = PCGManager.getManager().requestPin(pinOut, moduleBase);
                    setNCOOUTPin(pin, pinOut);
                    removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
                    removeAlert(ALERT_ID_NO_NCOOUT_PIN);
                }
            } else if ((pinNCOCLK == null) && (rPin.getFunction().equals(clkPin))) {
                if (PCGManager.getManager().isPinAvailable(clkPin, moduleBase)) {
                    Pin pin = PCGManager.getManager().requestPin(clkPin, moduleBase);
                    setNCOCLKPin(pin, clkPin);
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                }
            }
        }
        //Request CLC if necessary
        Iterator<Initializer> savedInitializers = model.getInitializers().iterator();
        // Collects one instance suffix per initializer that uses a logic-cell source. The same
        // suffix may appear more than once, but usesModule stops it from being requested twice.
        ArrayList<String> clcInstances = new ArrayList<>();
        while (savedInitializers.hasNext()) {
            String option = savedInitializers.next().getOptionByAlias(SETTING_CLOCK_SRC);
            if (option.contains("LC")) {
                // Strips the known prefixes and "OUT"; for example "LC1OUT" loses "LC" and then
                // "OUT", leaving "1", and "CLC1" is requested.
                String clcInstance = option.replaceAll("LC_", "").replaceAll("CLC_", "").replaceAll("LC", "").replaceAll("CLC", "").replaceAll("OUT", "");
                clcInstances.add(clcInstance);
            }
        }
        if (clcInstances != null) {
            Iterator<String> instances = clcInstances.listIterator();
            while (instances.hasNext()) {
                String clcInstance = instances.next();
                // Requests each logic-cell module only once, since a module already in use is
                // skipped.
                if (!usesModule("CLC" + clcInstance)) {
                    requestModule("CLC" + clcInstance, null, this);
                }
            }
        }

        return null;
    }

    /**
     * Classpath resources for the C source and header templates that code generation fills in.
     */
    public String getCTemplate() {
        return "/quatavo/templates/template_c.c";
    }

    public String getHTemplate() {
        return "/quatavo/templates/template_h.h";
    }

    /**
     * Dispatches viewer events: "action" events go to viewerAction and "setting" events to
     * viewerSetting, except the interrupt toggle, which is handled here. Afterwards it re-queues
     * generation if code had already been generated.
     */
    public void viewerChanged(ViewerEvent ve) {
        String property = ve.getProperty().toString();
        String type = ve.getType();

        if (type.equals("action")) {
            viewerAction(ve);
        } else if (type.equals("setting")) {
            // The interrupt toggle updates only the interrupt source list, not the initializer,
            // and returns early so the general re-queue below does not run twice.
            if (property.equals(SETTING_NCO_INTERRUPT)) {
                if (ve.getValue().equals("enabled")) {
                    addToIntSrcList(NCO_INTERRUPT, NCO_INTERRUPT_DISPLAY, NCO_INTERRUPT_FUNCTION_NAME);
                } else {
                    removeFromIntSrcList(NCO_INTERRUPT);
                }
                // Unlike the general path, this re-queue also requests focus.
                if (codeGenerated) {
                    codeGenerated = false;
                    addToGenerateList();
                    needsFocus();
                }
                return;
            } else {
                viewerSetting(ve);
            }
        }
        // Selecting a different initializer changes nothing that would be generated, so it alone
        // does not invalidate generated code.
        if (codeGenerated && !property.equals("initializerChanged")) {
            codeGenerated = false;
            addToGenerateList();
        }
    }

    /**
     * Handles list management and the two frequency fields typed into the viewer. The frequency
     * branches clamp the input, store it, and recompute every dependent value into the selected
     * initializer and the viewer.
     */
    private void viewerAction(ViewerEvent ve) {
        String property = ve.getProperty().toString();
        if (property.equals("addInitializer")) {
            // getInitializerUniqueName derives a name not already in the list, and
            // addNewInitializer appends the new initializer to the end.
            addNewInitializer(Initializer.getInitializerUniqueName("InitializerNew", model.getInitializers()));
            // The new initializer is the last one, so selecting size - 1 shows it straight away.
            int selectedInitializer = model.getInitializers().size() - 1;
            model.setSelectedInitializer(selectedInitializer);
            displayCurrentInitializerSettings();

        } else if (property.equals("removeInit")) {
            // Before removing, the output pin is released if no other initializer enables the
            // output; the check excludes the selected initializer because it is about to be
            // removed.
            if (hasNOE && !model.anyInitializerExceptSelectedUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED)) {
                if (pinNCOOUT != null) {
                    PCGManager.getManager().releasePin(pinNCOOUT);
                    pinNCOOUT = null;
                }
                removeAlert(ALERT_ID_NO_NCOOUT_PIN);
            }
            // The clock pin is released likewise when no other initializer uses the clock-input
            // option.
            if ((!model.anyInitializerExceptSelectedUsesByAlias(SETTING_CLOCK_SRC, OPTION_CLOCK_NCOCLK)) && (pinNCOCLK != null)) {
                PCGManager.getManager().releasePin(pinNCOCLK);
                pinNCOCLK = null;
            }
            model.removeSelectedInitializer();
            displayCurrentInitializerSettings();

        } else if (property.equals("initializerChanged")) {
            // The event value is the new selection index, unboxed from Integer.
            int selectedInitializerIndex = (Integer) ve.getValue();
            model.setSelectedInitializer(selectedInitializerIndex);
            displayCurrentInitializerSettings();

        } else if (property.equals("initializerNameChanged")) {
            model.setSelectedInitializerName(ve.getValue().toString());

        } else if (property.equals("initializerComment")) {
            model.setSelectedInitializerComment(ve.getValue().toString());

        } else if (property.equals(SETTING_EXTERNAL_CLOCK)) {
            // Retrieve the value from the viewer
            sourceClock = viewer.getExtClock();
            // Logic-cell sources and the clock pin are clamped separately, though both ranges are
            // 0 to 64 MHz. For example, 80 MHz becomes 64000000 and the viewer is corrected.
            if (model.getSelectedInitializer().getOptionByAlias(SETTING_CLOCK_SRC).contains("LC")) {
                if (sourceClock < SETTING_CLC_CLOCK_DEFAULT) {
                    sourceClock = SETTING_CLC_CLOCK_DEFAULT;
                    viewer.setExternalFrequency(sourceClock);
                } else if (sourceClock > SETTING_MAX_CLC_CLOCK_DEFAULT) {
                    sourceClock = SETTING_MAX_CLC_CLOCK_DEFAULT;
                    viewer.setExternalFrequency(sourceClock);
                }
            } else {
                // Clamp to the allowed external clock range
                if (sourceClock < SETTING_MIN_EXT_CLOCK_DEFAULT) {
                    sourceClock = SETTING_MIN_EXT_CLOCK_DEFAULT;
                    viewer.setExternalFrequency(sourceClock);
                } else if (sourceClock > SETTING_MAX_EXT_CLOCK_DEFAULT) {
                    sourceClock = SETTING_MAX_EXT_CLOCK_DEFAULT;
                    viewer.setExternalFrequency(sourceClock);

                }
            }
            // Update the external clock frequency value
            model.getSelectedInitializer().setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(sourceClock));
            // Updating the NCOCLOCK setting
            model.getSelectedInitializer().setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(sourceClock));
            // Get the current power width selection
            String pws = model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE);
            // Only OPTION_PFM_MODE counts as pulse mode; every other mode value is computed with
            // the output halved.
            boolean isPWS = false;
            if (pws.equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }
            // Update the min NCO output frequency allowed
            double clock = computeMinOutputFrequency(sourceClock, isPWS);
            // Changing the source clock changes the output limits, so they are stored before the
            // output frequency that depends on them.
            minOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
            viewer.setMinOutFrequency(clock);
            // Update the max NCO output frequency allowed
            clock = computeMaxOutputFrequency(sourceClock, isPWS);
            maxOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
            viewer.setMaxOutFrequency(clock);
            // Retrieve the increment
            long increment = Long.parseLong(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_INCREMENT));
            // Compute the NCO output frequency based on the PWS and increment
            clock = computeOutputFrequency(sourceClock, isPWS, increment);
            // The increment is kept and the output frequency follows it. For example, increment
            // 32769 at 16 MHz in the halved mode gives about 250007.6 Hz.
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock);
            String time = computeTon(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getStringFrequencyFromDouble(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);

        } else if (property.equals(SETTING_OUTPUT_CLOCK)) {
            // Retrieve the value from the viewer
            double outClock = viewer.getOutClock();
            // Retrieve the external clock
            sourceClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_NCO_CLOCK));
            // Retrieve the min and max outputputClock
            minOutputClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_MIN_OUT_CLOCK));
            // The limits come from the initializer, not from the shared fields, so they match the
            // selected initializer even after another initializer's recompute.
            maxOutputClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_MAX_OUT_CLOCK));
            // Out-of-range input is clamped and written back to the viewer; for example, 600 kHz
            // with a 499992 Hz limit becomes 499992.
            if (outClock < minOutputClock) {
                outClock = minOutputClock;
                viewer.setOutputFrequency(outClock);
            } else if (outClock > maxOutputClock) {
                outClock = maxOutputClock;
                viewer.setOutputFrequency(outClock);
            }
            // Update the Output clock frequency value
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(outClock));
            // Get the current power width selection
            String pws = model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE);
            boolean isPWS = false;
            if (pws.equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }
            // Compute and updateTo the increment based on the external clock and the new Output clock frequency
            long increment = getIncrement(model.getSelectedInitializer(), sourceClock, outClock, isPWS);
            // The register options here are decimal strings without a "0x" prefix, computed from
            // the same shifts and masks that viewerSetting uses.
            if (hasNCOINCU) {
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_UPPER, Long.toString((increment >> 16) & 0x0F));
            }
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
            viewer.setIncrement(Long.toString(increment));
            // update the output clock frequncy to the one that exactly matches the increment
            outClock = computeOutputFrequency(sourceClock, isPWS, increment);
            // getIncrement truncates, so the typed frequency is replaced by the one the chosen
            // increment really produces. For example, 250000 Hz at 16 MHz gives increment 32769
            // and about 250007.6 Hz.
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(outClock));
            viewer.setOutputFrequency(outClock);
            String time = computeTon(sourceClock, outClock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, outClock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getStringFrequencyFromDouble(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);

        } else if (property.equals(SETTING_INCREMENT)) {
            // Increment changes are handled as a setting event

        } else if (property.equals(SETTING_NCO_ENABLE)) {
            // The enable flag goes only into the additional setting; the NEN register option stays
            // disabled, as addNewInitializer and reloadConfiguration leave it.
            String enable = ve.getValue().toString();
            model.getSelectedInitializer().setAdditionalSetting(SETTING_NCO_ENABLE, enable);
        }
    }

    private void viewerSetting(ViewerEvent ve) {
        String property = ve.getProperty().toString();
        String option = ve.getValue().toString();

        // The selected initializer still holds the old clock source until
        // updateSelectedInitializerByAlias at the end of this method. That lets the branch below
        // release the logic-cell module of the previous source.
        if (property.equals(SETTING_CLOCK_SRC)) {
            // For a new logic-cell source, the logic-cell module is requested, the external clock
            // field is reset to 0 Hz, the 0 to 64 MHz range is shown, and clock-pin alerts are
            // cleared, since no pin is needed.
            if (option.contains("LC")) {
                //then it's a CLC selection
                String clcInstance = option.replaceAll("LC_", "").replaceAll("CLC_", "").replaceAll("LC", "").replaceAll("CLC", "").replaceAll("OUT", "");
                if (!usesModule("CLC" + clcInstance)) {
                    requestModule("CLC" + clcInstance, null, this);
                }
                viewer.setExternalClock("CLC" + clcInstance);
                viewer.enableExtClock(true);
                sourceClock = SETTING_CLC_CLOCK_DEFAULT;
                viewer.setExternalFrequency(sourceClock);
                model.getSelectedInitializer().setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(sourceClock));
                viewer.setMinExtFrequency(SETTING_CLC_CLOCK_DEFAULT);
                model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_EXT_CLOCK, Double.toString(SETTING_MIN_EXT_CLOCK_DEFAULT));
                viewer.setMaxExtFrequency(SETTING_MAX_CLC_CLOCK_DEFAULT);
                model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_EXT_CLOCK, Double.toString(SETTING_MAX_EXT_CLOCK_DEFAULT));
                removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
            } else if (model.getSelectedInitializer().getOptionByAlias(property).contains("LC")) {
                String clcInstance = model.getSelectedInitializer().getOptionByAlias(property).replaceAll("LC_", "").replaceAll("LC", "").replaceAll("CLC_", "").replaceAll("CLC", "").replaceAll("OUT", "");
                // Compares against the old option value that is still stored in the selected
                // initializer.
                if (!model.anyInitializerExceptSelectedUsesByAlias(property, model.getSelectedInitializer().getOptionByAlias(property))) {
                    releaseModule("CLC" + clcInstance, this);
                }
                viewer.enableExtClock(false);
            }
            // The system-clock and 16 MHz sources need no external pin, so external entry is
            // disabled and clock-pin alerts are cleared.
            if (option.contains("FOSC")) {
                sourceClock = PCGManager.getManager().getClockFrequency();
                viewer.enableExtClock(false);
                removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
            } else if (option.contains("HF")) {
                sourceClock = SETTING_SOURCE_CLOCK_16MHz;
                viewer.enableExtClock(false);
                removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
            } else if (option.contains(OPTION_CLOCK_NCOCLK)) {
                // An external pin clock starts at 0 Hz, so every derived frequency is 0 until the
                // user enters the external frequency.
                sourceClock = 0;
                model.getSelectedInitializer().setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(sourceClock));
                viewer.setExternalClock("external");
                viewer.enableExtClock(true);
                sourceClock = SETTING_EXT_CLOCK_DEFAULT;
                viewer.setExternalFrequency(sourceClock);
                model.getSelectedInitializer().setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(sourceClock));
                viewer.setMinExtFrequency(SETTING_MIN_EXT_CLOCK_DEFAULT);
                model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_EXT_CLOCK, Double.toString(SETTING_MIN_EXT_CLOCK_DEFAULT));
                viewer.setMaxExtFrequency(SETTING_MAX_EXT_CLOCK_DEFAULT);
                model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_EXT_CLOCK, Double.toString(SETTING_MAX_EXT_CLOCK_DEFAULT));
            }
            // If the NCOCLK pin is used request its allocation
            if (option.contains(OPTION_CLOCK_NCOCLK)) {
                // The pin is requested only if none is held, and only if the availability check
                // passes; otherwise the unavailable alert is raised.
                if (pinNCOCLK == null) {
                    String pinName = "NCO" + model.getInstanceNumber() + "CLK";
                    if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                        Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                        setNCOCLKPin(pin, pinName);
                        removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                        removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
                    } else {
                        reportAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE);
                    }
                }
            } else {
                //Release the pin if it's assigned to this MODULE_INSTANCE_NAME and is no longer needed
                if (pinNCOCLK != null && !model.anyInitializerExceptSelectedUsesByAlias(SETTING_CLOCK_SRC, OPTION_CLOCK_NCOCLK)) {
                    // Switching away from the clock input releases the pin only if no other
                    // initializer still uses it.
                    PCGManager.getManager().releasePin(pinNCOCLK);
                    pinNCOCLK = null;
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
                }
            }
            // Update the NCOCLK clock frequency
            model.getSelectedInitializer().setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(sourceClock));
            // Get the current power width selection
            String pws = model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE);
            // The selected initializer's stored mode decides pulse or halved output for the
            // recompute below.
            boolean isPWS = false;
            if (pws.equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }
            // Update the min NCO output frequency allowed
            double clock = computeMinOutputFrequency(sourceClock, isPWS);
            minOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
            viewer.setMinOutFrequency(clock);
            // Update the max NCO output frequency allowed
            clock = computeMaxOutputFrequency(sourceClock, isPWS);
            maxOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
            viewer.setMaxOutFrequency(clock);
            // Retrieve the increment
            long increment = Long.parseLong(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_INCREMENT));
            // Compute the NCO output frequency based on the PWS and increment
            clock = computeOutputFrequency(sourceClock, isPWS, increment);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock);
            String time = computeTon(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getStringFrequencyFromDouble(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);
        } else if (property.equals(SETTING_PFMFDC_MODE)) {
            boolean isPWS = false;
            // Only the exact OPTION_PFM_MODE value counts as pulse mode.
            if (option.equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }
            // Retrieve the currernt NCOCLOCK clock frequency
            sourceClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_NCO_CLOCK));
            // Update the min NCO output frequency allowed
            double clock = computeMinOutputFrequency(sourceClock, isPWS);
            minOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
            viewer.setMinOutFrequency(clock);
            // Update the max NCO output frequency allowed
            clock = computeMaxOutputFrequency(sourceClock, isPWS);
            maxOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
            viewer.setMaxOutFrequency(clock);
            // Retrieve the increment
            long increment = Long.parseLong(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_INCREMENT));
            // Compute the NCO output frequency based on the PWS and increment
            clock = computeOutputFrequency(sourceClock, isPWS, increment);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock);
            String time = computeTon(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getStringFrequencyFromDouble(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);
        } else if (property.equals(SETTING_PFM_WIDTH)) {
            // Retrieve the currernt NCOCLOCK clock frequency
            sourceClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_NCO_CLOCK));
            // Update the min NCO output frequency allowed
            boolean isPWS = true;
            // Always computed as pulse mode, whatever mode the initializer stores; Ton and Toff
            // read the pulse width from the viewer.
            double clock = computeMinOutputFrequency(sourceClock, isPWS);
            minOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
            viewer.setMinOutFrequency(clock);
            // Update the max NCO output frequency allowed
            clock = computeMaxOutputFrequency(sourceClock, isPWS);
            maxOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
            viewer.setMaxOutFrequency(clock);
            // Retrieve the increment
            long increment = Long.parseLong(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_INCREMENT));
            // Compute the NCO output frequency based on the PWS and increment
            clock = computeOutputFrequency(sourceClock, isPWS, increment);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock);
            String time = computeTon(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getStringFrequencyFromDouble(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);
        } else if (property.equals(SETTING_OUTPUT_ENABLE)) {
            // Enabling the output requests the output pin if none is held. If the pin is
            // unavailable, the unavailable alert is raised and the viewer's output control is
            // disabled.
            if (option.equals(OPTION_OUTPUT_ENABLED)) {
                if (pinNCOOUT == null) {
                    String pinName = "NCO" + model.getInstanceNumber();
                    if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                        Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                        setNCOOUTPin(pin, pinName);
                        viewer.enableNCOOutput(true);
                        removeAlert(ALERT_ID_NO_NCOOUT_PIN);
                        removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
                    } else {
                        reportAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOOUT_PIN_AVAILABLE);
                        viewer.enableNCOOutput(false);
                    }
                }
            } else {
                //Release the pin if it's assigned to this MODULE_INSTANCE_NAME and is no longer needed
                if (pinNCOOUT != null && !model.anyInitializerExceptSelectedUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED)) {
                    PCGManager.getManager().releasePin(pinNCOOUT);
                    pinNCOOUT = null;
                    viewer.enableNCOOutput(false);
                }
                // Disabling always raises the not-selected alert, even while another initializer
                // keeps the pin held.
                reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
            }
        } else if (property.equals(SETTING_INCREMENT)) {
            // Get the increment updated to the max allowed
            long increment = (long) Double.parseDouble(option);
            // Parsed as a double and truncated, so "1000.9" becomes 1000. The value is then
            // clamped to 0 and to 65535 or 1048575.
            long maxIncrement = (hasNCOINCU) ? SETTING_MAX_20b_INCREMENT : SETTING_MAX_16b_INCREMENT;
            if (increment < 0) {
                increment = SETTING_MIN_INCREMENT;
            } else if (increment > maxIncrement) {
                increment = maxIncrement;
            }
            model.getSelectedInitializer().setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
            viewer.setIncrement(Long.toString(increment));

            // Update the values of the target increment registers 4 bits in the upper, 8 bits in the high, 8 in the low
            if (hasNCOINCU) {
                // Splits the increment into register bytes; for example, 0x12345 gives upper 0x1,
                // high 0x23 and low 0x45.
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_UPPER, "0x" + Long.toHexString((increment >> 16) & 0x0F));
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, "0x" + Long.toHexString((increment >> 8) & 0xFF));
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, "0x" + Long.toHexString(increment & 0xFF));
            } else {
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, "0x" + Long.toHexString((increment >> 8) & 0xFF));
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, "0x" + Long.toHexString(increment & 0xFF));
            }

            // Compute the new clock frequency
            boolean isPWS = false;
            // The output frequency limits do not depend on the increment, so only the output
            // frequency, Ton, Toff and accumulator frequency are recomputed.
            if ((model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE)).equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }

            // Get the current external clock
            sourceClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_NCO_CLOCK));
            double clock = computeOutputFrequency(sourceClock, isPWS, increment);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock);
            // Update the min Ton, Toff                
            String time = computeTon(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);

            // Display the oscillator frequency string
            String freq = getStringFrequencyFromDouble(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);
            // Returns early because the increment is an additional setting and its register bytes
            // were written above, so the generic alias update is skipped.
            return;
        }
        // Writes the raw setting value into the selected initializer after any branch that needed
        // its old value has run.
        model.updateSelectedInitializerByAlias(property, option);
    }

    /**
     * On a system clock change, recomputes every initializer whose clock source contains "FOSC"
     * and pushes each one to the viewer with its list index.
     */
    public void pcgSettingChanged(PCGEvent evt) {
        double clock;
        if (evt.getEventType().equals("clockChanged")) {
            // Retrieve the list of initializers
            List<Initializer> initializers = model.getInitializers();
            // Initializers with other clock sources keep their stored values, since their clock
            // does not depend on the system clock.
            for (int i = 0; i < initializers.size(); i++) {
                Initializer init = initializers.get(i);
                // Update only those using the FOSC option
                if (init.getOptionByAlias(SETTING_CLOCK_SRC).contains(OPTION_CLOCK_FOSC)) {
                    // Update the NCOCLK clock frequency
                    sourceClock = PCGManager.getManager().getClockFrequency();
                    // Writes into the looped initializer, not the selected one, so initializers
                    // that are not on screen are updated too.
                    init.setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(sourceClock));
                    // Get the current power width selection
                    String pws = init.getOptionByAlias(SETTING_PFMFDC_MODE);
                    boolean isPWS = false;
                    if (pws.equals(OPTION_PFM_MODE)) {
                        isPWS = true;
                    }
                    // Update the min NCO output frequency allowed
                    clock = computeMinOutputFrequency(sourceClock, isPWS);
                    minOutputClock = clock;
                    init.setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
                    // The viewer's individual setters are called for each matching initializer, so
                    // the viewer ends up showing the last one processed.
                    viewer.setMinOutFrequency(clock);
                    // Update the max NCO output frequency allowed
                    clock = computeMaxOutputFrequency(sourceClock, isPWS);
                    maxOutputClock = clock;
                    init.setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
                    viewer.setMaxOutFrequency(clock);
                    // Retrieve the increment
                    long increment = Long.parseLong(init.getAdditionalSettingOption(SETTING_INCREMENT));
                    // Compute the NCO output frequency based on the PWS and increment
                    clock = computeOutputFrequency(sourceClock, isPWS, increment);
                    init.setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
                    viewer.setOutputFrequency(clock);
                    String time = computeTon(sourceClock, clock, isPWS);
                    init.setAdditionalSetting(SETTING_TON, time);
                    viewer.setTon(time);
                    time = computeToff(sourceClock, clock, isPWS);
                    init.setAdditionalSetting(SETTING_TOFF, time);
                    viewer.setToff(time);
                    String freq = getStringFrequencyFromDouble(computeAccumulatorFrequency(sourceClock, isPWS, increment));
                    init.setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
                    viewer.setAccumulatorFrequency(freq);
                    String noe;
                    if (hasNOE) {
                        noe = init.getOptionByAlias(SETTING_OUTPUT_ENABLE);
                    } else {
                        noe = "";
                    }
                    String maxIncrement = "0x" + Long.toHexString(
                            ((hasNCOINCU) ? SETTING_MAX_20b_INCREMENT : SETTING_MAX_16b_INCREMENT)).toUpperCase(Locale.ENGLISH);
                    // Display current selections in the viewer            
                    viewer.displayCurrentInitializerSettings(
                            i,
                            init.getAdditionalSettingOption(SETTING_NCO_ENABLE),
                            noe,
                            init.getOptionByAlias(SETTING_OUTPUT_POLARITY),
                            init.getOptionByAlias(SETTING_PFMFDC_MODE),
                            init.getOptionByAlias(SETTING_PFM_WIDTH),
                            init.getOptionByAlias(SETTING_CLOCK_SRC),
                            init.getAdditionalSettingOption(SETTING_NCO_CLOCK),
                            init.getAdditionalSettingOption(SETTING_EXTERNAL_CLOCK),
                            init.getAdditionalSettingOption(SETTING_MIN_EXT_CLOCK),
                            init.getAdditionalSettingOption(SETTING_MAX_EXT_CLOCK),
                            init.getAdditionalSettingOption(SETTING_OUTPUT_CLOCK),
                            init.getAdditionalSettingOption(SETTING_MIN_OUT_CLOCK),
                            init.getAdditionalSettingOption(SETTING_MAX_OUT_CLOCK),
                            init.getAdditionalSettingOption(SETTING_TON),
                            init.getAdditionalSettingOption(SETTING_TOFF),
                            init.getAdditionalSettingOption(SETTING_ACCUMULATOR_FREQUENCY),
                            init.getAdditionalSettingOption(SETTING_INCREMENT),
                            maxIncrement);
                    // Re-queues generation once per matching initializer; with none, nothing is
                    // queued.
                    addToGenerateList();
                    needsFocus();
                }
            }
        }
    }

    /**
     * Converts a value with a "kHz" or "MHz" unit to Hz; for example, (2.5, "MHz") gives 2500000.
     * Any other unit, including "KHz", returns the value unchanged.
     */
    private double getFrequencyDouble(double value, String unit) {
        if (unit.equals("kHz")) {
            return value * 1000;
        } else if (unit.equals("MHz")) {
            return value * 1000000;
        }
        return value;
    }

    /**
     * Returns the static flag shared by every instance, not the model's interrupt flag.
     */
    public boolean getUseInterrupt() {
        return useInterrupt;
    }

    public void setUseInterrupt(boolean use) {
        useInterrupt = use;
    }

    /**
     * Module events are accepted but ignored.
     */
    public void moduleChanged(ModuleEvent me) {
    }

    //**************************************
    // Auxiliar functions
    //**************************************
    // Compute the NCO accumulator frequency
    private double computeAccumulatorFrequency(double inputClock, boolean pws, long increment) {
        // Frequency = inputClock / 2^20 * increment. For example, 16 MHz with increment 65536
        // gives 15.2587890625 * 65536 = 1000000 Hz. The pws flag does not affect this value.
        double accWidth = Math.pow(2, SETTING_ACCUMULATOR_WIDTH_DEFAULT);
        double outfreq = inputClock / accWidth;
        outfreq = outfreq * increment;
        return outfreq;
    }

    /**
     * Chooses MHz at 1e6 Hz and above, kHz at 1e3 Hz and above, and Hz otherwise, rounding to four
     * decimals; for example, 999984.74 becomes "999.9847 kHz".
     */
    private String getStringFrequencyFromDouble(double freq) {
        String hz = " Hz";
        if (freq >= 1000000) {
            freq = freq / 1000000;
            hz = " MHz";
        } else if (freq >= 1000) {
            freq = freq / 1000;
            hz = " kHz";
        }
        return Double.toString(roundFourDecimals(freq)) + hz;
    }

    /**
     * Uses increment 0, so the result is 0 Hz for any input clock in either mode.
     */
    private double computeMinOutputFrequency(double inputClock, boolean pws) {
        double outfreq = computeAccumulatorFrequency(inputClock, pws, SETTING_MIN_INCREMENT);
        if (!pws) {
            outfreq = outfreq / 2;
        }
        return outfreq;
    }

    /**
     * In the halved mode with 16 bits at 16 MHz, this gives 999984.74 / 2, about 499992.4 Hz; with
     * the 20-bit increment it gives about 7999992.4 Hz.
     */
    private double computeMaxOutputFrequency(double inputClock, boolean pws) {
        double outfreq = computeAccumulatorFrequency(inputClock, pws, (hasNCOINCU) ? SETTING_MAX_20b_INCREMENT : SETTING_MAX_16b_INCREMENT);
        if (!pws) {
            outfreq = outfreq / 2;
        }
        return outfreq;
    }

    /**
     * Halved outside pulse mode, as the output toggles once per overflow. For example, 16 MHz with
     * increment 16384 gives 250000 Hz accumulated, or 125000 Hz output.
     */
    private double computeOutputFrequency(double inputClock, boolean pws, long increment) {
        double outfreq = computeAccumulatorFrequency(inputClock, pws, increment);
        if (!pws) {
            outfreq = outfreq / 2;
        }
        return outfreq;
    }

    /**
     * Picks a unit by counting how many times the value must be multiplied by 10 to reach 1, then
     * formats it with %g (six significant digits).
     */
    private String getTimeFromDoubleAsString(double time) {
        String units;
        int counter;
        String toDisplay;

        // For example, 2e-6 needs six multiplications, so counter is 6 and the result is "2.00000
        // us"; 0.0005 needs four and gives "500.000 us".
        if (time > 0D) {
            double time2 = time;
            counter = 0;
            while (time2 < 1D) {
                time2 = time2 * 10D;
                counter++;
            }
        } else {
            // Zero or a negative time skips the loop and is shown in nanoseconds.
            counter = 7;
        }
        // Counter 0 means at least 1 s; 1 to 3 means ms; 4 to 6 means us; 7 or more means ns.
        if (counter == 0) {
            toDisplay = String.format("%g", time);
            units = " s";
        } else if (counter > 6) {
            toDisplay = String.format("%g", time * 1E9);
            units = " ns";
        } else if (counter > 3) {
            toDisplay = String.format("%g", time * 1E6);
            units = " us";
        } else {
            toDisplay = String.format("%g", time * 1000D);
            units = " ms";
        }
        return toDisplay + units;
    }

    // Update T_ON
    private String computeTon(double inputClock, double outputClock, boolean pws) {
        // Ton is a fixed number of input clocks in pulse mode and half the output period
        // otherwise. Any output frequency of 0 or below returns "0 ns" without touching the
        // viewer.
        double ton;
        if (outputClock > 0D) {
            double outputClockPeriod = 1D / outputClock;
            if (pws) {
                double inputClockPeriod = 1D / inputClock;
                // Reads the pulse width from the viewer at call time, so the viewer must exist
                // whenever the output frequency is above zero in pulse mode.
                int clocks = Integer.parseInt(viewer.getPulseWidthOption().toString().replaceAll("_clk", ""));
                ton = clocks * inputClockPeriod;
                // For example, 16 MHz with 128 clocks gives 8 us; an output above 125 kHz has a
                // shorter period, so the PFM warning is shown.
                if (ton > outputClockPeriod) {
                    viewer.showPFMWarning(true);
                } else {
                    viewer.showPFMWarning(false);
                }
            } else {
                ton = outputClockPeriod / 2D;
            }
            return getTimeFromDoubleAsString(ton);
        } else {
            return "0 ns";
        }
    }

    //Update T_OFF
    private String computeToff(double inputClock, double outputClock, boolean pws) {
        // Toff is the output period minus the pulse in pulse mode, and half the period otherwise;
        // it returns "0 ns" for an output frequency of 0 or below.
        double toff;
        if (outputClock > 0D) {
            double inputClockPeriod = 1D / inputClock;
            double outputClockPeriod = 1D / outputClock;
            if (pws) {
                int clocks = Integer.parseInt(viewer.getPulseWidthOption().toString().replaceAll("_clk", ""));
                // For example, a 250 kHz output (4 us period) with 16 clocks at 16 MHz (1 us)
                // leaves 3 us; a pulse longer than the period gives a negative time, shown in ns.
                toff = outputClockPeriod - clocks * inputClockPeriod;
            } else {
                toff = outputClockPeriod / 2D;
            }
            return getTimeFromDoubleAsString(toff);
        } else {
            return "0 ns";
        }
    }

    /**
     * Inverts the frequency formulas: increment = 2^20 / ncoClock * outClock, truncated toward
     * zero. The init argument is not read.
     */
    private long getIncrement(Initializer init, double ncoClock, double outClock, boolean pws) {
        double inc = Math.pow(2, SETTING_ACCUMULATOR_WIDTH_DEFAULT) / ncoClock;
        inc = inc * outClock;
        // For example, 16 MHz and 250000 Hz give 1048576 / 16000000 * 250000 = 16384 exactly.
        long increment = (long) inc;
        // In FDC mode the output toggles, so the increment is doubled and clamped to the register width
        if (!pws) {
            // Outside pulse mode the truncated value is doubled and 1 is added, so 16384 becomes
            // 32769. Only this branch is clamped to the register width.
            increment = 2 * increment + 1;
            if (hasNCOINCU) {
                if (increment > SETTING_MAX_20b_INCREMENT) {
                    increment = SETTING_MAX_20b_INCREMENT;
                }
            } else {
                if (increment > SETTING_MAX_16b_INCREMENT) {
                    increment = SETTING_MAX_16b_INCREMENT;
                }
            }
        }
        return increment;
    }

    /**
     * Formats with at most four decimals and a '.' separator so Double.valueOf can parse the text
     * back in any locale; DecimalFormat rounds half-even by default.
     */
    private double roundFourDecimals(double d) {
        DecimalFormat df = new DecimalFormat("#.####");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        return Double.valueOf(df.format(d));
    }

    /**
     * Configures the clock pin as a digital input with starting value low and weak pull-up off,
     * under the function name as its custom name.
     */
    private void setNCOCLKPin(Pin pin, String pinName) {
        pinNCOCLK = pin;
        pinNCOCLK.setCustomName(pinName);
        pinNCOCLK.setDirection(Pin.INPUT);
        pinNCOCLK.setDigital(true);
        pinNCOCLK.setStartingValue(false);
        pinNCOCLK.enableWpu(false);
    }

    /**
     * Configures the output pin the same way, but as a digital output.
     */
    private void setNCOOUTPin(Pin pin, String pinName) {
        pinNCOOUT = pin;
        pinNCOOUT.setCustomName(pinName);
        pinNCOOUT.setDirection(Pin.OUTPUT);
        pinNCOOUT.setDigital(true);
        pinNCOOUT.setStartingValue(false);
        pinNCOOUT.enableWpu(false);
    }
}
