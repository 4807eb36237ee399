package ar.com.lorvabex.xbox.pro.logic;

import java.util.List;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The games catalogue's search suggestions (res/xml/searchable.xml): the system's suggestion query
 * carries the typed text as its selection argument, and each title that Dictionary matches is a row
 * whose intent data is the game id that GamesListActivity opens.
 */
public class DictionaryProvider extends ContentProvider {

	/**
	 * Row layout of the suggestion cursor: id, title, description, and the game id as intent data.
	 */
	private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// The typed text is expected as the first selection argument; a query with none fails
		// here.
		List<Dictionary.Game> matches = Dictionary.getInstance().getMatches(selectionArgs[0]);
		// A null match list gives an empty cursor.
		for (int i = 0; matches != null && i < matches.size(); i++) {
			Dictionary.Game game = matches.get(i);
			// _ID is the position in matches, so ids are only unique within one query.
			cursor.addRow(new Object[] { i, game.Title, game.Description, game.Id });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Suggestions are read-only; every write throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
