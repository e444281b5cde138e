package com.sun.midp.io.j2me.file;

import com.nokia.phone.sdk.concept.MIDPDomainInfo;
import com.nokia.phone.sdk.concept.fca.IFileType;
import com.nokia.phone.sdk.concept.midlet.MIDletSuite;
import com.nokia.phone.sdk.concept.midlet.Scheduler;
import com.sun.midp.io.BufferedConnectionAdapter;
import com.sun.midp.security.SecurityToken;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

/**
 * File connection that checks names and permissions in Java and passes every file operation to a
 * native module, using the URL root and a native handle. Most queries first check that the
 * connection is open and that its mode has the required flag. Any unexpected native failure marks
 * the connection closed, so later calls throw ConnectionClosedException.
 */
public class Protocol extends BufferedConnectionAdapter 
        implements FileConnection, IFileType 
{
    /** Used when writing to files and needs to check over the minimum allowed < 32K disk space */
    private final static int REQUIRED_SPACE=32768;
    /** Native handle of the opened file or directory */
    private int handle;
    private FileUrl url = null;
    private int mode;
    
    // Number of bytes to skip when writing to a stream
    private long skipBytes = 0;
    // File position of the next byte that an input stream fetches from native code
    private long readOffset = 0;
    
    /** Access to native file handler module */
    private ProtocolMirrorImpl impl = null;
    
    /** Fixed error strings */
    private static final String NO_READ_ACCESS = "Application does not have read access to requested connection.";
    private static final String NO_WRITE_ACCESS = "Application does not have write access to requested connection.";
    private static final String CONNECTION_CLOSED = "Connection is closed.";
    
    /** Protocol name */
    protected String protocol = "FILE";
    
    /**
     * Set by close, delete, rename and setFileConnection, and cleared only by create. While it is
     * set, opening streams, nonBufferedRead and writeBytes all throw IOException.
     */
    private boolean oldStream = false;
    /**
     * True means the next nonBufferedRead fetches from native code. The open*InputStream methods
     * set it again.
     */
    private boolean refreshData = true;
    public final static int bufferSize = 0;
    private ByteArrayInputStream bufferStream = null;
    
    /**
     * Creates a new instance of Protocol
     */
    public Protocol()
    {
        super(bufferSize);
        impl =  new ProtocolMirrorImpl();
    }
    
    
    /**
     * Open a URL in a file system.
     *
     * @param name       name of the URL (i.e., "file://localhost/c:/foobar")
     * @param access     access mode
     * @param timeouts   true if the caller wants InterruptedException on inUse
     * @exception IllegalArgumentException if invalid name of mode specified
     * @exception IOException if an I/O error occurs
     * @exception SecurityException if the application does not have correct privileges
     */
    public void connect(String name, int access, boolean timeouts ) throws IOException {
        
        mode = access; // Set the global access mode
        skipBytes = 0; // Reset the number of bytes to skip
        
        if (name.indexOf("?") != -1)
            throw new IllegalArgumentException("Invalid url parameter.");
        
        url = new FileUrl(name);
        // An empty filename is accepted, so a URL that names a directory passes this check.
        if (NameValidator.isFilenameInvalid(url.filename) && url.filename.length() > 0)
            throw new IllegalArgumentException("Invalid filename in url parameter.");
        
        if (NameValidator.isPathInvalid(url.location))
            throw new IllegalArgumentException("Invalid path in url parameter.");
        
        // The traversal check runs on the decoded form. The URL is then rebuilt from that form, so
        // every later native call sees the decoded name.
        String tmp = FileUrl.decode(name);
        if (NameValidator.invalidTraverse(tmp))
            throw new IllegalArgumentException("Invalid traverse chars on URL parameter.");
        
        url = new FileUrl(tmp);
        boolean r = (mode & Connector.READ) == Connector.READ;
        boolean w = (mode & Connector.WRITE) == Connector.WRITE;
        
        // Throw a security exception for .jad and .jar files
        checkFileExtensions(name);
        
        // Check write permission first
        if( w )
            checkForPermission( url, ( 0x18 ) );
        
        // Cap write if theres < 32k space
        long size = 0;
        // With less than 32768 bytes free, the connection silently drops to read-only instead of
        // failing. The read check below then applies to the lowered mode.
        if( w )
        {
            size = impl.availableSize(url.root);
            if( size < REQUIRED_SPACE )
            {
                w = false;
                mode = Connector.READ;
            }
        }
        
        // Check read permission when the connection reads
        if( r )
            checkForPermission( url, ( 0x17 ) );
        
        // r and w are not recomputed after the drop. A write-only request on a store with less
        // than 32768 bytes free therefore arrives here with both false and gets
        // IllegalArgumentException.
        if( !r && !w )
            throw new IllegalArgumentException("Invalid mode parameter.");
        
        // The location is lower-cased before the native open, so lookups ignore case here.
        handle = impl.open( url.root, url.location.toLowerCase(), mode, timeouts );
        
        // A negative handle means the native open failed. connectionOpen stays false, so every
        // later call reports the connection closed.
        if( handle < 0 ) throw new IOException();
        connectionOpen = true;
    } // connect
    
    
    /** Throw a security exception if the url ends with either .jad or .jar */
    private void checkFileExtensions(String filename){
        
        if ( filename.toLowerCase().endsWith(".jad") || filename.toLowerCase().endsWith(".jar"))
            throw new SecurityException("MIDlet's are not allowed to access .jad and .jar files.");
        
    } // checkFileExtensions()
    
    
    /**
     * Called when a feature defined in a particular permission group is
     * requested. This implementation does nothing; permissions are checked
     * by {@link #checkForPermission(FileUrl, int)}.
     * @param securityToken the security token of the current application
     * @param permission the permission needed to perform a the sensitive network operation
     * @exception SecurityException if permission is denied
     * @exception InterruptedIOException if an interruption occurs
     */
    protected void checkForPermission(SecurityToken securityToken, String permission) 
            throws SecurityException, InterruptedIOException {
    } // checkForPermission
    
    
    public void checkForPermission( FileUrl url, int permission )
    throws SecurityException, IOException
    {
        MIDletSuite midletSuite = Scheduler.getScheduler().getMIDletSuite();
        
        // This call may block while the user is prompted, so it must not run on a thread that has
        // to stay responsive.
        try {
            // This method will block until user has granted or denied access
            // to the requested FileConnection
            midletSuite.checkForPermission(permission, "file://");
        }
        catch (SecurityException secEx) {
            throw secEx;
        }
        catch (InterruptedException intEx) {
            // An interrupted prompt is reported as a denial, so callers only ever see
            // SecurityException from the prompt.
            throw new SecurityException("Interrupted while trying to ask the user permission");
        }
        
        // The domain check runs only after the prompt has granted access. The url parameter is
        // used only here.
        if ( !checkDomainAccess( url ) )
            throw new SecurityException("MIDlet is not authorized to open requested FileConnection");
        
    } // checkForPermission
    
    
    /* Checks if the protection domain path that is requested to the file or directory is within the domain path list.
     * @param url Requested path
     * @return true if it is managefiles domain (the manufacturer selfsigned domain)
     *         true if the path is inside a protection domain's allowed path
     *         false if the path is not inside a protection domain's allowed path
     * @throws SecurityException if the application does not have correct privileges 
     * @throws IOException  if an I/O error occurs
     */
    private boolean  checkDomainAccess( FileUrl url ) throws SecurityException, IOException
    {
        
        // The manufacturer domain skips the file-type lookup and may reach any path.
        if( MIDPDomainInfo.getInstance().isManufacturer() )
            return true;
        
        try
        {
            int type = impl.getFileType( url.root, url.location.toLowerCase() );
            
            // SYSTEM and USER_PRIVATE are refused and every other type is allowed.
            if( type == SYSTEM || type == USER_PRIVATE )   // nokia file or nokia folder not permitted 
                return false;
            else
                return true;
        }
        catch( Exception e )
        {
            // Any exception from the lookup, including a null url, counts as a denial.
            return false;
        }
    } // checkDomainAccess
    
    
    /**
     * Close Connection Notes<br>
     * Required to implement in every protocol except ServerSocket
     * @exception IOException if an I/O error occurs
     */
    protected void disconnect() throws IOException
    {
        connectionOpen = false;
    }
    
    
    /**
     * Release all resources and handles held by the connection.
     *
     * @exception IOException if an I/O error occurs
     */
    public void close() throws IOException
    {
        // Closing twice is a no-op.
        if( !isOpen() ) return;
        // Java-side streams are released before the native handle, so no stream is left pointing
        // at a closed handle.
        super.close();
        closeInputStream();
        closeOutputStream();
        impl.close( url.root, handle );  // Call impl close()
        connectionOpen = false;
        // Marks the streams stale, so stream use after close fails even if the state is inspected
        // again.
        oldStream = true;
        skipBytes = 0;
    } // close
    
    
    /**
     * Note that this is used for certain Streams, but also unique for the File
     * protocol!
     *
     * @exception IOException if an I/O error occurs
     */
    public void flush() throws IOException
    {
        super.flush();
        // Link to Impl here
        impl.flush(url.root, handle);
    }
    
    
    /**
     * Override the close output function since we can only have one
     * stream opened at any time for a connection.
     */
    protected void closeOutputStream() throws IOException
    {
        super.closeOutputStream();
        // Setting the limit back to 1 lets one new output stream be opened after this one closes.
        maxOStreams = 1; // Reset since we have a max number of streams
    } // closeOutputStream
    
    
    /**
     * Override the close input function since we can only have one
     * stream opened at any time for a connection.
     */
    protected void closeInputStream() throws IOException
    {
        super.closeInputStream();
        // Same reset for input, so the connection can be read again after the stream is closed.
        maxIStreams = 1; // Reset since we have a max number of streams
    } // closeInputStream
    
    
    /**
     * Is the connection open?
     *
     * @return <code>true</code> if open, <code>false</code> if not open
     */
    
    public boolean isOpen()
    {
        return connectionOpen; // No Impl Reference
    }
    
    
    /**
     * Read into a byte array For Files<br>
     * Required for streams, only in Files<br>
     * Note: NonBufferedRead is for Files, otherwise DataInputImpl and
     * BufferedStreams are used
     *
     * @param buffer An input array of bytes
     * @param offset The offset into the array
     * @param length The length to read
     * @exception IOException if an I/O error occurs
     */
    protected int nonBufferedRead( byte[] buffer, int offset, int length )
    throws IOException
    {
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !impl.exists( url.root, handle ) )
        {
            throw new IOException( "File does not exist." );
        }
        if (isStreamOld()){
            throw new IOException( "Target does not exist." );
        }
        
        // Native code returns up to length bytes from readOffset. The returned bytes are kept, and
        // later reads are served from them; once they run out, the next chunk is fetched, and an
        // empty chunk ends the stream. An opened input stream starts again at the file's start.
        if (refreshData || bufferStream.available() == 0) {
            if (refreshData) readOffset = 0;
            byte[] result = impl.readBytes( url.root, handle, buffer, (int) readOffset, length );
            readOffset += result.length;
            bufferStream = new ByteArrayInputStream( result );
            refreshData = false;
        }
        
        return bufferStream.read( buffer, offset, length );
        
    } // nonBufferedRead
    
    
    /**
     * Read byte array from file
     *
     * @param buffer Buffer to read bytes into
     * @param offset Offset from start of the buffer
     * @param length Length of bytes
     * @throws IOException
     */
    public int readBytes( byte[] buffer, int offset, int length) throws IOException
    {
        return nonBufferedRead( buffer, offset, length );
    } // readBytes
    
    
    /**
     * Write data to an OutputStream.
     * Note: Overwritten since a special case is required for using impl
     *
     * @param buffer the byte array to write
     * @param offset the start offset in the data
     * @param length the number of bytes that are written
     * @exception IOException if an I/O error occurs
     */
    public int writeBytes( byte[] buffer, int offset, int length)
    throws java.io.IOException
    {
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !impl.exists( url.root, handle ) )
        {
            throw new IOException( "File does not exist." );
        }
        
        if (isStreamOld() ){
            throw new IOException( "Target does not exist." );
        }
        
        // Reset offset to 0 if it's < 0
        if( offset < 0 )
            offset = 0;
        
        // Continue from where the previous write left off: native code writes the bytes it is
        // sent at the file position skipBytes
        byte[] data = new byte[ length ];
        System.arraycopy( buffer, offset, data, 0, length );
        int write = impl.writeBytes( url.root, handle, data, (int) skipBytes, length );
        skipBytes += length;
        
        if( write < 0 )
            write = -1 * write;
        
        return write;
    } // writeBytes
    
    
    //--------------------------------------------------------------------
    
    
    /**
     * Returns the free space in bytes on the file system where the
     * connection target is located.
     *
     * @return The number of available bytes
     */
    
    public long availableSize()
    {
        
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( !canReadImpl() )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        // A native failure here closes the connection rather than being reported as a size.
        try {
            return impl.availableSize( url.root );
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // availableSize
    
    
    /**
     * Test if the specified connection can be read.
     *<br>
     * <code>canRead()</code> in the FileConnection returns false if and only if
     * the FileConnection does not exist. The capability of reading the file is
     * device implementation specific and is not reliable through the FileConnection API.
     *
     * @return <code>true</code> if the connection can be read, <code>false</code> otherwise
     */
    public boolean canRead()
    {
        //protocol implementation specific
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try
        {
            // A missing target gives false rather than an exception, and so does a failing
            // existence check.
            if( !impl.exists( url.root, handle ) )
            {
                return false;
            }
        } catch( IOException ex )
        {
            return false;
        }
        
        return canReadImpl();
    } // canRead
    
    /**
     * Always true, so the read checks that call it depend only on the mode flags.
     */
    private boolean canReadImpl() {
        return true;
    } // canReadImpl
    
    
    /**
     * Test if the specified connection can be written to.
     *
     * @return <code>true</code> if the connection can be written to, <code>false</code>
     * otherwise
     */
    public boolean canWrite()
    {
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        // Requires the READ flag even though this asks about writing, so a write-only connection
        // gets IllegalModeException here.
        boolean r = ( mode & Connector.READ ) == Connector.READ; //hack for now
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try
        {
            if( !impl.exists( url.root, handle ) )
            {
                return false;
            }
        } catch( IOException ex )
        {
            return false;
        }
        return canWriteImpl();
    } // canWrite
    
    /**
     * A native failure closes the connection instead of returning false. Callers such as create,
     * delete and truncate then surface ConnectionClosedException.
     */
    private boolean canWriteImpl() {
        try {
            return impl.canWrite( url.root, handle );
        } catch ( Exception e )  {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // canWriteImpl
    
    
    /**
     * Create the file specified by the connection. Created files exist but are empty.
     *
     * @exception IOException if an I/O error occurs
     */
    public void create()
    throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !w || !canWriteImpl() )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        
        // The directory check comes first, so a directory target gets the mkdir message even when
        // it already exists.
        if( impl.isDirectory( url.root, handle ) )
            throw new IOException( "mkdir() is used to create directories." );
        
        if( impl.exists( url.root, handle ) )
            throw new IOException( "File already exists." );
        
        impl.create( url.root, handle );
        // The only place that clears the stale-stream flag, so streams work again after a delete
        // followed by create.
        oldStream = false;
    } // create
    
    
    /**
     * Delete the file or directory specified by the connection. After a
     * successful delete, the streams of this connection become invalid.
     *
     * @exception IOException if an I/O error occurs
     */
    public void delete()
    throws java.io.IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !w || !canWriteImpl() )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        
        if( !impl.exists( url.root, handle ) )
        {
            throw new IOException( "Target does not exist." );
        }
        
        impl.delete( url.root, handle );
        // Streams opened before the delete become unusable until the file is created again.
        oldStream = true;
    } // delete
    
    
    /** @return The size of the directory in bytes
     * @param withSubDirs <code>true</code> if subdirectories should be
     * included in the calculation, <code>false</code> if not
     *
     * @exception IOException if an I/O error occurs or the method
     * is invoked on a file.
     */
    public long directorySize(boolean withSubDirs)
    throws IOException
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        // The file-or-directory check comes before the mode check, so a file target reports
        // IOException even on a write-only connection.
        if( !impl.isDirectory( url.root, handle ) )
            throw new IOException( "directorySize invoked on a file." );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( !canReadImpl() )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try
        {
            if( !impl.exists( url.root, handle ) )
            {
                // -1 signals that the directory vanished or that its existence check failed, not
                // an error.
                return -1;
            }
        } catch( Exception ex ) {
            return -1;
        }
        
        return impl.directorySize( url.root, handle, withSubDirs );
    } // directorySize
    
    
    /**
     * Test if the specified connection exists (has already been created), either as a directory or a file.
     *
     * @return <code>true</code> if the connection exists, <code>false</code> otherwise
     */
    public boolean exists()
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try {
            return impl.exists( url.root, handle );
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // exists
    
    
    public long fileSize()
    throws java.io.IOException
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( impl.isDirectory( url.root, handle ) )
            throw new IOException( "fileSize invoked on a directory." );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try
        {
            if( !impl.exists( url.root, handle ) )
            {
                // -1 for a missing file, matching directorySize.
                return -1;
            }
        } catch( Exception e ) {
            return -1;
        }
        
        return impl.fileSize( url.root, handle );
    }
    
    
    /**
     * Return the name of the file or directory as defined by the URL.
     *
     * @return <code>String</code> containing the name assigned to the file or directory
     */
    public String getName()
    {
        try {
            // Native names may use backslashes, and the URL form needs '/'.
            return impl.getFileName( url.root, handle ).replace( '\\', '/' );
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // getName
    
    
    /**
     * Return the path information of a file or directory.
     *
     * @return <code>String</code> containing the path assigned to the file or directory
     */
    
    public String getPath()
    {
        try {
            String path = impl.getFilePath( url.root, handle );
            // The result is FILE_SEPARATOR, then the root, then the native path, with no separator
            // inserted between root and path.
            return FileUrl.FILE_SEPARATOR + url.root + path;
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // getPath
    
    
    /**
     * Returns the URL of the file or directory.
     *
     * @return <code>String</code> containing the URL assigned to the file or directory
     */
    public String getURL()
    {
        
        try {
            if( url.host.endsWith( "//" ) )
                url.host = url.host.substring( 0, url.host.length() - 1 );
            // Reverses the decoding applied in connect, so the returned URL carries the caller's
            // original characters.
            return FileUrl.encode( "file://" + url.host + getPath() + getName() );
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // getURL
    
    
    /**
     * Test if the target file or directory of this connection is a directory.
     *
     * @return <code>true</code> if the target of this connection is a directory,
     * otherwise <code>false</code>
     */
    public boolean isDirectory()
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( "Connection is opened in Connector.WRITE mode." );
        
        try
        {
            // A missing target reports false rather than an exception.
            if( !impl.exists( url.root, handle ) )
            {
                return false;
            }
        } catch( IOException ex )
        {
            return false;
        }
        try {
            return impl.isDirectory( url.root, handle );
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // isDirectory
    
    
    /**
     * Returns the hidden attributed value of this connection.
     *
     * @return <code>true</code> if this connection is hidden, otherwise <code>false</code>
     */
    public boolean isHidden()
    {
        
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try {
            return impl.isHidden( url.root, handle );
        } catch( Exception ex ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // isHidden
    
    
    /** Returns the time that the file denoted by the file connection was last modified.
     *
     * @return the last modified time and data or 0 if the file does not exist
     *         or if an I/O error occurs
     */
    public long lastModified()
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        if( !canReadImpl() )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try
        {
            if( !impl.exists( url.root, handle ) )
            {
                // 0 stands for a missing target or a failed existence check, as the method
                // contract states.
                return 0;
            }
        } catch( IOException ex )
        {
            return 0;
        }
        try {
            return impl.lastModified( url.root, handle );
        } catch( Exception ex ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // lastModified
    
    
    /**
     * Returns an <code>Enumeration</code> of the files and directories in the current directory.
     *
     * @return <code>Enumeration</code> of <code>String</code> files and directories
     * @exception IOException if an I/O error occurs
     */
    public Enumeration list()
    throws IOException
    {
        
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( !canReadImpl() )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( !impl.exists(url.root, handle ) )
            throw new IOException( "Directory does not exist anymore." );
        
        if( !impl.isDirectory( url.root, handle ) )
            throw new IOException( "List method must be invoked on a directory." );
        // Entries that fail the domain check are dropped silently rather than raising
        // SecurityException.
        return authorizationFilter(impl.list( url.root, handle ));
    } // list
    
    
    /**
     * Returns an <code>Enumeration</code> of files in the directory which match the filter.
     *
     * @param filter The search pattern
     * @param includeHidden <code>true</code> to include hidden files and directories
     * @return The <code>Enumeration</code> of <code>String</code> files and directories
     * @exception IOException If an I/O error occurs
     * @exception IllegalArgumentException if <code>filter</code> contains invalid characters
     */
    public Enumeration list(String filter, boolean includeHidden) throws IOException
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( !canReadImpl() )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( filter == null )
            throw new NullPointerException( "Filter is null." );
        
        // The filter is decoded before validation, so the check sees the same form that native
        // code receives.
        String tmp = FileUrl.decodeFilter( filter );
        
        if( NameValidator.isFilterInvalid( tmp ) )
            throw new IllegalArgumentException( "Invalid chars on filter." );
        
        if( !impl.exists( url.root, handle ) )
            throw new IOException( "Directory does not exist anymore." );
        
        if( !impl.isDirectory( url.root, handle ) )
            throw new IOException( "List method must be invoked on a directory." );
        checkExistence();
        return authorizationFilter(impl.list( url.root, handle, tmp, includeHidden));
    } // list
    
    
    /**
     * Create the directory named by this abstract pathname.
     *
     * @exception IOException if an I/O error occurs
     */
    public void mkdir()
    throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !w || !canWriteImpl() )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        
        if( impl.exists( url.root, handle ) )
            throw new IOException( "Target already exists." );
        try
        {
            // A false result and a native IOException are both reported with one message, and the
            // native detail is lost.
            if( !impl.mkdir( url.root, handle ) )
                throw new IOException();
        } catch( IOException ioe )
        {
            throw new IOException( "Directory can not be created." );
        }
    }
    
    
    /**
     * Open a DataInputStream.
     *
     * @return the DataInputStream object
     * @exception IOException if an I/O error occurs
     */
    public DataInputStream openDataInputStream()
    throws IOException
    {
        if( !isOpen() ) throw new IOException( CONNECTION_CLOSED );
        if (isStreamOld()) throw new IOException("Steam requires updating.");
        
        // Forces the next read to fetch fresh data from native code instead of reusing bytes from
        // an earlier stream.
        refreshData = true;
        return super.openDataInputStream();
    }
    
    /**
     * Open a DataOutputStream.
     *
     * @return the DataOutputStream object, null if phone is near full
     * @exception IOException if an I/O error occurs
     * @exception IllegalModeException if the connection is in read-only mode
     */
    public DataOutputStream openDataOutputStream()
    throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() ) throw new IOException( CONNECTION_CLOSED );
        if( !w ) throw new IllegalModeException( NO_WRITE_ACCESS );
        if( isStreamOld() ) throw new IOException("Steam requires updating.");
        // Get the available size, cap this at 32K leftover
        if( impl.availableSize( url.root ) < REQUIRED_SPACE )
        {
            mode = Connector.READ; // Cap off the WRITE mode
            // Return null to stop error being thrown, but return to user so he knows something is wrong
            return null;
        }
        
        return super.openDataOutputStream();
    }
    
    public InputStream openInputStream()
    throws IOException
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new IOException( CONNECTION_CLOSED );
        
        if (isStreamOld()){
            throw new IOException("Steam requires updating.");
        }
        
        if( impl.isDirectory( url.root, handle ) )
            throw new IOException(
                    "Can not open stream connection to a directory." );
        
        if( !impl.exists( url.root, handle ) )
            throw new IOException(
                    "Can not open stream connection to a file that does not exist." );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        // The permission is asked again on every stream open, so the user may be prompted each
        // time.
        checkForPermission( url, ( 0x17 ) );
        
        // Same reason as in openDataInputStream: the new stream must not see bytes buffered by an
        // earlier one.
        refreshData = true;
        return super.openInputStream();
    } // openInputStream
    
    
    /* Open an output stream for this connection.
     * @return OutputStream, null if phone is near full
     * @exception IOException if an I/O error occurs
     * @exception IllegalModeException if the connection is in read-only mode
     */
    public OutputStream openOutputStream()
    throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new IOException( CONNECTION_CLOSED );
        
        if (isStreamOld()){
            throw new IOException("Steam requires updating.");
        }
        
        if( impl.isDirectory( url.root, handle ) )
            throw new IOException(
                    "Can not open stream connection to a directory." );
        
        if( !impl.exists( url.root, handle ) )
            throw new IOException(
                    "Can not open stream connection to a file that does not exist." );
        
        if( !w )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        
        // Permission is checked before the space check, so a denied request throws even on a
        // nearly full store.
        checkForPermission( url, ( 0x18 ) );
        // Get the available size, cap this at 32K leftover
        if( impl.availableSize( url.root ) < REQUIRED_SPACE )
        {
            mode = Connector.READ; // Cap off the WRITE mode
            // Return null to stop error being thrown, but return to user so he knows something is wrong
            return null;
        }
        
        return super.openOutputStream();
    } // openOutputStream
    
    
    /**
     * Open and return an output stream for this connection
     * at the indicated byte offset position from the beginning of the file.
     *
     * @param byteoffset The position in the file where we should begin to write
     * @return OutputStream
     * @exception IOException if an I/O error occurs
     * @exception IllegalModeException if the connection is in read-only mode
     */
    public OutputStream openOutputStream( long byteoffset ) throws IOException {
        
        long file_size;
        
        try
        {
            // An offset past the end is clamped to the file size. For a 100-byte file, an offset
            // of 250 becomes 100. The size is asked of native code, which a write-only connection
            // may do; if that fails, the exception is swallowed and the offset is kept unchanged.
            file_size = impl.fileSize( url.root, handle );
            if( byteoffset >= file_size )
            {
                byteoffset = file_size;
            }
        } catch( Exception e ) {
        }
        
        // writeBytes consumes this value, so it must be set before the stream is opened.
        skipBytes = byteoffset;
        return openOutputStream();
    }
    
    
    /**
     * Rename the file or directory specified by the connection URL with <code>newName</code>.
     *
     * @param newName
     * @exception IOException if an I/O error occurs
     * @exception NullPointerException if <code>newName</code> is <code>null</code>
     */
    public void rename(String newName)
    throws IOException
    {
        // A null newName raises NullPointerException here, as the method contract documents.
        if( newName.equals( "" ) )
            throw new IllegalArgumentException( "New name is empty." );
        
        if( impl.isDirectory( url.root, handle ) && NameValidator.isDirnameInvalid( newName ) ) {
            throw new IllegalArgumentException( "Directory name contains invalid characters." );
        }
        // A name containing '/' is rejected, so a rename never moves the target to another
        // directory.
        if( newName.indexOf( "/" ) != -1 ) {
            throw new IllegalArgumentException(
                    "New name must not contain any path specifications." );
        }
        if( NameValidator.isFilenameInvalid( newName ) )
            throw new IOException( "Filename contains invalid characters." );
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        if( !w || !canWriteImpl() )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        
        if( newName == null )
            throw new IOException( "Filename is null." );
        
        String tmp = FileUrl.decode( newName );
        // The extension check runs on the decoded name, so a rename cannot produce a .jad or .jar
        // file.
        checkFileExtensions(tmp);
        
        impl.rename( url.root, handle, tmp);
        // Streams opened under the old name become unusable.
        oldStream = true;
    } // rename
    
    
    /**
     * Sets the FileConnection to the new target directory.
     *
     * @param path Name of the new target directory.
     * @exception IOException if an I/O error occurs
     * @exception NullPointerException if <code>path</code> is <code>null</code>
     * @exception IllegalArgumentException if new target contains path specification
     */
    public void setFileConnection(String path)
    throws IOException
    {
        
        if( path == null || path.equals( "" ) )
            throw new NullPointerException( "Filename is null or empty." );
        
        // ".." stays undecoded so it keeps its meaning of moving to the parent directory.
        if( !path.equals( ".." ) )
            path = FileUrl.decode( path );
        
        checkFileExtensions(path);
        
        int index = path.indexOf( "/" );
        // A single trailing slash is allowed: "dir/" passes, while "a/b" and "/dir" are rejected.
        if( index != -1 && index != path.length() - 1 )
            throw new IllegalArgumentException(
                    "New target contains path specification." );
        
        if( NameValidator.isDirnameInvalid( path ) )
        {
            throw new IOException( "Filename contains invalid chars." );
        }
        
        String newPath = null;
        
        if( !impl.exists( url.root, handle ) )
        {
            throw new IOException( "FileConnection does not exist." );
        }
        
        String tmp = "///" + url.root;
        if( !tmp.endsWith( FileUrl.FILE_SEPARATOR + "" ) )
            tmp += FileUrl.FILE_SEPARATOR;
        // The lower-cased name is used only to work out the new path for the permission check. The
        // switch itself at the end uses path in its original case.
        newPath = impl.getNewPath( url.root, handle, path.toLowerCase() );
        tmp += newPath;
        
        FileUrl tempUrl = null;
        // If parsing fails, tempUrl stays null. The domain check then falls into its catch and
        // denies access, except in the manufacturer domain.
        try {
            tempUrl = new FileUrl( tmp );
        } catch( Exception e ) {
        }
        
        // Check permissions for the new target
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        // Permission for the new target is checked before the connection moves, using the same
        // codes as connect. A refusal leaves the connection on its old target.
        if( w )
        {
            checkForPermission( tempUrl, ( 0x18 ) );
        } else if( r ) {
            checkForPermission( tempUrl, ( 0x17 ) );
        }
        
        if( path.indexOf( "?" ) != -1 )
            throw new IllegalArgumentException( "Invalid filename parameter." );
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !impl.isDirectory( url.root, handle ) )
            throw new IOException( "Connection is opened on a file." );
        
        impl.setFileConnection( url.root, handle, path );
        // Streams opened on the previous target become unusable.
        oldStream = true;
    } // setFileConnection
    
    
    /**
     * Set / Unset the hidden attribute value for this connection.
     *
     * @param hidden <code>true</code> to set this file or directory to hidden,
     * <code>false</code> to unset.
     * @exception IOException if an I/O error occurs
     */
    public void setHidden(boolean hidden)
    throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !impl.exists( url.root, handle ) )
            throw new IOException( "Target does not exist." );
        
        // Both the WRITE flag and a native writable state are required. canWriteImpl may close the
        // connection if the native check fails.
        if( !w || !canWriteImpl() )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        else
            impl.setHidden( url.root, handle, hidden );
    } // setHidden
    
    
    /**
     * Sets / Unsets the readable attributed value of this connection.
     *
     * @param b <code>true</code> to set this file or directory to readable,
     * <code>false</code> to unset.
     * @exception java.io.IOException if an I/O error occurs
     */
    public void setReadable(boolean b)
    throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !impl.exists( url.root, handle ) )
            throw new IOException( "Target does not exist." );
        
        if( !w || !canWriteImpl() )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        // The readable attribute is not applied to the target
    } // setReadable
    
    
    /**
     * Sets / Unsets the writable attributed value of this connection.
     *
     * @param b <code>true</code> to set this file or directory to writable,
     * <code>false</code> to unset.
     * @exception java.io.IOException if an I/O error occurs
     */
    public void setWritable(boolean b) throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !impl.exists( url.root, handle ) )
            throw new IOException( "Target does not exist." );
        
        if( !canWriteImpl() || !w )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        else impl.setWritable( url.root, handle, b );
    } // setWritable
    
    
    /**
     * Returns total size in bytes of the file store, where a file is to be located.
     *
     * @return total size
     */
    public long totalSize()
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( !canReadImpl() )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try {
            return impl.totalSize( url.root );
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // totalSize
    
    
    /** Truncates the file at the given byte offset
     *
     * @param byteoffset The byte position from the beginning of the file
     * @exception IllegalArgumentException if the byteoffset is negative
     * @exception IOException if an I/O error occurs or the target is a directory
     */
    public void truncate(long byteoffset)
    throws IOException
    {
        boolean w = ( mode & Connector.WRITE ) == Connector.WRITE;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !w || !canWriteImpl() )
            throw new IllegalModeException( NO_WRITE_ACCESS );
        
        if (!impl.exists(url.root, handle))
            throw new IOException("File does not exist.");
        
        if (impl.isDirectory(url.root, handle))
            throw new IOException("Can not truncate a directory.");
        
        // The offset is checked only after the existence and directory checks, so a missing file
        // reports IOException even for a negative offset.
        if (byteoffset < 0)
            throw new IllegalArgumentException("byteoffset is less than zero.");
        
        impl.truncate(url.root, handle, byteoffset);
    } // truncate
    
    
    /**
     * Returns the total size of used bytes in the file store, where a file is to be located.
     *
     * @return total used bytes
     */
    public long usedSize()
    {
        boolean r = ( mode & Connector.READ ) == Connector.READ;
        
        if( !isOpen() )
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        
        if( !r )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        if( !canReadImpl() )
            throw new IllegalModeException( NO_READ_ACCESS );
        
        try {
            return impl.usedSize( url.root );
        } catch( Exception e ) {
            connectionOpen = false;
            throw new ConnectionClosedException( CONNECTION_CLOSED );
        }
    } // usedSize
    
    
    /**
     * A missing target and a failing existence check both produce the same IOException.
     */
    private void checkExistence() throws IOException {
        
        try
        {
            if( impl.exists( url.root, handle ) )
            {
                return;
            } else {
                throw new IOException( "File or directory does not exist." );
            }
        } catch( Exception ex )
        {
            throw new IOException( "File or directory does not exist." );
        }
    } // checkExistence
    
    
    private Enumeration authorizationFilter( Enumeration entries ) throws IOException {
        Vector allowed = new Vector();
        // getPath and getName together give the listed directory, the prefix of every entry.
        String directory = getPath() + getName();
        
        while( entries.hasMoreElements() )
        {
            String fileName = ( String ) entries.nextElement();
            // Builds "//" + path + entry so that FileUrl can parse each entry the same way connect
            // parses a full URL.
            String entryUrl = "//" + directory + fileName;
            try {
                // A failure on one entry drops only that entry. The rest of the listing is still
                // returned.
                if( checkDomainAccess( new FileUrl( entryUrl ) ) )
                    allowed.addElement( fileName );
            } catch( Exception e ) {
            }
        }
        
        return allowed.elements();
    } // authorizationFilter
    
    private boolean isStreamOld() {
        return this.oldStream;
    } // isStreamOld()
    
} // Protocol
