/*
 * Keeps one Provider per class name, creating it by reflection and initializing it on first
 * request; later requests for the same name return the cached instance and ignore their params.
 * Both methods synchronize on the class, so lookup, creation and removal never interleave.
 */
package com.cisco.jasmin;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The com.cisco.jasmin.ProviderManager class manages all the Providers.
 */
public final class ProviderManager {

	private static final Map providers = new HashMap(5);
	
	private ProviderManager() {
		throw new IllegalStateException("invalid constructor");
	}

	public synchronized static Provider getProvider(String providerClass, Properties params) throws ProviderUnavailableException {
		if (providerClass == null)
			throw new NullPointerException("illegal null className");
		Provider p = (Provider) providers.get(providerClass);
		if (p != null)
			return p;
		try {
			p = (Provider) Class.forName(providerClass).newInstance();
		} catch (InstantiationException e) {
			throw new ProviderUnavailableException(e);
		} catch (ClassNotFoundException e) {
			throw new ProviderUnavailableException(e);
		} catch (IllegalAccessException e) {
			throw new ProviderUnavailableException(e);
		}
		// Init runs before caching, so if it throws, nothing is stored and the next request builds
		// a fresh instance.
		p.init(params);
		providers.put(providerClass, p);
		return p;
	}

	public synchronized static void removeProvider(String providerClass) {
		if (providerClass == null)
			throw new NullPointerException("illegal null className");
		// Only drops the cache entry; the provider is not shut down here.
		providers.remove(providerClass);
	}
}
