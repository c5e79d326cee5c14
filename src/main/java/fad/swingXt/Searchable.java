package fad.swingXt;

import java.util.regex.Pattern;

/**
 * A component whose content can be searched: each search finds the next match from a start row
 * on (or back from it), marks it and answers its row, -1 without a match.
 */
public interface Searchable {

	int search(String searchString);

	int search(Pattern pattern, int startIndex, boolean backwards);
}
