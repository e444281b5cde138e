/*
 * Drives Protocol directly, as the runtime's Connector would create it, against the root c in the
 * temporary folder Host starts. Fixtures are written and checked on disk with java.io, while the
 * connection under test reaches the same files through the host. Tests that change the permission
 * or domain properties restore them in finally blocks, because system properties are shared by
 * every test in the JVM. assertFails compares exact exception classes, so a subclass of the
 * expected class also counts as a failure.
 */
package com.sun.midp.io.j2me.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.phone.sdk.concept.MIDPDomainInfo;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.midlet.MIDletSuite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.IllegalModeException;

import org.junit.BeforeClass;
import org.junit.Test;

/** What a file connection does, through Protocol as the runtime's Connector makes it. */
public class FileConnectionTest {

    private static File c;

    @BeforeClass
    public static void startHost() throws IOException {
        c = new File(Host.start(), "c");
    }

    /**
     * connect takes the URL without "file:", so "a.txt" becomes "///c/a.txt". Timeouts are off.
     */
    private static Protocol open(String path, int mode) throws IOException {
        Protocol connection = new Protocol();
        connection.connect("///c/" + path, mode, false);
        return connection;
    }

    /**
     * Writes a fixture without going through Protocol. mkdirs lets paths such as "attr/sub/g.txt"
     * create their parent folders.
     */
    private static File put(String path, String content) throws IOException {
        File file = new File(c, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(c, path).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> names(Enumeration entries) {
        List<String> names = new ArrayList<String>();
        while (entries.hasMoreElements()) {
            names.add((String) entries.nextElement());
        }
        return names;
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Any Exception is caught, including SecurityException and other runtime ones, but the class
     * must match exactly: a ConnectionClosedException would fail a check that expects IOException.
     */
    private static void assertFails(Class<?> expected, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
            return;
        }
        // Reached only when the call returned normally.
        fail("no " + expected.getSimpleName());
    }

    @Test
    public void opensInEachMode() throws IOException {
        put("open.txt", "x");
        Protocol read = open("open.txt", Connector.READ);
        assertTrue(read.exists());
        assertFalse(read.canWrite());
        Protocol write = open("open.txt", Connector.WRITE);
        // A WRITE-only connection refuses exists, which reads.
        assertFails(IllegalModeException.class, () -> write.exists());
        Protocol readWrite = open("open.txt", Connector.READ_WRITE);
        assertTrue(readWrite.canWrite());
        // With only write (24) granted, opening for READ_WRITE fails at connect because read (23)
        // is missing.
        System.setProperty(MIDletSuite.PERMISSIONS, "24");
        try {
            assertFails(SecurityException.class, () -> open("open.txt", Connector.READ_WRITE));
        } finally {
            System.setProperty(MIDletSuite.PERMISSIONS, "23,24");
        }
    }

    @Test
    public void createsAndWritesAFile() throws IOException {
        Protocol connection = open("new.txt", Connector.READ_WRITE);
        assertFalse(connection.exists());
        connection.create();
        OutputStream out = connection.openOutputStream();
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        out.write(abc, 0, 1);
        out.write(abc, 1, 2);
        out.close();
        DataOutputStream data = connection.openDataOutputStream();
        data.writeUTF("d");
        data.flush();
        data.close();
        // The two writes give "abc", and the expected bytes show writeUTF's length 0,1 and then
        // 'd' following them.
        assertEquals("abc\0\1d", read("new.txt"));
    }

    @Test
    public void readsAFile() throws IOException {
        // In UTF-8, é takes two bytes, so the file is 0,5,h,é,é,l,l,o: 8 bytes. readUTF takes the
        // 5 bytes after the length, which gives "héll".
        put("read.txt", "\0\5héllo");
        Protocol connection = open("read.txt", Connector.READ);
        DataInputStream data = connection.openDataInputStream();
        assertEquals("héll", data.readUTF());
        data.close();
        InputStream in = connection.openInputStream();
        byte[] bytes = new byte[5];
        // The new input stream starts at byte 0, so the 8 bytes arrive as 5 and then 3, followed
        // by end of stream.
        assertEquals(5, in.read(bytes));
        assertEquals(3, in.read(bytes));
        assertEquals(-1, in.read());
        in.close();
    }

    @Test
    public void writesFromAnOffsetAndTruncates() throws IOException {
        put("offset.txt", "hello");
        Protocol connection = open("offset.txt", Connector.READ_WRITE);
        // Offset 100 lies past the 5-byte end, and the expected "hEllo!" shows the byte landing at
        // the end. Offset 1 then overwrites 'e' and truncates nothing.
        OutputStream out = connection.openOutputStream(100);
        out.write('!');
        out.close();
        out = connection.openOutputStream(1);
        out.write('E');
        out.close();
        assertEquals("hEllo!", read("offset.txt"));
        // truncate(3) keeps "hEl".
        connection.truncate(3);
        assertEquals("hEl", read("offset.txt"));
    }

    @Test
    public void makesAndListsADirectory() throws IOException {
        Protocol connection = open("docs/", Connector.READ_WRITE);
        connection.mkdir();
        assertTrue(connection.isDirectory());
        put("docs/a.txt", "");
        put("docs/b.log", "");
        put("docs/.h.txt", "");
        new File(c, "docs/sub").mkdir();
        // Directories get a trailing "/". The dot-file is left out unless includeHidden is true,
        // and "*.TXT" matching a.txt shows the filter ignores case.
        assertEquals("[a.txt, b.log, sub/]", names(connection.list()).toString());
        assertEquals("[a.txt]", names(connection.list("*.TXT", false)).toString());
        assertEquals("[.h.txt, a.txt]", names(connection.list("*.txt", true)).toString());
    }

    @Test
    public void deletesAFileAndAnEmptyDirectory() throws IOException {
        File file = put("gone.txt", "x");
        File directory = new File(c, "empty");
        directory.mkdir();
        open("gone.txt", Connector.READ_WRITE).delete();
        // The trailing "/" makes this connection name the directory.
        open("empty/", Connector.READ_WRITE).delete();
        assertFalse(file.exists());
        assertFalse(directory.exists());
    }

    @Test
    public void renamesAFileAndADirectory() throws IOException {
        put("old.txt", "x");
        Protocol file = open("old.txt", Connector.READ_WRITE);
        file.rename("new-name.txt");
        assertEquals("new-name.txt", file.getName());
        new File(c, "olddir").mkdir();
        Protocol directory = open("olddir/", Connector.READ_WRITE);
        // rename takes a bare name. A directory is renamed without "/", but getName then reports
        // it with one.
        directory.rename("newdir");
        assertEquals("newdir/", directory.getName());
        assertEquals("x", read("new-name.txt"));
        assertTrue(new File(c, "newdir").isDirectory());
    }

    @Test
    public void movesToAChildAndToTheParent() throws IOException {
        new File(c, "top/sub").mkdirs();
        Protocol connection = open("top/", Connector.READ);
        // The argument is relative to the current directory, and ".." returns to the parent.
        connection.setFileConnection("sub/");
        assertEquals("file:///c/top/sub/", connection.getURL());
        connection.setFileConnection("..");
        assertEquals("file:///c/top/", connection.getURL());
    }

    @Test
    public void reportsAttributes() throws IOException {
        File f = put("attr/f.txt", "12345");
        put("attr/sub/g.txt", "123");
        Protocol directory = open("attr/", Connector.READ);
        assertTrue(directory.isDirectory());
        // Without subdirectories only f.txt's 5 bytes count. With them, sub/g.txt adds 3 for 8.
        assertEquals(5, directory.directorySize(false));
        assertEquals(8, directory.directorySize(true));
        Protocol file = open("attr/f.txt", Connector.READ_WRITE);
        assertTrue(file.exists());
        assertFalse(file.isDirectory());
        assertEquals(5, file.fileSize());
        assertEquals(f.lastModified(), file.lastModified());
        assertTrue(file.canRead());
        assertFalse(file.isHidden());
        file.setHidden(true);
        assertTrue(file.isHidden());
        file.setWritable(false);
        assertFalse(file.canWrite());
        // Write access to the host file is restored through java.io before setReadable is called.
        f.setWritable(true);
        file.setReadable(false);
        Protocol readOnly = open("attr/f.txt", Connector.READ);
        // Attribute setters need write access, so a READ connection refuses them.
        assertFails(IllegalModeException.class, () -> readOnly.setReadable(true));
    }

    @Test
    public void reportsStoreSizes() throws IOException {
        // An empty path opens the root c/ itself.
        Protocol connection = open("", Connector.READ);
        long total = c.getTotalSpace();
        assertEquals(total, connection.totalSize());
        // other processes may write meanwhile
        assertEquals(c.getUsableSpace(), connection.availableSize(), total / 100);
        assertEquals(total - c.getFreeSpace(), connection.usedSize(), total / 100);
    }

    @Test
    public void namesTheTarget() throws IOException {
        // getName decodes %20 to a space, getURL keeps the encoded form, and getPath is the folder
        // part with the root and a trailing "/".
        Protocol connection = open("dir/a%20b.txt", Connector.READ);
        assertEquals("a b.txt", connection.getName());
        assertEquals("/c/dir/", connection.getPath());
        assertEquals("file:///c/dir/a%20b.txt", connection.getURL());
    }

    @Test
    public void callsAfterCloseReportTheConnectionClosed() throws IOException {
        put("closed.txt", "x");
        Protocol connection = open("closed.txt", Connector.READ_WRITE);
        connection.close();
        assertFalse(connection.isOpen());
        // Each kind of call, whether query, name, size or change, must report the closed
        // connection with exactly this class.
        assertFails(ConnectionClosedException.class, () -> connection.exists());
        assertFails(ConnectionClosedException.class, () -> connection.getName());
        assertFails(ConnectionClosedException.class, () -> connection.totalSize());
        assertFails(ConnectionClosedException.class, () -> connection.create());
    }

    @Test
    public void hostFailuresArriveAsIOExceptions() throws IOException {
        put("full/a.txt", "x");
        put("taken.txt", "x");
        put("mover.txt", "y");
        // Deleting a non-empty directory and renaming onto an existing name fail on the host side
        // and must reach the caller as plain IOException.
        assertFails(IOException.class, () -> open("full/", Connector.READ_WRITE).delete());
        assertFails(IOException.class, () -> open("mover.txt", Connector.READ_WRITE).rename("taken.txt"));
    }

    @Test
    public void aLocalGatewayFailureIsNoAnswer() throws Exception {
        put("busy.txt", "x");
        Protocol connection = open("busy.txt", Connector.READ);
        MirrorConnection gateway = MEMirrorConnectionPool.getInstance().getConnection(1);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The helper holds the gateway connection until done is counted down, and releases it even
        // if waiting fails.
        Thread holder = new Thread(() -> {
            try {
                gateway.reserve();
                held.countDown();
                done.await();
            } catch (Exception e) {
            }
            gateway.release();
        });
        holder.start();
        held.await();
        // interrupted while another thread holds the gateway
        Thread.currentThread().interrupt();
        try {
            assertFails(ConnectionClosedException.class, () -> connection.exists());
        } finally {
            // Clears the flag so later tests on this thread are not interrupted. The join lets the
            // helper release the connection before the next test reserves it.
            Thread.interrupted();
            done.countDown();
            holder.join();
        }
    }

    @Test
    public void readConnectionsRefuseWrites() throws IOException {
        put("readonly.txt", "x");
        Protocol connection = open("readonly.txt", Connector.READ);
        assertFails(IllegalModeException.class, () -> connection.openOutputStream());
        // Both writing and deleting need write mode.
        assertFails(IllegalModeException.class, () -> connection.delete());
    }

    @Test
    public void streamsGoStaleAfterDeleteUntilCreate() throws IOException {
        put("stale.txt", "x");
        Protocol connection = open("stale.txt", Connector.READ_WRITE);
        OutputStream out = connection.openOutputStream();
        connection.delete();
        // The open stream fails while the file is gone, and after create the same stream writes
        // into the new file.
        assertFails(IOException.class, () -> out.write('a'));
        connection.create();
        out.write('b');
        assertEquals("b", read("stale.txt"));
    }

    @Test
    public void systemLocationsNeedTheManufacturerDomain() throws IOException {
        put("system/s.txt", "x");
        put("sub/system/t.txt", "x");
        // "system" directly under root c needs the manufacturer domain, whether it is opened or
        // listed.
        assertFails(SecurityException.class, () -> open("system/s.txt", Connector.READ));
        assertFalse(names(open("", Connector.READ).list()).contains("system/"));
        // entries of a subfolder are checked where they are: c/sub/system/ is public
        assertTrue(names(open("sub/", Connector.READ).list()).contains("system/"));
        // The domain is read at each call, so this takes effect at once. Clearing it returns to
        // the "untrusted" default.
        System.setProperty(MIDPDomainInfo.DOMAIN, "manufacturer");
        try {
            assertTrue(open("system/s.txt", Connector.READ).exists());
            assertTrue(names(open("", Connector.READ).list()).contains("system/"));
        } finally {
            System.clearProperty(MIDPDomainInfo.DOMAIN);
        }
    }
}
