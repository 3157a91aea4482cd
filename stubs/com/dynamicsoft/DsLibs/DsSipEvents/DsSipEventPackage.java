// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A registered event package; only its name is used (the other arguments of add are not needed by anything here). */
public class DsSipEventPackage {
    private static final Map<DsByteString, DsSipEventPackage> PACKAGES = new ConcurrentHashMap<>();

    private final DsByteString name;

    private DsSipEventPackage(DsByteString name) {
        this.name = name;
    }

    public static DsSipEventPackage add(DsByteString name, long a, long b, boolean c, short d) {
        return PACKAGES.computeIfAbsent(name, DsSipEventPackage::new);
    }

    public DsByteString getName() {
        return name;
    }
}
