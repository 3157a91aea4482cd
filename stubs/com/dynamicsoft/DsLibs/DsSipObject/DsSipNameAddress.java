// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.GenericURI;
import gov.nist.javax.sip.parser.AddressParser;

import java.text.ParseException;

/** A display name plus a URI; written as name-addr ("Name" &lt;uri&gt;). */
public class DsSipNameAddress {
    private String displayName;
    private DsURI uri;

    public DsSipNameAddress() { }

    /** Parses a name-addr or a bare addr-spec (without header parameters). */
    public DsSipNameAddress(DsByteString nameAddr) throws DsSipParserException {
        String text = nameAddr.toString().trim();
        try {
            AddressImpl a = new AddressParser(text).address(true);
            displayName = a.getDisplayName();
            uri = DsURI.wrap((GenericURI) a.getURI());
        } catch (ParseException | RuntimeException e) {
            throw new DsSipParserException("bad name-address: " + text, e);
        }
    }

    /** The URI, live. */
    public DsURI getURI() { return uri; }

    public DsByteString getURIString() { return uri == null ? null : new DsByteString(uri.toString()); }

    /** The display name (as written between quotes); written raw when there is no URI, else quoted where needed. */
    public void setDisplayName(DsByteString name) { displayName = name == null ? null : name.toString(); }

    DsSipNameAddress copy() {
        DsSipNameAddress c = new DsSipNameAddress();
        c.displayName = displayName;
        c.uri = uri == null ? null : uri.copy();
        return c;
    }

    @Override
    public String toString() {
        if (uri == null) {
            return displayName == null ? "" : displayName;
        }
        String addr = '<' + uri.toString() + '>';
        if (displayName == null || displayName.isEmpty()) {
            return addr;
        }
        boolean token = displayName.chars().allMatch(c -> Character.isLetterOrDigit(c) || "-.!%*_+`'~".indexOf(c) >= 0);
        return (token ? displayName : '"' + displayName + '"') + ' ' + addr;
    }
}
