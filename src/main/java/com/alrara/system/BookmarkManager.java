/*
 * Keeps bookmarked flight queries in memory in one lazily created, process-wide instance.
 * addActualQueryAsBookmark takes the current query from DataModelSingleton, and getBookmark reads
 * it back by position. The spinner adapter shows fixed sample entries, not the stored bookmarks.
 */
package com.alrara.system;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.alrara.datamodel.DataModelSingleton;
import com.alrara.datamodel.FlightQuery;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {

	private static BookmarkManager singleton;
	
	private List<FlightQuery> bookmarks;
	private ArrayAdapter<String> bookmarkAdapter;
	
	private BookmarkManager () {
		bookmarks = new ArrayList<FlightQuery>(); 
	}
	
	public synchronized static BookmarkManager getInstance() {
		if (singleton == null) {
			singleton = new BookmarkManager();
		}
		
		return singleton;
	}
	
	public void addActualQueryAsBookmark() {
		FlightQuery query = DataModelSingleton.getInstance().getFlightQuery();
		if (query != null) {
			bookmarks.add(query);
		}
	}
	
	public FlightQuery getBookmark(int position) {
		// Positions at or beyond the list size return null; for example, with two bookmarks,
		// position 2 gives null.
		return bookmarks.size() > position ? bookmarks.get(position) : null;
	}
	
	public SpinnerAdapter getBookmarkAdapter(Context context) {
		// fixed sample entries
		if (bookmarkAdapter == null) {
			bookmarkAdapter = new ArrayAdapter<String> (
							context
							, android.R.layout.simple_list_item_1
							, android.R.id.text1
							, new String[] {"New search...", "Viden->Praha", "Praha->Hanoj", "Brno->Kodan"}
							);
		}
		
		return bookmarkAdapter;
	}
}
