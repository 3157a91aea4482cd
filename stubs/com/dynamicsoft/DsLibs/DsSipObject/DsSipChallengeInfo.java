// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import gov.nist.javax.sip.header.AuthenticationHeader;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.parser.StringMsgParser;
import org.apache.log4j.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

/** A 401/407 digest challenge together with the request it answers; computes RFC 2617 credentials. */
public class DsSipChallengeInfo {
    private static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsSipObject");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final boolean proxy;
    private final AuthenticationHeader challenge;
    private final String method;
    private final String uri;
    private final AtomicInteger nonceCount = new AtomicInteger();

    // stand-in glue: the challenge is the first WWW-Authenticate (401) or Proxy-Authenticate (407) of the response
    public DsSipChallengeInfo(DsSipResponse response, DsSipRequest request) {
        proxy = response.getStatusCode() == 407;
        challenge = parse(response.first(proxy ? Headers.PROXY_AUTHENTICATE : Headers.WWW_AUTHENTICATE));
        method = request.getMethod().toString();
        uri = request.getURI().toString();
    }

    /** The Digest challenge of the header, or null if there is none or it cannot be read. */
    private static AuthenticationHeader parse(DsSipHeader h) {
        try {
            SIPHeader parsed = h == null ? null : StringMsgParser.parseSIPHeader(h.toString().trim() + "\r\n");
            if (parsed instanceof AuthenticationHeader a && "Digest".equalsIgnoreCase(a.getScheme())) {
                return a;
            }
        } catch (ParseException e) {
            LOG.debug("unreadable challenge " + h + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * The digest answer for these credentials: MD5 (or MD5-sess), with qop=auth, cnonce and nc when offered; null when
     * the response carries no Digest challenge.
     */
    public DsSipCredentialsInfo getCredentialsInfo(DsByteString user, DsByteString password) {
        if (challenge == null) {
            return null;
        }
        String realm = nz(challenge.getRealm());
        String nonce = nz(challenge.getNonce());
        String algorithm = challenge.getAlgorithm();
        String qop = challenge.getQop();
        boolean auth = qop != null && Arrays.stream(qop.split(",")).anyMatch(q -> q.trim().equalsIgnoreCase("auth"));
        byte[] random = new byte[8];
        RANDOM.nextBytes(random);
        String cnonce = HexFormat.of().formatHex(random);
        String nc = String.format("%08x", nonceCount.incrementAndGet());

        String ha1 = md5(user + ":" + realm + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5(method + ":" + uri);
        String response = md5(ha1 + ":" + nonce + ":" + (auth ? nc + ":" + cnonce + ":auth:" : "") + ha2);

        StringBuilder v = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"")
                .append(response).append('"');
        if (algorithm != null) {
            v.append(", algorithm=").append(algorithm);
        }
        if (auth) {
            v.append(", cnonce=\"").append(cnonce).append("\", nc=").append(nc).append(", qop=auth");
        }
        if (challenge.getOpaque() != null) {
            v.append(", opaque=\"").append(challenge.getOpaque()).append('"');
        }
        return new DsSipCredentialsInfo(proxy ? "Proxy-Authorization" : "Authorization", v.toString());
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String md5(String s) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(md5.digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
