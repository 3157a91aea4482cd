// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/** The header-ID table, the factory that turns a received "name: value" into a header object, and parameter helpers. */
final class Headers {
    static final int VIA = 0, MAX_FORWARDS = 1, ROUTE = 2, RECORD_ROUTE = 3, FROM = 4, TO = 5, CALL_ID = 6, CSEQ = 7,
            CONTENT_LENGTH = 8, CONTACT = 9, AUTHORIZATION = 10, EXPIRES = 11, REQUIRE = 12, ACCEPT = 13,
            CONTENT_DISPOSITION = 14, REASON = 15, REFER_TO = 16, SUBSCRIPTION_STATE = 17, EVENT = 18, DIVERSION = 19,
            SERVER = 20, WWW_AUTHENTICATE = 21, PROXY_AUTHENTICATE = 22, CONTENT_TYPE = 25, PROXY_AUTHORIZATION = 43,
            ALLOW = 54, USER_AGENT = 56, SUPPORTED = 59, CALL_INFO = 60, ALLOW_EVENTS = 62, SESSION_EXPIRES = 64,
            REPLACES = 74, REFERRED_BY = 80, PROXY_REQUIRE = 87, CISCO_GUID = 92, RETRY_AFTER = 112, UNKNOWN = 120;

    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<String, Integer> IDS = new HashMap<>();
    private static final Map<Integer, Supplier<DsSipStringHeader>> TYPED = new HashMap<>();

    static {
        Object[][] table = {
            {VIA, "Via"}, {MAX_FORWARDS, "Max-Forwards"}, {ROUTE, "Route"}, {RECORD_ROUTE, "Record-Route"},
            {FROM, "From"}, {TO, "To"}, {CALL_ID, "Call-ID"}, {CSEQ, "CSeq"}, {CONTENT_LENGTH, "Content-Length"},
            {CONTACT, "Contact"}, {AUTHORIZATION, "Authorization"}, {EXPIRES, "Expires"}, {REQUIRE, "Require"},
            {ACCEPT, "Accept"}, {CONTENT_DISPOSITION, "Content-Disposition"}, {REASON, "Reason"},
            {REFER_TO, "Refer-To"}, {SUBSCRIPTION_STATE, "Subscription-State"}, {EVENT, "Event"},
            {DIVERSION, "Diversion"}, {SERVER, "Server"}, {WWW_AUTHENTICATE, "WWW-Authenticate"},
            {PROXY_AUTHENTICATE, "Proxy-Authenticate"}, {CONTENT_TYPE, "Content-Type"},
            {PROXY_AUTHORIZATION, "Proxy-Authorization"}, {ALLOW, "Allow"}, {USER_AGENT, "User-Agent"},
            {SUPPORTED, "Supported"}, {CALL_INFO, "Call-Info"}, {ALLOW_EVENTS, "Allow-Events"},
            {SESSION_EXPIRES, "Session-Expires"}, {REPLACES, "Replaces"}, {REFERRED_BY, "Referred-By"},
            {PROXY_REQUIRE, "Proxy-Require"}, {CISCO_GUID, "Cisco-Guid"}, {RETRY_AFTER, "Retry-After"},
        };
        for (Object[] row : table) {
            NAMES.put((Integer) row[0], (String) row[1]);
            IDS.put(((String) row[1]).toLowerCase(Locale.ROOT), (Integer) row[0]);
        }
        String[][] compact = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"l", "Content-Length"},
            {"m", "Contact"}, {"c", "Content-Type"}, {"k", "Supported"}, {"o", "Event"}, {"r", "Refer-To"},
            {"b", "Referred-By"}, {"u", "Allow-Events"}, {"x", "Session-Expires"}};
        for (String[] c : compact) {
            IDS.put(c[0], IDS.get(c[1].toLowerCase(Locale.ROOT)));
        }
        TYPED.put(VIA, DsSipViaHeader::new);
        TYPED.put(CALL_ID, DsSipCallIdHeader::new);
        TYPED.put(EXPIRES, DsSipExpiresHeader::new);
        TYPED.put(REQUIRE, DsSipRequireHeader::new);
        TYPED.put(ACCEPT, DsSipAcceptHeader::new);
        TYPED.put(CONTENT_DISPOSITION, DsSipContentDispositionHeader::new);
        TYPED.put(REASON, DsSipReasonHeader::new);
        TYPED.put(SUBSCRIPTION_STATE, DsSipSubscriptionStateHeader::new);
        TYPED.put(EVENT, DsSipEventHeader::new);
        TYPED.put(SERVER, DsSipServerHeader::new);
        TYPED.put(CONTENT_TYPE, DsSipContentTypeHeader::new);
        TYPED.put(ALLOW, DsSipAllowHeader::new);
        TYPED.put(USER_AGENT, DsSipUserAgentHeader::new);
        TYPED.put(SUPPORTED, DsSipSupportedHeader::new);
        TYPED.put(CALL_INFO, DsSipCallInfoHeader::new);
        TYPED.put(ALLOW_EVENTS, DsSipAllowEventsHeader::new);
        TYPED.put(SESSION_EXPIRES, DsSipSessionExpiresHeader::new);
        TYPED.put(REPLACES, DsSipReplacesHeader::new);
        TYPED.put(REFERRED_BY, DsSipReferredByHeader::new);
        TYPED.put(RETRY_AFTER, DsSipRetryAfterHeader::new);
    }

    private Headers() { }

    static int idOf(String name) { return IDS.getOrDefault(name.trim().toLowerCase(Locale.ROOT), UNKNOWN); }

    static String nameOf(int id) { return NAMES.get(id); }

    /** Builds the header object for a received header line. */
    static DsSipHeader create(String name, String value) throws DsSipParserException {
        int id = idOf(name);
        switch (id) {
            case FROM: return new DsSipFromHeader(bytes(value));
            case TO: return new DsSipToHeader(bytes(value));
            case CONTACT: return new DsSipContactHeader(new DsByteString(value));
            case REFER_TO: return new DsSipReferToHeader(new DsByteString(value));
            case DIVERSION: return new DsSipDiversionHeader(value);
            default:
                Supplier<DsSipStringHeader> typed = TYPED.get(id);
                DsSipStringHeader h = typed != null ? typed.get()
                        : new DsSipStringHeader(id == UNKNOWN ? name.trim() : nameOf(id));
                h.setValue(value);
                return h;
        }
    }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    /** Splits a comma-separated header value (commas inside quotes or angle brackets do not count). */
    static String[] splitList(String value) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int angle = 0;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '<' || c == '>')) {
                angle += c == '<' ? 1 : -1;
            } else if (!quoted && angle == 0 && c == ',') {
                parts.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(value.substring(start).trim());
        parts.removeIf(String::isEmpty);
        return parts.toArray(new String[0]);
    }

    /** Index of the first ';' outside quotes and angle brackets, or -1. */
    static int paramStart(String s) {
        boolean quoted = false;
        int angle = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '<') {
                angle++;
            } else if (!quoted && c == '>') {
                angle--;
            } else if (!quoted && angle == 0 && c == ';') {
                return i;
            }
        }
        return -1;
    }

    /** The part of a header value before its parameters. */
    static String base(String value) {
        int p = paramStart(value);
        return (p < 0 ? value : value.substring(0, p)).trim();
    }

    /** The parameters of a header value, in order, keyed by name as written; a flag parameter maps to "". */
    static Map<String, String> params(String value) {
        Map<String, String> m = new LinkedHashMap<>();
        int p = paramStart(value);
        while (p >= 0) {
            String rest = value.substring(p + 1);
            int next = paramStart(rest);
            String param = (next < 0 ? rest : rest.substring(0, next)).trim();
            int eq = param.indexOf('=');
            if (!param.isEmpty()) {
                m.put((eq < 0 ? param : param.substring(0, eq)).trim(), eq < 0 ? "" : param.substring(eq + 1).trim());
            }
            value = rest;
            p = next;
        }
        return m;
    }

    /** The value of parameter name (case-insensitive), "" for a flag, or null. */
    static String param(String value, String name) {
        for (Map.Entry<String, String> e : params(value).entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The header value with parameter name set to paramValue (replacing an existing one), written as given. */
    static String withParam(String value, String name, String paramValue) {
        StringBuilder sb = new StringBuilder(base(value));
        boolean replaced = false;
        for (Map.Entry<String, String> e : params(value).entrySet()) {
            sb.append(';');
            if (e.getKey().equalsIgnoreCase(name)) {
                sb.append(name).append('=').append(paramValue);
                replaced = true;
            } else {
                sb.append(e.getKey()).append(e.getValue().isEmpty() ? "" : "=" + e.getValue());
            }
        }
        if (!replaced) {
            sb.append(';').append(name).append('=').append(paramValue);
        }
        return sb.toString();
    }
}
