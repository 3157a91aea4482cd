// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipMime;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** MIME type constants and the registry of body parsers (type/subtype to parser). */
public class DsMimeContentManager {
    public static final DsByteString MIME_MT_APPLICATION_SDP = new DsByteString("application/sdp");
    public static final DsByteString MIME_MT_MULTIPART_MIXED = new DsByteString("multipart/mixed");

    private static final Map<String, Parser> PARSERS = new ConcurrentHashMap<>();

    // stand-in glue: turns the raw bytes of a part into a body; fullContentType keeps its parameters
    public interface Parser {
        DsMimeBody parse(byte[] body, DsByteString fullContentType) throws DsException;
    }

    // stand-in glue: called by the registerType() methods of the body classes
    public static void registerType(DsByteString type, Parser parser) {
        PARSERS.put(type.toString().toLowerCase(Locale.ROOT), parser);
    }

    static Parser parserFor(DsByteString type) {
        return type == null ? null : PARSERS.get(type.toString().toLowerCase(Locale.ROOT));
    }
}
