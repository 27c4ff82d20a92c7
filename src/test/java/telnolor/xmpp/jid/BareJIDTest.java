/*
 * Checks that bareJIDInstance lowercases its input, accepts a bare domain and rejects malformed
 * JIDs.
 */
package telnolor.xmpp.jid;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import telnolor.util.stringprep.TelnolorStringprepException;

public class BareJIDTest {

	@Test
	public void bareJIDInstancePreparesAndChecks() throws TelnolorStringprepException {
		// Relies on the record's equals, which compares localpart and domain.
		Assertions.assertEquals(BareJID.bareJIDInstanceNS("user", "example.com"), BareJID.bareJIDInstance("User@Example.COM"));
		Assertions.assertEquals("example.com", BareJID.bareJIDInstance("example.com").toString());
		// Empty input, an @ without a localpart or domain, white space, a forbidden character, or
		// a second @.
		for (String jid : new String[] { "", "@example.com", "user@", "us er@example.com", "a<b@example.com", "a@b@c" }) {
			// The input is the assertion message, so a failure names the JID.
			Assertions.assertThrows(TelnolorStringprepException.class, () -> BareJID.bareJIDInstance(jid), jid);
		}
	}
}
