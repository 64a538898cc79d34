// Stand-in for the Telnolor server's JID: "local@domain/resource", local part and resource optional.
package telnolor.xmpp.jid;

import telnolor.util.stringprep.TelnolorStringprepException;

public record JID(String localpart, String domain, String resource) {

	public static JID jidInstance(String jid) throws TelnolorStringprepException {
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return jidInstance(at < 0 ? null : bare.substring(0, at), bare.substring(at + 1),
				slash < 0 ? null : jid.substring(slash + 1));
	}

	public static JID jidInstance(String localpart, String domain, String resource)
			throws TelnolorStringprepException {
		if (domain == null || domain.isEmpty()) {
			throw new TelnolorStringprepException("Empty domain");
		}
		return new JID(localpart, domain, resource);
	}

	public JID getBareJID() {
		return new JID(localpart, domain, null);
	}

	public String getDomain() {
		return domain;
	}

	public String getResource() {
		return resource;
	}

	@Override
	public String toString() {
		return (localpart == null ? "" : localpart + "@") + domain + (resource == null ? "" : "/" + resource);
	}
}
