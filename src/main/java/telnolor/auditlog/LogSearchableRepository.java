/*
 * Declares the audit-log store: appending entries, and reading back each user's open and finished
 * connections and each domain's connected or disconnected users. The data source comes through
 * DataSourceAware before use, and the two records carry the query results.
 */
package telnolor.auditlog;

import java.util.Date;
import java.util.List;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.xmpp.jid.JID;

// Times are dates, durations milliseconds.
public interface LogSearchableRepository extends DataSourceAware<DataSource> {

	void append(Entry entry) throws RepositoryException;

	List<ConnectionHistory> getActiveConnections(JID user) throws RepositoryException;

	List<ConnectionHistory> getLastConnections(JID user) throws RepositoryException;

	List<ConnectionEntry> getConnectedUsers(String domain, String filter) throws RepositoryException;

	List<ConnectionEntry> getDisconnectedUsers(String domain, String filter) throws RepositoryException;

	/**
	 * In JDBCRepository the timestamp is the login time for an open connection and the disconnect
	 * time for a closed one. The get-methods return the same values as the record's own accessors.
	 */
	record ConnectionHistory(String sessionId, Date timestamp, String clusterNode, String clientIP, long duration) {

		public String getSessionId() {
			return sessionId;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getClusterNode() {
			return clusterNode;
		}

		public String getClientIP() {
			return clientIP;
		}

		public long getDuration() {
			return duration;
		}
	}

	/**
	 * from is the time of the user's latest auth row, and duration runs from it to the moment of
	 * the query.
	 */
	record ConnectionEntry(JID userJID, Date from, long duration) {

		public JID getUserJID() {
			return userJID;
		}

		public Date getFrom() {
			return from;
		}

		public long getDuration() {
			return duration;
		}
	}
}
