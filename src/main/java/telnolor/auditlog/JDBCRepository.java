/*
 * Stores audit entries as rows of the audit_log table and answers connection queries by replaying
 * a user's or a domain's "auth" rows in time order. append writes one row per Entry. The two
 * history methods share getConnections, and the two user-list methods share getUsers; each pair
 * differs only in a flag or in the subtype sought. setDataSource must come first, since every
 * method opens its own connection from the stored data source. SQL errors, and in getUsers JID
 * parse errors, are wrapped in RepositoryException.
 */
package telnolor.auditlog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xmpp.jid.JID;

// An "auth"/"success" entry opens a connection of its full JID; the next "disconnected" one closes it.
public class JDBCRepository implements LogSearchableRepository {

	private DataSource dataSource;

	@Override
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void append(Entry entry) throws RepositoryException {
		try (Connection conn = dataSource.getConnection(); PreparedStatement stmt = conn.prepareStatement(
				"insert into audit_log values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			// The insert names no columns, so this order must match the table's column order. A
			// null user JID or connection id throws NullPointerException here, which the
			// SQLException handler does not catch.
			Object[] values = { new Timestamp(entry.getWhen().getTime()), entry.getSessionId(),
					entry.getUserJID().toString(), entry.getUserJID().getBareJID().toString(),
					entry.getUserJID().getDomain(), entry.getConnectionId().toString(), entry.getClientIP(),
					entry.getType(), entry.getSubtype(), entry.getClusterNode() };
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw new RepositoryException("Could not append", ex);
		}
	}

	@Override
	public List<ConnectionHistory> getActiveConnections(JID user) throws RepositoryException {
		return getConnections(user, true);
	}

	@Override
	public List<ConnectionHistory> getLastConnections(JID user) throws RepositoryException {
		return getConnections(user, false);
	}

	@Override
	public List<ConnectionEntry> getConnectedUsers(String domain, String filter) throws RepositoryException {
		return getUsers(domain, filter, "success");
	}

	@Override
	public List<ConnectionEntry> getDisconnectedUsers(String domain, String filter) throws RepositoryException {
		return getUsers(domain, filter, "disconnected");
	}

	// Newest first.
	private List<ConnectionHistory> getConnections(JID user, boolean active) throws RepositoryException {
		// One clock reading, so every open connection's duration is measured to the same instant.
		long now = System.currentTimeMillis();
		// Maps a full JID to its currently open login. Insertion order decides the final order of
		// active connections.
		Map<String, ConnectionHistory> open = new LinkedHashMap<>();
		List<ConnectionHistory> closed = new ArrayList<>();
		try (Connection conn = dataSource.getConnection(); PreparedStatement stmt = conn.prepareStatement(
				"select user_jid, subtype, ts, session_id, cluster_node, client_ip from audit_log where bare_jid = ? and type = ? order by ts")) {
			// Matched against the bare_jid column that append fills, so rows for every resource of
			// the user are read.
			stmt.setString(1, user.toString());
			stmt.setString(2, "auth");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String jid = rs.getString(1);
				long when = rs.getTimestamp(3).getTime();
				if ("success".equals(rs.getString(2))) {
					// Removing before put moves a repeated login of the same JID to the end of the
					// order, since put alone keeps the old position. The earlier login is dropped
					// without a closed record.
					open.remove(jid);
					open.put(jid, new ConnectionHistory(rs.getString(4), new Date(when), rs.getString(5), rs.getString(6),
							now - when));
				} else if ("disconnected".equals(rs.getString(2)) && open.containsKey(jid)) {
					// A disconnect with no open login for that JID is skipped by the condition
					// above. The closed record keeps the login's session, node and IP, but it
					// takes the disconnect time as its timestamp. A login at 1000 ms and a
					// disconnect at 4000 ms give a duration of 3000.
					ConnectionHistory login = open.remove(jid);
					// Inserting at index 0 leaves the newest disconnect first.
					closed.add(0, new ConnectionHistory(login.getSessionId(), new Date(when), login.getClusterNode(),
							login.getClientIP(), when - login.getTimestamp().getTime()));
				}
			}
		} catch (SQLException ex) {
			throw new RepositoryException("Could not read " + user, ex);
		}
		List<ConnectionHistory> result = new ArrayList<>(open.values());
		Collections.reverse(result);
		// Both lists are built on every call, and the flag only picks which one is returned.
		return active ? result : closed;
	}

	// Each full JID whose latest "auth" entry has the subtype.
	private List<ConnectionEntry> getUsers(String domain, String filter, String subtype) throws RepositoryException {
		long now = System.currentTimeMillis();
		Map<String, ConnectionEntry> users = new LinkedHashMap<>();
		try (Connection conn = dataSource.getConnection(); PreparedStatement stmt = conn.prepareStatement(
				"select user_jid, subtype, ts from audit_log where domain = ? and type = ? order by ts")) {
			stmt.setString(1, domain);
			stmt.setString(2, "auth");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String jid = rs.getString(1);
				long from = rs.getTimestamp(3).getTime();
				// Every row removes the JID's earlier entry, so only its latest auth row counts,
				// whatever its subtype. A JID with "success" at t1 and "disconnected" at t2 is
				// absent from the connected list and appears in the disconnected one from t2.
				users.remove(jid);
				// A null filter accepts every JID; otherwise this is a case-sensitive substring
				// test on the full JID string.
				if (subtype.equals(rs.getString(2)) && (filter == null || jid.contains(filter))) {
					// Parsing the stored string may throw TelnolorStringprepException, which the
					// catch wraps.
					users.put(jid, new ConnectionEntry(JID.jidInstance(jid), new Date(from), now - from));
				}
			}
		} catch (SQLException | TelnolorStringprepException ex) {
			throw new RepositoryException("Could not read " + domain, ex);
		}
		// The list is ordered by the time of each JID's latest row, oldest first.
		return new ArrayList<>(users.values());
	}
}
