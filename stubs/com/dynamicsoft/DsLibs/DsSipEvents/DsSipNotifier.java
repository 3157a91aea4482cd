// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

/** Notifier side of a subscription: nothing subscribes to the project, so it only names a type. */
public class DsSipNotifier {
}
