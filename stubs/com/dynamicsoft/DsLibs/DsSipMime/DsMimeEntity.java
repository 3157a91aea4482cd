// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipMime;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.util.ArrayList;
import java.util.List;

/** One MIME part: its headers and its body, raw (a DsMimeUnparsedBody) until parseBody() runs. */
public class DsMimeEntity {
    private DsByteString type;
    private DsByteString fullType;
    private final List<String> otherHeaders = new ArrayList<>();
    private DsMimeBody body;
    private boolean parsed;

    public DsMimeEntity() {
    }

    public DsMimeEntity(DsMimeBody body) {
        setType(body.getContainingEntityContentType());
        attach(body);
        parsed = true;
    }

    public void setBody(byte[] bytes, DsByteString contentType) {
        setType(contentType);
        attach(new DsMimeUnparsedBody(new DsByteString(bytes)));
        parsed = false;
    }

    public void setBody(DsByteString bytes, DsByteString contentType) { setBody(bytes.toByteArray(), contentType); }

    public void parseBody(int flags) throws DsException {
        if (parsed || body == null) {
            return;
        }
        DsMimeContentManager.Parser parser = DsMimeContentManager.parserFor(type);
        if (parser != null) {
            attach(parser.parse(body.encode().toByteArray(), fullType));
        }
        parsed = true;
    }

    public DsMimeBody getMimeBodyValidate() throws DsException {
        parseBody(0);
        return body;
    }

    public DsMimeBody getMimeBody() { return body; }

    public DsByteString getContentType() { return type; }

    void setType(DsByteString contentType) {
        fullType = contentType;
        if (contentType == null) {
            type = null;
        } else {
            String s = contentType.toString();
            int semi = s.indexOf(';');
            type = new DsByteString((semi < 0 ? s : s.substring(0, semi)).trim());
        }
    }

    void addHeaderLine(String line) { otherHeaders.add(line); }

    /** The part as it goes into a multipart body: headers, blank line, body. */
    void write(StringBuilder out) {
        if (body instanceof DsMimeMultipartMixed) {
            out.append("Content-Type: ").append(type).append(";boundary=").append(((DsMimeMultipartMixed) body).getBoundary()).append("\r\n");
        } else if (fullType != null) {
            out.append("Content-Type: ").append(fullType).append("\r\n");
        }
        for (String h : otherHeaders) {
            out.append(h).append("\r\n");
        }
        out.append("\r\n").append(body == null ? "" : body.encode().toString());
    }

    private void attach(DsMimeBody b) {
        body = b;
        b.entity = this;
    }
}
