/*
 * Forwards file-connection operations to a remote mirror object by sending one request per call
 * over a pooled mirror connection and decoding the typed answer. Each public method of
 * ProtocolMirrorImpl picks a MirrorHelper method that matches its argument and result types and
 * passes the remote function name as the last argument. Every helper call follows the same
 * sequence: take connection 1 from the pool, reserve it, write the target and function, write the
 * arguments in order, flush, read the response header, then either read the result or keep the
 * error text. The connection is released in a finally block before any remote error is rethrown as
 * IllegalArgumentException or IOException.
 */
package com.sun.midp.io.j2me.file;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds no file state of its own; the caller passes the id and handle on every call, and the
 * remote mirror does the work.
 */
public class ProtocolMirrorImpl
{
	/**
	 * Fully qualified class name of the remote mirror; every request is addressed to it together
	 * with a function name such as "open" or "list".
	 */
	private static final String TARGET = "com.nokia.phone.sdk.concept.mirrors.fca.FCConnectionMirror";
	/**
	 * Initial value of int results; a failed call throws instead of returning it.
	 */
	private static final int	ERROR_RESULT = -1;
	/**
	 * One helper per instance. It keeps no fields, so the instance can be shared between calls.
	 */
	private MirrorHelper helper = null;

	public ProtocolMirrorImpl()
	{
		// MirrorHelper is an inner class, so it is created from this instance and can read TARGET
		// and ERROR_RESULT.
		helper = new MirrorHelper();
	}

	/**
	 * Wire order is id, pathName, mode, needNewInstance, and the result is the single int the
	 * mirror answers.
	 */
	public int open(String id, String pathName, int mode, boolean needNewInstance) throws IOException
	{
		// needNewInstance is sent as the boolean after mode.
		return helper.readInt( id, pathName, mode, needNewInstance, "open" );
	}

	/**
	 * Unlike most calls this one sends a String after the handle. A remote error whose text names
	 * IllegalArgumentException arrives as that unchecked type.
	 */
	public String getNewPath(String id, int handle, String name)
			throws IOException, IllegalArgumentException
	{
		return helper.readString( id, handle, name, "getNewPath" );
	}

	public String getFileName(String id, int handle) throws IOException
	{
		return helper.readString( id, handle, "getFileName" );
	}

	public String getFilePath(String id, int handle) throws IOException
	{
		return helper.readString( id, handle, "getFilePath" );
	}

	public int getFileType(String id, String pathName)	throws IOException
	{
		return helper.readInt( id, pathName, "getFileType" );
	}

	/**
	 * Sends the whole array b followed by off and len, and returns the array decoded from the
	 * answer. This code never writes into b itself.
	 */
	public byte[] readBytes(String id, int handle, byte[] b, int off, int len)
			throws IOException
	{
		return helper.readByteArray( id, handle, b, off, len, "readBytes" );
	}

	/**
	 * The whole array is sent, with off and len as separate ints after it. The result is the int
	 * the mirror answers.
	 */
	public int writeBytes(String id, int handle, byte[] b, int off, int len)
			throws IOException
	{
		return helper.writeByteArray( id, handle, b, off, len, "writeBytes" );
	}

	public boolean exists(String id, int handle) throws IOException
	{
		return helper.readBoolean( id, handle, "exists" );
	}

	/**
	 * Catching Exception here also catches the IllegalArgumentException the helper may throw, so
	 * callers of mkdir only ever see IOException; the message still carries the remote class name
	 * text.
	 */
	public boolean mkdir(String id, int handle) throws IOException
	{
		try
		{
			return helper.readBoolean( id, handle, "mkdir" );
		}
		catch(Exception e)
		{
			throw new IOException( e.getMessage() );
		}
	}

	public boolean canRead(String id, int handle) throws IOException
	{
		return helper.readBoolean( id, handle, "canRead" );
	}

	public boolean canWrite(String id, int handle) throws IOException
	{
		return helper.readBoolean( id, handle, "canWrite" );
	}

	/**
	 * Same wrapping as mkdir: any failure, local or remote, leaves as an IOException holding only
	 * the original message.
	 */
	public boolean create(String id, int handle) throws IOException
	{
		try
		{
			return helper.readBoolean( id, handle, "create" );
		}
		catch(Exception e)
		{
			throw new IOException( e.getMessage() );
		}
	}

	/**
	 * Wrapped like mkdir and create, so a remote IllegalArgumentException reaches the caller as an
	 * IOException.
	 */
	public boolean delete(String id, int handle) throws IOException
	{
		try
		{
			return helper.readBoolean( id, handle, "delete" );
		}
		catch(Exception e)
		{
			throw new IOException( e.getMessage() );
		}
	}

	/**
	 * The only call that sends a boolean after the handle and reads a long back. It is wrapped so
	 * that every failure surfaces as IOException.
	 */
	public long directorySize(String id, int handle, boolean includeSubDirs)
			throws IOException
	{
		try
		{
			return helper.readLong( id, handle, includeSubDirs, "directorySize" );
		}
		catch(Exception e)
		{
			throw new IOException( e.getMessage() );
		}
	}

	/**
	 * Sends only the id, with no handle, as do totalSize and usedSize.
	 */
	public long availableSize(String id) throws IOException
	{
		return helper.readLong( id, "availableSize" );
	}

	public long fileSize(String id, int handle) throws IOException
	{
		return helper.readLong( id, handle, "fileSize" );
	}

	public boolean isDirectory(String id, int handle) throws IOException
	{
		return helper.readBoolean( id, handle, "isDirectory" );
	}

	public boolean isHidden(String id, int handle) throws IOException
	{
		return helper.readBoolean( id, handle, "isHidden" );
	}

	public long lastModified(String id, int handle) throws IOException
	{
		return helper.readLong( id, handle, "lastModified" );
	}

	/**
	 * Returns an Enumeration over a new Vector filled in array order; a zero-length answer gives
	 * an empty Enumeration, not null.
	 */
	public Enumeration list(String id, int handle ) throws IOException
	{
		String[] returnArray = helper.readStringArray( id, handle, "list" );

		// readStringArray yields null only when the mirror answers a null array. Callers of list
		// must therefore accept a null Enumeration.
		if( returnArray != null )
		{
			Vector array = new Vector();
			for( int i = 0; i < returnArray.length; i++ )
			{
				array.addElement( returnArray[i] );	
			}
			return array.elements();
		}
		else
		{
			return null;	
		}
	}

	/**
	 * Sent under the remote name "filteredlist", not "list", so the mirror can tell it from the
	 * unfiltered form by name alone.
	 */
	public Enumeration list(String id, int handle, String filter,
			boolean includeHidden) throws IOException
	{
		// Filter is written as UTF after the handle, then includeHidden; a null answer again
		// yields a null Enumeration.
		String[] returnArray = helper.readStringArray( id, handle, filter, includeHidden, "filteredlist" );
		
		if( returnArray != null )
		{
			Vector v = new Vector();
			for( int i = 0; i < returnArray.length; i++ )
			{
				v.addElement( returnArray[i] );	
			}
			return v.elements();
		}
		else
		{
			return null;	
		}
	}

	/**
	 * Fire-and-check call: no result is read, but a remote error still throws once the connection
	 * is released.
	 */
	public void rename(String id, int handle, String name) throws IOException
	{
		helper.sendParams( id, handle, name, "rename" );
	}

	public void close(String id, int handle) throws IOException
	{
		helper.sendParams( id, handle, "close" );
	}

	public void flush(String id, int handle) throws IOException
	{
		helper.sendParams( id, handle, "flush" );
	}

	/**
	 * Shares the String-argument sendParams with rename; only the function name differs on the
	 * wire.
	 */
	public void setFileConnection(String id, int handle, String name)
			throws IOException, IllegalArgumentException
	{
		helper.sendParams( id, handle, name, "setFileConnection" );
	}


	/**
	 * setHidden, setReadable and setWritable all use the boolean sendParams, so each sends id,
	 * handle and one boolean.
	 */
	public void setHidden(String id, int handle, boolean hidden) throws IOException
	{
		helper.sendParams( id, handle, hidden , "setHidden" );
	}

	public void setReadable(String id, int handle, boolean arg) throws IOException
	{
		helper.sendParams( id, handle, arg, "setReadable" );
	}

	public void setWritable(String id, int handle, boolean arg) throws IOException
	{
		helper.sendParams( id, handle, arg, "setWritable" );
	}

	public long totalSize(String id) throws IOException
	{
		return helper.readLong( id, "totalSize" );
	}

	/**
	 * The offset goes out as a full 8-byte long through the long sendParams.
	 */
	public void truncate(String id, int handle, long byteOffset) throws IOException
	{
		helper.sendParams( id, handle, byteOffset, "truncate" );
	}

	public long usedSize(String id) throws IOException
	{
		return helper.readLong( id, "usedSize" );
	}

	/**
	 * Each helper method opens and closes its own exchange, so no state carries from one call to
	 * the next. The overloads differ only in the fields written after the id and in which read is
	 * used for the answer.
	 */
	private class MirrorHelper
	{
		/**
		 * Local failures of any type propagate as thrown. Only remote errors go through the text
		 * match below.
		 */
		public String readString( String id, int handle, String function ) throws IOException
		{
			// Stays null when the mirror reports an error; in that case a throw follows below, so
			// null is never returned for a remote error.
			String ret = null;
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				// Every helper uses connection number 1 from the shared pool, so all file calls go
				// over the same pooled connection.
				con = MEMirrorConnectionPool.getInstance().getConnection( 1 );
				// Reserved for the whole write-then-read exchange and released in finally, so the
				// request and its answer stay paired.
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				// The header bytes name TARGET and the function; the remote side then reads id and
				// handle in exactly this order, so reordering writes changes the message format.
				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle);
				// Flushing pushes the buffered request out before the call blocks waiting for the
				// response header.
				mos.flush();

				// The header must be read before isError and before any result read, since both
				// depend on it.
				mis.readResponseHeader();

				if (mis.isError())
				{
					// Class name and message are joined with no separator: a class name
					// "java.lang.IllegalArgumentException" and message "bad name" give
					// "java.lang.IllegalArgumentExceptionbad name", which the substring test below
					// matches.
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readUTF();
				}
			}

			finally
			{
				// Runs on success and on local failure, so the reservation is always released
				// before the remote error is thrown.
				con.release();
			}
			
			// Re-throw the remote error as the matching local exception type
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			// The IllegalArgumentException test runs first, so text naming both types is thrown as
			// that type. Any other remote error is thrown as IOException.
			return ret;
		}
		
		/**
		 * Adds one UTF string after the handle; used by getNewPath.
		 */
		public String readString(String id, int handle, String param,
				String function) throws IOException
		{
			String ret = null;
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con = MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle);
				mos.writeUTF( param );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readUTF();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			return ret;
		}
		
		/**
		 * Sends id and pathName and no handle; used by getFileType. The result starts at
		 * ERROR_RESULT but is overwritten whenever no error is reported.
		 */
		public int readInt( String id, String pathName, String function) throws IOException
		{
			int ret = ERROR_RESULT;
			String errorMsg = null;

			MirrorConnection con = null;

			try
			{
				con = MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeUTF( pathName );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readInt();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			return ret;
		}
		
		/**
		 * Used only by open; this is the sole helper that writes an int and a boolean after a
		 * path.
		 */
		public int readInt(String id, String pathName, int mode, boolean needNewInstance,
				String function) throws IOException
		{
			int ret = ERROR_RESULT;
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con = MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeUTF( pathName );
				mos.writeInt( mode );
				mos.writeBoolean( needNewInstance );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readInt();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}

			return ret;
		}
		
		public boolean readBoolean( String id, int handle, String function) throws IOException
		{
			// On a remote error this false is never returned, because a throw follows the finally
			// block.
			boolean ret = false;
			String errorMsg = null;
			MirrorConnection con = null;
			
			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readBoolean();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			return ret;
		}

		/**
		 * Handle-based long query used by fileSize and lastModified.
		 */
		public long readLong( String id, int handle, String function) throws IOException
		{
			// Starts at -1 like ERROR_RESULT, but is only returned after a successful readLong has
			// replaced it.
			long ret = -1L;
			String errorMsg = null;
			
			MirrorConnection con = null;
			
			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readLong();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}

			return ret;
		}
		
		/**
		 * Sends only the id; used by availableSize, totalSize and usedSize.
		 */
		public long readLong( String id, String function) throws IOException
		{
			long ret = -1L;
			String errorMsg = null;
			
			MirrorConnection con = null;
			
			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readLong();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}

			return ret;
		}
		
		/**
		 * The boolean includeSubDirs is written after the handle.
		 */
		public long readLong( String id, int handle, boolean includeSubDirs, String function) throws IOException
		{
			long ret = -1L;
			String errorMsg = null;
			
			MirrorConnection con = null;
			
			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.writeBoolean( includeSubDirs );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readLong();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}

			return ret;
		}
		
		
		
		/**
		 * Decodes the answer with readStringArray, whose null result is passed straight back to
		 * list.
		 */
		public String[] readStringArray( String id, int handle, String function) throws IOException
		{
			String[] ret = null;
			String errorMsg = null;
			
			MirrorConnection con = null;
			
			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					// A failure while decoding the array reaches the caller as it is.
					ret = mis.readStringArray();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			return ret;
		}
		
		/**
		 * Argument order on the wire is id, handle, filter, includeHidden.
		 */
		public String[] readStringArray(String id, int handle, String filter,
				boolean includeHidden, String function) throws IOException
		{
			String[] ret = null;
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.writeUTF( filter );
				mos.writeBoolean( includeHidden );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					ret = mis.readStringArray();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			return ret;
		}
		
		/**
		 * Used by close and flush; sends id and handle and reads only the header.
		 */
		public void sendParams( String id, int handle, String function) throws IOException
		{
			String errorMsg = null;
			MirrorConnection con = null;
			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
			}

			catch (Exception e)
			{
				// This variant also prints the local stack trace before rethrowing.
				e.printStackTrace();
				throw e;
			}

			finally
			{
				// Runs after the catch block rethrows, so the connection is released even when the
				// stack trace was printed.
				con.release();
			}

			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
		}
		/**
		 * Used by rename and setFileConnection; the extra String follows the handle.
		 */
		public void sendParams( String id, int handle, String name, String function) throws IOException
		{
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.writeUTF( name );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
			}

			finally
			{
				con.release();
			}
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
		}

		/**
		 * Used by setHidden, setReadable and setWritable; the boolean follows the handle.
		 */
		public void sendParams( String id, int handle, boolean arg, String function) throws IOException
		{
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.writeBoolean( arg );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
		}
		
		/**
		 * Used by truncate; the long follows the handle.
		 */
		public void sendParams( String id, int handle, long arg, String function) throws IOException
		{
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				mos.writeLong( arg );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
			}

			finally
			{
				con.release();
			}

			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
		}
		
		/**
		 * Request layout is id, handle, the full byte array, off, len; the answer is a byte array
		 * rather than a count.
		 */
		public byte[] readByteArray( String id, int handle, byte[] b, int off, int len, String function) throws IOException
		{
			byte[] ret = null;
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				// The entire array is encoded whatever off and len are, so request size grows with
				// b.length, not with len.
				mos.writeByteArray( b );
				mos.writeInt( off );
				mos.writeInt( len );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					// The returned array comes from the stream and is not b; the caller must take
					// its data from the return value.
					ret = mis.readByteArray();
				}
			}

			finally
			{
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			return ret;
		}
		
		/**
		 * Same request layout as readByteArray but the answer is an int read after the header.
		 */
		public int writeByteArray(String id, int handle, byte[] b, int off, int len, String function)
				throws IOException
		{
			int ret = ERROR_RESULT;
			String errorMsg = null;
			
			MirrorConnection con = null;

			try
			{
				con =  MEMirrorConnectionPool.getInstance().getConnection( 1 );
				con.reserve();
				MirrorInputStream mis = con.getMirrorInput();
				MirrorOutputStream mos = con.getMirrorOutput();

				mos.write( MirrorOutputStream.mirrorTargetToBytes(TARGET, function, false ) );
				mos.writeUTF( id );
				mos.writeInt( handle );
				// As in readByteArray, all of b is sent and off and len follow it as separate
				// ints.
				mos.writeByteArray( b );
				mos.writeInt( off );
				mos.writeInt( len );
				mos.flush();

				mis.readResponseHeader();

				if (mis.isError())
				{
					errorMsg = mis.getErrorClassName() + mis.getErrorMsg();
				}
				else
				{
					// Overwrites ERROR_RESULT only on success, so -1 is never returned for a
					// reported remote error.
					ret = mis.readInt();
				}
			}

			finally
			{
				// Released before the error text is examined, so a thrown exception never leaves
				// the pooled connection reserved.
				con.release();
			}
			
			if( errorMsg != null && errorMsg.indexOf( "IllegalArgumentException" ) != -1 )
			{
				throw new IllegalArgumentException( errorMsg );	
			}
			
			else if( errorMsg != null )
			{
				throw new IOException( errorMsg );	
			}
			
			return ret;
		}
	}
}
