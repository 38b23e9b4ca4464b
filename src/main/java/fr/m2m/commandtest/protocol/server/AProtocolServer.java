/*
 * Line-based TCP request server. connect binds a ServerSocket on the first free port of a range,
 * accepts one client and starts a reader thread. That thread parses each "REQ_" line and passes
 * the command id and arguments to the subclass's processRequest, together with the client output
 * stream. Answers are lines prefixed "ANS_" and ended by CRLF. The volatile bStop flag, set by
 * disconnect, tells the reader thread to end quietly when the socket it reads is closed under it.
 */
package fr.m2m.commandtest.protocol.server;

import fr.cea.impact.core.LogSettings;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IProtocolServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AProtocolServer implements IProtocolServer {
		
	// Static
	//---------------------------------------------------------------------------
	
	private static class ExecutionException extends RuntimeException {
		/**
		 * Marks failures thrown by processRequest, so the reader thread rethrows them instead of
		 * handling them as a lost connection.
		 */
		public ExecutionException(Throwable t) {
			super(t);
		}
	}
	
	// Nested Class
	//---------------------------------------------------------------------------
	//I: Runnable
	//---------------------------------
	private class ThreadRX extends Thread implements Runnable {
		/**
		 * Socket accepted by connect; only its input is read here, and answers go through the
		 * outer os and out fields.
		 */
		private final Socket socket;
		
		public ThreadRX(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Reads one request per line until bStop is set or the client closes; a line that fails
		 * parsing gets a bad-request answer and the loop goes on.
		 */
		@Override
		public void run() {
			BufferedReader reader = null;
			try {
			
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				while (!bStop) {
					String buf = null;

					//B: Try to read from buffer
					try {
						// readLine blocks until a line arrives; null means end of stream, that is,
						// the client closed its side.
						buf = reader.readLine();
						if (buf == null) {
							connexionClosedByClient();
							bStop = true;
							return;
						}
		
						log(buf);
						List<String> args = parseRequest(buf);
						
						StringBuilder answer = new StringBuilder();
						// For example "HELLO", "REQ_X" or "REQ_X(" give a null args list, answered
						// with "ANS_REQ_???[KO ...] : HELLO".
						if (args == null) {
							answer.append(String.format("REQ_???%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), buf));
							writeAnswer(formatAnswerString(answer.toString()));
							continue;
						}
						
						//B: Process SDT Request
						try {
							// The subclass writes its own answer to os; flushing here makes sure
							// the answer is sent even if the subclass did not flush.
							processRequest(args, os);
							os.flush();
						}
						catch(Throwable t) {
							// Wrapping keeps handler errors apart from I/O errors: the outer catch
							// rethrows them, which ends the thread without calling
							// connexionClosedByClient.
							throw new ExecutionException(t);
						}
						
					}
					//I: catch
					//---------------------
					catch (SocketException e) {
						//B: Socket closed by disconnect on the server side
						if (bStop)
							return;
						// A SocketException while bStop is set comes from disconnect closing the
						// socket, so the thread just exits; otherwise the wrapped error reaches
						// the catch-all below.
						throw new RuntimeException(e);
					}
					catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				//E: Loop on buffer.readLine
				//------------------------------------------------------------
				
			}
			//I: Catch All Exceptions
			//---------------------------------------
			catch(ExecutionException ee) {
				throw ee;	// reRaise
			}
			catch (Throwable t) {
				// Any other failure, including the wrapped I/O errors, is handled as the client
				// leaving.
				t.printStackTrace();
				connexionClosedByClient();
				bStop = true;
			}
			//I: finally
			//---------------------------------------
			finally { 
				// Runs on every exit path, including the rethrown ExecutionException.
				try {
					//B: close Reader
					if (reader != null)
						reader.close();
				} catch (IOException e) {
					e.printStackTrace();  // swallow
				} 
			}
			//E: finally
			//------------------------------------------------------------------------------	
			
			
		}
		
	}
	// End of Nested Class
	//--------------------------------------------------------------------------

	private ServerSocket serverSocket;
	/**
	 * Writer over os, used for parse-error answers and closed by disconnect.
	 */
	private PrintWriter out;
	/**
	 * Output stream of the current client, replaced on each accepted connection and passed to
	 * processRequest.
	 */
	private OutputStream os;
	
	/**
	 * Reader thread; a new one is started only when none is alive.
	 */
	private Thread thRx;
	
	abstract public void log(String buf);
	
	/**
	 * Called from the reader thread when the client closes its side or reading fails.
	 */
	abstract public void connexionClosedByClient();
	/**
	 * Must write the answer for args, where args.get(0) is the command id and the later entries
	 * are arguments; exceptions it throws escape the reader thread.
	 */
	abstract public void processRequest(List<String> args, OutputStream os);
	
	// Stop flag shared with the RX thread
	private volatile boolean bStop = false;
	
	
	/**
	 * True only after a connect that accepted a client the finalizer approved; cleared by
	 * disconnect.
	 */
	private boolean connected = false;
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	private final String protocolName;
	
	public AProtocolServer(String protocolName) {
		this.protocolName = protocolName;
	}

	/* (non-Javadoc)
	 * @see IProtocolServer#disconnect()
	 */
	@Override
	public void disconnect() {
		 // bStop is set before closing, so the reader thread treats the resulting SocketException
		 // as a normal shutdown; closing the writer also closes os, and closing a socket's output
		 // stream closes the socket.
		 bStop = true;
		 out.close();
		 
		 connected = false;
	}

	/* (non-Javadoc)
	 * @see IProtocolServer#connect(int, IConnectionFinalizer)
	 */
	@Override
	public boolean connect(final int port, final IConnectionFinalizer connectionFinalizer) {
		// A range of one port.
		return connect(port, port, connectionFinalizer);
	}
	
	/* (non-Javadoc)
	 * @see IProtocolServer#connect(int, int, IConnectionFinalizer)
	 */
	@Override
	public boolean connect(final int intPortMin, final int intPortMax, final IConnectionFinalizer connectionFinalizer) {		
		try {
			//B: server is not started
			if (serverSocket == null) {
				// Tries each port from intPortMin to intPortMax inclusive; for example, 5000..5002
				// with 5000 busy binds 5001. The ServerSocket is kept, so later calls reuse it and
				// skip this loop.
				for (int i = intPortMin; i <= intPortMax; i++) {
					try {
						LogSettings.printLn("Start SDT Server on port "+i);
						serverSocket = new ServerSocket(i);
						break;
					}
					//B: BindExceptions => Port already used
					catch (BindException e) {
						LogSettings.printLn("Port "+i+" already used !");
						// Only a failure on the last port propagates, and the catch below turns it
						// into a false return.
						if (i == intPortMax)
							throw e;
					}
				}
			}
			
			log("[INFO]: Waiting connection...");
			// Blocks until a client connects.
			Socket socket = serverSocket.accept();
			log("[INFO]: Client connected.");
			
			//B: Finalizer refused the connection
			if (!connectionFinalizer.run()) {
				// A refused client is closed, and connected keeps its previous value.
				socket.close();
				return false;
			}
			
			
			socket.setTcpNoDelay(true);
			os = socket.getOutputStream();
			out = new PrintWriter(os);
			// Reset so that a reader thread started after an earlier disconnect does not stop at
			// once.
			bStop = false;
			
			//B: Launch Rx Thread
			if (thRx == null || !thRx.isAlive()) {
				// Runs only when no earlier reader thread is still alive.
				thRx = new ThreadRX(socket);
				thRx.setName(protocolName + " protocol RX");
				thRx.start();
			}
			
		} 
		//I: Catch BindException
		//---------------------------------------
		catch(BindException e) {
			// Reached when every port in the range is in use.
			bStop = true;
			LogSettings.printLn(e.getMessage());
			return false;
		}
		//I: Catch IOException
		//---------------------------------------
		catch (IOException e) {
			bStop = true;
			throw new RuntimeException(e);
		}
		//E: Catch
		//------------------------------------------------------------------------------
		connected = true;
		return true;
	}
	
	/**
	 * Gives "[OK]" for success; any other code becomes "[KO <code> <description>]" from the error
	 * code's fields.
	 */
	private String buildMessageHeader(EnumActionErrCode errCode) {
		if (errCode == EnumActionErrCode.SUCCESS) {
			return "[OK]";
		}
		return String.format("[KO %d %s]", errCode.getErrCode(), errCode.getDescription());
	}
	
	/**
	 * Parses "REQ_<id>(<args>)" into [id, args]. For "REQ_FOO(a,b)", splitting on "REQ_" gives
	 * ["", "FOO(a,b)"], the id is the text before the first '(' ("FOO"), and the greedy regex
	 * takes everything between the first '(' and the last ')' as one argument ("a,b"). Returns
	 * null when the line lacks the prefix or '(', or has no ')' after it; text after a second
	 * "REQ_" is ignored.
	 */
	private List<String> parseRequest(final String buf) {
		List<String> parsedBuf = null;
		if (buf != null && buf.startsWith("REQ_") && buf.indexOf("(", 0) != -1) {
			parsedBuf = new ArrayList<>();
			String[] params = buf.split(String.format("(%s){1}", "REQ_"));
			
			// Get Command
			String cmdId = params[1].substring(0, params[1].indexOf('(')); 
			parsedBuf.add(cmdId);
			
			// Get Command Args
			Pattern pattern = Pattern.compile("\\(.*\\)");
			Matcher matcher = pattern.matcher(params[1]);
			while (matcher.find()) {
				 String arg = matcher.group().substring(1, matcher.group().length() -1);
				parsedBuf.add(arg);
			}
			//B: No closing parenthesis => no argument, bad request
			if (parsedBuf.size() < 2)
				return null;
		}
		return parsedBuf;
	}
	
	/**
	 * Wraps text as an answer line; for example "X" becomes "ANS_X\r\n".
	 */
	private String formatAnswerString(String buf) {
		return String.format("%s%s\r\n", "ANS_", buf);
	}

	/**
	 * Sends an answer through the shared writer, then logs it.
	 */
	private void writeAnswer(String buf) {
		out.write(buf);
		out.flush();
		log(buf);		
	}	
	
}
