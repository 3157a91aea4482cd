// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSdpObject;

import java.util.List;
import javax.sdp.Attribute;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

/** One m= section with its c= and a= lines. */
public class DsSdpMediaDescription {
    private final String text;
    private final String mediaType;
    private final int port;
    private final String transport;
    private final String[] formats;
    private final DsSdpConnectionField[] connections;
    private final DsSdpAttributeField[] attributes;

    DsSdpMediaDescription(MediaDescription md) throws SdpParseException {
        text = md.toString();
        Media m = md.getMedia();
        mediaType = m.getMediaType();
        port = m.getMediaPort();
        transport = m.getProtocol();
        List<?> f = m.getMediaFormats(false);
        formats = f == null ? new String[0] : f.stream().map(String::valueOf).toArray(String[]::new);
        connections = md.getConnection() == null ? null : new DsSdpConnectionField[] {new DsSdpConnectionField(md.getConnection())};
        List<?> a = md.getAttributes(false);
        attributes = new DsSdpAttributeField[a == null ? 0 : a.size()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = new DsSdpAttributeField((Attribute) a.get(i));
        }
    }

    public String getMediaType() { return mediaType; }

    public int getPort() { return port; }

    public String getTransport() { return transport; }

    public String[] getMediaFormats() { return formats.clone(); }

    public DsSdpAttributeField[] getAttributeFields() { return attributes.clone(); }

    public DsSdpConnectionField[] getConnectionFields() { return connections == null ? null : connections.clone(); }

    @Override
    public String toString() { return text; }
}
