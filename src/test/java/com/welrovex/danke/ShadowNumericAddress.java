/*
 * Replaces libcore's numeric-address parser in tests: a string shaped like a dotted IPv4 literal,
 * or one holding a colon, goes to InetAddress.getByName, and anything else, null included, yields
 * null.
 */
package com.welrovex.danke;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host's part, as a phone has it: libcore parses numeric addresses only (getaddrinfo with
 * AI_NUMERICHOST), where Robolectric's own shadow resolves any name, so that "localhost" passes
 * for an IP and the OSS SDK sends to the stand-in as to an IP endpoint, with no Host header.
 * Registered for every test in robolectric.properties.
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
public class ShadowNumericAddress {

    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        // a dotted IPv4 literal, or an IPv6 one (no name holds a colon): getByName parses these
        // without a lookup
        if (address == null || !(address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.contains(":"))) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            // A string that passes the shape test but that getByName still rejects also counts as
            // no numeric address, so the caller gets null rather than an exception.
            return null;
        }
    }
}
