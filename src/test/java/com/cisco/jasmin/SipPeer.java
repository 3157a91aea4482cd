package com.cisco.jasmin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP peer for the tests: a UDP socket on 127.0.0.1 that sends and receives raw SIP text.
 */
public class SipPeer implements AutoCloseable {
	private final DatagramSocket socket;
	private final int target;
	private int seq;

	public SipPeer(int target) throws IOException {
		this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		this.target = target;
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void send(String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), target));
	}

	/** The next message whose first line contains the token, within the timeout, or null. */
	public String expect(String token, long timeoutMs) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs;
		byte[] buf = new byte[65536];
		while (System.currentTimeMillis() < end) {
			socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				return null;
			}
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
			if (msg.substring(0, msg.indexOf('\r')).contains(token)) {
				return msg;
			}
		}
		return null;
	}

	public static String header(String msg, String name) {
		Matcher m = Pattern.compile("(?im)^" + Pattern.quote(name) + "\\s*:\\s*([^\\r\\n]*)").matcher(msg);
		return m.find() ? m.group(1) : null;
	}

	public static String body(String msg) {
		return msg.substring(msg.indexOf("\r\n\r\n") + 4);
	}

	/** A request from this peer to the provider; extra holds more header lines, each ending in CRLF. */
	public String request(String method, String user, String callId, String extra, String contentType, String body) {
		return inDialog(method, "sip:" + user + "@127.0.0.1:" + target, "<sip:peer@127.0.0.1:" + port() + ">;tag=p" + callId.hashCode(),
				"<sip:" + user + "@127.0.0.1:" + target + ">", callId, ++seq, extra, contentType, body);
	}

	/** A request from this peer inside a dialog; from and to are whole header values, tags included. */
	public String inDialog(String method, String uri, String from, String to, String callId, int cseq, String extra,
			String contentType, String body) {
		String b = body == null ? "" : body;
		return method + " " + uri + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bK" + port() + "x" + System.nanoTime() + "\r\n"
				+ "Max-Forwards: 70\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId + "\r\n"
				+ "CSeq: " + cseq + " " + method + "\r\nContact: <sip:peer@127.0.0.1:" + port() + ">\r\n" + extra
				+ (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
				+ "Content-Length: " + b.length() + "\r\n\r\n" + b;
	}

	/** The Request-URI for requests to the sender of a message: its Contact address. */
	public static String contact(String msg) {
		return header(msg, "Contact").replaceAll(".*<([^>]*)>.*", "$1");
	}

	/** A response to a received request, with a To tag added when it has none. */
	public String response(String request, int code, String reason, String extra, String contentType, String body) {
		String b = body == null ? "" : body;
		StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("via:") || lower.startsWith("from:") || lower.startsWith("call-id:")
					|| lower.startsWith("cseq:") || lower.startsWith("record-route:")) {
				sb.append(line).append("\r\n");
			} else if (lower.startsWith("to:")) {
				sb.append(line).append(line.contains("tag=") ? "" : ";tag=t" + port()).append("\r\n");
			}
		}
		sb.append("Contact: <sip:peer@127.0.0.1:" + port() + ">\r\n").append(extra);
		if (contentType != null) {
			sb.append("Content-Type: ").append(contentType).append("\r\n");
		}
		return sb.append("Content-Length: ").append(b.length()).append("\r\n\r\n").append(b).toString();
	}

	@Override
	public void close() {
		socket.close();
	}
}
