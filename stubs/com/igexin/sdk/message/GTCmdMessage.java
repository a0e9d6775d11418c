// Stand-in for the Getui push SDK (com.igexin.sdk, not served by a registry): own code, written from
// the project's callers. No push service runs, so no client id is issued and no message arrives.
package com.igexin.sdk.message;

/** The result of a push command; the code reads none of its fields. */
public class GTCmdMessage {
}
