/*
 * Declares a provider of download iterators with a Long anchor and keeps its own initial data
 * provider.
 */
package ima.data;

import appKit.download.Download;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

public class IMA_jar_download_provider implements Data_provider<Iterator<Download>, Long> {
	
	/**
	 * Built with the no-argument constructor, so it uses the TRUNK branch.
	 */
	private final IMA_initial_data_provider
		initial_data_provider = new IMA_initial_data_provider();

	@Override
	public Iterator<Download> query(Optional anchor) throws IOException {
		return null;
	}

	@Override
	public Long anchor() {
		return null;
	}
	
}
