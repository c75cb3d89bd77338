/*
 * Lists the device's comm ports, lets the user pick one, then reads text from that port on a
 * background thread. startApp reads the ports from a system property, splits them and shows a
 * PortList. Choosing Next calls connect, which starts a ReadThread. That thread uses the display
 * set in startApp to show each received string and then ends the MIDlet. Exit on the list ends it
 * at once.
 */
package hello;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    private static final String CHANNEL = "RIM_USBClient";

    /**
     * Set in startApp and read by ReadThread, so it must be assigned before any thread starts;
     * connect is only reachable from the list shown by startApp, which ensures that.
     */
    private Display display;

    public void startApp() {
        try {
            display = Display.getDisplay(this);
            // If this property is absent, the list is shown with no ports.
            String portString = System.getProperty("microedition.commports");
            if (portString == null) {
                portString = "";
            }
            Vector items = new Vector();
            int offset = 0;
            // Split the comma-separated port list into trimmed, non-empty entries
            do {
                int i = portString.indexOf(",", offset);
                if (i == -1) {
                    i = portString.length();
                }
                String item = portString.substring(offset, i).trim();
                if (item.length() > 0) {
                    items.addElement(item);
                }
                // Searching again from offset gives -1 + 1 = 0 once no comma remains, which ends
                // the loop; an empty string runs once, adds nothing, and yields an empty array.
                offset = portString.indexOf(",", offset) + 1;
            } while (offset != 0);
            String[] ports = new String[items.size()];
            items.copyInto(ports);
            display.setCurrent(new PortList(this, ports, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call starts a new thread, so opening and reading the port does not block the UI event
     * thread.
     */
    public void connect(String port) {
        new ReadThread(this, port).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exit() {
        notifyDestroyed();
    }

    static class PortList extends List implements CommandListener {

        private final String[] ports;
        /**
         * One entry per port marking its selection; a caller-supplied array is used as given.
         */
        private boolean[] flags;
        private Command exitCommand; // Menucommand to exit the MIDlet
        private Command nextCommand; // Menucommand to continue to the next step
        private final Midlet midlet;

        PortList(Midlet midlet, String[] ports, boolean[] flags) {
            super("*Ports", List.IMPLICIT, ports, null);
            this.midlet = midlet;

            // Create the Commands
            exitCommand = new Command("Exit", Command.SCREEN, 2);
            nextCommand = new Command("Next", Command.SCREEN, 1);
            this.ports = ports;
            // With no flags given, the first port, if any, is preselected.
            if (flags == null) {
                this.flags = new boolean[ports.length];
                if (ports.length > 0) {
                    this.flags[0] = true;
                }
            } else {
                this.flags = flags;
            }
            setSelectedFlags(this.flags);
            addCommand(nextCommand);
            addCommand(exitCommand);
            setCommandListener(this);
        }

        public void commandAction(Command c, Displayable d) {
            System.out.println(c.getLabel());
            int selectedIndex = this.getSelectedIndex();
            // getSelectedIndex returns -1 when the list is empty, so selected is then null and is
            // passed to connect unchanged.
            final String selected = selectedIndex < 0 ? null : this.getString(selectedIndex);
            if (c == exitCommand) {
                midlet.exit();
            } else if (c == nextCommand) {
                System.out.println("Selected: " + selected);
                midlet.connect(selected);
            }
        }
    }

    static class ReadThread extends Thread implements Runnable {

        private final String port;
        private final Midlet midlet;

        public ReadThread(Midlet midlet, String port) {
            this.midlet = midlet;
            this.port = port;
        }

        public void run() {
            midlet.display.setCurrent(new TextBox("Starting thread", "Connecting...", 20, 0));
            DataInputStream dis = null;
            try {
                dis = Connector.openDataInputStream("comm:" + port);
                // Reads at most 60 strings; readUTF blocks until a length-prefixed UTF string
                // arrives and throws at end of stream or on error, which leaves the loop early.
                for (int i = 0; i != 60; ++i) {
                    String str = dis.readUTF();
                    if (str != null) {
                        // TextBox rejects text longer than its maximum size, so the size grows to
                        // the string length when that exceeds 20.
                        midlet.display.setCurrent(new TextBox("USB Recived", str, Math.max(20, str.length()), 0));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(dis != null) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Reached after both success and failure, so the MIDlet ends once reading stops.
            midlet.exit();
        }

    }
}
