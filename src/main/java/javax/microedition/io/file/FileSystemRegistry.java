package javax.microedition.io.file;

import com.nokia.phone.sdk.concept.event.FSListeners;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.midlet.MIDletSuite;
import com.nokia.phone.sdk.concept.midlet.Scheduler;

import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {

	private static final String TARGET = "com.nokia.phone.sdk.concept.mirrors.fca.FCConfigMirror";
	/**
	 * The request headers are built once, when the class loads, and reused by every call.
	 */
	private static final byte[] HDR_LIST_ROOTS = MirrorOutputStream.mirrorTargetToBytes( TARGET,
			"listRoots",
			false);
	private static final byte[] HDR_REMOVEABLE_ROOTS = MirrorOutputStream.mirrorTargetToBytes( TARGET,
			"removeableRoots",
			false);

	/**
	 * These cache the first answer from removeableRootsSupported, so the mirror is asked only
	 * once.
	 */
	private static boolean inited = false;
	private static boolean removeableSupport = true;


	private FileSystemRegistry() {
		super();
	}

	/**

	 * Adds a FileSystemListener object to be listening for any file
	 * root activity.
	 *
	 * @param listener object implementing the {@link FileSystemListener}
	 *
	 * @return boolean value indicating whether the listener was added or not.
	 *
	 * @throws NullPointerException if the parameter is <code>null</code>
	 * @throws SecurityException
	 */
	public static boolean addFileSystemListener(FileSystemListener listener) {
		// When removable roots are unsupported, the call returns false before the null check. A
		// null listener then raises no exception.
		if (removeableRootsSupported() == false) {
			return false;
		}
		if (listener == null) {
			throw new NullPointerException("listener is null.");
		}

		// Permission is checked before registering. An interrupted permission prompt surfaces as
		// SecurityException.
		try {
			checkPermission();
		} catch (InterruptedIOException ioe) {
			System.out.println(ioe.getMessage());
			throw new SecurityException(ioe.getMessage());
		}
		return FSListeners.getInstance().registerListener(listener);
	}


	/**
	 * Removes a FileSystemListener from the implementation database of
	 * listeners.
	 *
	 * @param listener object implementing the {@link FileSystemListener}
	 *
	 * @return boolean value indicating whether the listener was removed or not.
	 *
	 * @throws NullPointerException if the parameter is <code>null</code>
	 */
	public static boolean removeFileSystemListener(FileSystemListener listener) {

		// Unlike adding a listener, removal asks for no permission.
		if (removeableRootsSupported() == false) {
			return false;
		}
		if (listener == null) {
			throw new NullPointerException("listener is null.");
		}

		return FSListeners.getInstance().removeListener(listener);

	}

	/**
	 * A list of active roots is returned from the available file system on the
	 * phone's device.
	 *
	 * @return An Enumeration of full path string of each active file system on the device.
	 *
	 * @throws SecurityException
	 */
	static public Enumeration  listRoots() {
		try {
			checkPermission();
		} catch (InterruptedIOException ioe) {
			System.out.println(ioe.getMessage());
			throw new SecurityException(ioe.getMessage());
		}
		Enumeration result = null;
		String error = null;
		MirrorConnection conn = null;
		try {
			conn = MEMirrorConnectionPool.getInstance().getConnection(1);
			conn.reserve();
			MirrorInputStream in = conn.getMirrorInput();
			MirrorOutputStream out = conn.getMirrorOutput();
			out.write(HDR_LIST_ROOTS);
			out.flush();
			// Start reading the response
			in.readResponseHeader();
			// A mirror error or an exception during the exchange ends in the RuntimeException
			// below. A null array from the mirror gives an empty enumeration.
			if (in.isError()) {
				error = (new StringBuffer()).append(in.getErrorClassName()).append(in.getErrorMsg()).toString();
			} else {
				Vector vResult = new Vector();
				String[] ar = in.readStringArray();
				if (ar != null) {
					for (int i = 0; i < ar.length; i++) {
						vResult.addElement(ar[i]);
					}
				}
				result = vResult.elements();
			}
		} catch (Exception e) {
			error = e.toString();
		} finally {
			conn.release();
		}

		/* Throw an exception if the root list could not be fetched */
		if (error != null) {
			throw new RuntimeException("FileSystemRegistry failed to get root list. Reason=" + error);
		}

		return result;
	}


	private static void checkPermission()
	throws SecurityException, InterruptedIOException {

		/*
		 * Obtain the MIDlet suite from the Scheduler.
		 */
		MIDletSuite midletSuite = Scheduler.getScheduler().getMIDletSuite();

		try {

			// SecurityException passes through unchanged. An interrupt while asking the user
			// becomes InterruptedIOException, which callers turn into SecurityException.
			midletSuite.checkForPermission(
					23, "file://");
		} catch (SecurityException se) {
			throw se;
		} catch (InterruptedException ie) {
			throw new InterruptedIOException(
					"Interrupted while trying to ask the user permission");
		}
	}

	private static boolean removeableRootsSupported(){
		if (inited == true) {
			return removeableSupport;
		}
		MirrorConnection conn = null;
		// if it could not be figured out, removeable roots are presumed supported
		boolean ret = true;
		try {
			conn = MEMirrorConnectionPool.getInstance().getConnection(1);
			conn.reserve();
			MirrorInputStream in = conn.getMirrorInput();
			MirrorOutputStream out = conn.getMirrorOutput();
			out.write(HDR_REMOVEABLE_ROOTS);
			out.flush();
			// Start reading the response
			in.readResponseHeader();
			// On a mirror error or a failed exchange, ret stays true.
			if (!in.isError()) {
				ret = in.readBoolean();
			}
		} catch (Exception e) {
		} finally {
			conn.release();
		}
		// The answer is cached even when it is the assumed true from a failed query.
		inited = true;
		removeableSupport = ret;
		return ret;
	}

}
