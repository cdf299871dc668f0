/*
 * Drives Ncov1DefaultMode through the controls of its viewer inside Ncov1Host, then checks three
 * things: the viewer's fields and labels, the selected Initializer's register and additional
 * options, and the PCGManager state of pins, modules and interrupt sources. Each test calls open
 * for a fresh host, and calls it again to load a saved file, so the cached host and viewer always
 * belong to the last open. Text fields are driven with type, which posts the action event that
 * Enter would. Check boxes and buttons use doClick, and combo boxes use setSelectedItem, which
 * fires their action listeners.
 */
package quatavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.models.DefaultModuleModel;
import example.Ncov1Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of Ncov1DefaultMode, run through the example host as a user runs them, then the rules
 * they rest on.
 */
class Ncov1DefaultModeTest {

    /**
     * JUnit gives each test a new empty folder for saved files and generated code. No test ever
     * writes the file named "none" in it, so opening with that file starts a new configuration.
     */
    @TempDir
    File folder;

    private Ncov1Host host;
    private Ncov1DefaultModeViewer viewer;

    /**
     * The cast would throw ClassCastException if the mode's viewer were of another type.
     */
    private Ncov1Host open(boolean twentyBit, File saved) throws Exception {
        host = new Ncov1Host(twentyBit, saved);
        viewer = (Ncov1DefaultModeViewer) host.mode.getViewer();
        return host;
    }

    /**
     * The 16-bit part, opened with no saved file.
     */
    private Ncov1Host open() throws Exception {
        return open(false, new File(folder, "none"));
    }

    private DefaultModuleModel model() {
        return (DefaultModuleModel) host.mode.getDataModel();
    }

    private Initializer selected() {
        return model().getSelectedInitializer();
    }

    /**
     * setText alone sends nothing; only the posted action event makes the viewer forward the text.
     */
    private static void type(JTextField field, String text) {
        field.setText(text);
        field.postActionEvent();
    }

    /**
     * Returns the name of the module holding the pin in the manager's pin map, or null while the
     * pin is free.
     */
    private static String holder(com.microchip.mplab.modules.pcg.core.elements.Pin pin) {
        return PCGManager.getManager().getPins().get(pin);
    }

    /**
     * A new configuration shows the default initializer on the 16 MHz internal oscillator, with
     * 0xFFFF as the increment limit of the 16-bit part. Alert 2 is the one the later tests tie to
     * the output pin, and it stays until that pin is held.
     */
    @Test
    void openingShowsTheDefaultInitializerAndAsksForTheOutputPin() throws Exception {
        open();
        assertEquals("InitializerDefault", viewer.nameField.getText());
        assertEquals("HFINTOSC_16MHz", viewer.clockSourceBox.getSelectedItem());
        assertEquals("499992.37", viewer.maxOutLabel.getText());
        assertEquals("0xFFFF", viewer.maxIncrementLabel.getText());
        assertTrue(host.mode.getAlerts().containsKey(2));
        assertTrue(host.mode.isInGenerateList());
    }

    /**
     * NCO1CLK takes the clock pin for NCO1 and enables the frequency field. LC1OUT requests CLC1
     * instead, frees the pin and titles the caption after the module rather than after the option.
     */
    @Test
    void clockSourcesRequestThePinOrTheClcModule() throws Exception {
        open();
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        assertEquals("NCO1", holder(host.clockPin));
        assertTrue(viewer.extClockField.isEnabled());
        viewer.clockSourceBox.setSelectedItem("LC1OUT");
        assertTrue(PCGManager.getManager().getModules().contains("CLC1"));
        assertNull(holder(host.clockPin));
        assertEquals("CLC1 clock (Hz)", viewer.extClockName.getText());
    }

    // A pin that another module holds
    @Test
    void aTakenClockPinGivesItsAlert() throws Exception {
        open();
        host.giveToOtherModule(host.clockPin);
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        // Alert 1 is the clock-pin alert, and the pin stays with PWM3, so the mode must not take a
        // pin it was refused.
        assertEquals("The NCOCLK pin is not available", host.mode.getAlerts().get(1));
        assertEquals("PWM3", holder(host.clockPin));
    }

    @Test
    void externalClockIsClampedTo64MHz() throws Exception {
        open();
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        type(viewer.extClockField, "100000000");
        assertEquals("64000000.00", viewer.extClockField.getText());
        assertEquals("1999969.48", viewer.maxOutLabel.getText());
        assertEquals("6.4E7", selected().getAdditionalSettingOption(Ncov1DefaultMode.SETTING_NCO_CLOCK));
    }

    @Test
    void pfmModeAndPulseWidthGiveTonAndTheWarning() throws Exception {
        open();
        type(viewer.incrementField, "32769");
        viewer.modeBox.setSelectedItem("PFM_mode");
        assertEquals("500015.26", viewer.outClockField.getText());
        assertEquals("62.5000 ns", viewer.tonLabel.getText());
        assertFalse(viewer.pfmWarning.isVisible());
        viewer.pulseWidthBox.setSelectedItem("128_clk");
        assertEquals("8.00000 us", viewer.tonLabel.getText());
        assertTrue(viewer.pfmWarning.isVisible());
        assertEquals("128_clk", selected().getOptionByAlias("NPWS"));
    }

    @Test
    void outputFrequencySnapsToTheIncrementAndIsClamped() throws Exception {
        open();
        type(viewer.outClockField, "250000");
        assertEquals("32769", viewer.incrementField.getText());
        assertEquals("250007.63", viewer.outClockField.getText());
        assertEquals("128", selected().getOptionByAlias("NCOINCH"));
        assertEquals("1", selected().getOptionByAlias("NCOINCL"));
        type(viewer.outClockField, "1000000000");
        assertEquals("65535", viewer.incrementField.getText());
        assertEquals("499992.37", viewer.outClockField.getText());
    }

    // The 16-bit part
    @Test
    void incrementIsClampedTo16BitsWithItsRegisterBytes() throws Exception {
        // 70000 clamps to 65535, with both register bytes 0xff, and -5 clamps to 0. The
        // accumulator frequency, 999.9847 kHz, is twice the output of 499992.37 Hz.
        open();
        type(viewer.incrementField, "70000");
        assertEquals("65535", viewer.incrementField.getText());
        assertEquals("0xff", selected().getOptionByAlias("NCOINCH"));
        assertEquals("0xff", selected().getOptionByAlias("NCOINCL"));
        assertEquals("999.9847 kHz", viewer.accumulatorLabel.getText());
        assertEquals("499992.37", viewer.outClockField.getText());
        type(viewer.incrementField, "-5");
        assertEquals("0", viewer.incrementField.getText());
    }

    // The 20-bit part without NOE
    @Test
    void incrementIsSplitAndClampedOnThe20BitPart() throws Exception {
        // On the 20-bit part the increment spans three registers: 74565 is 0x12345, which gives
        // NCOINCU 0x1, NCOINCH 0x23 and NCOINCL 0x45. 2000000 clamps to 1048575, which is 0xFFFFF,
        // so NCOINCU holds only four bits.
        open(true, new File(folder, "none"));
        assertTrue(host.mode.getAlerts().isEmpty());
        assertEquals("0xFFFFF", viewer.maxIncrementLabel.getText());
        type(viewer.incrementField, "74565");
        assertEquals("0x1", selected().getOptionByAlias("NCOINCU"));
        assertEquals("0x23", selected().getOptionByAlias("NCOINCH"));
        assertEquals("0x45", selected().getOptionByAlias("NCOINCL"));
        type(viewer.incrementField, "2000000");
        assertEquals("1048575", viewer.incrementField.getText());
        assertEquals("0xf", selected().getOptionByAlias("NCOINCU"));
    }

    @Test
    void enableOutputAndPolarity() throws Exception {
        open();
        viewer.enableBox.doClick();
        assertEquals("enabled", selected().getAdditionalSettingOption("NEN"));
        viewer.outputBox.doClick();
        assertEquals("NCO1", holder(host.outputPin));
        assertEquals("enabled", selected().getOptionByAlias("NOE"));
        assertFalse(host.mode.getAlerts().containsKey(2));
        viewer.outputBox.doClick();
        assertNull(holder(host.outputPin));
        assertTrue(host.mode.getAlerts().containsKey(2));
        viewer.polarityBox.setSelectedItem("active_lo");
        assertEquals("active_lo", selected().getOptionByAlias("NPOL"));
        // The pin stays while another initializer's output is on, even with its NCO off
        viewer.enableBox.doClick();
        host.allocate(host.outputPin);
        viewer.outputBox.doClick();
        viewer.addButton.doClick();
        viewer.outputBox.doClick();
        viewer.outputBox.doClick();
        assertEquals("NCO1", holder(host.outputPin));
    }

    @Test
    void interruptAddsAndRemovesTheSource() throws Exception {
        open();
        viewer.interruptBox.doClick();
        assertTrue(PCGManager.getManager().getInterruptSources().containsKey("NCO1.NCOI"));
        assertTrue(model().getUseInterrupt());
        viewer.interruptBox.doClick();
        assertFalse(model().getUseInterrupt());
    }

    @Test
    void initializersAreAddedRenamedSelectedAndRemoved() throws Exception {
        open();
        viewer.addButton.doClick();
        assertEquals(1, model().getSelectedInitializerIndex());
        assertEquals("InitializerNew", viewer.nameField.getText());
        type(viewer.nameField, "Fast");
        type(viewer.commentField, "1 MHz");
        viewer.initializerBox.setSelectedIndex(0);
        assertEquals("InitializerDefault", viewer.nameField.getText());
        viewer.removeButton.doClick();
        assertEquals(1, model().getInitializers().size());
        assertEquals("Fast", viewer.nameField.getText());
        assertEquals("1 MHz", selected().getComment());
    }

    @Test
    void pinManagerChangesReachTheMode() throws Exception {
        open();
        host.allocate(host.outputPin);
        assertFalse(host.mode.getAlerts().containsKey(2));
        host.deallocate(host.outputPin);
        assertFalse(viewer.outputBox.isEnabled());
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        host.deallocate(host.clockPin);
        assertTrue(host.mode.getAlerts().containsKey(1));
        assertFalse(viewer.extClockField.isEnabled());
        host.allocate(host.clockPin);
        assertFalse(host.mode.getAlerts().containsKey(1));
        assertTrue(viewer.extClockField.isEnabled());
    }

    // Only the FOSC initializer follows, even when another one is selected
    @Test
    void systemClockChangeRecomputesEachFoscInitializer() throws Exception {
        // The first initializer, on FOSC with 32769, gives 500015.26. At a 16 MHz system clock its
        // stored output halves to 250007.63, while the added, selected initializer picks up the
        // clock and keeps an output of 0.0.
        open();
        viewer.clockSourceBox.setSelectedItem("FOSC");
        type(viewer.incrementField, "32769");
        assertEquals("500015.26", viewer.outClockField.getText());
        viewer.addButton.doClick();
        PCGManager.getManager().setClockFrequency(16000000);
        Initializer fosc = model().getInitializers().get(0);
        assertEquals(250007.63, Double.parseDouble(fosc.getAdditionalSettingOption("outclock")), 0.01);
        assertEquals("1.6E7", selected().getAdditionalSettingOption("nco_clock"));
        assertEquals("0.0", selected().getAdditionalSettingOption("outclock"));
    }

    @Test
    void savedConfigurationComesBack() throws Exception {
        File saved = new File(folder, "nco1.properties");
        open();
        viewer.clockSourceBox.setSelectedItem("FOSC");
        type(viewer.incrementField, "32769");
        viewer.enableBox.doClick();
        viewer.outputBox.doClick();
        viewer.interruptBox.doClick();
        viewer.addButton.doClick();
        viewer.clockSourceBox.setSelectedItem("LC1OUT");
        host.save(saved);
        open(false, saved);
        assertEquals(2, model().getInitializers().size());
        Initializer first = model().getInitializers().get(0);
        assertEquals("FOSC", first.getOptionByAlias("NCKS"));
        assertEquals("0x80", first.getOptionByAlias("NCOINCH"));
        assertEquals("enabled", first.getAdditionalSettingOption("NEN"));
        assertEquals("disabled", first.getOptionByAlias("NEN"));
        assertEquals("NCO1", holder(host.outputPin));
        assertTrue(model().getUseInterrupt());
        assertTrue(PCGManager.getManager().getModules().contains("CLC1"));
        assertEquals("500015.26", viewer.outClockField.getText());
    }

    // A save that kept NEN only as a register option
    @Test
    void reloadMovesNenIntoTheAdditionalSetting() throws Exception {
        File saved = new File(folder, "old.properties");
        open();
        host.save(saved);
        Properties old = new Properties();
        try (InputStream in = new FileInputStream(saved)) {
            old.load(in);
        }
        // The additional NEN key is dropped and "enabled" is put on the register key instead. The
        // reload must move it back, leaving the register option disabled and the box checked.
        old.remove("initializer.0.additional.NEN");
        old.setProperty("initializer.0.setting.NCO1CON_NEN", "enabled");
        try (OutputStream out = new FileOutputStream(saved)) {
            old.store(out, null);
        }
        open(false, saved);
        assertEquals("enabled", selected().getAdditionalSettingOption("NEN"));
        assertEquals("disabled", selected().getOptionByAlias("NEN"));
        assertTrue(viewer.enableBox.isSelected());
    }

    @Test
    void generatedCodeFollowsTheChoices() throws Exception {
        open();
        type(viewer.incrementField, "32769");
        viewer.enableBox.doClick();
        viewer.interruptBox.doClick();
        assertTrue(host.generate(folder));
        String c = new String(Files.readAllBytes(new File(folder, "nco1.c").toPath()), StandardCharsets.UTF_8);
        String h = new String(Files.readAllBytes(new File(folder, "nco1.h").toPath()), StandardCharsets.UTF_8);
        assertTrue(c.contains("NCO1INCH = 0x80;") && c.contains("NCO1INCL = 0x01;") && c.contains("NCO1CLK = 0x00;"), c);
        assertTrue(c.contains("NCO1CON |= 0x80;") && c.contains("void NCO1_ISR(void)"), c);
        assertTrue(h.contains("void NCO1_InitializerDefault(void);"), h);
        assertFalse(host.mode.isInGenerateList());
        viewer.polarityBox.setSelectedItem("active_lo");
        assertTrue(host.mode.isInGenerateList());
    }

    @Test
    void removingTheModuleReleasesPinsAndInterrupts() throws Exception {
        open();
        viewer.outputBox.doClick();
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        viewer.interruptBox.doClick();
        host.mode.cleanUp();
        assertNull(holder(host.outputPin));
        assertNull(holder(host.clockPin));
        assertTrue(PCGManager.getManager().getInterruptSources().isEmpty());
    }

    // Leaving a CLC source for FOSC takes the system clock
    @Test
    void leavingAClcSourceUsesTheNewSource() throws Exception {
        open();
        type(viewer.incrementField, "32769");
        viewer.clockSourceBox.setSelectedItem("LC1OUT");
        // 8 MHz is typed for the CLC clock. After the switch the clock must be the 32 MHz system
        // clock and the output the 500015.26 of 32769 at that clock, ignoring the typed value.
        type(viewer.extClockField, "8000000");
        viewer.clockSourceBox.setSelectedItem("FOSC");
        assertFalse(PCGManager.getManager().getModules().contains("CLC1"));
        assertEquals("3.2E7", selected().getAdditionalSettingOption("nco_clock"));
        assertEquals("500015.26", viewer.outClockField.getText());
    }
}
