/*
 * Watched-history entry that adds viewing data to ContentItem: last view time, member, child
 * content, playback position, content type and site. It is built from a Content at view time, from
 * server JSON holding a "watched" object, or empty for HistoryDatabase to fill from a cursor.
 * Equality compares only the content id.
 */
package com.sellalia.common.catalog.history;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

public final class HistoryItem extends ContentItem {

	long lastViewedDate; // in millis (time since UNIX epoch)
	long memberId;
	Integer childContentId;
	Integer videoPosition;
	int contentType;
	int historySiteId;

    /**
     * The JSON constructor sets this shared formatter's zone to GMT before parsing. Once any item
     * has been parsed, later formatting, such as HistoryDatabase's debug log, also uses GMT.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

	public HistoryItem(){

	}

	public HistoryItem( @NonNull Content content, int siteId, Integer childContentId, Integer videoPosition, long timeNow ) {
		super( content );

		this.childContentId = (childContentId == null) ? 0: childContentId;
		this.videoPosition = (videoPosition == null) ? -1: videoPosition;
		this.memberId = 0;
		this.lastViewedDate = timeNow;
		this.contentType = ( content.type == null ) ? Content.Type.VIDEO.id: content.type.id;
		this.historySiteId = siteId;
	}

	public HistoryItem( @NonNull JSONObject json ) {
		super( json, null );

		JSONObject watchedJson = json.optJSONObject( "watched" );
		childContentId = watchedJson.optInt( "childContentId", 0 );
		String dateStr = watchedJson.optString( "lastViewedDate" );
		// A missing or empty date leaves lastViewedDate at 0, and an unparsable date is logged and
		// also leaves it at 0.
		if ( !TextUtils.isEmpty( dateStr ) ) {
			try {
				dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ));
				lastViewedDate = dateFormat.parse( dateStr ).getTime();
			} catch ( ParseException e ) {
				Logger.error( contentClass, "error in parsing date", e );
			}
		}

		videoPosition = watchedJson.optInt( "videoPositionInSeconds", -1 );
		contentType = watchedJson.optInt( "contentType" );
		historySiteId = watchedJson.optInt( "contentSiteId" );

		if ( Logger.debug ) {
			Logger.debug( contentClass, "history content returns from server with title" + title + " and last review date" + dateStr );
		}
	}

	@Override
	public boolean equals( Object o ) {
        return o != null && o instanceof HistoryItem && ((HistoryItem) o).id == this.id;
	}
}
