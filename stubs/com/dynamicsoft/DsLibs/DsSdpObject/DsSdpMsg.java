// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSdpObject;

import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeContentManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/** An SDP session description (RFC 4566), parsed by jain-sip-ri's javax.sdp. */
public class DsSdpMsg extends DsMimeBody {
    private final SessionDescription sdp;
    private final DsSdpConnectionField connection;
    private final DsSdpMediaDescription[] media;

    public DsSdpMsg(String text) throws DsSdpMsgException, IOException { this(parse(text)); }

    public DsSdpMsg(DsByteString text) throws DsSdpMsgException { this(parse(text.toString())); }

    public DsSdpMsg(byte[] text) throws DsSdpMsgException { this(parse(new String(text, StandardCharsets.ISO_8859_1))); }

    private DsSdpMsg(SessionDescription sdp) throws DsSdpMsgException {
        super(DsMimeContentManager.MIME_MT_APPLICATION_SDP);
        this.sdp = sdp;
        try {
            Connection c = sdp.getConnection();
            connection = c == null ? null : new DsSdpConnectionField(c);
            List<?> list = sdp.getMediaDescriptions(false);
            media = new DsSdpMediaDescription[list == null ? 0 : list.size()];
            for (int i = 0; i < media.length; i++) {
                media[i] = new DsSdpMediaDescription((MediaDescription) list.get(i));
            }
        } catch (SdpException | RuntimeException e) {
            throw new DsSdpMsgException("invalid SDP: " + e.getMessage(), e);
        }
    }

    private static SessionDescription parse(String text) throws DsSdpMsgException {
        if (!isSdpText(text)) {
            throw new DsSdpMsgException("not an SDP text: " + text);
        }
        try {
            return SdpFactory.getInstance().createSessionDescription(text);
        } catch (SdpException | RuntimeException e) {
            throw new DsSdpMsgException("invalid SDP: " + e.getMessage(), e);
        }
    }

    /** The parser skips lines it does not know, so check the line structure (v= first, then "x=..." lines) here. */
    private static boolean isSdpText(String text) {
        String[] lines = text.strip().split("\n");
        for (String line : lines) {
            if (!line.isBlank() && (line.length() < 2 || !Character.isLetter(line.charAt(0)) || line.charAt(1) != '=')) {
                return false;
            }
        }
        return lines[0].startsWith("v=");
    }

    public static void registerType() {
        DsMimeContentManager.registerType(DsMimeContentManager.MIME_MT_APPLICATION_SDP, (body, type) -> new DsSdpMsg(body));
    }

    public DsSdpConnectionField getConnectionField() { return connection; }

    public DsSdpMediaDescription[] getMediaDescriptionList() { return media.clone(); }

    public byte[] toByteArray() { return toString().getBytes(StandardCharsets.ISO_8859_1); }

    @Override
    public DsByteString encode() { return new DsByteString(toString()); }

    @Override
    public String toString() { return sdp.toString(); }
}
