/*
 * Parses contact strings with two regular expressions and rebuilds them in canonical or display
 * form. parseSipContact first strips an optional display name and the angle brackets, then splits
 * what is left into scheme, user and domain. Every other method works from that ParsedUri. Absent
 * parts stay "" rather than null, so callers can concatenate them directly.
 */
package com.normetix.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and takes apart SIP contacts such as "Alice" &lt;sip:alice@pbx&gt;, sip:alice@pbx,
 * alice@pbx or a plain number.
 */
public final class SipUriBuilder {

    /** Optional display name (quoted or not), then the uri in angle brackets. */
    private static final Pattern NAME_AND_URI = Pattern.compile("^\\s*(?:\"?([^\"<]*?)\"?\\s*)?<([^>]*)>.*$");
    /** Optional scheme, user, optional @domain, then parameters or headers. */
    private static final Pattern URI = Pattern.compile("^(?:(sips?|tel):)?([^@;?]*)(?:@([^;?]*))?.*$");

    private SipUriBuilder() {
    }

    /**
     * Parts of a SIP contact; each is "" when the contact has none.
     */
    public static final class ParsedUri {
        public String displayName = "";
        public String userName = "";
        public String domain = "";
        public String scheme = "";
    }

    /**
     * Escapes the user part of a SIP uri; the characters a SIP user part allows stay as they are
     * ("+91 555" gives "+91%20555").
     */
    public static String encodeUser(String user) {
        // The second argument lists extra characters Uri.encode leaves as they are; letters and
        // digits are always kept, so only spaces and similar characters get percent-escaped.
        return Uri.encode(user, "-_.!~*'()&=+$,;?/");
    }

    /**
     * Splits a contact into display name, scheme, user and domain.
     */
    public static ParsedUri parseSipContact(String contact) {
        ParsedUri parsed = new ParsedUri();
        // A null contact gives all four parts as "", never null.
        if (contact == null) {
            return parsed;
        }
        String uri = contact.trim();
        Matcher m = NAME_AND_URI.matcher(uri);
        // Matches only when the contact has a uri in angle brackets. For example, "Alice"
        // <sip:alice@pbx> gives the display name Alice and the uri sip:alice@pbx. A bare
        // sip:alice@pbx fails this match and is passed on unchanged.
        if (m.matches()) {
            if (m.group(1) != null) {
                parsed.displayName = m.group(1).trim();
            }
            uri = m.group(2).trim();
        }
        // The user part stops at '@', ';' or '?', and whatever follows the domain is dropped. So
        // sip:alice@pbx;transport=tcp gives scheme sip, user alice and domain pbx, while 5551234
        // gives only the user.
        m = URI.matcher(uri);
        if (m.matches()) {
            if (m.group(1) != null) {
                parsed.scheme = m.group(1);
            }
            // Only the user part is decoded, so "+91%20555" from encodeUser comes back as "+91
            // 555"; the domain keeps any escapes.
            parsed.userName = Uri.decode(m.group(2));
            if (m.group(3) != null) {
                parsed.domain = m.group(3);
            }
        } else {
            parsed.userName = uri;
        }
        return parsed;
    }

    /**
     * The contact as "user@domain" (or "user" without domain), with "sip:" in front when
     * withScheme is true.
     */
    public static String getCanonicalSipContact(String contact, boolean withScheme) {
        ParsedUri parsed = parseSipContact(contact);
        StringBuilder sb = new StringBuilder();
        if (withScheme) {
            // A parsed scheme such as sips or tel is kept; only a contact without a scheme gets
            // "sip".
            sb.append(TextUtils.isEmpty(parsed.scheme) ? "sip" : parsed.scheme).append(':');
        }
        sb.append(parsed.userName);
        if (!TextUtils.isEmpty(parsed.domain)) {
            sb.append('@').append(parsed.domain);
        }
        return sb.toString();
    }

    public static String getCanonicalSipContact(String contact) {
        return getCanonicalSipContact(contact, true);
    }

    /**
     * The display name of the contact, else its user name.
     */
    public static CharSequence getDisplayedSimpleContact(String contact) {
        ParsedUri parsed = parseSipContact(contact);
        if (!TextUtils.isEmpty(parsed.displayName)) {
            return parsed.displayName;
        }
        return parsed.userName;
    }

    /**
     * The contact for display: "user@domain" (or the number), preceded by the display name when
     * withDisplayName is true and the contact has one.
     */
    public static String formatContact(String contact, boolean withDisplayName) {
        ParsedUri parsed = parseSipContact(contact);
        // Parses the contact a second time, without the scheme. With withDisplayName, "Bob"
        // <sip:200@pbx> gives Bob <200@pbx>.
        String canonical = getCanonicalSipContact(contact, false);
        if (withDisplayName && !TextUtils.isEmpty(parsed.displayName)) {
            return parsed.displayName + " <" + canonical + ">";
        }
        return canonical;
    }
}
