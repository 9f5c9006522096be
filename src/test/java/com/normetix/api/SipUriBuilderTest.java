/*
 * Calls SipUriBuilder's static parsing and formatting methods on fixed strings and checks each
 * field or result. The cases cover a quoted name with port and parameters, an angle-bracket
 * account id, a bare uri, a plain number with surrounding spaces, null, and a user with a space
 * that has to be escaped.
 */
package com.normetix.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How SIP contacts are taken apart and put together (account ids, callers, call-log numbers). */
@RunWith(RobolectricTestRunner.class)
public class SipUriBuilderTest {

    /** A contact splits into display name, user and domain, with a name, as a bare uri or as a plain number. */
    @Test
    public void contactSplitsIntoNameUserAndDomain() {
        SipUriBuilder.ParsedUri named = SipUriBuilder.parseSipContact("\"Asha Rao\" <sip:1002@127.0.0.1:5070;transport=udp>");
        assertEquals("Asha Rao", named.displayName);
        assertEquals("sip", named.scheme);
        assertEquals("1002", named.userName);
        // The port stays in domain, while ;transport=udp is dropped.
        assertEquals("127.0.0.1:5070", named.domain);

        SipUriBuilder.ParsedUri account = SipUriBuilder.parseSipContact("<sip:1001@127.0.0.1>");
        // With no quoted name, displayName is an empty string rather than null.
        assertEquals("", account.displayName);
        assertEquals("1001", account.userName);
        assertEquals("127.0.0.1", account.domain);

        SipUriBuilder.ParsedUri bare = SipUriBuilder.parseSipContact("sip:1003@pbx.example");
        assertEquals("1003", bare.userName);
        assertEquals("pbx.example", bare.domain);

        // A plain number without a scheme is trimmed and taken whole as the user; scheme and
        // domain are empty.
        SipUriBuilder.ParsedUri number = SipUriBuilder.parseSipContact(" +919800000001 ");
        assertEquals("", number.displayName);
        assertEquals("", number.scheme);
        assertEquals("+919800000001", number.userName);
        assertEquals("", number.domain);

        // null input gives empty fields instead of throwing.
        SipUriBuilder.ParsedUri none = SipUriBuilder.parseSipContact(null);
        assertEquals("", none.userName);
        assertEquals("", none.domain);
    }

    /** What the call log and the participants list show: user@domain without scheme, name or parameters; the name, else the user. */
    @Test
    public void contactIsShownWithoutNameOrParameters() {
        assertEquals("1002@127.0.0.1", SipUriBuilder.getCanonicalSipContact("\"Asha\" <sip:1002@127.0.0.1;transport=udp>", false));
        assertEquals("1002@127.0.0.1", SipUriBuilder.getCanonicalSipContact("sip:1002@127.0.0.1", false));
        assertEquals("1002", SipUriBuilder.getCanonicalSipContact("1002", false));
        // formatContact leaves a plain number with spaces exactly as given.
        assertEquals("+91 98000 00001", SipUriBuilder.formatContact("+91 98000 00001", false));

        // The quoted name is shown when present; without one the user part is shown.
        assertEquals("Asha", SipUriBuilder.getDisplayedSimpleContact("\"Asha\" <sip:1002@127.0.0.1>").toString());
        assertEquals("1002", SipUriBuilder.getDisplayedSimpleContact("<sip:1002@127.0.0.1>").toString());
    }

    /** A user put into an account id: "+" and digits stay as typed (the REGISTER goes to that user), a space is escaped, parsing gives it back. */
    @Test
    public void encodedUserSurvivesTheAccountId() {
        assertEquals("+919800000001", SipUriBuilder.encodeUser("+919800000001"));
        // A space becomes %20, and parseSipContact decodes it back when the encoded user sits
        // inside an account id.
        assertEquals("asha%20rao", SipUriBuilder.encodeUser("asha rao"));
        String accountId = "<sip:" + SipUriBuilder.encodeUser("asha rao") + "@127.0.0.1>";
        assertEquals("asha rao", SipUriBuilder.parseSipContact(accountId).userName);
        assertEquals("127.0.0.1", SipUriBuilder.parseSipContact(accountId).domain);
    }
}
