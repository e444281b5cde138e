package com.sun.midp.io.j2me.file;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.midlet.MIDletSuite;
import com.nokia.phone.sdk.concept.mirrors.MirrorServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the host stand-in once for the whole test run, on a free port, over a temporary folder
 * with the roots c/ and e/, and grants file read and write (23, 24).
 */
public class Host {

    private static File folder = null;

    public static synchronized File start() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("fca").toFile();
            new File(folder, "c").mkdir();
            new File(folder, "e").mkdir();
            MirrorServer server = new MirrorServer(0, folder, new File("stubs/fca.properties"), true);
            System.setProperty(MEMirrorConnectionPool.PORT, String.valueOf(server.getPort()));
            Thread thread = new Thread(server);
            thread.setDaemon(true);
            thread.start();
        }
        System.setProperty(MIDletSuite.PERMISSIONS, "23,24");
        return folder;
    }
}
