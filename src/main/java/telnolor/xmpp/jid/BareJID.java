package telnolor.xmpp.jid;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnolor.util.stringprep.TelnolorStringprepException;

/** A JID without resource: {@code localpart@domain}, or a bare domain when localpart is null. */
public record BareJID(String localpart, String domain) {

	// [local@]domain, with no white space or character that JIDs forbid
	private static final Pattern JID = Pattern.compile("(?:([^\\s\"&'/:<>@]+)@)?([^\\s\"&'/:<>@]+)");

	public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
		Matcher matcher = JID.matcher(jid.toLowerCase(Locale.ROOT));
		if (!matcher.matches()) {
			throw new TelnolorStringprepException("Invalid JID: " + jid, null);
		}
		return new BareJID(matcher.group(1), matcher.group(2));
	}

	/**
	 * Neither checks nor lowercases its parts.
	 */
	public static BareJID bareJIDInstanceNS(String localpart, String domain) {
		return new BareJID(localpart, domain);
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
