// Example host: a stand-in for the peripheral code generator that loads this module. It describes
// the part, creates the mode as the host does, shows its viewer and does the host's part of each
// job (system clock, pin manager, save and reload, code generation) and no more.
package example;

import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Setting;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import quatavo.Ncov1DefaultMode;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs Ncov1DefaultMode for module NCO1 of a part, in a window beside the host's own controls.
 */
public class Ncov1Host {

    static final double SYSTEM_CLOCK = 32000000;

    public final Pin outputPin = new Pin("RA0", "NCO1");
    public final Pin clockPin = new Pin("RA5", "NCO1CLK");
    // Another module of the project, which can be made to hold the clock pin
    final Module otherModule = new Module("PWM3", null);
    final Module module;
    public final Ncov1DefaultMode mode;

    // The part: with NOE and a 16-bit increment, or (twentyBit) without NOE and with NCO1INCU
    static ModuleData describePart(boolean twentyBit) {
        Register control = new Register("NCO1CON").add("NEN", 7, 1, "disabled", "enabled");
        if (!twentyBit) {
            control.add("NOE", 6, 1, "disabled", "enabled");
        }
        control.add("NOUT", 5, 1, "out_lo", "out_hi").add("NPOL", 4, 1, "active_hi", "active_lo")
                .add("NPFM", 0, 1, "FDC_mode", "PFM_mode");
        Register clock = new Register("NCO1CLK")
                .add("NPWS", 5, 3, "1_clk", "2_clk", "4_clk", "8_clk", "16_clk", "32_clk", "64_clk", "128_clk")
                .add("NCKS", 0, 2, "HFINTOSC_16MHz", "FOSC", "LC1OUT", "NCO1CLK");
        Register high = new Register("NCO1INCH").add("NCOINCH", 0, 8);
        Register low = new Register("NCO1INCL").add("NCOINCL", 0, 8);
        if (twentyBit) {
            return new ModuleData(control, clock, new Register("NCO1INCU").add("NCOINCU", 0, 4), high, low);
        }
        return new ModuleData(control, clock, high, low);
    }

    // Opens a project on the part and creates the mode as the host does, from the saved file if any
    public Ncov1Host(boolean twentyBit, File saved) throws IOException {
        PCGManager.newProject(SYSTEM_CLOCK, outputPin, clockPin);
        module = new Module("NCO1", describePart(twentyBit));
        mode = new Ncov1DefaultMode(module);
        if (saved.exists()) {
            mode.reloadConfiguration(new ReloadModuleData(saved));
        }
        mode.enableMode();
        mode.additionalActions();
    }

    // The pin manager gives a pin to NCO1
    public void allocate(Pin pin) {
        PCGManager.getManager().requestPin(pin.getFunctionName(), module);
        mode.pinAllocated(pin);
    }

    // The pin manager takes a pin away from NCO1
    public void deallocate(Pin pin) {
        PCGManager.getManager().releasePin(pin);
        mode.pinDeallocated(pin);
    }

    // The pin manager gives a pin to another module, taking it from NCO1 first
    public void giveToOtherModule(Pin pin) {
        if (module.getModuleName().equals(PCGManager.getManager().getPins().get(pin))) {
            deallocate(pin);
        }
        PCGManager.getManager().requestPin(pin.getFunctionName(), otherModule);
    }

    public void save(File file) throws IOException {
        mode.getSaveConfiguration().store(file);
    }

    // Renders the mode's templates into nco1.c and nco1.h in the folder, then tells the mode
    public boolean generate(File folder) {
        try {
            String name = module.getModuleName().toLowerCase();
            render(mode.getCTemplate(), new File(folder, name + ".c"));
            render(mode.getHTemplate(), new File(folder, name + ".h"));
            mode.codeGenerationSuccessful();
            return true;
        } catch (IOException | TemplateException e) {
            mode.codeGenerationFailed();
            return false;
        }
    }

    private void render(String template, File file) throws IOException, TemplateException {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
        configuration.setClassForTemplateLoading(mode.getClass(), "/");
        ModuleConfigurationModel model = mode.getDataModel();
        List<Map<String, Object>> initializers = new ArrayList<>();
        for (Initializer init : model.getInitializers()) {
            List<Map<String, Object>> registers = new ArrayList<>();
            for (Register register : init.getRegisters()) {
                int value = 0;
                for (Setting setting : register.getSettings()) {
                    value |= setting.getValue(init.getOption(setting.getName()));
                }
                registers.add(entries("name", register.getName(), "value", String.format("0x%02X", value)));
            }
            initializers.add(entries("name", init.getName(), "comment", init.getComment(), "registers", registers,
                    "enable", Ncov1DefaultMode.OPTION_NCO_ON.equals(init.getAdditionalSettingOption(Ncov1DefaultMode.SETTING_NCO_ENABLE))));
        }
        try (Writer out = new FileWriter(file)) {
            configuration.getTemplate(template).process(entries("module", module.getModuleName(),
                    "initializers", initializers, "useInterrupt", model.getUseInterrupt()), out);
        }
    }

    private static Map<String, Object> entries(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // What the host shows of the project: alerts, modules, interrupt sources, pins, generation
    String status() {
        PCGManager manager = PCGManager.getManager();
        StringBuilder text = new StringBuilder("Alerts:\n");
        for (Map.Entry<Integer, String> alert : mode.getAlerts().entrySet()) {
            text.append("  ").append(alert.getKey()).append(": ").append(alert.getValue()).append('\n');
        }
        text.append("Modules: ").append(manager.getModules()).append('\n');
        text.append("Interrupt sources: ").append(manager.getInterruptSources()).append('\n');
        text.append("Pins:\n");
        for (Map.Entry<Pin, String> pin : manager.getPins().entrySet()) {
            text.append("  ").append(pin.getKey()).append(": ").append(pin.getValue() == null ? "free" : pin.getValue()).append('\n');
        }
        return text.append("NCO1 needs generating: ").append(mode.isInGenerateList()).toString();
    }

    private JButton button(String text, ThrowingAction action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            try {
                action.run();
            } catch (IOException | RuntimeException ex) {
                JOptionPane.showMessageDialog(button, ex.toString());
            }
        });
        return button;
    }

    /**
     * A control's action, which may fail on a file.
     */
    interface ThrowingAction {
        void run() throws IOException;
    }

    void show(File saveFile) {
        JFrame frame = new JFrame("NCO1 - " + mode.getModeName());
        JPanel host = new JPanel(new BorderLayout());
        JPanel controls = new JPanel(new GridLayout(0, 1));
        JTextField clockField = new JTextField(String.format("%.0f", SYSTEM_CLOCK));
        clockField.addActionListener(e -> PCGManager.getManager().setClockFrequency(Double.parseDouble(clockField.getText().trim())));
        controls.add(new JLabel("System clock (Hz)"));
        controls.add(clockField);
        controls.add(button("Give RA0 to NCO1", () -> allocate(outputPin)));
        controls.add(button("Take RA0 from NCO1", () -> deallocate(outputPin)));
        controls.add(button("Give RA5 to NCO1", () -> allocate(clockPin)));
        controls.add(button("Take RA5 from NCO1", () -> deallocate(clockPin)));
        controls.add(button("Give RA5 to " + otherModule.getModuleName(), () -> giveToOtherModule(clockPin)));
        controls.add(button("Save", () -> save(saveFile)));
        controls.add(button("Generate", () -> JOptionPane.showMessageDialog(frame,
                generate(new File(".")) ? "Wrote nco1.c and nco1.h" : "Code generation failed")));
        JTextArea status = new JTextArea(14, 40);
        status.setEditable(false);
        Timer refresh = new Timer(300, e -> status.setText(status()));
        refresh.start();
        host.add(controls, BorderLayout.NORTH);
        host.add(new JScrollPane(status), BorderLayout.CENTER);
        frame.add(new JScrollPane(mode.getViewer()), BorderLayout.CENTER);
        frame.add(host, BorderLayout.EAST);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                refresh.stop();
                mode.cleanUp();
            }
        });
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    // Arguments: the configuration file (nco1.properties when none), and "20bit" for the second part
    public static void main(String[] args) {
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        boolean twentyBit = arguments.remove("20bit");
        File saveFile = new File(arguments.isEmpty() ? "nco1.properties" : arguments.get(0));
        SwingUtilities.invokeLater(() -> {
            try {
                new Ncov1Host(twentyBit, saveFile).show(saveFile);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + saveFile, e);
            }
        });
    }
}
