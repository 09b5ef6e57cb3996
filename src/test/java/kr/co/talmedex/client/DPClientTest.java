/*
 * Runs DPClient end to end against a relay process that is started once for the whole class,
 * covering the handshake, reconnection, TLS, group joins, sending, user events and joins through
 * an auth page. Tests build clients through client(), which records each one so that closeClients
 * shuts it after the test. Calls turns callbacks from the client's threads into a queue that the
 * test thread can wait on. joined() opens a group and uses up the two result callbacks that
 * follow, so the caller's recorder then holds only later results.
 */
package kr.co.talmedex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.co.talmedex.common.Callback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the library through DPClient as a caller uses it, against the stand-in relay in
 * stubs/, which this class starts (the JVM reads stubs/hosts and trusts stubs/relay.p12).
 */
public class DPClientTest {

	/**
	 * Result pair for success, code 0 and an empty message. List.equals compares it, so a result
	 * callback must pass exactly these two values.
	 */
	private static final List<Object> OK = Arrays.<Object>asList(0, "");
	
	/**
	 * Error pair that the tests expect whenever the relay refuses a product key, a join or a send.
	 * The text is compared exactly as written.
	 */
	private static final List<Object> UNKNOWN_ERROR = Arrays.<Object>asList(9999, "알수없는 에러");
	
	/**
	 * Shared by all tests, and stopped and restarted in the middle of the reconnection test.
	 */
	private static Process relay;
	
	/**
	 * Holds every client a test creates, so each one is closed even when an assertion fails
	 * partway through.
	 */
	private final List<DPClient> clients = new ArrayList<DPClient>();
	
	/**
	 * Records each call; next() waits for one, none() for a second of silence.
	 */
	static class Calls implements Callback {
		/**
		 * Unbounded and thread-safe, so a callback fired on a client thread never blocks, and
		 * next() returns the calls in the order they arrived.
		 */
		private final BlockingQueue<List<Object>> queue = new LinkedBlockingQueue<List<Object>>();
		
		public void call(Object... args) {
			// A call with no arguments becomes an empty list, which is what tests compare join
			// callbacks against.
			queue.add(Arrays.asList(args));
		}
		
		List<Object> next() throws InterruptedException {
			// A null here means nothing arrived within 10 s, and the assertion below turns that
			// into a test failure.
			List<Object> args = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("no call within 10 s", args);
			return args;
		}
		
		void none() throws InterruptedException {
			// Passes only when a full second goes by with no call, which shows that an event was
			// not fired.
			assertNull(queue.poll(1, TimeUnit.SECONDS));
		}
	}
	
	@BeforeClass
	public static void startRelay() throws Exception {
		relay = new ProcessBuilder("node", "stubs/relay.js").inheritIO().start();
		// Tries the relay port every 100 ms until a connection succeeds. After 101 failures, about
		// 10 s, the last IOException is rethrown.
		for(int i = 0; ; i++){
			try{
				new Socket("core.relay-service.example", 9999).close();
				return;
			}catch(IOException err){
				if(i == 100){
					throw err;
				}
				Thread.sleep(100);
			}
		}
	}
	
	@AfterClass
	public static void stopRelay() throws Exception {
		relay.destroy();
		// Waiting for the process to exit frees the port before a later startRelay binds it again.
		relay.waitFor();
	}
	
	@After
	public void closeClients() {
		for(DPClient client : clients){
			client.close();
		}
	}
	
	private DPClient client(String prodkey, DPOptions options) {
		DPClient client = new DPClient(prodkey, options);
		clients.add(client);
		return client;
	}
	
	private DPOptions options(Callback result) {
		DPOptions options = new DPOptions();
		options.setResultcallback(result);
		return options;
	}
	
	/**
	 * A client of the plain product that has joined the group.
	 */
	private DPClient joined(String groupid, GroupOptions options, Calls result) throws InterruptedException {
		DPClient client = client("demo-product", options(result));
		client.openGroup(groupid, options, null);
		// The first result follows the handshake and the second follows the join.
		assertEquals(OK, result.next());	// 3002
		assertEquals(OK, result.next());	// 3003
		return client;
	}
	
	private static GroupOptions groupOptions(boolean custevent, boolean sendevent) {
		GroupOptions options = new GroupOptions();
		options.setCustevent(custevent);
		options.setSendevent(sendevent);
		return options;
	}
	
	// J1
	@Test
	public void connectsClosesConnectsAgainAndComesBackAfterRelayRestart() throws Exception {
		final Calls connected = new Calls();
		final Calls disconnected = new Calls();
		Calls result = new Calls();
		DPOptions options = options(result);
		// Short reconnection delays, 100 ms up to 200 ms, keep the reconnect after the relay
		// restart well inside next()'s 10 s limit.
		options.setReconnectionDelay(100);
		options.setReconnectionDelayMax(200);
		// An anonymous subclass records the connect and disconnect hooks. Because client() cannot
		// create it, it is added to clients by hand.
		DPClient client = new DPClient("demo-product", options) {
			@Override
			public void onConnected() {
				connected.call();
			}
			@Override
			public void onDisconnected() {
				disconnected.call();
			}
		};
		clients.add(client);
		connected.next();
		assertEquals(OK, result.next());
		assertTrue(client.isConnected());
		
		client.close();
		disconnected.next();
		assertFalse(client.isConnected());
		// The same client reconnects after close(), and a new handshake reports a fresh result.
		client.connect();
		connected.next();
		assertEquals(OK, result.next());
		
		// No connect() call follows. The client has to notice the lost relay and reconnect by
		// itself once the relay is back.
		stopRelay();
		disconnected.next();
		startRelay();
		connected.next();
		assertEquals(OK, result.next());
		assertTrue(client.isConnected());
	}
	
	@Test
	public void unknownProductKeyReportsError() throws Exception {
		Calls result = new Calls();
		client("no-such-product", options(result));
		assertEquals(UNKNOWN_ERROR, result.next());
	}
	
	// J2
	@Test
	public void connectsOverTls() throws Exception {
		Calls result = new Calls();
		DPOptions options = options(result);
		options.setSecurity(true);
		client("demo-product", options);
		assertEquals(OK, result.next());
	}
	
	// J3
	@Test
	public void groupOpenedBeforeHandshakeJoinsAfterItAndOneOpenedLaterJoinsAtOnce() throws Exception {
		Calls result = new Calls();
		Calls joined = new Calls();
		DPClient client = client("demo-product", options(result));
		// The group counts as opened at once, but its join callback comes only after the handshake
		// result.
		client.openGroup("j3-early", new GroupOptions(), joined);
		assertTrue(client.isOpened("j3-early"));
		assertEquals(OK, result.next());	// 3002
		assertEquals(Arrays.asList(), joined.next());
		assertEquals(OK, result.next());	// 3003
		
		// Once the handshake is done, the join is sent straight away. The joined and result queues
		// are separate, so this test does not check their relative order.
		GroupInfo late = client.openGroup("j3-late", new GroupOptions(), joined);
		assertEquals(Arrays.asList(), joined.next());
		assertEquals(OK, result.next());
		assertEquals(late, client.getOpenedGroup("j3-late"));
	}
	
	@Test
	public void joinWithAnotherCusteventIsRefusedAndDropsTheGroup() throws Exception {
		joined("j3-mixed", groupOptions(true, false), new Calls());
		Calls result = new Calls();
		Calls joined = new Calls();
		DPClient second = client("demo-product", options(result));
		// Same group, but with custevent off while the first member has it on.
		second.openGroup("j3-mixed", groupOptions(false, false), joined);
		assertEquals(OK, result.next());	// 3002
		assertEquals(UNKNOWN_ERROR, result.next());	// 3003 refused
		// A refused join removes the group, and its join callback never fires.
		assertFalse(second.isOpened("j3-mixed"));
		joined.none();
	}
	
	// J4
	@Test
	public void actionReachesTheOtherMemberAndEchoesToTheSender() throws Exception {
		GroupInfo sender = joined("j4-send", groupOptions(false, true), new Calls()).getOpenedGroup("j4-send");
		GroupInfo receiver = joined("j4-send", groupOptions(false, true), new Calls()).getOpenedGroup("j4-send");
		Calls atSender = new Calls();
		Calls atReceiver = new Calls();
		sender.onReceive("chat", atSender);
		receiver.onReceive("chat", atReceiver);
		
		sender.send("chat", "hello");
		assertEquals("hello", atReceiver.next().get(0));
		// The sender also receives its own action, as the first argument of its handler.
		assertEquals("hello", atSender.next().get(0));
	}
	
	@Test
	public void sendIsRefusedInAGroupWithoutSendevent() throws Exception {
		Calls result = new Calls();
		GroupInfo sender = joined("j4-nosend", groupOptions(false, false), result).getOpenedGroup("j4-nosend");
		GroupInfo receiver = joined("j4-nosend", groupOptions(false, false), new Calls()).getOpenedGroup("j4-nosend");
		Calls received = new Calls();
		sender.onReceive("chat", received);
		receiver.onReceive("chat", received);
		
		sender.send("chat", "hello");
		// The refusal arrives through the sender client's result callback, and no member receives
		// the action.
		assertEquals(UNKNOWN_ERROR, result.next());
		received.none();
	}
	
	// J5
	@Test
	public void followsWhoComesChangesAndGoes() throws Exception {
		GroupOptions options = groupOptions(true, false);
		options.setCustinfo(new JSONObject().put("name", "a"));
		GroupInfo group = joined("j5-users", options, new Calls()).getOpenedGroup("j5-users");
		Calls in = new Calls();
		Calls updated = new Calls();
		Calls out = new Calls();
		group.setOnUserIn(in);
		group.setOnUserUpdated(updated);
		group.setOnUserOut(out);
		
		// The same options object is reused with custinfo given as a JSON string, so the second
		// member joins as "b".
		options.setCustinfo("{\"name\":\"b\"}");
		DPClient other = joined("j5-users", options, new Calls());
		assertEquals(2, other.getOpenedGroup("j5-users").getUserList().length());
		List<Object> user = in.next();
		// On user-in, the first argument is the user's key in getUserList(), and the second is
		// that user's info as a JSON string.
		String si = (String) user.get(0);
		assertEquals("b", new JSONObject((String) user.get(1)).getString("name"));
		assertEquals("b", group.getUserList().getJSONObject(si).getString("name"));
		
		other.getOpenedGroup("j5-users").updateUser(new JSONObject().put("name", "c"));
		user = updated.next();
		assertEquals(si, user.get(0));
		assertEquals("c", group.getUserList().getJSONObject(si).getString("name"));
		
		other.close();
		user = out.next();
		assertEquals(si, user.get(0));
		// On user-out, the second argument is a JSONObject holding the user's last info, "c", and
		// the user is already gone from the list.
		assertEquals("c", ((JSONObject) user.get(1)).getString("name"));
		assertFalse(group.getUserList().has(si));
	}
	
	@Test
	public void groupWithoutCusteventGetsNoUserEvents() throws Exception {
		GroupInfo group = joined("j5-quiet", groupOptions(false, false), new Calls()).getOpenedGroup("j5-quiet");
		Calls events = new Calls();
		group.setOnUserIn(events);
		group.setOnUserUpdated(events);
		group.setOnUserOut(events);
		
		DPClient other = joined("j5-quiet", groupOptions(false, false), new Calls());
		other.getOpenedGroup("j5-quiet").updateUser(new JSONObject().put("name", "c"));
		other.close();
		// All three hooks share one recorder, so a single silent second covers every user event.
		events.none();
	}
	
	// J6
	private void joinThroughAuthPage(String groupid, String authparam, Calls auth, Calls joined, List<Object> handshake) throws InterruptedException {
		// Uses up only the handshake result. The auth and join callbacks are left for the caller
		// to check.
		Calls result = new Calls();
		DPOptions options = options(result);
		options.setAuthparam(authparam);
		GroupOptions groupOptions = new GroupOptions();
		groupOptions.setAuthcallback(auth);
		client("demo-auth-product", options).openGroup(groupid, groupOptions, joined);
		assertEquals(handshake, result.next());	// 3002
	}
	
	@Test
	public void joinsThroughTheAuthPage() throws Exception {
		Calls auth = new Calls();
		Calls joined = new Calls();
		joinThroughAuthPage("j6-auth", "password=demo-secret", auth, joined, OK);
		// The auth callback gets a code, a message and the group id.
		assertEquals(Arrays.asList(0, "", "j6-auth"), auth.next());
		assertEquals(Arrays.asList(), joined.next());
	}
	
	@Test
	public void authparamThatThePageRefusesGetsNoJoin() throws Exception {
		Calls auth = new Calls();
		Calls joined = new Calls();
		// The refused handshake result is compared as given, and neither the auth callback nor the
		// join callback fires.
		joinThroughAuthPage("j6-refused", "password=wrong", auth, joined, Arrays.<Object>asList(3003004, "인증되지 않은 유저"));
		auth.none();
		joined.none();
	}
	
	@Test
	public void groupOpenedWhileTheHandshakeAsksTheAuthPageStillJoins() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1);
		// Serves /auth on port 9997. The test expects this product's handshake to ask this page,
		// which counts down asked.
		HttpServer page = HttpServer.create(new InetSocketAddress(9997), 0);
		page.createContext("/auth", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				asked.countDown();
				try{
					// Holding the reply for 500 ms keeps the handshake pending while the second
					// group is opened. An interruption just cuts the wait short.
					Thread.sleep(500);
				}catch(InterruptedException err){
				}
				// Status 200 with length -1 sends no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		page.start();
		try{
			Calls joined = new Calls();
			// This client has no result callback, so the test follows only the join callback.
			DPClient client = client("demo-test-auth-product", options(null));
			client.openGroup("j6-first");
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// Opened while the handshake is still waiting on the page. It must still get its join
			// callback once the handshake finishes.
			client.openGroup("j6-second", new GroupOptions(), joined);
			assertEquals(Arrays.asList(), joined.next());
		}finally{
			// Stopping in finally frees port 9997 even when an assertion fails.
			page.stop(0);
		}
	}
}
