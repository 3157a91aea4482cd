package com.cisco.jasmin;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;

/**
 * Starts the provider the way a host does and records every event its listeners hear.
 */
public abstract class ProviderFixture {
	public static final int PORT = Integer.getInteger("sip.localPort", 15060);
	static final String PROVIDER = "com.cisco.jasmin.impl.ds.ProviderImpl";
	static final String KEY = "com.cisco.jasmin.impl.ds.config.";

	static {
		System.setProperty("sip.localPort", Integer.toString(PORT));
	}

	protected final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	protected final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { ProviderListener.class, LineListener.class, CallListener.class, MediaTerminalListener.class },
			(proxy, method, args) -> {
				if (args == null) {
					return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
				}
				if (method.getName().equals("equals")) {
					return proxy == args[0];
				}
				events.add(args[0]);
				return null;
			});
	protected Provider provider;

	protected static Properties mode1(int proxyPort) {
		Properties p = new Properties();
		p.setProperty(KEY + "mode", "1");
		p.setProperty(KEY + "localHost", "127.0.0.1");
		p.setProperty(KEY + "controlTransport", "udp");
		p.setProperty(KEY + "subscriptionTransport", "udp");
		p.setProperty(KEY + "optionsTransport", "udp");
		p.setProperty(KEY + "proxyHost", "127.0.0.1");
		p.setProperty(KEY + "proxyPort", Integer.toString(proxyPort));
		p.setProperty(KEY + "T1", "100");
		return p;
	}

	protected Provider start(Properties props) throws Exception {
		provider = ProviderManager.getProvider(PROVIDER, props);
		provider.addListener((ProviderListener) listener);
		return provider;
	}

	/** Sets the terminal to 127.0.0.1:rtpPort with G.711 and adds the recorder as its listener. */
	protected static MediaTerminal media(MediaTerminal mt, int rtpPort, Object listener) {
		mt.setHost("127.0.0.1");
		mt.setPort(rtpPort);
		mt.setCodecs(new int[] { MediaTerminal.Codec.G711ULAW });
		mt.addMediaTerminalListener((MediaTerminalListener) listener);
		return mt;
	}

	/** Registers line 1000 with the recorder on its calls and places a call from it to dn; returns the local connection. */
	protected Connection place(String dn, int rtpPort) {
		provider.register("1000");
		Line line = provider.getLine("1000");
		line.addCallListener((CallListener) listener);
		return provider.createCall().place(line, dn, media(line.createMediaTerminal(), rtpPort, listener))[0];
	}

	/** The next recorded event of the type, within the timeout, or null; events of other types are dropped. */
	@SuppressWarnings("unchecked")
	protected <T> T await(Class<T> type, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		for (Object e; (e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
			if (type.isInstance(e)) {
				return (T) e;
			}
		}
		return null;
	}

	@After
	public void shutdown() {
		if (provider != null && provider.getState() != Provider.State.SHUTDOWN) {
			provider.shutdown();
		}
	}
}
