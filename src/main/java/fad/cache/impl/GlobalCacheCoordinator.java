/*
 * Root coordinator that acts as its own global coordinator and creates local coordinators bound to
 * itself.
 */
package fad.cache.impl;

import fad.collection.WeakHashSet;

import java.util.Set;

public class GlobalCacheCoordinator extends AbstractCacheCoordinator {

	private Set<LocalCacheCoordinator> localCacheCoordinators = new WeakHashSet<>();
	
	public LocalCacheCoordinator newCacheCoordinator(String id) {
		// Each new local coordinator falls back to this one for cache types it has not registered.
		LocalCacheCoordinator c = new LocalCacheCoordinator(this, id);
		localCacheCoordinators.add(c);
		return c;
	}
	
	@Override
	public GlobalCacheCoordinator getGlobalCacheCoordinator() {
		return this;
	}

	@Override
	public String getId() {
		return "globalCacheCoordinator";
	}
}
