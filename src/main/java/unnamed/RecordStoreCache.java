/*
 * Keeps one process-wide cache of MIDP record stores that act as tables. Each table is split into
 * numbered stores named "<table>_<n>"; every store holds a header record with its name and
 * version, a schema record, a per-record flag array, and then data records. Callers define a
 * schema, then insert, update, delete or iterate records through IDs that pack the store number
 * into the high 32 bits and the record ID within that store into the low 32 bits. Each store's
 * slot caches its open RecordStore, its flag array held in memory, and a Long of state bits that
 * updateFlags toggles around writes. Records are serialized into a typed binary form and
 * compressed above 1024 bytes, and public mutators return negative codes on failure, -9 once
 * closed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStoreCache {

	/**
	 * deserializeRecord hands out this null for a String field that the stored bytes run out
	 * before.
	 */
	public static final String NULL_STRING = null;
	/**
	 * Starts unbounded and is lowered by saveRecord to the size of a record that a freshly
	 * allocated store could not hold. From then on, insertRecord rejects records of that size or
	 * larger with -8, for every table, because the field is static.
	 */
	public static int maxRecordSize = Integer.MAX_VALUE;
	
	/**
	 * Names are only appended, by createStore, and all are dropped by close, so an index stays
	 * tied to the same slot for the cache's lifetime.
	 */
	Vector storeNames; 	// the indices correspond to those of storeSlots
	// each slot is { Long state flags, RecordStore, byte[] record flags }
	Object[] storeSlots;
	/**
	 * Entries are { table name, String[] field names, short[] types }, added by createSchema and
	 * getSchema and edited in place by writeSchema.
	 */
	Vector cachedSchemas;
	
	/**
	 * close() clears this, so the next getInstance builds a fresh cache that reads the store list
	 * again.
	 */
	private static RecordStoreCache instance;
	
	private boolean closed;
	
	public static RecordStoreCache getInstance() {
		if( instance == null )
			instance = new RecordStoreCache();
		return instance;
	}
	
	/**
	 * Lists the existing stores, lets cleanInvalidStores purge unusable ones, and lists them again
	 * only if a purge ran. It then gives every surviving store a slot with zero state and no open
	 * handle.
	 */
	private RecordStoreCache() {
		String[] existingStores = RecordStore.listRecordStores();
		if( existingStores != null && existingStores.length != 0 ) {
			if( cleanInvalidStores( existingStores ) )
				existingStores = RecordStore.listRecordStores();
		}
		
		cachedSchemas = new Vector();
		int k;
		if( existingStores == null || existingStores.length == 0 ) {
			storeSlots = new Object[ 20 ];
			storeNames = new Vector();
		}
		else {
			// The slot array always has room for at least 20 stores: 5 stores give 20 slots, 30
			// stores give 30.
			k = existingStores.length > 20 ? existingStores.length : 20;
			storeNames = new Vector( existingStores.length );
			this.storeSlots = new Object[ k ];
			int i = 0;
			for( i = 0; i < existingStores.length; ++i ) {
				storeNames.addElement( existingStores[ i ] );
				this.storeSlots[ i ] = new Object[] { new Long(0), null, null };
			}
			closed = false;
		}
	}
	
	/**
	 * Opens each store and checks that record 1 starts with the store's own name in UTF, followed
	 * by an int version that is taken as 0 when absent. The first store found with version 1 makes
	 * the method close it and return false at once, so nothing is deleted in that call. Stores
	 * whose header names match but whose version differs, and stores that throw while being read,
	 * are marked and deleted after the scan. Stores with fewer than three records or a different
	 * header name are kept.
	 */
	public boolean cleanInvalidStores( String[] stores ) {
		boolean[] toPurge = new boolean[ stores.length ];
		
		RecordStore store = null;
		
		for( int i = 0; i < stores.length; ++i ) {
			store = null;
			try {
				store = RecordStore.openRecordStore( stores[ i ], false, RecordStore.AUTHMODE_ANY, true );
				// A store with fewer than three records is neither accepted as valid nor purged.
				if( store != null && store.getNumRecords() >= 3 ) {
					byte[] aux = store.getRecord( 1 );
					ByteArrayInputStream bais = new ByteArrayInputStream(aux);
					DataInputStream dis = new DataInputStream(bais);
					if( dis.readUTF().equals( stores[ i ] ) ) {
						int version = 0;
						if( dis.available() > 0 )
							version = dis.readInt();
						if( version == 1 ) {
							store.closeRecordStore();
							return false;
						}
						else {
							toPurge[ i ] = true;
						}
					}
				}
				store.closeRecordStore();
			}
			catch( Exception e ) {
				if( store != null ) {
					try {
						store.closeRecordStore();
					} catch ( Exception err ) {}
				}
				// Any failure, such as a missing record 1 or malformed UTF, marks the store for
				// deletion after its handle is closed.
				toPurge[ i ] = true;
			}
		}
		// Deletion waits until every store has been closed; a failed delete is ignored and the
		// store stays.
		for( int i = 0; i < toPurge.length; ++i ) {
			try {
				if( toPurge[ i ] )
					RecordStore.deleteRecordStore( stores[ i ] );
			} catch( Exception e ) {}
		}
		// True means the scan finished and the purge step ran, even if it deleted nothing; the
		// constructor then relists the stores.
		return true;
	}
	
	/**
	 * Runs only once per instance. For each slot with an open store, it waits, writes the
	 * in-memory flag array to record 3, closes the store and clears the slot. It then empties and
	 * drops the name and schema lists and the singleton, so only the closed check keeps later
	 * calls on this object from touching them.
	 */
	public synchronized void close() {
		if( closed )
			return;
		closed = true;
		long f = 0;
		// Mask tested against the slot's state Long; if any of these bits is set in the value read
		// before the loop, the loop sleeps 5 ms up to 30 times.
		final long ISDIRTY = 0x1280000L;
		
		for( int i = 0; i < storeSlots.length; ++i ) {
			if( storeSlots[ i ] == null )
				break;
			RecordStore store = (RecordStore)((Object[])storeSlots[ i ])[ 1 ];
			if( store != null ) {
				f = ((Long)((Object[])storeSlots[ i ])[ 0 ]).longValue();
				for( int j = 0; j < 30; ++j ) {
					if( (f & ISDIRTY) != 0 )
						try {
							Thread.sleep( 5 );
						} catch( InterruptedException e ) {}
					else
						break;
				}
				try {
					byte[] aux = (byte[])((Object[])storeSlots[ i ])[ 2 ];
					// Record 3 is the per-record flag array; this is where changes made only in
					// memory, for example by deleteRecord or saveRecord, reach storage.
					store.setRecord( 3, aux, 0, aux.length );
					store.closeRecordStore();
				} catch( Exception e ) {}
				((Object[])storeSlots[ i ])[ 2 ] = null;
				((Object[])storeSlots[ i ])[ 1 ] = null;
				((Object[])storeSlots[ i ])[ 0 ] = null;
			}
		}
		storeNames.removeAllElements();
		cachedSchemas.removeAllElements();
		storeNames = null;
		cachedSchemas = null;
		RecordStoreCache.instance = null;
	}
	
	/**
	 * Closes every open store of the table. It writes the cached flag array to record 3 first only
	 * when a FREEDOM bit is set, then resets the state to 0. The cached flag array in slot entry 2
	 * is kept, so a later loadEntry reuses it instead of rereading record 3.
	 */
	public synchronized void releaseStore( String name ) {
		if( closed || !hasStore( name ) )
			return;
		String prefix = name + '_';
		long f = 0;
		final long FREEDOM = 0x900000L;
		for( int i = 0; i < storeNames.size(); ++i ) {
			if( ((String)storeNames.elementAt( i )).startsWith( prefix ) ) {
				RecordStore store = (RecordStore)((Object[])storeSlots[ i ])[ 1 ];
				if( store != null ) {
					f = ((Long)((Object[])storeSlots[ i ])[ 0 ]).longValue();
					try {
						if( (f & FREEDOM) != 0 ) {
							byte[] aux = (byte[])((Object[])storeSlots[ i ])[ 2 ];
							store.setRecord( 3, aux, 0, aux.length );
						}
						store.closeRecordStore();
					} catch (Exception e) {}
					((Object[])storeSlots[ i ])[ 1 ] = null;
					((Object[])storeSlots[ i ])[ 0 ] = new Long( 0 );
				}
			}
		}
	}
	
	/**
	 * The underscore separates the table name from the store number, and both prefix matching and
	 * lastIndexOf parsing rely on the table name having none.
	 */
	private boolean isValidName( String name ) {
		if( name == null || name.length() == 0 || name.indexOf( '_' ) > -1 )
			return false;
		else
			return true;
	}

	/**
	 * Matches on "name_" so that table "a" does not claim store "ab_0".
	 */
	private boolean hasStore( String name ) {
		String prefix = name + '_';
		for( int i = 0; i < storeNames.size(); ++i ) {
			if( ((String)storeNames.elementAt( i )).startsWith( prefix ) )
				return true;
		}
		return false;
	}
	
	/**
	 * Tries suffixes 0, 1, 2 … and creates the first store name not yet known; with "t_0" and
	 * "t_1" known it opens "t_2". The returned store is open and owned by the caller, while its
	 * new slot gets state 0x10000 and no handle, so loadEntry reopens it when needed.
	 */
	private RecordStore createStore( String baseName ) throws RecordStoreException {
		RecordStore db = null; 
		int i = 0;
		for(;; ++i) {
			String storeName = baseName + '_' + i;
			if( !storeNames.contains( storeName ) ) {
				db = RecordStore.openRecordStore( storeName, true, RecordStore.AUTHMODE_ANY, true );
				storeNames.addElement( storeName );
				// From here on i is reused as the new slot index rather than the suffix.
				i = storeNames.size() - 1;
				if( i < storeSlots.length ) {
					storeSlots[ i ] = new Object[] { 
						new Long( 0x10000L )
						, null 	/* record store */
						, null 	/* store information */
					}; 
				}
				// need to resize
				else {
					// Doubles the capacity, for example from 20 to 40, copying the existing slots
					// at the same indices.
					Object[] aux = new Object[ storeSlots.length * 2 ];
					for( int j = 0; j < storeSlots.length; ++j )
						aux[ j ] = storeSlots[ j ];
					storeSlots = null;
					storeSlots = aux;
					storeSlots[ i ] = new Object[] { 
						new Long( 0x10000L )
						, null 	/* record store */
						, null 	/* store information */
					}; 
				}
				break;
			}
		}
		return db;
	}
	
	/**
	 * Creates a table's first store and writes its three fixed records in order. The
	 * getNextRecordID checks make sure they land at IDs 1, 2 and 3, which every other method reads
	 * by those numbers. Returns false on a mismatch or any exception.
	 */
	private boolean createSchema( String name, String[] fields, Object[] fieldTypes ) {
		try {
			// the 0-th entry is the store name and version
			RecordStore db = createStore( name );
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			// the version of this db
			dos.writeUTF( db.getName() );
			// Version 1 is the value cleanInvalidStores accepts as valid.
			dos.writeInt( 1 );
			byte[] b = baos.toByteArray();
			if( db.getNextRecordID() != 1 )
				return false;
			db.addRecord( b, 0, b.length );
			baos.reset();
			
			// the 1-st entry is the schema
			// the number of fields in the schema
			dos.writeInt( fields.length );
			short[] types = new short[ fields.length ];
			for( int i = 0; i < fields.length; ++i ) {
				dos.writeUTF( fields[ i ] );
				// the field name and type
				types[ i ] = ((Short)fieldTypes[ i ]).shortValue();
				dos.writeShort( types[ i ] );
			}
			cachedSchemas.addElement( new Object[] { name, fields, types } );
			fields = null; fieldTypes = null;
			
			b = baos.toByteArray();
			if( db.getNextRecordID() != 2 )
				return false;
			db.addRecord( b, 0, b.length );
			b = null;
			baos.reset();
			
			// the 2-nd entry is for storing record flags...
			// Tells whether a record is valid or not, etc...
			b = new byte[ 1024 ];
			if( db.getNextRecordID() != 3 )
				return false;
			db.addRecord( b, 0, b.length );
			b = null;
			baos.reset();
			
			baos.close();
			baos = null;
			dos = null;

			db.closeRecordStore();
		} catch( Exception e ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns 0 on success, -6 for an invalid name, -7 for mismatched or empty arrays, empty field
	 * names or unknown types, and -1 if storage fails. An existing table is handed to updateSchema
	 * instead.
	 */
	public synchronized long defineSchema( String tableName, String[] fields, Object[] fieldTypes ) {
		if( closed )
			return -9L;
		if ( fields !=null && fieldTypes != null 
				&& fields.length != 0 && fields.length == fieldTypes.length ) {
			if( !isValidName( tableName ) )
				return -6L;
			if( hasStore( tableName ) )
				return updateSchema( tableName, fields, fieldTypes );
			for( int i = 0; i < fields.length; ++i ) {
				if( fields[ i ] == null || fields[ i ].length() == 0 )
					return -7L;
				// Only the high byte is checked, and it must be 0x01–0x08 or 0x11–0x18. For
				// example 0x0305 is accepted as 0x0300, and the full short, low byte included, is
				// what gets stored.
				short type = (short)( ((Short)fieldTypes[ i ]).shortValue() & 0xFF00 );
				if( ((type < 0x0100 || type > 0x0800) && (type < 0x1100 || type > 0x1800)) )
					return -7L; // the type is unknown....
			}
			if( !createSchema( tableName, fields, fieldTypes ) )
				return -1L;
		}
		else
			return -7L;
		return 0;
	}
	
	/**
	 * Creates the next numbered store of a table, writes its name/version header, copies record 2
	 * (the schema) from the given store, and adds an empty flag array. Returns the new store
	 * number, or -1 on failure; a full device also triggers a notice.
	 */
	private long allocateRecordStore( String baseName, RecordStore store ) {
		try {
			// the 0-th entry is the store name and version
			RecordStore db = createStore( baseName );
			String storeName = db.getName();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			// the version of this db
			dos.writeUTF( db.getName() );
			dos.writeInt( 1 );
			byte[] b = baos.toByteArray();
			if( db.getNextRecordID() != 1 )
				return -1L;
			db.addRecord( b, 0, b.length );
			b = null;
			baos.reset();
			
			// the 1-st entry is the schema
			b = store.getRecord( 2 );
			if( db.getNextRecordID() != 2 )
				return -1L;
			db.addRecord( b, 0, b.length );
			b = null;
			
			// the 2-nd entry are record flags...
			b = new byte[ 1024 ];
			if( db.getNextRecordID() != 3 )
				return -1L;
			db.addRecord( b, 0, b.length );
			b = null;
			baos.reset();
			baos = null; dos = null;
			db.closeRecordStore();
			db = null;
			// The store number is the suffix after the last underscore: "t_2" gives 2.
			return Long.parseLong( storeName.substring( storeName.lastIndexOf( '_' ) + 1 ) );
		}
		catch( RecordStoreFullException e ) {
			MessageBox.getInstance().sendNotice();
		}
		catch( Exception e ) {
			return -1;
		}
		return -1;
	}
	
	/**
	 * Returns the shared slot array for a store name, opening the store on first use and caching
	 * record 3 as its flag array if none is cached yet. Returns null for an unknown name, a failed
	 * open, or a store with fewer than three records. Callers change the returned array in place,
	 * which changes the cache.
	 */
	private Object loadEntry( String recordName ) {
		int entryIndex;
		if( (entryIndex = storeNames.indexOf( recordName )) < 0 )
			return null;
		RecordStore db = null;
		if( ((RecordStore)((Object[])storeSlots[ entryIndex ])[ 1 ]) == null ) {
			try {
				db = RecordStore.openRecordStore( recordName, false, RecordStore.AUTHMODE_ANY, true );
				if( db == null || db.getNumRecords() < 3 )
					return null;
				if( ((Object[])storeSlots[ entryIndex ])[ 2 ] == null )
					((Object[])storeSlots[ entryIndex ])[ 2 ] = db.getRecord( 3 );
			}
			catch( Exception e ) {
				return null;
			}
			((Object[])storeSlots[ entryIndex ])[ 1 ] = db;
		}
		return storeSlots[ entryIndex ];
	}
	
	/**
	 * Sets or clears mask bits in the slot's state Long, which is replaced because Long is
	 * immutable; unknown names are ignored.
	 */
	private void updateFlags( String storeName, long mask, boolean on ) {
		int i = 0;
		if( (i = storeNames.indexOf( storeName )) < 0 )
			return;
		long v = ((Long)((Object[])storeSlots[ i ])[ 0 ]).longValue();
		if( on ) {
			v |= mask;
			((Object[])storeSlots[ i ])[ 0 ] = new Long( v );
		}
		else {
			v &= ~mask;
		}
		((Object[])storeSlots[ i ])[ 0 ] = new Long( v );
	}

	/**
	 * Marks a record as free.
	 * @return the record ID or a negative error code
	 */
	public synchronized long deleteRecord( String storeBaseName, long recordID ) {
		if( closed )
			return -9L;
		if( !hasStore( storeBaseName ) )
			return -3L;
		// The high 32 bits pick the store: (2L << 32) | 7 means record 7 of "<table>_2".
		storeBaseName += "_" + (recordID >>> 32);
		Object recordInfo = null;
		if( (recordInfo = loadEntry( storeBaseName )) == null )
			return -6L;
				
		// the first records are kind of special...
		if( (int)recordID <= 3 )
			return -1L;
		// State bit 0x200000 is raised while the deletion runs and cleared on each failure path.
		// On success this INUSE mask, which includes it, is cleared and 0x100000 is set.
		final long INUSE = 0x2200000L;
		updateFlags( storeBaseName, 0x200000L, true );
		try {
			byte[] aux = (byte[])((Object[])recordInfo)[ 2 ];
			// IDs beyond the flag array plus the three header records are rejected with -5.
			if( (int)recordID > (aux.length + 3) || (int)recordID <= 3 ) {
				updateFlags( storeBaseName, 0x200000L, false );
				return -5L;
			}
			// move the hint to the first free slot down to this record
			if( (int)recordID < ((int)aux[ 2 ] << 8 | (aux[ 3 ] & 0xFF)) ) {
				aux[ 2 ] = (byte)((int)recordID >>> 8);
				aux[ 3 ] = (byte)((int)recordID);		
			}
			// Only the in-use bit is cleared, and only in the cached flag array; the data stays in
			// the store until the slot is reused, and the flags reach record 3 later.
			setRecordFlag( recordInfo, (int)recordID, (byte)1, false );
			updateFlags( storeBaseName, 0x100000L, true );
			updateFlags( storeBaseName, INUSE, false );
		}
		catch( Exception e ) {
			updateFlags( storeBaseName, 0x200000L, false );
			return( -1L );
		}
		
		return recordID;
	}
	
	/**
	 * Opens every store of the table with fresh handles, not the cached ones, and skips any that
	 * fail to open. Returns an empty iterator when the cache is closed or the table is unknown.
	 */
	public synchronized RecordIterator openAllStores( String baseName ) {
		if( closed )
			return new RecordIterator( new Vector() );
		if( !hasStore( baseName ) )
			return new RecordIterator( new Vector() );
		String tag = baseName + '_';
		Vector dbs = new Vector();
		for( int i = 0; i < storeNames.size(); ++i ) {
			try {
				baseName = (String)storeNames.elementAt( i );
				if( baseName.startsWith( tag ) )
					dbs.addElement( RecordStore.openRecordStore( baseName, false, RecordStore.AUTHMODE_ANY, true ) );
			} catch (Exception e) {}
		}
		return new RecordIterator( dbs );
	}
	
	public synchronized RecordIterator openRecord( String baseName, long recordID ) {
		if( closed )
			return new RecordIterator( new Vector() );
		if( !hasStore( baseName ) )
			return new RecordIterator( new Vector() );
		// Uses a signed shift here, which gives the same store number as >>> for any non-negative
		// ID.
		baseName += "_" + (recordID >> 32);
		if( storeNames.contains( baseName ) ) {
			try {
				// The iterator gets a separate handle on the store but the cached flag array, so
				// it sees deletions not yet written to record 3.
				Object fileHandle = loadEntry( baseName );
				RecordStore db = RecordStore.openRecordStore( baseName, false, RecordStore.AUTHMODE_ANY, true );
				byte[] recordInfo = ((byte[])((Object[])fileHandle)[ 2 ]);
				return new RecordIterator( db, recordID,  recordInfo );
			} catch( Exception e ) {
				return new RecordIterator( new Vector() );
			}
		}
		return new RecordIterator( new Vector() );
	}
	
	/**
	 * Parses record 2 as an int field count, then a UTF name and a short type per field, into {
	 * name, fields, types }; returns null on an I/O error.
	 */
	private Object[] readSchema( String name, RecordStore db ) throws RecordStoreException {
		byte[] schemaBytes = db.getRecord( 2 );
		ByteArrayInputStream bais = new ByteArrayInputStream( schemaBytes );
		DataInputStream dis = new DataInputStream( bais );
		Object[] schema = null;
		try {
			int nFields = dis.readInt();
			String[] fields = new String[ nFields ];
			short[] types = new short[ nFields ];
			for( int i = 0; i < nFields; ++i ) {
				fields[ i ] = dis.readUTF();
				types[ i ] = dis.readShort();
			}
			dis.close();
			schema = new Object[ 3 ];
			schema[ 0 ] = name;
			schema[ 1 ] = fields;
			schema[ 2 ] = types;
			fields = null;
			types = null;
		}
		catch( IOException e ) {
			return null;	
		}
		return schema;
	}
	
	/**
	 * Returns the cached schema array itself, so edits made by writeSchema are seen by every
	 * caller. On a cache miss it reads record 2 from the first store of the table that loads and
	 * parses, then caches the result.
	 */
	private Object[] getSchema( String tableName ) {	
		Object[] schema = null;
		for( int i = 0; i < cachedSchemas.size(); ++i ) {
			schema = (Object[])cachedSchemas.elementAt( i );
			if( tableName.equals( schema[ 0 ] ) )
				return schema;
		}
		int i = 0;
		String prefix = tableName + '_';
		String entryName = null;
		RecordStore db = null;
		for( ;; ++i ) {
			if( i == storeNames.size() )
				break;
			entryName = (String)storeNames.elementAt( i );
			try {
				if( !entryName.startsWith( prefix ) )
					continue;
				// If loadEntry returns null, the exception this raises is caught and the next
				// store is tried.
				db = ((RecordStore)((Object[])loadEntry( entryName ))[ 1 ]);
				schema = readSchema( tableName, db );
				if( schema != null ) {
					cachedSchemas.addElement( schema );
					return schema;
				}
			}
			catch( Exception e ) { continue; }
		}
		return null;
	}
	
	/**
	 * Copies each named value into the schema position of its field within fields. fields may
	 * already hold a decoded record, so fields that are not named keep their old values. Returns
	 * null if a name is not in the schema or a value has the wrong Java type.
	 */
	private byte[] serializeRecord( Object[] schema, Object[] fields, String[] fieldNames, Object[] values ) {
		String[] schemaFieldNames = (String[])schema[ 1 ];
		short[] types = (short[])schema[ 2 ];
		int i = 0;
		int pos = 0, k = 0;
		// place each value at the position of its field in the schema
		while( i < fieldNames.length ) {
			// The search wraps around and starts just after the last match. With schema {a,b,c}
			// and names {c,a}, c is found at 2, pos wraps to 0, and a matches there at once. A
			// name not found before pos comes back to k makes the method return null.
			if( schemaFieldNames[ pos ].equals( fieldNames[ i ] ) ) {
				fields[ pos ] = values[ i ];
				++i;
				pos = (pos + 1) % schemaFieldNames.length;
				k = pos;
			}
			else {
				pos = (pos + 1) % schemaFieldNames.length;
				if( pos == k )
					// couldn't find that field name in the schema
					return null;
			}
		}
		// From here on values and fields are the same schema-ordered array.
		values = fields;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );
		try {
			// 1 byte field flags
			baos.write( 0 ); i = 1;
			// Scalars are written at a fixed width, with null as 0 or false. Strings and arrays
			// get an int length prefix, with -1 for null. A type outside these cases writes
			// nothing.
			for( i = 0; i < types.length; ++i ) {
				// Masks in place, so the cached schema's types keep only their high byte
				// afterwards.
				types[ i ] &= 0xFF00;
				switch( types[ i ] ) {
				case 0x0100: // byte
					if( fields[ i ] == null )
						dos.writeByte( 0 );
					else if( fields[ i ] instanceof Byte ) 
						dos.writeByte( ((Byte)values[ i ]).byteValue() );
					else return null;
					break;
					
				case 0x0200: // short
					if( fields[ i ] == null )
						dos.writeShort( 0 );
					else if( fields[ i ] instanceof Short ) 
						dos.writeShort( ((Short)values[ i ]).shortValue() );
					else return null;
					break;
					
				case 0x0300: // int
					if( fields[ i ] == null )
						dos.writeInt( 0 );
					else if( fields[ i ] instanceof Integer ) 
						dos.writeInt( ((Integer)values[ i ]).intValue() );
					else return null;
					break;
					
				case 0x0400: // long
					if( fields[ i ] == null )
						dos.writeLong( 0 );
					else if( fields[ i ] instanceof Long ) 
						dos.writeLong( ((Long)values[ i ]).longValue() );
					else return null;
					break;
					
				case 0x0700: // boolean
					if( fields[ i ] == null )
						dos.writeBoolean( false );
					else if( fields[ i ] instanceof Boolean ) 
						dos.writeBoolean( ((Boolean)values[ i ]).booleanValue() ); 
					else return null;
					break;
					
				case 0x0800: // String
					if( fields[ i ] == null )
						dos.writeInt( -1 );
					else if( fields[ i ] instanceof String ) { 
						// UTF-8 bytes with an int length prefix, not writeUTF, so strings are not
						// limited to a 16-bit length.
						byte[] aux = ((String)values[ i ]).getBytes( "UTF-8" );
						dos.writeInt( aux.length );
						dos.write( aux );
					}
					else return null;
					break;
					
				case 0x1100: // byte[]
					if( fields[ i ] == null )
						dos.writeInt( -1 );
					else if( fields[ i ] instanceof byte[] ) {
						byte[] aux = (byte[])fields[ i ];
						dos.writeInt( aux.length );
						dos.write( aux );
						aux = null;
					}
					else return null;
					break;
					
				case 0x1200: // short[]
					if( fields[ i ] == null )
						dos.writeInt( -1 );
					else if( fields[ i ] instanceof short[] ) {
						short[] aux = (short[])fields[ i ];
						dos.writeInt( aux.length );
						for( int j = 0; j < aux.length; ++j )
							dos.writeShort( aux[ j ] );
						aux = null;
					}
					else return null;
					break;
					
				case 0x1300: // int[]
					if( fields[ i ] == null )
						dos.writeInt( -1 );
					else if( fields[ i ] instanceof int[] ) {
						int[] aux = (int[])fields[ i ];
						dos.writeInt( aux.length );
						for( int j = 0; j < aux.length; ++j )
							dos.writeInt( aux[ j ] );
						aux = null;
					}
					else return null;
					break;
					
				case 0x1400: // long[]
					if( fields[ i ] == null )
						dos.writeInt( -1 );
					else if( fields[ i ] instanceof long[] ) {
						long[] aux = (long[])fields[ i ];
						dos.writeInt( aux.length );
						for( int j = 0; j < aux.length; ++j )
							dos.writeLong( aux[ j ] );
						aux = null;
					}
					else return null;
					break;
					
				case 0x1700: // boolean[]
					if( fields[ i ] == null )
						dos.writeInt( -1 );
					else if( fields[ i ] instanceof boolean[] ) {
						boolean[] aux = (boolean[])fields[ i ];
						dos.writeInt( aux.length );
						for( int j = 0; j < aux.length; ++j )
							dos.writeBoolean( aux[ j ] );
						aux = null;
					}
					else return null;
					break;
					
				case 0x1800: // String[]
					if( fields[ i ] == null )
						dos.writeInt( -1 );
					else if( fields[ i ] instanceof String[] ) {
						String[] aux = (String[])fields[ i ];
						dos.writeInt( aux.length );
						for( int j = 0; j < aux.length; ++j ) {
							if( aux[ j ] == null )
								dos.writeInt( -1 );
							else {
								byte[] auxB = aux[ j ].getBytes( "UTF-8" );
								dos.writeInt( auxB.length );
								dos.write( auxB );
								auxB = null;
							}
						}
						aux = null;
					}
					else return null;
					break;
				}
			}
		}
		catch( Exception e ) {
			return null;
		}
		try {
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * Reverses serializeRecord. Bit 4 of the leading byte marks the rest as compressed, and
	 * CompressUtil inflates it before parsing. Returns null on a bad schema, a null record or any
	 * read error.
	 */
	public static Object[] deserializeRecord( Object[] schema, byte[] record ) {
		if( schema == null || schema.length < 3 || record == null )
			return null;
		int i = 0, arrayLen = 0;
		short[] types = (short[])schema[ 2 ];
		Object[] values = new Object[ types.length ];
		ByteArrayInputStream bais = new ByteArrayInputStream( record );
		DataInputStream dis = null;
		// the first byte tells whether the record is compressed
		if( (bais.read() & 4) != 0 ) {
			try {
				byte[] compressedData = CompressUtil.inflateStream( bais );
				ByteArrayInputStream compressedBais = new ByteArrayInputStream( compressedData );
				dis = new DataInputStream( compressedBais );
			} catch (IOException e) {
				return null;
			}
		}
		else
			dis = new DataInputStream( bais );
		int macro;
		try {
			macro = 1;
			for( i = 0; i < types.length; ++i ) {
				// When the bytes run out, for example for fields added by updateSchema after the
				// record was written, scalars default to 0 or false, Strings to NULL_STRING and
				// arrays to null.
				macro = dis.available() > 0 ? 1 : 0;
				types[ i ] &= 0xFF00;
				// Array types have bit 0x1000 set; their int length prefix is read here, and -1
				// decodes as null.
				if( (types[ i ] & 0x1000) != 0 ) {
					if( macro == 0 ) {
						values[ i ] = null;
						continue;
					}
					else if( (arrayLen = dis.readInt()) < 0 ) {
						values[ i ] = null;
						continue;
					}
				}
				switch( types[ i ] ) {
				case 0x0100: // byte
					if( macro != 0 )
						values[ i ] = new Byte( dis.readByte() );
					else
						values[ i ] = new Byte( (byte)0 );
					break;
						
				case 0x0200: // short
					if( macro != 0 )
						values[ i ] = new Short( dis.readShort() );
					else
						values[ i ] = new Short( (short)0 );
					break;	
					
				case 0x0300: // int
					if( macro != 0 )
						values[ i ] = new Integer( dis.readInt() );
					else
						values[ i ] = new Integer( 0 );
					break;
					
				case 0x0400: // long
					if( macro != 0 )
						values[ i ] = new Long( dis.readLong() );
					else
						values[ i ] = new Long( 0 );
					break;
					
				case 0x0700: // boolean
					if( macro != 0 )
						values[ i ] = new Boolean( dis.readBoolean() );
					else
						values[ i ] = new Boolean( false );
					break;
					
				case 0x0800: // String
					if( macro != 0 ) {
						if( (arrayLen = dis.readInt()) < 0 )
							values[ i ] = null;
						else {
							byte[] aux = new byte[ arrayLen ];
							dis.read( aux );
							values[ i ] = new String( aux, "UTF-8" );
							aux = null;
						}
					}
					else
						values[ i ] = NULL_STRING;
					break;
					
				case 0x1100: // byte[]
					byte[] byteArray = new byte[ arrayLen ];
					dis.read( byteArray );
					values[ i ] = byteArray;
					byteArray = null;
					break;
					
				case 0x1200: // short[]
					short[] shortArray = new short[ arrayLen ];
					for( int j = 0; j < arrayLen; ++j )
						shortArray[ j ] = dis.readShort();
					values[ i ] = shortArray;
					shortArray = null;
					break;
					
				case 0x1300: // int[]
					int[] intArray = new int[ arrayLen ];
					for( int j = 0; j < arrayLen; ++j )
						intArray[ j ] = dis.readInt();
					values[ i ] = intArray;
					intArray = null;
					break;

				case 0x1400: // long[]
					long[] longArray = new long[ arrayLen ];
					for( int j = 0; j < arrayLen; ++j )
						longArray[ j ] = dis.readLong();
					values[ i ] = longArray;
					longArray = null;
					break;

				case 0x1700: // boolean[]
					boolean[] boolArray = new boolean[ arrayLen ];
					for( int j = 0; j < arrayLen; ++j )
						boolArray[ j ] = dis.readBoolean();
					values[ i ] = boolArray;
					boolArray = null;
					break;

				case 0x1800: // String[]
					String[] stringArray = new String[ arrayLen ];
					for( int j = 0; j < arrayLen; ++j ) {
						int strLen = dis.readInt();
						if( strLen < 0 )
							values[ i ] = null;
						else {
							byte[] aux = new byte[ strLen ];
							dis.read( aux );
							stringArray[ j ] = new String( aux, "UTF-8" );
							aux = null;
						}
					}
					values[ i ] = stringArray;
					stringArray = null;
					break;
				}
			}
		}
		catch( Exception e ) {
			return null;
		}
		try {
			dis.close();
		} catch (IOException e) {}
		return values;
	}

	/**
	 * Grows the flag array by 1024 bytes when the ID does not fit, so ID 1024 in a 1024-byte array
	 * gives a 2048-byte array. The array is stored back into the slot so the growth is kept.
	 */
	private void setRecordFlag( Object fileHandle, int recordID, byte flag, boolean on ) {
		byte[] recordInfo = (byte[])((Object[])fileHandle)[ 2 ];
		if( recordInfo.length <= recordID ) {
			byte[] newRecordInfo = new byte[ recordInfo.length + 1024 ];
			System.arraycopy( recordInfo, 0, newRecordInfo, 0, recordInfo.length );
			recordInfo = newRecordInfo;
			newRecordInfo = null;
		}
		if( on )
			recordInfo[ recordID ] |= flag;
		else
			recordInfo[ recordID ] &= ~flag;
		((Object[])fileHandle)[ 2 ] = recordInfo;
	}

	private byte[] compress( byte[] data ) throws IOException {
		// update compression flag
		data[ 0 ] = 4;
		return CompressUtil.inflateFrom( data, (short)1 );
	}
	
	/**
	 * Stores a serialized record in the first store of the table that has room and returns its
	 * packed ID. In each store not marked full it reuses a free slot, or appends while the store
	 * is below 1023 records, and otherwise marks the store full. When every store fails, it
	 * allocates a new store and appends there.
	 */
	private synchronized long saveRecord( String baseName, byte[] aux, boolean isRecompressing ) {									
		String storeBaseName = baseName + '_';
		long i = -1;
		RecordStore db = null;
		Object recordInfo = null;
		// record flag bits: 1 = in use, 2 = big record, 4 = compressed
		byte auxB = 1;
		// When recompressing, the bytes are already in their final form, so only their existing
		// compressed bit is carried over.
		if( isRecompressing ) {
			if( (aux[ 0 ] & 4) != 0 )
				auxB |= 4;
		}
		else {
			// A 1500-byte record is compressed and gets flag 5; if the result is still over 512
			// bytes, bit 2 makes it 7.
			if( aux.length > 1024 ) {
				try {
					aux = compress( aux );
					auxB |= 4;
				} catch (IOException e) {}
			}
		}
		if( aux.length > maxRecordSize )
			return -8L;
		if( aux.length > 512 )
			auxB |= 2;
		boolean isOk = false;
		for( int j = 0; j < storeNames.size(); ++j ) {
			String storeName = (String)storeNames.elementAt( j );
			if( storeName.startsWith( storeBaseName ) ) {
				// skip the stores that are marked as full
				if ((((Long)((Object[])storeSlots[ j ])[ 0 ]).longValue() & 0x2000000L) != 0 )
					continue;
				updateFlags( storeName, 0x1000000L, true );
				try {
					if( ( recordInfo = loadEntry( storeName )) != null ) {
						db = ((RecordStore)((Object[])recordInfo)[ 1 ]);
						byte[] recordFlags = (byte[])((Object[])recordInfo)[ 2 ];
						// Bytes 0–1 hold the last appended ID minus 3. After appending record 10
						// it is 7, so end is 11 and slots 4 to 10 are scanned from the hint
						// upward.
						int headerID = (recordFlags[ 0 ] << 8) | (recordFlags[ 1 ] & 0xFF);
						int limit = (recordFlags[ 2 ] << 8) | (recordFlags[ 3 ] & 0xFF);
						int headerSize = 3;
						int end = headerID + headerSize + 1;
						int slot = limit > headerSize + 1 ? limit : headerSize + 1;
						// reuse the first free slot
						for( ; slot < end; ++slot ) {
							if( (recordFlags[ slot ] & 1) == 0 ) {
								try {
									db.setRecord( slot, aux, 0, aux.length );
									i = slot;
									// Packs the store number above the slot: slot 6 of "t_2" gives
									// (2L << 32) | 6.
									i |= Long.parseLong( 
											storeName.substring( storeName.lastIndexOf( '_' ) + 1 ) ) << 32;
									setRecordFlag( recordInfo, slot, auxB, true );
									isOk = true;
								}
								catch( RecordStoreFullException e ) {
									// reclaimSpace shrinks one unused big record, and the write is
									// retried once. If there is nothing to reclaim, the exception
									// reaches the outer catch, which marks this store full.
									if( !reclaimSpace( db, recordFlags ) )
										throw e;
									db.setRecord( slot, aux, 0, aux.length );
									i = slot;
									i |= Long.parseLong( 
											storeName.substring( storeName.lastIndexOf( '_' ) + 1 ) ) << 32;
									setRecordFlag( recordInfo, slot, auxB, true );
									isOk = true;
								}
								break;
							}
						}
						if( !isOk ) {
							// Stores are capped at 1023 records, which matches the initial
							// 1024-byte flag array.
							if( db.getNextRecordID() > 1023 )
								// too many records in the store
								// we have to try another store
								updateFlags( storeName, 0x2000000L, true );
							else {
								i = db.addRecord( aux, 0, aux.length );
								i |= Long.parseLong( 
									storeName.substring( storeName.lastIndexOf( '_' ) + 1 ) ) << 32;
								// Subtracting 3 only touches the low word, so for appended ID 10
								// bytes 0–1 become 7, and i is restored to the packed ID before
								// its flag is set.
								i -= headerSize;
								recordFlags[ 0 ] = (byte)(i >>> 8);
								recordFlags[ 1 ] = (byte)(i);
								i += headerSize;
								setRecordFlag( recordInfo, (int)i, auxB, true );
								isOk = true;
							}
						}
						if( isOk ) {
							// Moves the free-slot hint just past the slot written, for example to
							// 7 after slot 6.
							int next = (int)i + 1;
							recordFlags[ 2 ] = (byte)(next >>> 8);
							recordFlags[ 3 ] = (byte)(next);
						}
					}
				}
				catch( RecordStoreFullException e ) {
					updateFlags( storeName, 0x2000000L, true );
				}
				catch( RecordStoreException e ) {
				}
				if( isOk ) {
					// 0x800000 records that this store's flags changed; 0x1000000 is held only
					// while the save runs.
					updateFlags( storeName, 0x800000L, true );
					updateFlags( storeName, 0x1000000L, false );
					return i;
				}
				else
					updateFlags( storeName, 0x1000000L, false );
			}
		}
		if( !isOk ) {
			// needs to enlarge the table
			for( int j = 0; db == null && j < storeNames.size(); ++j ) {
				String name = (String)storeNames.elementAt( j );
				if( name.startsWith( storeBaseName ) && (recordInfo = loadEntry( name )) != null )
					db = ((RecordStore)((Object[])recordInfo)[ 1 ]);
			}
			long storeID = allocateRecordStore( baseName, db );
			if( storeID < 0 )
				return storeID;
			String storeName = storeBaseName + storeID;
			if( (recordInfo = loadEntry( storeName )) == null )
				return -1L;
			db = ((RecordStore)((Object[])recordInfo)[ 1 ]);
			updateFlags( storeName, 0x1000000L, true );
			try {
				// In a new store the first data record follows the three header records, so its ID
				// is 4 and bytes 0–1 become 1.
				i = storeID << 32 | db.addRecord( aux, 0, aux.length );
				setRecordFlag( recordInfo, (int)i, auxB, true );
				byte[] recordFlags = (byte[])((Object[])recordInfo)[ 2 ];
				recordFlags[ 0 ] = 0;
				recordFlags[ 1 ] = (byte)((int)i - 3);
				recordFlags[ 2 ] = (byte)((int)(i + 1) >>> 8);
				recordFlags[ 3 ] = (byte)((int)(i + 1));
				// the flags are saved when the db is closed
				updateFlags( storeName, 0x800000L, true );
			}
			catch( RecordStoreFullException e ) {
				// Even an empty store could not hold this record, so this size and anything larger
				// will be refused up front from now on.
				maxRecordSize = aux.length;
				updateFlags( storeName, 0x1000000L, false );
				return -1L;
			}
			catch( Exception e ) {
				updateFlags( storeName, 0x1000000L, false );
				return -1L;
			}
			updateFlags( storeName, 0x1000000L, false );
		}
		return i;
	}
	
	
	/**
	 * @param baseName the table name
	 * @param fieldNames
	 * @param values
	 * @return a long consisting of 2 integers if the operation was successful 
	 * 			or a negative error code if it failed 
	 */
	public synchronized long insertRecord( String baseName, String[] fieldNames, Object[] values ) {
		if( closed )
			return -9L;
		// Returns the packed record ID, -3 for an unknown table, -7 for bad arguments or values,
		// -8 for an oversized record, and -1 for other failures.
		if( fieldNames != null && values != null && fieldNames.length != 0 
				&& fieldNames.length == values.length ) {
			if( !hasStore( baseName) )
				return -3L;									
			Object[] schema = null;
			if( ( schema = getSchema( baseName )) == null )
				return -1L;
			
			// A fresh all-null array, so fields the caller does not name are written as zero,
			// false or null.
			Object[] temp = new Object[ ((String[])schema[ 1 ]).length ];
			byte[] aux = serializeRecord( schema, temp, fieldNames, values );
			if( aux == null )
				return -7L;
			if( aux.length >= maxRecordSize )
				return -8L;
			
			long recordID = saveRecord( baseName, aux, false );	
			// Every negative result from saveRecord, including -8, is reported as -1.
			if( recordID < 0 )
				return -1L;
			return recordID;
		}
		else
			return -7L;
	}
	
	/**
	 * Starts from an empty record on insertion, otherwise from the decoded stored record so fields
	 * not named keep their values. The result is serialized, compressed above 1024 bytes and
	 * written in place. If the store is full and reclaiming fails, the record moves to another
	 * store and the new ID is returned, so callers must use the result rather than the ID they
	 * passed.
	 */
	private long writeRecord( 
			String storeBaseName, String baseName, Object recordInfo, Object[] schema
			, long recordID, String[] fieldNames, Object[] values, boolean isInsertion ) {
		RecordStore db = ((RecordStore)((Object[])recordInfo)[ 1 ]);
		byte[] aux = null;
		byte auxB = 1;
		try {
			Object[] fields = null;
			if( isInsertion )
				fields = new Object[ ((short[])schema[ 2 ]).length ];
			// reads-in data from the store
			else
				fields = deserializeRecord( schema, db.getRecord( (int)recordID ) );
			if( ( aux = serializeRecord( 
					schema, fields, fieldNames, values )) == null )
				return -7L;
			if( aux.length > 1024 ) {
				try {
					aux = compress( aux );
					auxB |= 4;
				} catch (IOException e) {}
			}
			if( aux.length > maxRecordSize )
				return -8L;
			if( aux.length > 512 )
				auxB |= 2;
			if( aux.length >= maxRecordSize )
				return -8L;
			try {
				db.setRecord( (int)recordID, aux, 0, aux.length );
				setRecordFlag( recordInfo, (int)recordID, auxB, true );
			}
			catch( RecordStoreFullException e ) {
				if( !reclaimSpace( db, (byte[])((Object[])recordInfo)[ 2 ] ) )
					throw e;
				db.setRecord( (int)recordID, aux, 0, aux.length );
				setRecordFlag( recordInfo, (int)recordID, auxB, true );
				// 0x40000 notes that space had to be reclaimed for this write.
				updateFlags( storeBaseName, 0x40000L, true );
			}
			return recordID;
		}
		catch( RecordStoreFullException e ) {
			// the store is full: mark it and save the record in another store
			long flags = ((Long)((Object[])recordInfo)[ 0 ]).longValue();
			((Object[])recordInfo)[ 0 ] = new Long( flags | 0x2000000L );
			// The bytes are already final, so recompression is skipped; saveRecord skips stores
			// marked full, including this one.
			long newID = saveRecord( baseName, aux, true );
			if( newID < 0 )
				return -8L;
			// free the old slot
			byte recordFlags[] = (byte[])((Object[])recordInfo)[ 2 ];
			// Frees the old slot and lowers the free-slot hint to it if it is smaller, the same
			// way deleteRecord does.
			int limit = (recordFlags[ 2 ] << 8) | (recordFlags[ 3 ] & 0xFF);
			if( (int)recordID < limit ) {
				recordFlags[ 2 ] = (byte)((int)recordID >>> 8);
				recordFlags[ 3 ] = (byte)((int)recordID);
			}
			setRecordFlag( recordInfo, (int)recordID, (byte)1, false );
			updateFlags( storeBaseName, 0x100000L, true );								
			return newID;
		}
		catch( InvalidRecordIDException e ) {
			return -5L;
		}
		catch( RecordStoreException e ) {
			return -1L;
		}
	}
	
	/**
	 * @param baseName the table name
	 * @param recordID high int = store number, low int = ID of the record in that store
	 * @param fieldNames
	 * @param values
	 * @param isInsertion whether to start from an empty record instead of the stored one
	 * @return the recordID 
	 * 			or a negative int if the operation failed 
	 */
	public synchronized long updateRecord( String baseName, long recordID,
			String[] fieldNames, Object[] values, boolean isInsertion ) {
		// Returns the record ID, possibly a new one if the record moved, or -9, -3, -6, -7, -8, -5
		// or -1 on failure.
		if( closed )
			return -9L;
		if( fieldNames != null && values != null && fieldNames.length != 0 
				&& fieldNames.length == values.length ) {
			if( !hasStore( baseName) )
				return -3L;									
			// the high int of the ID selects the store
			String storeBaseName = baseName + '_'+ (recordID >>> 32);
			Object recordInfo = null;
			if( (recordInfo = loadEntry( storeBaseName )) == null )
				return -6L;
			Object[] schema = null;
			if( ( schema = getSchema( baseName )) == null )
				return -1L;
			
			// 0x80000 is raised for the length of the write and cleared afterwards whatever the
			// result.
			updateFlags( storeBaseName, 0x80000L, true );
			recordID = writeRecord( storeBaseName, baseName, recordInfo, schema, recordID, fieldNames, values, isInsertion );
			updateFlags( storeBaseName, 0x80000L, false );
			
			return recordID;
		}
		else
			return -7L;
	}
	
	/**
	 * Scans from the free-slot hint (at least 4) for the first slot that is both unused and big,
	 * overwrites its data with 2 bytes and clears its big bit. The flag array is written to record
	 * 3 at once. Returns false if no slot qualifies or any call throws.
	 */
	private boolean reclaimSpace( RecordStore db, byte[] recordInfo ) {
		try {
			int limit = (recordInfo[ 2 ] << 8) | (recordInfo[ 3 ] & 0xFF);
			int headerID = 3;
			int j = limit > headerID + 1 ? limit : headerID + 1;
			// shrink the first big record that is not in use
			for( ; j < recordInfo.length; ++j ) {
				if( (recordInfo[ j ] & 1) == 0 
						&& (recordInfo[ j ] & 2) != 0 ) {
					db.setRecord( j, new byte[ 2 ], 0, 2 );
					recordInfo[ j ] &= ~2;
					db.setRecord( headerID, recordInfo, 0, recordInfo.length );
					return true;
				}
			}
		} catch( Exception e ) {
			return false;
		}
		return false;
	}
	
	public void reset() {
		
	}

	/**
	 * @param baseName the table name
	 * @param recordIDs
	 * @return 0 or a negative error code
	 */
	public synchronized long deleteRecords( String baseName, long[] recordIDs ) {
		// Returns 0 on success, -3 for an unknown table, -7 for a null array and -1 on failure; a
		// single ID is handed to deleteRecord.
		if( closed )
			return -9L;
		long[] t = recordIDs;
		if( !hasStore( baseName ) )
			return -3L;
		if( t == null )
			return -7L;
		if( t.length == 0 )
			return 0;													
		if( t.length == 1 ) {
			long result = deleteRecord( baseName, t[ 0 ] );
			// deleteRecord returns the deleted ID, so any positive result maps to 0.
			if( result > 0 )
				return 0;
			return result;
		}

		int j = 0, k = 0, size = 0;
		// these 3 arrays are of same size
		int[] storeIDs;
		int[] ids;
		// how many consecutive entries of the same store end at each index
		int[] amounts;
		storeIDs = new int[ t.length ];
		ids = new int[ t.length ];
		amounts = new int[ t.length ];
		size = 0;
		
		// group the record IDs by store
		for( int i = 0; i < t.length; ++i ) {
			// Inserts each ID while keeping the entries ordered by store number and shifting
			// smaller-numbered runs right. For stores/ids (2,5), (1,9), (2,7) the result is stores
			// [1,2,2], ids [9,5,7] and amounts [1,1,2].
			size = (int)(t[ i ] >> 32);
			k = i; 
			for( ; k > 0; ) {
				if( size == storeIDs[ k - 1 ] ) {
					storeIDs[ k ] = size;
					ids[ k ] = (int)t[ i ];
					amounts[ k ] = amounts[ k - 1 ] + 1;
					break;
				}
				else if( size > storeIDs[ k - 1 ] ) {
					storeIDs[ k ] = size;
					ids[ k ] = (int)t[ i ];
					amounts[ k ] = 1;
					break;
				}
				else {
					storeIDs[ k ] = storeIDs[ k - 1 ];
					ids[ k ] = ids[ k - amounts[ k - 1] ];
					amounts[ k ] = amounts[ k - 1 ];
					k -= amounts[ k - 1 ];
				}
			}
			if( k == 0 ) {
				ids[ k ] = (int)t[ i ];
				storeIDs[ k ] = size;
				amounts[ k ] = 1;
			}
		}
		String tag = baseName + '_';
		// Walks the groups from the end: amounts[m] gives the group size, and the inner loop steps
		// m back past the whole group.
		for( int m = amounts.length - 1; m >= 0;  ) {
			baseName = tag + storeIDs[ m ];
			updateFlags( baseName, 0x200000L, true );
			try {
				Object recordInfo = loadEntry( baseName );
				RecordStore db = ((RecordStore)((Object[])recordInfo)[ 1 ]);
				byte[] recordFlags = (byte[])((Object[])recordInfo)[ 2 ];
				int headerID = 3;
				int limit = (recordFlags[ 0 ] << 8) | (recordFlags[ 1 ] & 0xFF);
				int lastEntry = (recordFlags[ 2 ] << 8) | (recordFlags[ 3 ] & 0xFF);
				for( k = amounts[ m ]; k > 0; --k, --m ) {
					if( ids[ m ] > headerID && headerID < limit + headerID + 1 ) {
						// Only the in-use bit is cleared, and lastEntry falls to the smallest
						// freed ID, which becomes the new free-slot hint.
						recordFlags[ ids[ m ] ] &= ~1;
						if( ids[ m ] < lastEntry )
							lastEntry = ids[ m ];
					}
				}
				recordFlags[ 2 ] = (byte)(lastEntry >>> 8);
				recordFlags[ 3 ] = (byte)(lastEntry);
				// Unlike deleteRecord, this path writes the flag array to record 3 straight away.
				db.setRecord( headerID, recordFlags, 0, recordFlags.length );
				updateFlags( baseName, 0x100000L, true );
				updateFlags( baseName, 0x2200000L, false );
			}
			catch( Exception e ) {
				// On any failure, every listed ID in every group gets its in-use bit set again and
				// is written back, with errors ignored.
				updateFlags( baseName, 0x200000L, false );
				// mark the records as used again
				try {
					for( k = amounts.length - 1; k >= 0; ) {
						Object recordInfo = loadEntry( tag + storeIDs[ k ] );
						RecordStore db = ((RecordStore)((Object[])recordInfo)[ 1 ]);
						byte[] recordFlags = (byte[])((Object[])recordInfo)[ 2 ];
						for( j = amounts[ k ]; j > 0; --j, --k ) {
							if( ids[ k ] > 3 && 3 < (recordFlags.length + 3 + 1) )
								recordFlags[ ids[ k ] ] |= 1;
						}
						db.setRecord( 3, recordFlags, 0, recordFlags.length );
					}
				} catch( Exception err ) {}
				return -1L;
			}
		}
		return 0;
	}
	
	/**
	 * this op is not atomic
	 *  
	 * @param baseName the table name
	 * @param fieldNames
	 * @param values the field types
	 * @return 0 or a negative error code
	 */
	public synchronized long updateSchema( String baseName, String[] fieldNames, Object[] values ) {
		// Checks names and type codes the same way defineSchema does; returns 0, -3, -7, or -1
		// when writeSchema fails.
		if( closed )
			return -9L;
		if( !hasStore( baseName) )
			return -3L;									
		if( fieldNames != null && values != null && fieldNames.length != 0 
				&& fieldNames.length == values.length ) {
			for( int i = 0; i < fieldNames.length; ++i ) { 
				if( fieldNames[ i ] == null || fieldNames[ i ].length() == 0 )
					return -7L;
				short type = (short)( ((Short)values[ i ]).shortValue() & 0xFF00 );
				if( ((type < 0x0100 || type > 0x0800) && (type < 0x1100 || type > 0x1800)) )
					return -7L; // the type is unknown....
			}
			if( !writeSchema( baseName, fieldNames, values ) )
				return -1L;
		}
		else
			return -7L;
	
		return 0;
	}
	
	/**
	 * Does nothing when names and full type values match the cached schema in order. Otherwise it
	 * writes the new schema record to record 2 of every store of the table, closes each one and
	 * drops its handle so the next loadEntry reopens it, then updates the cached schema in place.
	 * Existing records are not rewritten; deserializeRecord fills fields beyond their stored data
	 * with defaults.
	 */
	private boolean writeSchema( String baseName, String[] fieldNames, Object[] values ) {
		Object[] schema = getSchema( baseName );
		if( schema == null )
			return false;
		if( ((String[])schema[ 1 ]).length == fieldNames.length ) {
			int same = 0;
			// Compares position by position, so a reordering of the same fields counts as a change
			// and is written.
			while( same < fieldNames.length && fieldNames[ same ].equals( ((String[])schema[ 1 ])[ same ] )
					&& ((short[])schema[ 2 ])[ same ] == ((Short)values[ same ]).shortValue() )
				++same;
			if( same == fieldNames.length )
				return true;
		}
		
		short[] types = null;
		String storeBaseName = baseName + '_';
		Object recordInfo = null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );
		types = new short[ fieldNames.length ]; 
		try {
			dos.writeInt( fieldNames.length );
			for( int i = 0; i < fieldNames.length; ++i ) {
				dos.writeUTF( fieldNames[ i ] );
				types[ i ] = ((Short)values[ i ]).shortValue();
				dos.writeShort( types[ i ] );
			}
		}
		catch( IOException e ) {
			return false;	
		}
		byte[] aux = baos.toByteArray();
		try {
			dos.close();
		} catch (IOException e) {}
		baos = null; dos = null;
		
		for( int i = 0; i < storeNames.size(); ++i ) {
			baseName = storeNames.elementAt( i ).toString();
			if( baseName.startsWith( storeBaseName ) ) {
				if( (recordInfo = loadEntry( baseName )) == null )
					continue;
				RecordStore db = ((RecordStore)((Object[])recordInfo)[ 1 ]);
				try {
					db.setRecord( 2, aux, 0, aux.length );
					db.closeRecordStore();
					db = null;
					((Object[])recordInfo)[ 1 ] = null;
				}
				catch( RecordStoreException e ) {}
			}
		}
		((Object[])schema)[ 1 ] = fieldNames;
		((Object[])schema)[ 2 ] = types;
		aux = null;
		recordInfo = null;
		return true;
	}
	
}
