package managed_data;

import java.io.IOException;

/// A source of fixture documents (e.g. the fixture server) that writes them into a store.
public interface Fixture_interface
{
	/// loads the fixtures into the store: all of them with always_update, else only those that
	/// changed; load_others also loads the fixtures beside the main ones. True if anything was
	/// loaded.
	boolean load(Persistent_store store, boolean always_update, boolean load_others) throws IOException;
}
