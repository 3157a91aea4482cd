// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** Global validation switches. */
public final class DsSipMessageValidator {
    private DsSipMessageValidator() { }

    /** Nothing to switch: unknown and extension headers are never validated, only kept as string headers. */
    public static void setValidateExtensions(boolean validate) { }
}
