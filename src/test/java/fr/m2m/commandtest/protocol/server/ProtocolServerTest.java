/*
 * Tests ProtocolServer end to end over a real loopback socket. Each test picks a free port, runs
 * connect on another thread, and opens a client socket with retries. It then sends CRLF-terminated
 * requests and checks the one-line answers. The handler records every action in a queue and fills
 * fixed results: true only for "run", 42, and "/data". This lets tests check both the wire answer
 * and what reached the handler. A latch records the client-close callback, and the client socket
 * is closed after each test.
 */
package fr.m2m.commandtest.protocol.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.commandtest.actions.ActionGetInt;
import fr.m2m.commandtest.actions.ActionGetString;
import fr.m2m.commandtest.actions.ActionSendCommandGUI;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IProtocolCommandGuiServerEvents;
import fr.m2m.commandtest.interfaces.IProtocolServer.IConnectionFinalizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProtocolServerTest {

	/**
	 * A blocking queue lets a test wait in take() until the server thread has delivered the
	 * action.
	 */
	private final BlockingQueue<IAction<?, ?>> actions = new LinkedBlockingQueue<>();
	/**
	 * Starts at 1 and drops to 0 once connexionClosedByClient has been called.
	 */
	private final CountDownLatch closedByClient = new CountDownLatch(1);
	private final ProtocolServer server = new ProtocolServer(new IProtocolCommandGuiServerEvents() {
		@Override
		public void connexionClosedByClient() {
			closedByClient.countDown();
		}

		@Override
		public EnumActionErrCode processAction(IAction<?, ?> action) {
			actions.add(action);
			if (action instanceof ActionSendCommandGUI)
				((ActionSendCommandGUI) action).setResult("run".equals(action.getParameter()));
			else if (action instanceof ActionGetInt)
				((ActionGetInt) action).setResult(42);
			else if (action instanceof ActionGetString)
				((ActionGetString) action).setResult("/data");
			return EnumActionErrCode.SUCCESS;
		}
	});
	private int port;
	private Socket client;
	private BufferedReader in;
	private PrintWriter out;

	@AfterEach
	void closeClient() throws IOException {
		if (client != null)
			client.close();
	}

	private CompletableFuture<Boolean> start(int portMin, int portMax, IConnectionFinalizer finalizer) {
		// connect blocks until a client arrives, so it runs on the common pool while the test
		// thread opens the client.
		return CompletableFuture.supplyAsync(() -> server.connect(portMin, portMax, finalizer));
	}

	private void open(int port) throws Exception {
		// The server may not be listening yet, so the socket is tried up to 51 times, 100 ms
		// apart, about 5 s in all. The last failure is rethrown.
		for (int i = 0; client == null; i++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		// A 5 s read timeout makes a missing answer fail the test instead of hanging it.
		client.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		// Autoflush acts only on println, and ask uses print, so ask flushes by hand.
		out = new PrintWriter(client.getOutputStream(), true);
	}

	private void connect() throws Exception {
		CompletableFuture<Boolean> connected = start(port, port, () -> true);
		open(port);
		assertTrue(connected.get(5, TimeUnit.SECONDS));
	}

	private String ask(String request) throws IOException {
		// The line end is written as "\r\n" so it does not depend on the platform separator.
		out.print(request + "\r\n");
		out.flush();
		return in.readLine();
	}

	@BeforeEach
	void pickPort() throws IOException {
		// Port 0 makes the system choose a free port. The socket is closed again so the server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
	}

	@Test
	void answersProtocolAndSendCommandGui() throws Exception {
		connect();
		assertEquals("ANS_PROTOCOL[OK] : 0.1", ask("REQ_PROTOCOL()"));
		assertEquals("ANS_SEND_COMMAND_GUI[OK] : OK", ask("REQ_SEND_COMMAND_GUI(run)"));
		assertEquals("run", actions.take().getParameter());
		// "stop" is not "run", so the handler sets false. The answer is KO while the status part
		// stays OK.
		assertEquals("ANS_SEND_COMMAND_GUI[OK] : KO", ask("REQ_SEND_COMMAND_GUI(stop)"));
	}

	@Test
	void setAndGetRequestsReachTheHandler() throws Exception {
		connect();
		// Set answers carry no " : value" part, and the parameter reaches the handler as a
		// Boolean.
		assertEquals("ANS_SET_SIGNAL_FROZEN_MODE[OK]", ask("REQ_SET_SIGNAL_FROZEN_MODE(true)"));
		IAction<?, ?> set = actions.take();
		assertEquals(IAction.EActionType.SET_SIGNAL_FROZEN_MODE, set.getActionType());
		assertEquals(Boolean.TRUE, set.getParameter());
		assertEquals("ANS_GET_CAPTURE_PID[OK] : 42", ask("REQ_GET_CAPTURE_PID()"));
		assertEquals("ANS_GET_CAPTURE_HOME[OK] : /data", ask("REQ_GET_CAPTURE_HOME()"));
	}

	@Test
	void answersKoToBadAndUnknownRequests() throws Exception {
		connect();
		// A line that does not parse is answered ANS_REQ_??? with code 1 and echoes the raw line.
		// The missing ")" case shows this.
		assertEquals("ANS_REQ_???[KO 1 Bad request] : hello", ask("hello"));
		assertEquals("ANS_REQ_???[KO 1 Bad request] : REQ_SEND_COMMAND_GUI(run", ask("REQ_SEND_COMMAND_GUI(run"));
		// An unknown command gets code 2 and never reaches the handler, which the empty queue
		// confirms.
		assertEquals("ANS_FOO[KO 2 Unsupported]", ask("REQ_FOO()"));
		assertTrue(actions.isEmpty());
	}

	@Test
	void disconnectsOnRequestAndReportsAClientThatCloses() throws Exception {
		connect();
		assertEquals("ANS_DISCONNECT[OK]", ask("REQ_DISCONNECT()"));
		// null means the server has closed its end of the socket.
		assertNull(in.readLine());
		// The client may see the close before the server has marked itself disconnected
		for (int i = 0; server.isConnected() && i < 50; i++)
			Thread.sleep(100);
		assertFalse(server.isConnected());
		// Still 1, so a DISCONNECT request does not fire the client-closed callback.
		assertEquals(1, closedByClient.getCount());

		client.close();
		// Reset so that open's loop, which runs while client is null, makes a new socket.
		client = null;
		connect();
		assertEquals("ANS_PROTOCOL[OK] : 0.1", ask("REQ_PROTOCOL()"));
		client.close();
		// Closing from the client side is what fires connexionClosedByClient.
		assertTrue(closedByClient.await(5, TimeUnit.SECONDS));
		assertFalse(server.isConnected());
	}

	@Test
	void refusesWhenTheFinalizerRefuses() throws Exception {
		CompletableFuture<Boolean> connected = start(port, port, () -> false);
		open(port);
		// The client did connect, but the refusing finalizer makes connect return false.
		assertFalse(connected.get(5, TimeUnit.SECONDS));
	}

	@Test
	void skipsUsedPortsOfTheRange() throws Exception {
		try (ServerSocket used = new ServerSocket(port)) {
			// With the only port of the range taken, connect returns false.
			assertFalse(start(port, port, () -> true).get(5, TimeUnit.SECONDS));
			// The range now includes port + 1, which the server binds instead.
			CompletableFuture<Boolean> connected = start(port, port + 1, () -> true);
			open(port + 1);
			assertTrue(connected.get(5, TimeUnit.SECONDS));
			assertEquals("ANS_PROTOCOL[OK] : 0.1", ask("REQ_PROTOCOL()"));
		}
	}
}
