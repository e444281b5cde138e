package com.sun.midp.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Stand-in for the phone runtime's stream connection base class, which this module does not ship.
 * Its streams hand every read and write straight to the connection: the file protocol asks for a
 * buffer of 0 bytes, so none is kept. One input and one output stream may be open at a time.
 */
public abstract class BufferedConnectionAdapter implements StreamConnection {

    protected boolean connectionOpen = false;
    /** Input streams that may still be opened. */
    protected int maxIStreams = 1;
    /** Output streams that may still be opened. */
    protected int maxOStreams = 1;

    protected BufferedConnectionAdapter(int bufferSize) {
    }

    protected abstract int readBytes(byte[] b, int off, int len) throws IOException;

    protected abstract int writeBytes(byte[] b, int off, int len) throws IOException;

    protected abstract void disconnect() throws IOException;

    public InputStream openInputStream() throws IOException {
        if (maxIStreams <= 0) {
            throw new IOException("An input stream is already open.");
        }
        maxIStreams--;
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return readBytes(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return readBytes(b, off, len);
            }

            public void close() throws IOException {
                closeInputStream();
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        if (maxOStreams <= 0) {
            throw new IOException("An output stream is already open.");
        }
        maxOStreams--;
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                writeBytes(b, off, len);
            }

            public void flush() throws IOException {
                BufferedConnectionAdapter.this.flush();
            }

            public void close() throws IOException {
                closeOutputStream();
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
        connectionOpen = false;
        disconnect();
    }

    protected void flush() throws IOException {
    }

    protected void closeInputStream() throws IOException {
    }

    protected void closeOutputStream() throws IOException {
    }
}
