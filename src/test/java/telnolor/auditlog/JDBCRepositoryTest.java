/*
 * Integration tests for the audit-log repository, run against a real JDBC database. Each test
 * appends login and disconnect entries for a user with a random local part and a random domain. It
 * then checks what the connection queries return for that user or domain. The class rule and the
 * schema load run before any test. The tests reach the database only through the inherited repo.
 */
package telnolor.auditlog;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.MethodSorters;
import org.junit.runners.model.Statement;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.AbstractDataSourceAwareTestCase;
import telnolor.db.DBInitException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xmpp.jid.JID;

/**
 * Test methods run sorted by name, so the order of appends to the shared database is the same on
 * every run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JDBCRepositoryTest<DS extends DataSource, R extends LogSearchableRepository>
		extends AbstractDataSourceAwareTestCase<DS, R> {

	/**
	 * One generator, shared by the whole instance, supplies every octet for the fake server and
	 * client addresses.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * This id and VERSION go to loadSchema together with the single component name "audit-log".
	 */
	private final static String PROJECT_ID = "auditlog";

	private final static String VERSION = "2.0.0";

	// skips the tests unless a JDBC database URI was passed
	@ClassRule
	public static TestRule rule = new TestRule() {
		@Override
		public Statement apply(final Statement stmnt, Description d) {
			// The inherited uri decides the outcome. A class rule wraps the class-level statement,
			// and that statement includes @BeforeClass. So when the URI is null or does not start
			// with "jdbc:", loadSchema never runs and JUnit reports the whole class as skipped,
			// not failed.
			if (uri != null && uri.startsWith("jdbc:")) {
				return stmnt;
			} else {
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						Assume.assumeTrue("Ignored due to not passed DB URI!", false);
					}
				};
			}
		}
	};

	@BeforeClass
	public static void loadSchema() throws DBInitException {
		// This must finish before any test calls repo.append, or the audit-log tables would not
		// exist.
		JDBCRepositoryTest.loadSchema(PROJECT_ID, VERSION, Collections.singleton("audit-log"));
	}

	@Test
	public void testActiveConnections() throws TelnolorStringprepException, RepositoryException {
		// A fresh random domain per test means domain-wide queries such as getConnectedUsers see
		// only this test's entry, which is why a result size of exactly 1 is expected.
		JID user1 = JID.jidInstance(UUID.randomUUID().toString(), UUID.randomUUID().toString() + ".test.com", "res-1");
		String clientIP = randomIP();

		Entry e = new Entry.Builder().withSessionId(UUID.randomUUID().toString())
				.withUserJID(user1)
				.withConnectionId(
						JID.jidInstance("c2s@node1.test.com/" + randomIP() + "_5222_" + clientIP + "_34694"))
				.ofType("auth")
				.ofSubtype("success")
				.onClusterNode("node1.test.com")
				.build();
		repo.append(e);

		// One "success" entry with no later "disconnected" entry should count as exactly one
		// active connection for the bare JID.
		List<LogSearchableRepository.ConnectionHistory> results = repo.getActiveConnections(user1.getBareJID());

		Assert.assertEquals(1, results.size());
		LogSearchableRepository.ConnectionHistory result = results.get(0);
		Assert.assertEquals(e.getSessionId(), result.getSessionId());
		Assert.assertEquals(e.getWhen(), result.getTimestamp());
		Assert.assertEquals(e.getClusterNode(), result.getClusterNode());
		Assert.assertEquals(e.getClientIP(), result.getClientIP());
		// The entry was appended moments ago, so the derived duration must be positive but below
		// 1000.
		Assert.assertTrue(result.getDuration() < 1000 && result.getDuration() > 0);
	}

	@Test
	public void testLastConnections() throws TelnolorStringprepException, RepositoryException {
		JID user1 = JID.jidInstance(UUID.randomUUID().toString(), UUID.randomUUID().toString() + ".test.com", "res-1");
		String clientIP = randomIP();

		Entry e = new Entry.Builder().withSessionId(UUID.randomUUID().toString())
				.withUserJID(user1)
				.withConnectionId(
						JID.jidInstance("c2s@node1.test.com/" + randomIP() + "_5222_" + clientIP + "_34694"))
				.ofType("auth")
				.ofSubtype("success")
				.onClusterNode("node1.test.com")
				.build();
		repo.append(e);

		Entry e1 = new Entry.Builder().withSessionId(UUID.randomUUID().toString())
				.withUserJID(user1)
				.withConnectionId(
						JID.jidInstance("c2s@node1.test.com/" + randomIP() + "_5222_" + clientIP + "_34694"))
				.ofType("auth")
				.ofSubtype("disconnected")
				.onClusterNode("node1.test.com")
				.build();
		repo.append(e1);

		// The expected single row combines the two entries: its session id comes from the login
		// entry e, and its timestamp comes from the disconnect entry e1.
		List<LogSearchableRepository.ConnectionHistory> results = repo.getLastConnections(user1.getBareJID());

		Assert.assertEquals(1, results.size());
		LogSearchableRepository.ConnectionHistory result = results.get(0);
		Assert.assertEquals(e.getSessionId(), result.getSessionId());
		Assert.assertEquals(e1.getWhen(), result.getTimestamp());
		Assert.assertEquals(e.getClusterNode(), result.getClusterNode());
		Assert.assertEquals(e.getClientIP(), result.getClientIP());
		Assert.assertTrue(result.getDuration() < 1000 && result.getDuration() > 0);
	}

	@Test
	public void testConnectedUsers() throws TelnolorStringprepException, RepositoryException {
		JID user1 = JID.jidInstance(UUID.randomUUID().toString(), UUID.randomUUID().toString() + ".test.com", "res-1");
		String clientIP = randomIP();

		Entry e = new Entry.Builder().withSessionId(UUID.randomUUID().toString())
				.withUserJID(user1)
				.withConnectionId(
						JID.jidInstance("c2s@node1.test.com/" + randomIP() + "_5222_" + clientIP + "_34694"))
				.ofType("auth")
				.ofSubtype("success")
				.onClusterNode("node1.test.com")
				.build();
		repo.append(e);

		List<LogSearchableRepository.ConnectionEntry> results = repo.getConnectedUsers(user1.getDomain(), null);

		Assert.assertEquals(1, results.size());
		LogSearchableRepository.ConnectionEntry result = results.get(0);
		Assert.assertEquals(user1, result.getUserJID());
		Assert.assertEquals(e.getWhen(), result.getFrom());
		Assert.assertTrue(result.getDuration() < 1000 && result.getDuration() > 0);
	}

	@Test
	public void testDisconnectedUsers() throws TelnolorStringprepException, RepositoryException {
		JID user1 = JID.jidInstance(UUID.randomUUID().toString(), UUID.randomUUID().toString() + ".test.com", "res-1");
		String clientIP = randomIP();

		Entry e = new Entry.Builder().withSessionId(UUID.randomUUID().toString())
				.withUserJID(user1)
				.withConnectionId(
						JID.jidInstance("c2s@node1.test.com/" + randomIP() + "_5222_" + clientIP + "_34694"))
				.ofType("auth")
				.ofSubtype("success")
				.onClusterNode("node1.test.com")
				.build();
		repo.append(e);

		Entry e1 = new Entry.Builder().withSessionId(UUID.randomUUID().toString())
				.withUserJID(user1)
				.withConnectionId(
						JID.jidInstance("c2s@node1.test.com/" + randomIP() + "_5222_" + clientIP + "_34694"))
				.ofType("auth")
				.ofSubtype("disconnected")
				.onClusterNode("node1.test.com")
				.build();
		repo.append(e1);

		// The user is expected here after the disconnect. Its getFrom is the time of e1, not of
		// the earlier login.
		List<LogSearchableRepository.ConnectionEntry> results = repo.getDisconnectedUsers(user1.getDomain(), null);

		Assert.assertEquals(1, results.size());
		LogSearchableRepository.ConnectionEntry result = results.get(0);
		Assert.assertEquals(user1, result.getUserJID());
		Assert.assertEquals(e1.getWhen(), result.getFrom());
		Assert.assertTrue(result.getDuration() < 1000 && result.getDuration() > 0);
	}

	@Test
	public void testFilterAndLatestEntry() throws TelnolorStringprepException, RepositoryException {
		JID user1 = JID.jidInstance(UUID.randomUUID().toString(), UUID.randomUUID().toString() + ".test.com", "res-1");
		// One builder is reused for both entries, and only the subtype changes between them. No
		// session id or cluster node is set, so the queries must work without them.
		Entry.Builder builder = new Entry.Builder().withUserJID(user1).ofType("auth")
				.withConnectionId(JID.jidInstance("c2s@node1.test.com/" + randomIP() + "_5222_" + randomIP() + "_34694"));
		repo.append(builder.ofSubtype("success").build());
		// The second argument filters on resource: "res-1" matches the JID's resource and "res-2"
		// matches nothing.
		Assert.assertEquals(1, repo.getConnectedUsers(user1.getDomain(), "res-1").size());
		Assert.assertEquals(0, repo.getConnectedUsers(user1.getDomain(), "res-2").size());

		repo.append(builder.ofSubtype("disconnected").build());
		// After the "disconnected" entry, the user no longer counts as connected or active. Only
		// the user's latest entry decides, even though the earlier "success" entry is still
		// stored.
		Assert.assertEquals(0, repo.getConnectedUsers(user1.getDomain(), null).size());
		Assert.assertEquals(0, repo.getActiveConnections(user1.getBareJID()).size());
		Assert.assertEquals(1, repo.getDisconnectedUsers(user1.getDomain(), "res-1").size());
		Assert.assertEquals(0, repo.getDisconnectedUsers(user1.getDomain(), "res-2").size());
	}


	/**
	 * Names the interface the base class expects repo to implement.
	 */
	@Override
	protected Class<? extends DataSourceAware> getDataSourceAwareIfc() {
		return LogSearchableRepository.class;
	}

	private String randomIP() {
		return random(256) + "." + random(256) + "." + random(256) + "." + random(256);
	}

	private String random(int bound) {
		// Gives 0..255 for bound 256. Math.abs(Integer.MIN_VALUE) stays negative, but that value
		// divides evenly by 256, so it gives 0 rather than a negative octet.
		return "" + (Math.abs(random.nextInt()) % bound);
	}
}
