/*
 * Wraps one JSR-75 FileConnection per instance and adds static helpers that locate the memory-card
 * root, find a writable phone-memory root and classify paths. Static state is cached lazily:
 * rootNames by initRoots, rootList by listExtraRoots, sdCardRoot by findSdCardRoot and the
 * writable root in SettingsStore.phoneMemoryRoot, while the static openConnection is shared by
 * findWritableRoot and closeOpenConnection. An instance is opened through openFile, which calls
 * connect to resolve the name and open conn; the other instance methods act on conn and return
 * null, 0 or -1, or do nothing, once it is null. Most methods that catch a SecurityException call
 * handleSecurityError, close the handle and rethrow.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import com.netease.rpmms.SettingsStore;

public class FileHandle
{
    public static FileHandle openFile(String File, boolean isCreate) throws IOException
    {
        FileHandle f = new FileHandle();
        f.connect(File, isCreate);
        return f;
    }
    
    public static boolean isFileApiAvailable()
	{
		try
		{
			// Probes for the optional file API by loading its class; any failure, including a
			// missing class, reports it absent.
			Class.forName("javax.microedition.io.file.FileConnection");
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}
    
    public static boolean hasMemoryCard(){
  	  // Uses the cached root first; otherwise findSdCardRoot performs the scan and caches any
  	  // match.
  	  if ( sdCardRoot != null )
			{
				return true;
			}
		else if ( findSdCardRoot() != null )
			{
				return true;
			}
		return false;
    }
    
    
    /**
     * Fallback candidate memory-card root names, compared case-insensitively with filesystem roots
     * when the system property supplies none.
     */
    private static final String[] MEMORY_CARD_ROOTS = new String[]
		{
			"e:/",
			"card/",
			"cfcard/",
			"sdcard/",
			"m:/",
			"\u5b58\u50a8\u5361/",
			"SDCard/"
		};
	private static String[] rootNames;
	
	private static void initRoots()
	{
		// Runs once: the property value read here fixes rootNames for the life of the class.
		if ( rootNames == null )
		{
			String memoryCardDir = null;
			try
			{
				memoryCardDir = System.getProperty("fileconn.dir.memorycard");
			}
			catch (Exception e) {}
			if ( memoryCardDir == null )
			{
				rootNames = MEMORY_CARD_ROOTS;
			}
			else
			{
				int idx = memoryCardDir.indexOf("file:///");
				if ( idx == -1 )
				{
					rootNames = MEMORY_CARD_ROOTS;
				}
				else
				{
					String root = memoryCardDir.substring("file:///".length() + idx, memoryCardDir.length());
					rootNames = new String[]{root};
				}
			}
		}
	}
	
	private static final String[] NO_NAMES = new String[0];
	
	public static String findSdCardRoot() 
	{
		initRoots();
		
		if ( sdCardRoot != null )
		{
			return sdCardRoot;
		}
		
		Enumeration extraRoots = listExtraRoots();
		if ( extraRoots != null )
		{
			while ( extraRoots.hasMoreElements() )
			{
				String root = (String) extraRoots.nextElement();
				// The break leaves only this inner loop, so the outer loop keeps going and a later
				// matching root overwrites an earlier one; null is returned when nothing matches
				// or the file API is missing.
				for ( int i = 0; i < rootNames.length; ++i )
				{
					if ( root.toLowerCase().equals(rootNames[i].toLowerCase()) )
					{
						sdCardRoot = root;
						break;
					}
				}
			}
		}
		
		return sdCardRoot;
	}
	
	// returns 0 for rms paths, 2 for paths on the memory card and 1 otherwise
	public static int getStorageType(String fullPath){
    	if(fullPath.startsWith("rms:///")){
    		return 0;
    	}
    	if(fullPath.startsWith("file:///")){
    		fullPath = fullPath.substring("file:///".length());
    	}
    	if(hasMemoryCard() && fullPath.startsWith(FileHandle.findSdCardRoot())){
    		return 2;
    	}    	
    	return 1;
    }

	/**
	 * Cached filesystem roots; stays null while the file API is unavailable.
	 */
	static Vector rootList = null;

    public static Enumeration listExtraRoots()
	{
		if ( rootList == null && isFileApiAvailable() )
		{
			rootList = new Vector(); 
			Enumeration en = listRoots();
			while ( en.hasMoreElements() )
			{
				String root = (String) en.nextElement();
				boolean matched = false;
				// EMPTY_STRINGS has no entries, so matched stays false and every root from
				// listRoots is kept.
				for ( int i = 0; i < EMPTY_STRINGS.length; i++ )
				{
					if ( EMPTY_STRINGS[i].equals(root) )
					{
						matched = true;
						break;
					}
				}
				if ( !matched )
				{
					rootList.addElement(root);
				}
			}
		}
		// Each call returns a fresh enumeration over the same cached vector.
		return rootList == null ? null : rootList.elements();
	}
	
    public static String getCacheRoot()
	{
		// A non-empty stored root is reused; otherwise the scan result is stored so later calls
		// skip findWritableRoot, and a null result leaves the store unchanged.
		if ( SettingsStore.phoneMemoryRoot.length() > 0 )
		{
			return SettingsStore.phoneMemoryRoot;
		}
		String cacheRoot = findWritableRoot();
		if ( cacheRoot != null )
		{
			SettingsStore.phoneMemoryRoot = cacheRoot;
			return SettingsStore.phoneMemoryRoot;
		}
		return null;
	}
	
	/**
	 * Connection currently held by findWritableRoot; it is static so closeOpenConnection can
	 * release it from any branch.
	 */
	static FileConnection openConnection = null;
	
	private static void closeOpenConnection()
	{
		if ( openConnection != null )
		{
			try
			{
				// If close throws, the field keeps the connection.
				openConnection .close();
				openConnection = null;	
			}
			catch( IOException e)
			{
				
			}
		}
	}
	
	public static void handleSecurityError()
	{
        // Called from the SecurityException handlers below before they rethrow or throw.
        MessageBox mb = MessageBox.getInstance();
        mb.sendConfirm();
	}
	
	private static Enumeration listRoots()
	{
		try
		{
			// A SecurityException triggers handleSecurityError and then propagates to the caller.
			return FileSystemRegistry.listRoots();
		}
		catch (SecurityException e)
		{
			handleSecurityError();
			throw e;
		}
	}
	
	public static String findWritableRoot()
	{
		// Name of a probe directory that is created and deleted under each candidate root to test
		// for write access.
		String rpm = "rpmms_folder_name_for_test_writable/";
		
		String prefix = "file:///";
		
		// Breadth-first search: startingNodes holds the current level of directories, and nextSet
		// collects their subdirectories for the next pass.
		Vector startingNodes = new Vector();
		Vector nextSet = new Vector();

		Enumeration en = listRoots();
		while ( en.hasMoreElements() )
		{
			startingNodes.addElement( (String) en.nextElement() );
		}
		
		boolean securityError = false;
		
		while ( startingNodes.size() > 0 )
		{
			nextSet.removeAllElements();
			for ( int i = 0; i < startingNodes.size(); i++ )
			{
				String root = (String) startingNodes.elementAt(i);
				try
				{
					// Memory-card roots named in rootNames are skipped, so only other storage is
					// probed.
					if ( isExcludedRoot(root) )
					{
						continue;
					}
					// If the probe directory is missing, making and then deleting it shows the
					// root is writable; if it already exists the root is returned as is. The
					// finally below still closes the connection after either return.
					openConnection = (FileConnection) Connector.open(prefix + root + rpm);
					if ( !openConnection.exists() )
					{
						openConnection.mkdir();
						openConnection.delete();
						return root;
					}
					else if ( openConnection.exists() )
					{
						return root;
					}
				}
				catch ( Exception ec )
				{
					// Any failure on this root, such as a refused mkdir, falls back to listing the
					// root and queuing root + name for each child that is a directory.
					closeOpenConnection();
					try
					{
						openConnection = (FileConnection) Connector.open(prefix + root);
						
						Enumeration listing = openConnection.list();
						while ( listing.hasMoreElements() )
						{
							String name = (String) listing.nextElement();
							FileConnection conn = null;
							try
							{
								// A SecurityException on a child propagates to the outer handler,
								// which records it and moves on to the next root; other errors on
								// a child are ignored.
								conn = (FileConnection)Connector.open(prefix + root + name);
								if ( conn.isDirectory() )
								{
									nextSet.addElement(root + name);
								}
							}
							catch (SecurityException e)
							{
								//rethrow
								throw e;
							}
							catch ( Exception e )
							{
								
							}
							finally
							{
								if ( conn != null )
								{
									conn.close();
									conn = null;
								}
							}
						}
					}
					catch (SecurityException e)
					{
						// A security error is only remembered so the search can continue; it
						// surfaces at the end only if no writable root was found.
						securityError = true;
					}
					catch (Exception fc )
					{
					}
					finally
					{
						closeOpenConnection();
					}
				}
				finally
				{
					closeOpenConnection();
				}
			}
			// Promotes the collected subdirectories to the next level; the loop ends when a level
			// yields none.
			startingNodes.removeAllElements();
			
			for ( int i = 0; i < nextSet.size(); i++ )
			{
				startingNodes.addElement( nextSet.elementAt(i) );
			}
		}
		// Reached only without success: throws after handleSecurityError if any root was denied,
		// otherwise returns null.
		if ( securityError )
		{
			handleSecurityError();
			throw new SecurityException();
		}
		return null;
	}
	
	private static boolean isExcludedRoot(String root)
	{
		initRoots();
		
		// Trimmed and lower-cased so that E:/ and e:/ both match the candidate list.
		String compare = root.toLowerCase().trim();
		
		for ( int i = 0; i < rootNames.length; i++ )
		{
			if ( compare.equals(rootNames[i].toLowerCase()) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resolved file URL of this handle; getPath may rewrite it, and createFile and rename change
	 * it.
	 */
	String path;
	
	String[] fileNames = null;
	
    public void connect(String filename, boolean create) throws IOException
    {
    	String path = filename;
    	if ( !filename.startsWith("file:") )
		{
			if ( !filename.startsWith("/") )
			{
				Enumeration en = listRoots();
				while ( en.hasMoreElements() )
				{
					path = "file:///" + en.nextElement() + filename;
					try
					{
						conn = (FileConnection) Connector.open(path);
						this.path = path;
						break;
					}
					catch (SecurityException e)
					{
						handleSecurityError();
						close();
						throw e;
					}
					catch ( Exception e )
					{
						conn = null;
						path = "file:///" + filename;
					}
				}
			}
			else
			{
				path = "file:///" + filename;
			}
		}
    	
        // Reached when no root-prefixed attempt opened a connection; create true opens with
        // Connector.READ and create false with Connector.READ_WRITE.
        if( conn == null )
        {
	        try
	        {
	            if ( create )
	            {
	            	conn = (FileConnection) Connector.open(path, Connector.READ);
	            }
	            else
	            {
	            	conn = (FileConnection) Connector.open(path, Connector.READ_WRITE);
	            }
	        }
	        catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
	        catch (Exception e)
	        {
	        	// An ordinary failure leaves conn null, so isClosed returns true and the stream
	        	// and query methods return null, 0 or -1; path is still recorded.
	        	close();
	        	path = "file:///" + filename;
	        }
	        this.path = path;
        }
        
    }

    private FileConnection conn;// Connector.open(...)
    
    public boolean isClosed()
    {
        return conn == null;
    }
    
    public void close() throws IOException// close Connector.open(...)
    {
        if( conn != null ){
            conn.close();
            conn = null;
        }
        
    }
    
    public boolean exists() throws IOException
    {
    	try
		{
			if ( conn == null )
			{
				return false;
			}
			else
			{
	    		String path = getPath().toLowerCase();
	    		// The c:/ and e:/ roots are reported as existing without querying the connection;
	    		// the comparison uses the lower-cased path.
	    		if ( path.equals("file:///c:/") || path.equals("file:///e:/") )
	    		{
	    			return true;
	    		}
	    		return conn.exists();
			}
		}
		catch (SecurityException e)
		{
			handleSecurityError();
			close();
			throw e;
		}
    }
    
    public void createParentDirs() throws IOException{
    	String path = getPath();
    	if ( path != null && path.startsWith("file:///") )
		{
			FileHandle parentfc = null;
			int slashIdx = path.indexOf("/", "file:///".length() + 1);
			do
			{
				slashIdx = path.indexOf("/", slashIdx + 1);
				parentfc = null;
				if ( slashIdx > 0 )
				{
					parentfc = openFile(path.substring(0, slashIdx + 1), false);
				}
				else
				{
					parentfc = openFile(path, false);
				}
				if ( parentfc != null )
				{
					if ( !parentfc.exists() )
					{
						parentfc.create();
					}
				}
				parentfc.close();
				parentfc = null;
			}
			while ( slashIdx > 0 );
		}
    }
    
    public void create() throws IOException{
		if ( conn != null )
		{
			String path = getPath();
			try
			{
				// A trailing slash or backslash marks a directory, made with mkdir; anything else
				// becomes an empty file.
				if ( path.endsWith("/") || path.endsWith("\\") )
				{
					conn.mkdir();
				}
				else
				{
					conn.create();
				}
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
    }
    
    public void createFile(boolean overwrite) throws IOException{
		if ( conn != null )
		{
			String path = getPath();
			try
			{
				if ( path.endsWith("/") || path.endsWith("\\") )
				{
					conn.mkdir();
				}
				else
				{
					// With overwrite, an existing file is deleted and recreated empty.
					if ( overwrite )
					{
						if ( conn.exists() )
						{
							conn.delete();
						}
						conn.create();
					}
					else
					{
						if ( conn.exists() )
						{
							String ext = null;
							String name = null;
							int dotIdx = -1;
							
							if ( (dotIdx = path.lastIndexOf('.')) < 0 )
							{
								name = path;
							}
							else
							{
								ext = path.substring(dotIdx + 1);
								name = path.substring(0, dotIdx);
							}

							StringBuffer path2 = new StringBuffer();
							int i = 0;
							while ( true )
							{
								path2.setLength(0);
								path2.append(name);
								path2.append("(");
								path2.append(i);
								path2.append(")");
								if ( ext != null )
								{
									path2.append(".");
									path2.append(ext);
								}
								
								// The handle itself moves to each candidate: the old connection is
								// closed and path and conn are replaced, so afterwards getPath
								// names the file actually created.
								conn.close();
								this.path = path2.toString();
								conn = (FileConnection) Connector.open(this.path);
								if ( conn == null )
								{
									return;
								}
								if ( !conn.exists() )
								{
									conn.create();
									return;
								}
								i++;
							}
						}
						else
						{
							conn.create();
						}
					}
				}
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
    }
    
    public InputStream openInputStream() throws IOException{
		if ( conn != null )
		{
			try
			{
				return conn.openInputStream();
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
		return null;
    }
    
    public OutputStream openOutputStream() throws IOException{
		if ( conn != null )
		{
			try
			{
				return conn.openOutputStream();
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
		return null;
    }
    
    public OutputStream openOutputStreamAt(long loc) throws IOException{
		if ( conn != null )
		{
			try
			{
				// Opens the stream at byte offset loc of the file.
				return conn.openOutputStream(loc);
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
		return null;
    }
    
    
    public void delete() throws IOException{
		if ( conn != null )
		{
			try
			{
				conn.delete();
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
    }
    
    public void rename(String name) throws IOException{
		if ( conn != null )
		{
			try
			{
				conn.rename(name);
				int slashIdx = path.lastIndexOf('/');
				if ( slashIdx != -1 )
				{
					path = path.substring(0,slashIdx + "/".length()) + name;
				}
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
    }
    
    public String getName(){
		if ( conn != null )
		{
			return conn.getName();
		}
		return null;
    }
    
    //for directory
    public Enumeration listFiles(boolean includeHidden) throws IOException
    {
		if ( conn != null )
		{
			try
			{
				// The * filter passes every entry, and includeHidden decides whether hidden
				// entries are listed.
				return conn.list("*", includeHidden);
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
		return null;
    }
    
    //for file
    public long size() throws IOException{
		if ( conn != null )
		{
			try
			{
				return conn.fileSize();
			}
			catch (SecurityException e)
			{
				handleSecurityError();
				close();
				throw e;
			}
		}
		return 0;
    }
    
    public long availableSize(){
    	// A result of -1 signals a closed handle.
    	long result = -1;
    	if ( conn != null )
		{
			result = conn.availableSize();
		}
		return result;
    }

    /**
     * Empty exclusion list consulted by listExtraRoots.
     */
    public static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Memory-card root found by findSdCardRoot; null until a match is cached.
     */
    static String sdCardRoot = null;

	public String getPath()
	{
		if ( path != null )
		{
			if ( path.startsWith("/") )
			{
				path = "file://" + path;
			}
		}
		return path;
	}
}
