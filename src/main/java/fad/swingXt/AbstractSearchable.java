package fad.swingXt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The search of a component by rows and columns: subclasses find a match in their rows, this
 * keeps the last result so that the next search goes on after it, and marks the match.
 */
public abstract class AbstractSearchable implements Searchable {

	/** Where a match was found: row and column, and the text found; -1 when there was none. */
	public static class SearchResult {
		public int row = -1;
		public int col = -1;
		public Pattern pattern;
		public String found;

		public SearchResult() {
		}

		public SearchResult(Pattern pattern, Matcher matcher, int row, int col) {
			this.pattern = pattern;
			this.found = matcher != null ? matcher.group() : null;
			this.row = row;
			this.col = col;
		}
	}

	private SearchResult lastSearchResult = new SearchResult();
	private Pattern lastPattern;

	@Override
	public int search(String searchString) {
		if (searchString == null || searchString.isEmpty())
			return -1;
		return search(Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), -1, false);
	}

	/**
	 * Searches from the row after startIndex (or before it backwards); -1 starts at the first (or
	 * last) row. The same pattern again from the row of the last match goes on with the next
	 * column of that row.
	 */
	@Override
	public int search(Pattern pattern, int startIndex, boolean backwards) {
		if (pattern == null || getSize() == 0) {
			lastSearchResult = new SearchResult();
			return -1;
		}
		boolean again = same(pattern) && startIndex >= 0 && startIndex == lastSearchResult.row;
		int start;
		if (again) {
			// go on after the last match in the same row
			SearchResult from = new SearchResult(pattern, null, lastSearchResult.row,
					lastSearchResult.col + (backwards ? -1 : 1));
			lastSearchResult = from;
			start = from.row;
		} else {
			lastSearchResult = new SearchResult();
			start = startIndex < 0 ? (backwards ? getSize() - 1 : 0) : startIndex + (backwards ? -1 : 1);
		}
		lastPattern = pattern;
		int before = lastSearchResult.row;
		SearchResult reference = lastSearchResult;
		findMatch(pattern, start, backwards);
		if (lastSearchResult == reference) {
			// nothing found
			if (again) {
				lastSearchResult = new SearchResult();
				return search(pattern, before, backwards);
			}
			lastSearchResult = new SearchResult();
			return -1;
		}
		moveMarker();
		return lastSearchResult.row;
	}

	private boolean same(Pattern pattern) {
		return lastPattern != null && lastPattern.pattern().equals(pattern.pattern())
				&& lastPattern.flags() == pattern.flags();
	}

	/** Keeps a found result as the last one; a null result changes nothing. */
	protected void update(SearchResult result) {
		if (result != null)
			lastSearchResult = result;
	}

	protected SearchResult createSearchResult(Matcher matcher, int row, int col) {
		return new SearchResult(lastPattern, matcher, row, col);
	}

	public SearchResult getLastSearchResult() {
		return lastSearchResult;
	}

	protected boolean isValidRowIndex(int row) {
		return row >= 0 && row < getSize();
	}

	/** The number of rows. */
	protected abstract int getSize();

	/** Looks for the pattern from the row on and hands a match to {@link #update}. */
	protected abstract void findMatch(Pattern pattern, int startRow, boolean backwards);

	/** Marks (selects and shows) the last match. */
	protected abstract void moveMarker();
}
