package managed_data;

/// A view of a managed document that holds resources (listeners, native views) to be released
/// when the markup processor drops it.
public interface Managed_disposable
{
	void dispose();
}
