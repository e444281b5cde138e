/*
 * Checks FileSystemRegistry as a MIDlet calls it and FCEventHandler as the event loop drives it.
 * Every test runs against the folder Host starts, which holds roots c and e and grants permissions
 * 23 and 24. rootEvent encodes event data in the order the handler reads it. Because system
 * properties are shared by every test in the JVM, a test that changes them puts them back in a
 * finally block.
 */
package com.nokia.phone.sdk.concept.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.phone.sdk.concept.midlet.MIDletSuite;
import com.sun.midp.io.j2me.file.Host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

import org.junit.BeforeClass;
import org.junit.Test;

/** Roots, listeners and events: FileSystemRegistry as MIDlets call it, FCEventHandler as the event loop runs it. */
public class RegistryEventsTest {

    @BeforeClass
    public static void startHost() throws IOException {
        // Host starts only once per JVM, but each call resets the permissions to "23,24".
        Host.start();
    }

    private static Event rootEvent(int type, String root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The int type comes before the UTF root name because Event's readers consume the data in
        // that order.
        data.writeInt(type);
        data.writeUTF(root);
        return new Event(FCEventHandler.ROOT_EVENT, bytes.toByteArray());
    }

    @Test
    public void listsTheRoots() {
        List<Object> roots = new ArrayList<Object>();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.add(e.nextElement());
        }
        // Host creates folders c and e, and the roots are expected in that order, each with a
        // trailing "/".
        assertEquals("[c/, e/]", roots.toString());
    }

    @Test
    public void rootEventsReachTheRegisteredListeners() throws IOException {
        final List<String> notices = new ArrayList<String>();
        FileSystemListener listener = new FileSystemListener() {
            public void rootChanged(int state, String rootName) {
                notices.add(state + " " + rootName);
            }
        };
        FCEventHandler handler = new FCEventHandler();
        assertTrue(FileSystemRegistry.addFileSystemListener(listener));
        handler.handleEvent(rootEvent(FileSystemListener.ROOT_ADDED, "e/"));
        handler.handleEvent(rootEvent(FileSystemListener.ROOT_REMOVED, "e/"));
        assertTrue(FileSystemRegistry.removeFileSystemListener(listener));
        handler.handleEvent(rootEvent(FileSystemListener.ROOT_ADDED, "f/"));
        // ROOT_ADDED is 0 and ROOT_REMOVED is 1, so two notices are expected and the "f/" event
        // sent after removal must add none.
        assertEquals("[0 e/, 1 e/]", notices.toString());
    }

    @Test
    public void buildingTheHandlerSetsTheConfigProperties() {
        // Clearing the version first shows that the constructor itself sets the configuration
        // properties.
        System.clearProperty("microedition.io.file.FileConnection.version");
        new FCEventHandler();
        assertEquals("1.0", System.getProperty("microedition.io.file.FileConnection.version"));
        assertEquals("file:///e/", System.getProperty("fileconn.dir.memorycard"));
    }

    @Test
    public void refusesListingRootsWithoutReadPermission() {
        // "24" alone grants write but not read (23), and listing roots needs read.
        System.setProperty(MIDletSuite.PERMISSIONS, "24");
        try {
            FileSystemRegistry.listRoots();
            fail("roots listed without permission 23");
        } catch (SecurityException e) {
        } finally {
            System.setProperty(MIDletSuite.PERMISSIONS, "23,24");
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnknownRootEventType() throws IOException {
        // 7 is neither ROOT_ADDED (0) nor ROOT_REMOVED (1).
        new FCEventHandler().handleEvent(rootEvent(7, "e/"));
    }
}
