/*
 * Holds one audit-log record: session, user JID, connection id, type and subtype, cluster node,
 * and the moment it was made. Values are gathered in the nested Builder and copied into final
 * fields by the private constructor, so an Entry cannot change once built. Any Builder method not
 * called leaves its field null.
 */
package telnolor.auditlog;

import java.util.Date;

import telnolor.xmpp.jid.JID;

public class Entry {

	private final String sessionId;
	private final JID userJID;
	private final JID connectionId;
	private final String type;
	private final String subtype;
	private final String clusterNode;
	/**
	 * Set when the constructor runs, that is at build(), not when the Builder was filled or when
	 * the entry is stored.
	 */
	private final Date when = new Date();

	private Entry(Builder builder) {
		sessionId = builder.sessionId;
		userJID = builder.userJID;
		connectionId = builder.connectionId;
		type = builder.type;
		subtype = builder.subtype;
		clusterNode = builder.clusterNode;
	}

	public String getSessionId() {
		return sessionId;
	}

	public JID getUserJID() {
		return userJID;
	}

	public JID getConnectionId() {
		return connectionId;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getClusterNode() {
		return clusterNode;
	}

	public Date getWhen() {
		return when;
	}

	// The connection id's resource is "<server ip>_<port>_<client ip>_<client port>".
	public String getClientIP() {
		return connectionId.getResource().split("_")[2];
	}

	/**
	 * Each method stores one value and returns this same builder, so calls chain. A later call for
	 * the same field overwrites the earlier value.
	 */
	public static class Builder {

		private String sessionId;
		private JID userJID;
		private JID connectionId;
		private String type;
		private String subtype;
		private String clusterNode;

		public Builder withSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		public Builder withUserJID(JID userJID) {
			this.userJID = userJID;
			return this;
		}

		public Builder withConnectionId(JID connectionId) {
			this.connectionId = connectionId;
			return this;
		}

		public Builder ofType(String type) {
			this.type = type;
			return this;
		}

		public Builder ofSubtype(String subtype) {
			this.subtype = subtype;
			return this;
		}

		public Builder onClusterNode(String clusterNode) {
			this.clusterNode = clusterNode;
			return this;
		}

		public Entry build() {
			return new Entry(this);
		}
	}
}
