// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

/** Callbacks of a notifier: never fired, since nothing subscribes to the project. */
public interface DsSipNotifierInterface {
}
