/*
 * Starts the MIDlet under a headless MicroEmulator with a chosen microedition.commports list and a
 * temporary comm.dir, waits for its port List, then drives it by invoking commands by their label.
 * The midlet field, set by start, is what assertEnded watches, so start must run first in each
 * test. All waiting goes through await, which polls rather than blocks.
 */
package hello;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator as its start does, headless, and works its screens. */
public class MidletTest {

    /**
     * Its root is passed as comm.dir, so a port's file lives here.
     */
    @Rule
    public TemporaryFolder ports = new TemporaryFolder();

    private MIDlet midlet;

    /**
     * Polls up to 200 times 25 ms apart, about five seconds; null and Boolean.FALSE both mean not
     * yet, and anything else is returned.
     */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private List start(String ports) throws Exception {
        // Taken before launch so a MIDlet left by an earlier test in the same JVM is not mistaken
        // for the new one.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.commports", ports);
        System.setProperty("comm.dir", this.ports.getRoot().getPath());
        Headless.main(new String[] {"--appclassloader", "system", "hello.Midlet"});
        midlet = await(() -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current instanceof Midlet && current != previous ? current : null;
        });
        return (List) await(() -> display().getCurrent() instanceof List ? display().getCurrent() : null);
    }

    private static Command command(String label) {
        // Searches only the current screen's commands, and throws when the label is absent, so a
        // bare command call asserts presence.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static void press(String label) {
        // Passes the current screen as the source, as a key press on it would.
        display().commandAction(command(label), display().getCurrent());
    }

    private void assertEnded() throws Exception {
        // The context becomes null once the emulator has dropped the ended MIDlet.
        await(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void startListsTrimmedPortsWithFirstSelected() throws Exception {
        // The blank middle entry is expected to be dropped, leaving two ports.
        List ports = start("COM0, ,USB");
        assertEquals("*Ports", ports.getTitle());
        assertEquals(2, ports.size());
        assertEquals("COM0", ports.getString(0));
        assertEquals("USB", ports.getString(1));
        assertEquals(0, ports.getSelectedIndex());
        command("Next");
        command("Exit");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start("COM0");
        press("Exit");
        assertEnded();
    }

    @Test(timeout = 20000)
    public void nextShowsEachStringReadFromThePortThenEnds() throws Exception {
        File pipe = new File(ports.getRoot(), "USB");
        // A named pipe lets the test feed strings while the MIDlet reads; this needs the mkfifo
        // tool.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        start("COM0,USB").setSelectedIndex(1, true);
        press("Next");
        // Opening a pipe for writing blocks until a reader opens it, so this must follow Next.
        DataOutputStream port = new DataOutputStream(new FileOutputStream(pipe));
        for (String sent : new String[] {"hello", "a string longer than twenty characters"}) {
            // writeUTF sends a two-byte length and then the bytes.
            port.writeUTF(sent);
            port.flush();
            TextBox shown = await(() -> display().getCurrent() instanceof TextBox
                    && sent.equals(((TextBox) display().getCurrent()).getString())
                    ? (TextBox) display().getCurrent() : null);
            assertEquals("USB Recived", shown.getTitle());
        }
        // Closing gives the reader end of stream, after which the MIDlet should end.
        port.close();
        assertEnded();
    }

    @Test
    public void nextOnAPortWithNoFileEnds() throws Exception {
        // No COM0 file exists in the folder, so opening the port fails.
        start("COM0");
        press("Next");
        assertEnded();
    }
}
