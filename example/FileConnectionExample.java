/*
 * Runs the file API end to end in one process. It registers a Connector adapter that turns each
 * file: URL into a connected Protocol, then acts as a MIDlet that creates, writes, reads back and
 * lists files, lists the roots and registers a FileSystemListener. Last, it acts as the runtime's
 * event loop by encoding a root-added event and handing it to FCEventHandler. The registration
 * must come before the first Connector.open, and the event bytes must follow the order in which
 * Event's read methods take them.
 */
import com.nokia.phone.sdk.concept.event.Event;
import com.nokia.phone.sdk.concept.event.FCEventHandler;
import com.sun.midp.io.j2me.file.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Runs the module as a phone does, against the host stand-in: it does the runtime's part (the
 * Connector hands file: URLs to Protocol, the event loop hands events to FCEventHandler) and,
 * between, what a MIDlet does with files.
 */
public class FileConnectionExample {

    public static void main(String[] args) throws IOException {
        // The runtime: Connector creates Protocol for file: URLs and connects it, less "file:".
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                Protocol protocol = new Protocol();
                protocol.connect(name.substring("file:".length()), mode, timeouts);
                return protocol;
            }
        });

        // The MIDlet
        FileConnection file = (FileConnection) Connector.open("file:///c/example.txt");
        // A file left by an earlier run is removed, so the create below starts from a missing file
        // on every run.
        if (file.exists()) {
            file.delete();
        }
        file.create();
        System.out.println("created " + file.getURL() + ": " + file.exists());
        // writeUTF puts a two-byte length before the UTF-8 bytes, so the 19-character ASCII text
        // makes the 21 bytes that fileSize reports once the stream is closed.
        DataOutputStream out = file.openDataOutputStream();
        out.writeUTF("Hello from a MIDlet");
        out.close();
        System.out.println("wrote " + file.fileSize() + " bytes");
        DataInputStream in = file.openDataInputStream();
        System.out.println("read back: " + in.readUTF());
        in.close();
        file.close();

        // The URL ends in "/", so the connection names the root directory and list() enumerates
        // its entries.
        FileConnection directory = (FileConnection) Connector.open("file:///c/", Connector.READ);
        System.out.println("listing of " + directory.getURL() + ":");
        for (Enumeration names = directory.list(); names.hasMoreElements();) {
            System.out.println("  " + names.nextElement());
        }
        directory.close();

        System.out.println("roots:");
        for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();) {
            System.out.println("  " + roots.nextElement());
        }
        boolean added = FileSystemRegistry.addFileSystemListener(new FileSystemListener() {
            public void rootChanged(int state, String rootName) {
                System.out.println("listener: root " + rootName
                        + (state == FileSystemListener.ROOT_ADDED ? " added" : " removed"));
            }
        });
        System.out.println("listener added: " + added);

        // The runtime's event loop: a memory card went in.
        FCEventHandler handler = new FCEventHandler();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream event = new DataOutputStream(data);
        // Type first, then root name: FCEventHandler reads the event with readInt and then
        // readUTF, as RegistryEventsTest's rootEvent builds it.
        event.writeInt(FileSystemListener.ROOT_ADDED);
        event.writeUTF("e/");
        // The listener registered above prints the notice, as RegistryEventsTest checks for
        // registered listeners.
        handler.handleEvent(new Event(FCEventHandler.ROOT_EVENT, data.toByteArray()));
    }
}
