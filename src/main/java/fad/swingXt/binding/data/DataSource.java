package fad.swingXt.binding.data;

import java.util.List;

/**
 * Pages rows from a backing store by start index and count. A short or empty list marks the end of
 * the data.
 */
public interface DataSource {

	/**
	 * Initialize the data source.
	 */
	void initialize();

	/**
	 * Retrieve the maximum count that is retrievable from this data source.
	 * This is normally the count of the total number of rows that can be
	 * returned by the #retrieveRows method.
	 * 
	 * @return the maximum count
	 */
	int getMaximumCount();

	/**
	 * Retrieve rows from the data source. The first row of the returned set
	 * must be the one determined by the first parameter. If the end of the
	 * data set has been reached, a smaller list may be returned. If no data
	 * can be found, return an empty list.
	 * 
	 * @param start
	 *            the index of the first row to return
	 * @param howmany
	 *            the requested number of rows
	 * @return a List of maximum size 'howmany'
	 */
	@SuppressWarnings("rawtypes")
	List retrieveRows(int start, int howmany);

}
