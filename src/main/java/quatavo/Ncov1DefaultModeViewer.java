/*
 * A Swing panel that shows one initializer of Ncov1DefaultMode and turns each user edit into a
 * ViewerEvent, leaving the arithmetic and storage to whoever listens. Data moves both ways:
 * controls fire events through fireViewerEvent, and values come back through
 * displayCurrentInitializerSettings, which refills every control, or through the narrow setters
 * that change one field or label. The updating flag is the state the two paths share. While it is
 * true, selections made in the combo boxes during a refresh send nothing back, so a refresh is not
 * echoed as a new user choice. Text fields send their text only on Enter, and frequencies are
 * shown through hz.
 */
package quatavo;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.Setting;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.List;
import java.util.Locale;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The viewer of Ncov1DefaultMode: shows the selected initializer and the values the mode
 * computes, and sends one ViewerEvent for each thing the user does.
 */
public class Ncov1DefaultModeViewer extends ModeContainer {

    /**
     * The list is only read here, on each refresh, and the index given to a refresh must be a
     * valid position in it.
     */
    private final List<Initializer> initializers;
    // Set while the mode shows a value, so that the controls send no event back
    private boolean updating;

    /**
     * Controls are package-private so the tests in the same package can drive them and read them
     * back.
     */
    final JComboBox<Initializer> initializerBox = new JComboBox<>();
    final JButton addButton = new JButton("Add");
    final JButton removeButton = new JButton("Remove");
    final JTextField nameField = new JTextField();
    final JTextField commentField = new JTextField();
    final JCheckBox enableBox = new JCheckBox("enabled");
    final JCheckBox outputBox = new JCheckBox("enabled");
    /**
     * Polarity and mode offer two fixed options each, while the pulse-width and clock-source boxes
     * take theirs from the Setting objects given to the constructor.
     */
    final JComboBox<String> polarityBox = new JComboBox<>(new String[]{Ncov1DefaultMode.OPTION_OUTPUT_ACTIVEHI, Ncov1DefaultMode.OPTION_OUTPUT_ACTIVELO});
    final JComboBox<String> modeBox = new JComboBox<>(new String[]{Ncov1DefaultMode.OPTION_FDC_MODE, Ncov1DefaultMode.OPTION_PFM_MODE});
    final JComboBox<String> pulseWidthBox;
    final JComboBox<String> clockSourceBox;
    /**
     * This label is kept as its own field, unlike the captions made by row, so setExternalClock
     * can retitle it.
     */
    final JLabel extClockName = new JLabel("External clock (Hz)");
    final JTextField extClockField = new JTextField();
    final JLabel minExtLabel = new JLabel();
    final JLabel maxExtLabel = new JLabel();
    final JTextField outClockField = new JTextField();
    final JLabel minOutLabel = new JLabel();
    final JLabel maxOutLabel = new JLabel();
    final JTextField incrementField = new JTextField();
    final JLabel maxIncrementLabel = new JLabel();
    final JLabel tonLabel = new JLabel();
    final JLabel toffLabel = new JLabel();
    final JLabel accumulatorLabel = new JLabel();
    final JLabel pfmWarning = new JLabel("The pulse is longer than the output period");
    final JCheckBox interruptBox = new JCheckBox("enabled");

    /**
     * The grid is built in a fixed order and the listeners are attached last, after each combo box
     * already holds its first option, so building the panel sends no event.
     */
    public Ncov1DefaultModeViewer(List<Initializer> initializers, String instanceNumber, Setting pulseWidth, Setting clockSource,
            boolean useInterrupt, boolean hasNOE, boolean hasNCOCLK) {
        this.initializers = initializers;
        pulseWidthBox = new JComboBox<>(pulseWidth.getOptions().toArray(new String[0]));
        clockSourceBox = new JComboBox<>(clockSource.getOptions().toArray(new String[0]));
        // Zero rows and two columns means the grid grows one row per caption-and-control pair, so
        // components must always be added in pairs or every later caption lands in the wrong
        // column.
        setLayout(new GridLayout(0, 2, 6, 2));
        setBorder(BorderFactory.createTitledBorder("NCO" + instanceNumber));

        JPanel buttons = new JPanel(new GridLayout(1, 2));
        buttons.add(addButton);
        buttons.add(removeButton);
        row("Initializer", initializerBox);
        row("", buttons);
        row("Name", nameField);
        row("Comment", commentField);
        row("NCO enable", enableBox);
        if (hasNOE) {
            row("Output enable", outputBox);
        }
        row("Output polarity", polarityBox);
        row("Mode", modeBox);
        row("Pulse width", pulseWidthBox);
        row("Clock source", clockSourceBox);
        // Added by hand instead of through row, so that this caption is extClockName.
        add(extClockName);
        add(extClockField);
        row("External clock min (Hz)", minExtLabel);
        row("External clock max (Hz)", maxExtLabel);
        row("Output frequency (Hz)", outClockField);
        row("Output min (Hz)", minOutLabel);
        row("Output max (Hz)", maxOutLabel);
        row("Increment", incrementField);
        row("Increment max", maxIncrementLabel);
        row("Ton", tonLabel);
        row("Toff", toffLabel);
        row("Accumulator frequency", accumulatorLabel);
        row("Interrupt", interruptBox);
        row("", pfmWarning);
        pfmWarning.setForeground(Color.RED);
        pfmWarning.setVisible(false);
        // setSelected fires no action event, and no listener exists yet anyway, so the starting
        // state is not sent.
        interruptBox.setSelected(useInterrupt);

        // The index is sent, not the Initializer, and the guard keeps the items that a refresh
        // re-adds from sending a new selection partway through the refresh.
        initializerBox.addActionListener(e -> {
            if (!updating) {
                fireViewerEvent("action", "initializerChanged", initializerBox.getSelectedIndex());
            }
        });
        addButton.addActionListener(e -> fireViewerEvent("action", "addInitializer", null));
        removeButton.addActionListener(e -> fireViewerEvent("action", "removeInit", null));
        // After sending the name, the box is repainted; its items are the Initializer objects
        // themselves, so it can show the new name without being refilled.
        nameField.addActionListener(e -> {
            fireViewerEvent("action", "initializerNameChanged", nameField.getText());
            initializerBox.repaint();
        });
        commentField.addActionListener(e -> fireViewerEvent("action", "initializerComment", commentField.getText()));
        // NCO enable goes out as an action rather than a setting, and the tests expect it in the
        // additional NEN setting while the register NEN option stays disabled.
        enableBox.addActionListener(e -> fireViewerEvent("action", Ncov1DefaultMode.SETTING_NCO_ENABLE, enabledText(enableBox)));
        // Check boxes need no updating guard, because the refresh uses setSelected, which fires no
        // action event; only a click or doClick does.
        outputBox.addActionListener(e -> fireViewerEvent("setting", Ncov1DefaultMode.SETTING_OUTPUT_ENABLE, enabledText(outputBox)));
        interruptBox.addActionListener(e -> fireViewerEvent("setting", Ncov1DefaultMode.SETTING_NCO_INTERRUPT, enabledText(interruptBox)));
        sendSelection(polarityBox, Ncov1DefaultMode.SETTING_OUTPUT_POLARITY);
        sendSelection(modeBox, Ncov1DefaultMode.SETTING_PFMFDC_MODE);
        sendSelection(pulseWidthBox, Ncov1DefaultMode.SETTING_PFM_WIDTH);
        sendSelection(clockSourceBox, Ncov1DefaultMode.SETTING_CLOCK_SRC);
        extClockField.addActionListener(e -> fireViewerEvent("action", Ncov1DefaultMode.SETTING_EXTERNAL_CLOCK, extClockField.getText()));
        outClockField.addActionListener(e -> fireViewerEvent("action", Ncov1DefaultMode.SETTING_OUTPUT_CLOCK, outClockField.getText()));
        // The raw text is sent. The tests expect it to come back clamped, for example 70000 shown
        // again as 65535.
        incrementField.addActionListener(e -> fireViewerEvent("setting", Ncov1DefaultMode.SETTING_INCREMENT, incrementField.getText()));
    }

    private void row(String label, JComponent component) {
        add(new JLabel(label));
        add(component);
    }

    /**
     * All three check boxes report through this one pair of output-enable options.
     */
    private static String enabledText(JCheckBox box) {
        return box.isSelected() ? Ncov1DefaultMode.OPTION_OUTPUT_ENABLED : Ncov1DefaultMode.OPTION_OUTPUT_DISABLED;
    }

    // A choice of the user sends the chosen option as the setting's new value
    private void sendSelection(JComboBox<String> box, String setting) {
        // The guard is needed because setSelectedItem during a refresh fires this listener just as
        // a user's choice would; the item sent is the option string itself.
        box.addActionListener(e -> {
            if (!updating) {
                fireViewerEvent("setting", setting, box.getSelectedItem());
            }
        });
    }

    /**
     * Parses and then formats, so any text that Double.parseDouble accepts is shown with two
     * decimals, for example "6.4E7" as "64000000.00". Null or non-numeric text throws.
     */
    private static String hz(String value) {
        return hz(Double.parseDouble(value));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every default locale, so getExtClock and
     * getOutClock can parse the text back. %.2f rounds half up, turning 499992.3657 into
     * 499992.37.
     */
    private static String hz(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Every value arrives as text: the frequencies are reformatted by hz and the rest are shown as
     * given. If index is outside the initializer list, setSelectedIndex and get throw.
     */
    public void displayCurrentInitializerSettings(int index, String enable, String outputEnable, String polarity, String mode,
            String pulseWidth, String clockSource, String ncoClock, String extClock, String minExtClock, String maxExtClock,
            String outClock, String minOutClock, String maxOutClock, String ton, String toff, String accumulatorFrequency,
            String increment, String maxIncrement) {
        // Raised before the boxes are touched, because removeAllItems, addItem and setSelectedItem
        // all fire the combo boxes' action listeners.
        updating = true;
        // The first addItem into the empty box selects that item, so the selection is wrong until
        // setSelectedIndex below corrects it.
        initializerBox.removeAllItems();
        for (Initializer initializer : initializers) {
            initializerBox.addItem(initializer);
        }
        initializerBox.setSelectedIndex(index);
        // With only one initializer left the button is disabled, so the last initializer cannot be
        // removed through it.
        removeButton.setEnabled(initializers.size() > 1);
        nameField.setText(initializers.get(index).getName());
        commentField.setText(initializers.get(index).getComment());
        // The NCO box compares the value with OPTION_NCO_ON and the output box with
        // OPTION_OUTPUT_ENABLED; with equals, a null value leaves the box unchecked.
        enableBox.setSelected(Ncov1DefaultMode.OPTION_NCO_ON.equals(enable));
        outputBox.setSelected(Ncov1DefaultMode.OPTION_OUTPUT_ENABLED.equals(outputEnable));
        polarityBox.setSelectedItem(polarity);
        modeBox.setSelectedItem(mode);
        pulseWidthBox.setSelectedItem(pulseWidth);
        clockSourceBox.setSelectedItem(clockSource);
        // Cleared before the text updates, which fire no events, so only the selection changes
        // above are silenced.
        updating = false;
        // The frequency field is for a CLC output or the clock pin, named after the source
        boolean external = clockSource.contains("LC") || clockSource.contains(Ncov1DefaultMode.OPTION_CLOCK_NCOCLK);
        // "LC1OUT" matches on "LC" and titles the caption after itself. "HFINTOSC_16MHz" and
        // "FOSC" match neither, so they keep the caption's last title and get a disabled field.
        if (external) {
            setExternalClock(clockSource);
        }
        enableExtClock(external);
        extClockField.setText(hz(extClock));
        minExtLabel.setText(hz(minExtClock));
        maxExtLabel.setText(hz(maxExtClock));
        outClockField.setText(hz(outClock));
        minOutLabel.setText(hz(minOutClock));
        maxOutLabel.setText(hz(maxOutClock));
        setTon(ton);
        setToff(toff);
        setAccumulatorFrequency(accumulatorFrequency);
        setIncrement(increment);
        maxIncrementLabel.setText(maxIncrement);
    }

    public void enableExtClock(boolean enable) {
        extClockField.setEnabled(enable);
    }

    public void enableNCOOutput(boolean enable) {
        outputBox.setEnabled(enable);
    }

    /**
     * Reads the current text, trimmed. Empty or non-numeric text throws NumberFormatException to
     * the caller.
     */
    public double getExtClock() {
        return Double.parseDouble(extClockField.getText().trim());
    }

    public double getOutClock() {
        return Double.parseDouble(outClockField.getText().trim());
    }

    public Object getPulseWidthOption() {
        return pulseWidthBox.getSelectedItem();
    }

    public void setAccumulatorFrequency(String frequency) {
        accumulatorLabel.setText(frequency);
    }

    /**
     * Only the caption changes; for a name such as "CLC1" it reads "CLC1 clock (Hz)".
     */
    public void setExternalClock(String name) {
        extClockName.setText(name + " clock (Hz)");
    }

    /**
     * The setters that take a double format through hz, while the String setters below show their
     * text unchanged.
     */
    public void setExternalFrequency(double frequency) {
        extClockField.setText(hz(frequency));
    }

    public void setMinExtFrequency(double frequency) {
        minExtLabel.setText(hz(frequency));
    }

    public void setMaxExtFrequency(double frequency) {
        maxExtLabel.setText(hz(frequency));
    }

    public void setOutputFrequency(double frequency) {
        outClockField.setText(hz(frequency));
    }

    public void setMinOutFrequency(double frequency) {
        minOutLabel.setText(hz(frequency));
    }

    public void setMaxOutFrequency(double frequency) {
        maxOutLabel.setText(hz(frequency));
    }

    public void setIncrement(String increment) {
        incrementField.setText(increment);
    }

    public void setTon(String ton) {
        tonLabel.setText(ton);
    }

    public void setToff(String toff) {
        toffLabel.setText(toff);
    }

    public void showPFMWarning(boolean show) {
        pfmWarning.setVisible(show);
    }
}
