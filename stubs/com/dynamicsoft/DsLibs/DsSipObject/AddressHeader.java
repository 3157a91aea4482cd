// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** A header whose value is a name-address followed by header parameters (To, From, Contact, Refer-To, Diversion). */
abstract class AddressHeader extends DsSipHeader {
    DsSipNameAddress nameAddress;
    /** The header parameters as written, each with its leading ';' (e.g. ";tag=1;expires=60"), or "". */
    String params = "";

    AddressHeader(DsSipNameAddress nameAddress) { this.nameAddress = nameAddress; }

    AddressHeader(String value) throws DsSipParserException {
        value = value.trim();
        int lt = value.indexOf('<');
        int end = lt >= 0 ? value.indexOf('>', lt) + 1 : Headers.paramStart(value);
        if (end <= 0) {
            end = value.length();
        }
        nameAddress = new DsSipNameAddress(new DsByteString(value.substring(0, end)));
        params = value.substring(end).trim();
    }

    String param(String name) { return Headers.param(params, name); }

    void setParam(String name, String value) { params = Headers.withParam(params, name, value); }

    @Override
    public DsByteString getValue() { return new DsByteString(nameAddress + params); }

    @Override
    DsSipHeader copy() {
        AddressHeader c = (AddressHeader) super.copy();
        c.nameAddress = nameAddress.copy();
        return c;
    }
}
