// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeEntity;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeMultipartMixed;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import org.apache.log4j.Logger;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SIP message: start line, an ordered list of headers and a binary-safe body. toString() gives the wire text
 * (ISO-8859-1), with Content-Length computed from the body.
 */
public abstract class DsSipMessage {
    private static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsSipObject");

    final List<DsSipHeader> headers = new ArrayList<>();
    private byte[] body;
    private DsBindingInfo bindingInfo;

    // stand-in glue: parses a whole received message into the subclass for its method (or a DsSipResponse)
    public static DsSipMessage createMessage(byte[] wire) throws DsSipParserException {
        return MessageParser.parse(wire);
    }

    /** The start line, without CRLF. */
    abstract String startLine();

    public DsSipHeader getHeaderValidate(int id) throws DsSipParserException, DsSipParserListenerException {
        return first(id);
    }

    /** The first header of that name (case-insensitive), or null. */
    public DsSipHeader getHeaderValidate(DsByteString name) throws DsSipParserException, DsSipParserListenerException {
        return (DsSipHeader) getHeader(name);
    }

    public DsSipHeaderInterface getHeader(DsByteString name) {
        for (DsSipHeader h : headers) {
            if (h.getToken().toString().equalsIgnoreCase(name.toString().trim())) {
                return h;
            }
        }
        return null;
    }

    /** All headers with that ID, or null if there are none. */
    public DsSipHeaderList getHeadersValidate(int id) {
        List<DsSipHeader> found = new ArrayList<>();
        for (DsSipHeader h : headers) {
            if (h.getHeaderID() == id) {
                found.add(h);
            }
        }
        return found.isEmpty() ? null : new DsSipHeaderList(found);
    }

    public DsSipHeaderList getHeaders() { return new DsSipHeaderList(headers); }

    /** Header name to value; for repeated names the first header wins. */
    public Map<DsByteString, DsByteString> getHeadersMap() {
        Map<DsByteString, DsByteString> map = new LinkedHashMap<>();
        for (DsSipHeader h : headers) {
            DsByteString value = h.getValue();
            map.putIfAbsent(h.getToken(), value == null ? new DsByteString("") : value);
        }
        return map;
    }

    /** Appends the header. */
    public void addHeader(DsSipHeaderInterface header) { headers.add((DsSipHeader) header); }

    /** Adds the header at the start (atStart) or the end, a copy of it if clone is set. */
    public void addHeader(DsSipHeaderInterface header, boolean atStart, boolean clone) {
        DsSipHeader h = clone ? ((DsSipHeader) header).copy() : (DsSipHeader) header;
        headers.add(atStart ? 0 : headers.size(), h);
    }

    /** Replaces the headers with the same ID (at the place of the first one), or appends. */
    public void updateHeader(DsSipHeaderInterface header) {
        int at = indexOf(header.getHeaderID());
        removeHeaders(header.getHeaderID());
        headers.add(at < 0 ? headers.size() : at, (DsSipHeader) header);
    }

    public void removeHeaders(int id) { headers.removeIf(h -> h.getHeaderID() == id); }

    public DsByteString getCallId() { return value(Headers.CALL_ID); }

    public long getCSeqNumber() {
        DsByteString cseq = value(Headers.CSEQ);
        return cseq == null ? -1 : Long.parseLong(cseq.toString().trim().split("\\s+")[0]);
    }

    public DsByteString getCSeqMethod() {
        DsByteString cseq = value(Headers.CSEQ);
        String[] parts = cseq == null ? new String[0] : cseq.toString().trim().split("\\s+");
        return parts.length < 2 ? null : new DsByteString(parts[1]);
    }

    public DsSipFromHeader getFromHeader() { return (DsSipFromHeader) first(Headers.FROM); }

    public DsSipFromHeader getFromHeaderValidate() throws DsSipParserException, DsSipParserListenerException {
        return getFromHeader();
    }

    public DsSipToHeader getToHeaderValidate() { return (DsSipToHeader) first(Headers.TO); }

    /** The first Contact, or null. */
    public DsSipContactHeader getContactHeaderValidate() throws DsSipParserException, DsSipParserListenerException {
        return (DsSipContactHeader) first(Headers.CONTACT);
    }

    public abstract boolean isRequest();

    /** The raw body, or null when there is none. */
    public DsByteString getBody() { return hasBody() ? new DsByteString(body) : null; }

    public boolean hasBody() { return body != null && body.length > 0; }

    public int getContentLength() { return body == null ? 0 : body.length; }

    /** The media type "type/subtype" of the body, without parameters, or null. */
    public DsByteString getContentType() {
        DsByteString ct = value(Headers.CONTENT_TYPE);
        return ct == null ? null : new DsByteString(Headers.base(ct.toString()));
    }

    /** Replaces the body and sets Content-Type (a null type removes it). */
    public void setBody(byte[] newBody, DsByteString contentType) {
        body = newBody == null ? null : newBody.clone();
        if (contentType == null) {
            removeHeaders(Headers.CONTENT_TYPE);
        } else {
            updateHeader(new DsSipContentTypeHeader(contentType.toString()));
        }
    }

    public void setBody(DsByteString newBody, DsByteString contentType) {
        setBody(newBody == null ? null : newBody.toByteArray(), contentType);
    }

    /** The body as a MIME object (multipart, SDP or unparsed), or null when there is no body. */
    public DsMimeBody getMimeBody() {
        if (!hasBody()) {
            return null;
        }
        DsByteString ct = value(Headers.CONTENT_TYPE);
        DsMimeEntity entity = new DsMimeEntity();
        entity.setBody(body, ct == null ? new DsByteString("application/octet-stream") : ct);
        try {
            entity.parseBody(0);
        } catch (DsException e) {
            LOG.debug("body kept unparsed: " + e.getMessage());
        }
        return entity.getMimeBody();
    }

    /** Replaces the body; Content-Type becomes the body's type, with the boundary for a multipart. */
    public void setMimeBody(DsMimeBody mimeBody) { setBody(mimeBody.encode(), typeOf(mimeBody)); }

    /** Adds a body part: the first one becomes the body, further ones turn the body into a multipart/mixed. */
    public void addBodyPart(DsMimeBody part) {
        if (!hasBody()) {
            setBody(part.encode(), typeOf(part));
            return;
        }
        DsMimeBody current = getMimeBody();
        DsMimeMultipartMixed multipart;
        if (current instanceof DsMimeMultipartMixed mp) {
            multipart = mp;
        } else {
            multipart = new DsMimeMultipartMixed();
            multipart.addPart(current);
        }
        multipart.addPart(part);
        setMimeBody(multipart);
    }

    /** The Content-Type for a MIME body: its own type (the current one if it has none), with the multipart boundary. */
    private DsByteString typeOf(DsMimeBody b) {
        DsByteString ct = b.getContainingEntityContentType();
        if (b instanceof DsMimeMultipartMixed mp) {
            String type = ct == null ? "multipart/mixed" : ct.toString();
            return new DsByteString(Headers.withParam(type, "boundary", mp.getBoundary().toString()));
        }
        return ct == null ? value(Headers.CONTENT_TYPE) : ct;
    }

    /** The peer address of a received message, or null. */
    public InetAddress getConnectionAddress() { return bindingInfo == null ? null : bindingInfo.getRemoteAddress(); }

    public DsBindingInfo getBindingInfo() { return bindingInfo; }

    /** The transport code of the arrival connection (1 = UDP, 2 = TCP), or 0 when unknown. */
    public int getConnectionTransport() { return bindingInfo == null ? 0 : bindingInfo.getTransport(); }

    // stand-in glue: the transaction layer records where a received message came from
    public void setBindingInfo(DsBindingInfo b) { bindingInfo = b; }

    DsSipHeader first(int id) {
        int i = indexOf(id);
        return i < 0 ? null : headers.get(i);
    }

    private int indexOf(int id) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getHeaderID() == id) {
                return i;
            }
        }
        return -1;
    }

    private DsByteString value(int id) {
        DsSipHeader h = first(id);
        return h == null ? null : h.getValue();
    }

    void setRawBody(byte[] raw) { body = raw; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(startLine()).append("\r\n");
        for (DsSipHeader h : headers) {
            sb.append(h).append("\r\n");
        }
        sb.append("Content-Length: ").append(getContentLength()).append("\r\n\r\n");
        if (body != null) {
            sb.append(new String(body, StandardCharsets.ISO_8859_1));
        }
        return sb.toString();
    }
}
