/*
 * Stand-in for the device's serial port, which MicroEmulator lacks: it opens "comm:NAME" as the file
 * NAME in the folder that the system property comm.dir names, a plain file or a named pipe fed live.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, InputConnection {

    private InputStream in;

    public javax.microedition.io.Connection open(String name) throws IOException {
        in = new FileInputStream(new File(System.getProperty("comm.dir"), name.substring("comm:".length())));
        return this;
    }

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    public void close() throws IOException {
        in.close();
    }
}
