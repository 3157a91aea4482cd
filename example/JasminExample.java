/*
 * Runs an interactive console host for the call provider. main loads properties from the first
 * argument or a default path, copies the SIP local port into a system property, installs two log
 * services, then calls start() to get the provider and subscribe one dynamic-proxy listener. Each
 * stdin line is split on whitespace and dispatched by command(), whose cases drive the provider,
 * lines and the connection held in current. heard() prints every event the proxy receives and
 * moves current to the connection of call-connection events on registered DNs. A failing command
 * is printed and the loop goes on until "quit" or end of input.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Properties;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;
import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;
import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;
import com.cisco.jasmin.Provider;
import com.cisco.jasmin.ProviderListener;
import com.cisco.jasmin.ProviderManager;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.impl.ds.CallImpl;
import com.cisco.jasmin.impl.ds.ProviderImpl;
import com.cisco.jasmin.impl.ds.SipRaiMessageHandler;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.log.StackLog;
import com.cisco.jasmin.impl.log.TwoWritersLogServiceImpl;
import com.cisco.jasmin.mrcp.ping.SipPingHandler;

/**
 * The library's example host: loads a properties file, starts the provider, prints every event it
 * hears and reads one command a line from standard input (type "help").
 */
public class JasminExample {
	static final String PROVIDER = "com.cisco.jasmin.impl.ds.ProviderImpl";
	/**
	 * Printed at startup and for any unknown first word; each placeholder matches the array index
	 * its case reads, e.g. "call <line> <dn> <rtp-port>" uses a[1], a[2] and a[3].
	 */
	static final String HELP = "commands: register <dn> | unregister <dn> | watch <dn> | ping <host> <port> | rai <host> <port>"
			+ " | call <line> <dn> <rtp-port> | mediacall <line> <dn> <media-host> <rtp-port> | accept | answer <rtp-port>"
			+ " | reject <status> <cause> | redirect <dn> | hold | unhold | dtmf <digits> | info <text> | transfer <to> <type>"
			+ " | canceltransfer | drop | calls | overload <true|false> | draining <true|false> | srtp <true|false> | shutdown"
			+ " | restart | quit";

	private final Properties props;
	private Provider provider;
	/**
	 * Target of accept, answer, hold, drop and the other per-call commands; set by call, mediacall
	 * and heard(), and null until one of them runs, so those commands fail before then and main
	 * prints the exception.
	 */
	private Connection current;
	/**
	 * DNs registered from the console mapped to their Line; heard() checks the keys, so lines only
	 * passed to watch do not move current.
	 */
	private final HashMap<String, Line> registered = new HashMap<String, Line>();
	/**
	 * One proxy implements all four listener interfaces, so the same object can be cast to
	 * whatever type a provider, line, call or media terminal expects.
	 */
	private final Object listener = Proxy.newProxyInstance(JasminExample.class.getClassLoader(),
			new Class[] { ProviderListener.class, LineListener.class, CallListener.class, MediaTerminalListener.class },
			(proxy, method, args) -> {
				// A null args array means a no-argument Object method: hashCode returns the
				// identity hash, and anything else, such as toString, returns the text "listener".
				if (args == null) {
					return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : (Object) ("listener");
				}
				// Identity comparison, so the proxy is equal only to itself.
				if (method.getName().equals("equals")) {
					return proxy == args[0];
				}
				// Every listener callback ends up here, and its first argument is treated as the
				// event; null suits the void listener methods.
				heard(args[0]);
				return null;
			});

	JasminExample(Properties props) {
		this.props = props;
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/mode1.properties")) {
			props.load(in);
		}
		// Falls back to 5060 when the file has no sip.localPort, and is set before start() creates
		// the provider.
		System.setProperty("sip.localPort", props.getProperty("sip.localPort", "5060"));
		// The same properties file serves as log configuration; the two services differ only in
		// name and in the third argument, "log" or "stacklog".
		String logConfig = args.length > 0 ? args[0] : "example/mode1.properties";
		Log.addService(new TwoWritersLogServiceImpl("jasmin", logConfig, "log"));
		StackLog.addService(new TwoWritersLogServiceImpl("stack", logConfig, "stacklog"));
		JasminExample example = new JasminExample(props);
		example.start();
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// A null from readLine, meaning end of input, ends the loop the same way "quit" does.
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("quit")) {
				break;
			}
			try {
				// Leading and trailing blanks are trimmed and runs of whitespace split the words:
				// "call 1000 2000 20000" gives four words. An empty line gives one empty word,
				// which reaches the default case and prints HELP.
				example.command(line.trim().split("\\s+"));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		// System.exit then ends the JVM even if provider threads are still running.
		example.provider.shutdown();
		System.exit(0);
	}

	void start() throws Exception {
		// restart also comes here, so each restart gets a new provider and subscribes the listener
		// to it again.
		provider = ProviderManager.getProvider(PROVIDER, props);
		provider.addListener((ProviderListener) listener);
		System.out.println("provider " + provider + " state=" + provider.getState());
	}

	/**
	 * synchronized so that calls on this instance print and update current one at a time.
	 */
	synchronized void heard(Object event) {
		System.out.println("event: " + event);
		if (event instanceof CallConnectionEvent) {
			Connection c = ((CallConnectionEvent) event).getConnection();
			// The null checks skip connections that have no line yet.
			if (c != null && c.getLine() != null && registered.containsKey(c.getLine().getDN())) {
				// An offered connection brings a media terminal this code did not create, so the
				// listener is attached here to hear its media events.
				if (event instanceof CallConnectionOfferedEvent && c.getMediaTerminal() != null) {
					c.getMediaTerminal().addMediaTerminalListener((MediaTerminalListener) listener);
				}
				current = c;
			}
		}
	}


	void command(String[] a) throws Exception {
		switch (a[0]) {
		case "register":
			provider.register(a[1]);
			// Keyed by DN, so registering the same DN again replaces the stored Line.
			registered.put(a[1], watch(a[1]));
			break;
		case "unregister":
			registered.remove(a[1]);
			provider.unregister(a[1]);
			break;
		case "watch":
			watch(a[1]);
			break;
		case "ping":
			SipPingHandler.getInstance().sendOptions(a[1], Integer.parseInt(a[2]),
					(resp, reason) -> System.out.println("ping " + a[1] + ':' + a[2] + " -> " + resp + " " + reason));
			break;
		case "rai":
			System.out.println("rai sent: " + SipRaiMessageHandler.getInstance().sendOptions(a[1], Integer.parseInt(a[2])));
			break;
		case "call":
			// The media terminal gets host, port and codec before place, and the first connection
			// returned becomes current.
			Line line = provider.getLine(a[1]);
			MediaTerminal mt = media(line.createMediaTerminal(), a[3]);
			mt.addMediaTerminalListener((MediaTerminalListener) listener);
			Call call = provider.createCall();
			current = call.place(line, a[2], mt)[0];
			break;
		case "accept":
			current.accept();
			break;
		case "answer":
			// The offered terminal needs its RTP port set before answer.
			media(current.getMediaTerminal(), a[1]);
			current.answer();
			break;
		case "reject":
			current.reject(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			break;
		case "redirect":
			current.redirect(a[1]);
			break;
		case "hold":
			current.hold();
			break;
		case "unhold":
			current.unhold();
			break;
		case "dtmf":
			current.getMediaTerminal().sendDTMF(a[1]);
			break;
		case "info":
			current.sndInfo(a[1]);
			break;
		case "transfer":
			current.transfer(a[1], Integer.parseInt(a[2]), false, new HashMap<String, String>());
			break;
		case "canceltransfer":
			current.cancelTransfer();
			break;
		case "drop":
			// Cause 16; CallTest shows that this value reaches the BYE as Reason "Q.850;cause=16".
			current.disconnect(16, new HashMap<String, String>());
			break;
		case "mediacall":
			// Built directly as an MRCP call with the proxy as its call listener; the cast
			// requires the provider to be a ProviderImpl.
			CallImpl media = new CallImpl((ProviderImpl) provider, Call.Type.MRCP, (CallListener) listener);
			String host = props.getProperty("com.cisco.jasmin.impl.ds.config.localHost", "127.0.0.1");
			current = media.place(provider.getLine(a[1]), a[2], a[3], Integer.parseInt(a[4]), 0, "v=0\r\no=- 1 1 IN IP4 " + host
					+ "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio " + a[4] + " RTP/AVP 0\r\n", "example");
			break;
		case "calls":
			for (Call c : provider.getActiveCalls()) {
				CallImpl ci = (CallImpl) c;
				System.out.println("call " + c + "\n  headers=" + ci.getHeaders() + ", lastRedirectedDN=" + ci.getLastRedirectedDN()
						+ ", mrcp=" + ci.getMrcpMline() + ", media=" + ci.getMediaHost() + ':' + ci.getRtpPort());
			}
			break;
		case "overload":
			provider.setOverloadState(Boolean.parseBoolean(a[1]));
			break;
		case "draining":
			provider.setShutdownInprogress(Boolean.parseBoolean(a[1]));
			break;
		case "srtp":
			((ProviderImpl) provider).setSRTP(Boolean.parseBoolean(a[1]));
			break;
		case "shutdown":
			// The console keeps running after this, and registered and current are left as they
			// are, also across restart.
			provider.shutdown();
			break;
		case "restart":
			start();
			break;
		default:
			System.out.println(HELP);
		}
	}

	/**
	 * Only codec 0 is offered, and the same terminal is returned so callers can chain or ignore
	 * the result.
	 */
	private MediaTerminal media(MediaTerminal mt, String rtpPort) {
		mt.setHost(props.getProperty("com.cisco.jasmin.impl.ds.config.localHost", "127.0.0.1"));
		mt.setPort(Integer.parseInt(rtpPort));
		mt.setCodecs(new int[] { 0 });
		return mt;
	}

	/**
	 * Returns the line so register can store it in registered.
	 */
	private Line watch(String dn) {
		Line line = provider.getLine(dn);
		line.addLineListener((LineListener) listener);
		line.addCallListener((CallListener) listener);
		return line;
	}
}
