/*
 * Keeps watched-history rows in a local SQLite table through the SqlTable base class, with one
 * lazily created shared instance. Items become rows in toContentValues and are rebuilt in
 * toHistoryItem, which reads by the column positions fixed in the create statement. insertAll
 * writes a batch in one transaction and trims the oldest row before each insert to bound the table
 * size. queryItems and queryPage read rows ordered by lastViewedDate, and queryPage also records
 * the id of the last row it read.
 */
package com.sellalia.common.catalog.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.SqlTable;

import java.util.ArrayList;
import java.util.Date;

public final class HistoryDatabase extends SqlTable<HistoryItem> {

	private static HistoryDatabase instance;
	/**
	 * insertAll deletes only when the count exceeds this value. At 500 rows nothing is deleted and
	 * the insert makes 501; at 501 one row is deleted, then one is inserted, so batch inserts keep
	 * the table at 501 rows at most.
	 */
	private final int maxRows = 500;
	/** Id of the last row read by queryPage, null after a failed query. */
	private String lastRowId;

	/**
	 * toHistoryItem reads these columns by position, with _id at 0 and lastViewedDate at 8, so
	 * adding or reordering columns means updating those indexes.
	 */
	private static final String[] createStatements = {
			" create table HistoryTb (_id integer primary key autoincrement, " +
					"contentid INTEGER, " +
					"title TEXT, " +
					"childContentId INTEGER, " +
					"videoPositionInSeconds INTEGER, " +
					"memberId INTEGER, " +
					"type INTEGER, " +
					"siteid INTEGER, " +
					// Stored as the millisecond timestamp in text form
					"lastViewedDate TEXT" +
					");",
			"CREATE INDEX MEMBERID_INDEX ON HistoryTb ( memberId )  ; ",
			"CREATE INDEX LAST_VIEWED_DATE_INDEX ON HistoryTb ( lastViewedDate )  ; "
	};

	@NonNull
	@Override
	public final ContentValues toValues( @NonNull HistoryItem instance ) {
		return toContentValues( instance );
	}

	@NonNull
	@Override
	public final HistoryItem fromCursor( @NonNull Cursor cursor ) {
		return toHistoryItem( cursor );
	}

	@NonNull
	public static synchronized HistoryDatabase getInstance(){
		if( instance == null ) {
			instance = new HistoryDatabase();
		}
		return instance;
	}

	private HistoryDatabase() {
		// The ordering column holds millisecond text, so it sorts as text, which matches numeric
		// order only while the values have the same number of digits.
		this( new DatabaseHelper( "MyHistoryDB.db", createStatements ),
				"HistoryTb", "lastViewedDate", "contentid" );
	}

	private HistoryDatabase( SQLiteOpenHelper databaseHelper, String tableName, String orderBy, String idColumnName) {
		super( databaseHelper, tableName, orderBy, idColumnName );
	}

	/**
	 * Returns the exact timestamp stored as lastViewedDate, which is the key updateMemberId needs
	 * to find this row again.
	 */
	public final long insertHistory( Content content, int siteId, Integer childContentId, Integer videoPosition ) {
		long timeNow = System.currentTimeMillis();
		HistoryItem historyItem = new HistoryItem( content, siteId, childContentId, videoPosition, timeNow );
		super.replaceRow( Integer.toString( historyItem.id ), historyItem );

		return timeNow;
	}

	@Nullable
	public final long[] insertAll(  String[]localIds, @NonNull HistoryItem[] items ) {
		long[] res = null;
		try {
			// Every insert runs in one transaction; any exception rolls all of them back and null
			// is returned.
			db.beginTransaction();
			int count = items.length;
			res = new long[count];
			for( int i = 0; i < count; i++ ) {
				trimOldest(); // Make room for the new item
				deleteById( localIds[i] );
				res[i] = db.insert( tableName,null, toContentValues( items[i] ) );
			}
			db.setTransactionSuccessful();
		} catch ( Exception ex ) {
			Logger.error( entityClass, "Exception in insert ", ex );
			res = null;
		} finally {
			db.endTransaction();
		}

		return res;
	}

	/**
	 * Matches the row by comparing lastViewedDate text exactly. It returns false only when the
	 * update throws, so matching no rows still returns true.
	 */
	public final boolean updateMemberId( long lastViewedDate, long memberId ) {
		boolean isUpdate = true;
		ContentValues values = new ContentValues();
		values.put( "memberId", memberId );
		String[] args = { String.valueOf( lastViewedDate ) };
		try {
			db.update( tableName, values, "lastViewedDate = ?", args );
		} catch ( Exception ex ) {
			Logger.error( entityClass, "Exception in update ", ex );
			isUpdate = false;
		}

		return isUpdate;
	}

	public final long countByType(@NonNull Content.Type contentType) {
		long count = 0;
		try {
			// Only the numeric type id goes into the SQL. The method returns 0 both when no rows
			// match and when the query fails.
			String query = " where type = " + contentType.id;
			SQLiteStatement sqll = db.compileStatement("SELECT COUNT(*) FROM "
					+ tableName + " " + query);
			try {
				count = sqll.simpleQueryForLong();
			} finally {
				sqll.close();
			}
		} catch (Exception ex) {
			Logger.error(entityClass, "Exception in query ", ex);
		}
		return count;
	}

	@NonNull
	public final ArrayList<HistoryItem> queryItems(String selection, String[] selectionArgs ) {
		ArrayList<HistoryItem> history = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = db.query( tableName, null, selection, selectionArgs, null, null, orderBy );
			int idColListIndex;
			// Reading stops at the first row whose content id is null, so later rows in date order
			// are skipped. Any exception part-way, such as a bad date in toHistoryItem, returns
			// the items read so far.
			for ( cursor.moveToFirst(), idColListIndex = cursor.getColumnIndex( idColumn ); !cursor.isAfterLast() && cursor.getString( idColListIndex ) != null; cursor.moveToNext() ) {
				HistoryItem item = toHistoryItem(cursor);
				history.add(item);
			}
		} catch ( Exception ex ) {
			Logger.error( entityClass, "Exception in query ", ex );
		} finally {
			if ( cursor != null )
				cursor.close();
		}
		return history;
	}

	@NonNull
	private static ContentValues toContentValues( @NonNull HistoryItem instance ) {
		ContentValues values = new ContentValues();
		values.put("contentid", instance.id );
		values.put("title", instance.title );
		// Null childContentId is stored as 0 and null videoPosition as -1, the same defaults the
		// HistoryItem constructor applies.
		values.put( "childContentId", instance.childContentId == null ? 0 : instance.childContentId );
		values.put("videoPositionInSeconds", instance.videoPosition == null ? -1 : instance.videoPosition);
		values.put( "memberId", instance.memberId );
		values.put( "type", instance.contentType );
		values.put( "siteid", instance.historySiteId );
		// Stored as decimal text, for example 12345 becomes "12345", so updateMemberId must
		// compare with String.valueOf of the same long.
		values.put( "lastViewedDate", String.valueOf( instance.lastViewedDate ));
		return values;
	}

	@NonNull
	private HistoryItem toHistoryItem(@NonNull Cursor cursor) {
		HistoryItem instance = new HistoryItem();
		instance.id = cursor.getInt( 1 );
		instance.title = cursor.getString( 2 );
		instance.childContentId = cursor.getInt( 3 );
		instance.videoPosition = cursor.getInt( 4 );
		instance.memberId = cursor.getLong( 5 );
		instance.type = Content.Type.fromId( cursor.getInt( 6 ) );
		instance.historySiteId = cursor.getInt(7);
		// Long.parseLong throws on a null or non-numeric value, and the caller's catch then ends
		// the read.
		instance.lastViewedDate = Long.parseLong( cursor.getString( 8 ) );

		if ( Logger.debug ) {
			Logger.debug( entityClass, "history content returns from local with title" + instance.title + " and last review date"+ HistoryItem.dateFormat.format( new Date( instance.lastViewedDate ) ));
		}
		return instance;
	}

	/**
	 * Deletes the oldest row once the table holds more than {@link #maxRows} rows.
	 */
	private boolean trimOldest() {
		boolean res = true;
		long curCount = 0;
		try {
			curCount = count();
			if ( maxRows > 0 && curCount > maxRows ) {
				db.execSQL( "DELETE FROM " + tableName + " WHERE _Id = (SELECT MIN(_Id) FROM " + tableName + ");" );
			} else {
				Logger.info( entityClass, "current count is " + curCount );
			}
		} catch (Exception ex) {
			Logger.error(entityClass, "Exception in delete ", ex);
			res = false;
		}
		return res;
	}

	@NonNull
	final ArrayList<HistoryItem> queryPage( int rows, int pageNumber, String selection, String[] selectionArgs ) {
		ArrayList<HistoryItem> entityList = new ArrayList<>();
		Cursor cursor = null;
		String lastId = null;
		try {
			try {
				// The limit text is offset then count, and pages start at 0: rows 20 and page 2
				// give "40,20", rows 40 to 59 of the ordered result.
				cursor = db.query( tableName, null, selection, selectionArgs, null, null, orderBy, pageNumber * rows + "," + rows );
				lastId = readRows( cursor, entityList );
			} finally {
				if ( cursor != null ) {
					cursor.close();
				}
				// Set in finally, so the field is updated even when the query or read throws.
				lastRowId = lastId;
			}
		} catch ( Exception ex ) {
			Logger.error( entityClass, "Exception in query ", ex );
		}
		return entityList;
	}
}
