// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipMime;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A multipart/mixed body (RFC 2046): a list of parts separated by a boundary; binary-safe (ISO-8859-1 text). */
public class DsMimeMultipartMixed extends DsMimeBody {
    private static final Pattern BOUNDARY = Pattern.compile("(?i);\\s*boundary\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)");

    private final List<DsMimeEntity> parts;
    private DsByteString boundary;
    private final DsByteString preamble;
    private final DsByteString epilogue;

    public DsMimeMultipartMixed() { this(2, new DsByteString("uniqueBoundary"), null, null); }

    public DsMimeMultipartMixed(int capacity, DsByteString boundary, DsByteString preamble, DsByteString epilogue) {
        super(DsMimeContentManager.MIME_MT_MULTIPART_MIXED);
        this.parts = new ArrayList<>(capacity);
        this.boundary = boundary;
        this.preamble = preamble;
        this.epilogue = epilogue;
    }

    public static void registerType() {
        DsMimeContentManager.registerType(DsMimeContentManager.MIME_MT_MULTIPART_MIXED, DsMimeMultipartMixed::parse);
    }

    public int getPartCount() { return parts.size(); }

    public DsMimeEntity getPart(int i) { return parts.get(i); }

    public void addPart(DsMimeEntity part) { parts.add(part); }

    public void addPart(DsMimeBody body) { parts.add(new DsMimeEntity(body)); }

    public void setBoundary(DsByteString boundary) { this.boundary = boundary; }

    public DsByteString getBoundary() { return boundary; }

    @Override
    public DsByteString encode() {
        StringBuilder out = new StringBuilder(256);
        if (preamble != null) {
            out.append(preamble).append("\r\n");
        }
        for (DsMimeEntity part : parts) {
            out.append("--").append(boundary).append("\r\n");
            part.write(out);
            out.append("\r\n");
        }
        out.append("--").append(boundary).append("--");
        if (epilogue != null) {
            out.append("\r\n").append(epilogue);
        }
        return new DsByteString(out.toString());
    }

    private static DsMimeBody parse(byte[] bytes, DsByteString contentType) throws DsException {
        Matcher m = BOUNDARY.matcher(String.valueOf(contentType));
        if (!m.find()) {
            throw new DsException("no boundary in Content-Type: " + contentType);
        }
        String b = m.group(2) != null ? m.group(2) : m.group(1);
        DsMimeMultipartMixed mixed = new DsMimeMultipartMixed(2, new DsByteString(b), null, null);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String delim = "--" + b;
        int pos = text.startsWith(delim) ? 0 : text.indexOf("\n" + delim);
        if (pos < 0) {
            throw new DsException("multipart body without boundary " + b);
        }
        pos = text.indexOf(delim, pos) + delim.length();
        while (!text.startsWith("--", pos)) {
            int start = text.indexOf('\n', pos);
            int end = start < 0 ? -1 : text.indexOf("\n" + delim, start);
            if (end < 0) {
                throw new DsException("unterminated multipart body, boundary " + b);
            }
            int bodyEnd = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            mixed.addPart(parsePart(text.substring(start + 1, Math.max(start + 1, bodyEnd))));
            pos = end + 1 + delim.length();
        }
        return mixed;
    }

    private static DsMimeEntity parsePart(String part) {
        DsMimeEntity entity = new DsMimeEntity();
        String contentType = "text/plain";
        int pos = 0;
        while (pos < part.length()) {
            int eol = part.indexOf('\n', pos);
            String line = (eol < 0 ? part.substring(pos) : part.substring(pos, eol)).replaceFirst("\r$", "");
            pos = eol < 0 ? part.length() : eol + 1;
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Type")) {
                contentType = line.substring(colon + 1).trim();
            } else {
                entity.addHeaderLine(line);
            }
        }
        entity.setBody(part.substring(pos).getBytes(StandardCharsets.ISO_8859_1), new DsByteString(contentType));
        return entity;
    }
}
