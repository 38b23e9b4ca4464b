/*
 * Concrete "SDT" server. The command id of each parsed request is looked up in a map built from
 * the action-type enum and turned into an action object. That object goes to the event handler
 * pse, whose error code becomes the answer header. buildMessageContent then adds any result the
 * action holds, formatted by its kind, and the line "ANS_<id><header><content>" is written back. A
 * DISCONNECT request is answered before the connection is closed.
 */
package fr.m2m.commandtest.protocol.server;

import fr.m2m.commandtest.actions.ActionBaseGet;
import fr.m2m.commandtest.actions.ActionBaseSend;
import fr.m2m.commandtest.actions.ActionBaseSet;
import fr.m2m.commandtest.actions.ActionBaseVoid;
import fr.m2m.commandtest.actions.ActionDisconnect;
import fr.m2m.commandtest.actions.ActionGetInt;
import fr.m2m.commandtest.actions.ActionGetString;
import fr.m2m.commandtest.actions.ActionSendCommandGUI;
import fr.m2m.commandtest.actions.ActionSetBoolean;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IProtocolCommandGuiServerEvents;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtocolServer extends AProtocolServer {

	/**
	 * Handler that executes actions and is told when the client leaves.
	 */
	private final IProtocolCommandGuiServerEvents pse;
	/**
	 * Filled once in the constructor; if two enum constants shared a command id, the later one
	 * would win.
	 */
	private final Map<String, IAction.EActionType> stringToActionTypeMap = new HashMap<>();
	private final Logger logger;
	
	public ProtocolServer(final IProtocolCommandGuiServerEvents pse) {
		super("SDT");
		this.pse = pse;
		
		initializeMapActionType();
		logger = Logger.getLogger("SDT");
	}

	@Override
	public final void log(String buf) {
		logger.log(Level.INFO, buf);
	}

	/**
	 * Gets the action type.
	 *
	 * @param cmdId the cmd id
	 * @return the action type
	 */
	private IAction.EActionType getActionType(String cmdId) {
		// Returns null for unknown ids, which processRequest answers as unsupported.
		return stringToActionTypeMap.get(cmdId);
	}
	
	private void initializeMapActionType() {
		for (IAction.EActionType actionType : IAction.EActionType.values()) {
			stringToActionTypeMap.put(actionType.GetCmdId(), actionType);
		}
	}
	
	@Override
	public void connexionClosedByClient() {
		// Closes this side first, then notifies the handler.
		disconnect();
		pse.connexionClosedByClient();
	}

	@Override
	public void processRequest(List<String> args, OutputStream os) {
		String cmdId = args.get(0);		
		StringBuilder answer = new StringBuilder();
	
		boolean closeConnectionAtEnd = false;
		
		// B: Begin
		answer.append(cmdId);
		
		
		IAction.EActionType actionType = getActionType(cmdId);

		//B: if Supported
		//-----------------------------------
		if (actionType != null) {
			switch (actionType) {
				case PROTOCOL:
				answer.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.SUCCESS), "0.1"));
				break;
				
			case SEND_COMMAND_GUI:
				// args.get(1) exists because the parser passes on only lists with at least two
				// entries.
				String cmd = args.get(1);
				answer.append(processCommand(new ActionSendCommandGUI(cmd)));
				break;
			
			case SET_SIGNAL_FROZEN_MODE:
			case SET_AUTO_CLOSE_ON_ERROR:
				// ActionSetBoolean parses the text, so anything other than "true" in any letter
				// case sets false.
				String bArg = args.get(1);
				answer.append(processCommand(new ActionSetBoolean(actionType, bArg)));
				break;
	
			case GET_CAPTURE_PID:
				answer.append(processCommand(new ActionGetInt(actionType)));
				break;
				
			case GET_CAPTURE_SOFTWARE_VERSION:
			case GET_CAPTURE_SOFTWARE_DATE:
			case GET_CAPTURE_PLATFORM_ID:
			case GET_CAPTURE_HOME:
			case GET_CAPTURE_RESULT_EXEC_FILE:
			case GET_CAPTURE_RESULT_ERROR_FILE:
				answer.append(processCommand(new ActionGetString(actionType)));
				break;
				
			case DISCONNECT:
				answer.append(processCommand(new ActionDisconnect()));
				closeConnectionAtEnd = true;
				break;
				
			default:
				answer.append(this.buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
				
			}
		}
		//E: if cmdId Supported
		//------------------------------------------------------------------------------
		else {
			answer.append(this.buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
		}
		
		//B: End
		//-----------------------------------
		String answerStr = this.formatAnswerString(answer.toString());
		
		// Writes through a new PrintWriter over the shared stream; after this returns, the reader
		// thread flushes os again.
		PrintWriter out = new PrintWriter(os);
		out.write(answerStr);
		out.flush();
		log(answerStr);
		// Closing after the write lets the client receive the DISCONNECT answer; the reader thread
		// then sees bStop set and exits quietly.
		if (closeConnectionAtEnd) {
			this.disconnect();
		}
	}
	
	private String processCommand(IAction<?, ?> sdtCommand) {
		// The handler runs first, so buildMessageContent reads whatever result the handler left on
		// the action.
		EnumActionErrCode errCode = pse.processAction(sdtCommand);
		String answer = buildMessageContent(sdtCommand);
		
		// For example, success with an Integer result of 42 gives "[OK] : 42".
		return String.format("%s%s", buildMessageHeader(errCode), answer);
	}

	
	/**
	 * Same header rule as the base class, which keeps its own copy private.
	 */
	private String buildMessageHeader(EnumActionErrCode errCode) {
		if (errCode == EnumActionErrCode.SUCCESS) {
			return "[OK]";
		}
		return String.format("[KO %d %s]", errCode.getErrCode(), errCode.getDescription());
	}
	
	/**
	 * Builds the message answer.
	 *
	 * @param sdtCommand the sdt command
	 * @return the message content
	 */
	private String buildMessageContent(IAction<?, ?> sdtCommand) {
		// Content depends on the action's base class: void and set actions add nothing, get
		// actions add their result formatted by its runtime type, and send actions add OK or KO.
		String answerStr;
		//B: Void
		if (sdtCommand instanceof ActionBaseVoid) {
			// ActionBaseVoid always passes a null parameter, so this returns an empty string for
			// every void action.
			if (sdtCommand.getParameter() == null)
				return "";
			answerStr = String.format(" : %s", sdtCommand.getParameter());
		}
		//B: Get
		else if (sdtCommand instanceof ActionBaseGet) {
			//B: Array type
			if (sdtCommand.getResult().getClass().isArray()) {
				// Arrays are cast to Number[], and resultArrayToString accepts only Integer[] or
				// Double[].
				answerStr = String.format(" : %s", resultArrayToString((Number[]) sdtCommand.getResult()));
			}
			//B: ELSE Int
			else if (sdtCommand.getResult().getClass() == Integer.class) {
				answerStr = String.format(" : %d", sdtCommand.getResult());
			}
			//B: ELSE Double
			else if (sdtCommand.getResult().getClass() == Double.class) {
				// Doubles get three decimals; for example 3.14159 gives " : 3.142".
				answerStr = String.format(" : %.3f", sdtCommand.getResult());
			}
			//B: ELSE Boolean
			else if (sdtCommand.getResult().getClass() == Boolean.class) {
				// A Boolean result is shown as OK for true and KO for false.
				answerStr = String.format(" : %s", (Boolean) sdtCommand.getResult() ? "OK" : "KO");
			}
			//B: ELSE String
			else if (sdtCommand.getResult().getClass() == String.class) {
				answerStr = String.format(" : %s", sdtCommand.getResult());
			}
			else {
				// Any other result type is rejected.
				throw new UnsupportedOperationException();
			}
		}
		//B: Set
		else if (sdtCommand instanceof ActionBaseSet) {
			// Set actions answer with the header only, for example "ANS_<id>[OK]".
			return "";
		}
		//B: Send
		else if (sdtCommand instanceof ActionBaseSend) {
			if (sdtCommand instanceof ActionSendCommandGUI) {
				ActionSendCommandGUI action = (ActionSendCommandGUI) sdtCommand;
				// Only ActionSendCommandGUI reports its own result; other send actions always add
				// OK.
				answerStr = String.format(" : %s", action.getResult() ? "OK" : "KO");
			}
			else {
				answerStr = String.format(" : %s", "OK");
			}
		}
		//B: Else
		else {
			throw new UnsupportedOperationException();
		}
		return answerStr;
	}

	/**
	 * Formats as "<length> {v1;v2;...}"; for example Integer[]{1,2,3} gives "3 {1;2;3}", and
	 * Double[]{2.46} gives "1 {2.5}" with one decimal.
	 */
	private String resultArrayToString(Number[] arr) {
		StringBuilder sb = new StringBuilder(String.format("%d", arr.length));
		
		final String format;
		if (arr instanceof Integer[]) {
			format = "%d";
		}
		else if (arr instanceof Double[]) {
			format = "%.1f";
		}
		else {
			throw new UnsupportedOperationException();
		}
				
		// The first value is preceded by " {" and each later one by ";".
		String separator = " {";
		for (Number val : arr) {
			sb.append(separator).append(String.format(format, val));
			separator = ";";
		}		
		sb.append("}");
		
		return sb.toString();		
	}

	/**
	 * Same answer wrapping as in the base class.
	 */
	private String formatAnswerString(String buf) {
		return String.format("%s%s\r\n", "ANS_", buf);
	}

}
