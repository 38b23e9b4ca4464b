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

	private final IProtocolCommandGuiServerEvents pse;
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
		return stringToActionTypeMap.get(cmdId);
	}
	
	private void initializeMapActionType() {
		for (IAction.EActionType actionType : IAction.EActionType.values()) {
			stringToActionTypeMap.put(actionType.GetCmdId(), actionType);
		}
	}
	
	@Override
	public void connexionClosedByClient() {
		disconnect();
		pse.connexionClosedByClient();
	}

	@Override
	public void processRequest(List<String> args, OutputStream os) {
		String cmdId = args.get(0);		
		StringBuilder answer = new StringBuilder();
	
		boolean closeConnectionAtEnd = false;
		
		// B: Begin
		String answerStr = null;
		ActionSendCommandGUI actionSendCommandGUI = null;
		ActionSetBoolean actionSetBoolean = null;
		ActionGetInt actionGetInt = null;
		ActionGetString actionGetString = null;		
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
				String cmd = args.get(1);
				actionSendCommandGUI = new ActionSendCommandGUI(cmd);
				answer.append(processCommand(actionSendCommandGUI));
				break;
			
			case SET_SIGNAL_FROZEN_MODE:
			case SET_AUTO_CLOSE_ON_ERROR:
				String bArg = args.get(1);
				actionSetBoolean = new ActionSetBoolean(actionType, bArg);
				answer.append(processCommand(actionSetBoolean));
				break;
	
			case GET_CAPTURE_PID:
				actionGetInt = new ActionGetInt(actionType);
				answer.append(processCommand(actionGetInt));
				break;
				
			case GET_CAPTURE_SOFTWARE_VERSION:
			case GET_CAPTURE_SOFTWARE_DATE:
			case GET_CAPTURE_PLATFORM_ID:
			case GET_CAPTURE_HOME:
			case GET_CAPTURE_RESULT_EXEC_FILE:
			case GET_CAPTURE_RESULT_ERROR_FILE:
				actionGetString = new ActionGetString(actionType);
				answer.append(processCommand(actionGetString));
				break;
				
			case DISCONNECT:
				ActionDisconnect disconnect = new ActionDisconnect();
				answer.append(processCommand(disconnect));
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
		answerStr = this.formatAnswerString(answer.toString());
		
		PrintWriter out = new PrintWriter(os);
		out.write(answerStr);
		out.flush();
		log(answerStr);
		if (closeConnectionAtEnd) {
			this.disconnect();
		}
	}
	
	private String processCommand(IAction<?, ?> sdtCommand) {
		EnumActionErrCode errCode = pse.processAction(sdtCommand);
		String answer = buildMessageContent(sdtCommand);
		
		final String answerStr = String.format("%s%s", buildMessageHeader(errCode), answer);
		return answerStr;
	}

	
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
		String answerStr;
		//B: Void
		if (sdtCommand instanceof ActionBaseVoid) {
			ActionBaseVoid action = (ActionBaseVoid) sdtCommand;
			
			if (action.getParameter() == null)
				return "";
			answerStr = String.format(" : %s", action.getParameter());
		}
		//B: Get
		else if (sdtCommand instanceof ActionBaseGet) {
			ActionBaseGet action = (ActionBaseGet) sdtCommand;
			
			//B: Array type
			if (action.getResult().getClass().isArray()) {
				Number[] arr = (Number[]) action.getResult();			
				answerStr = String.format(" : %s", resultArrayToString(arr));
			}
			//B: ELSE Int
			else if (action.getResult().getClass() == Integer.class) {
				int i = (Integer) action.getResult();
				answerStr = String.format(" : %d", i);
			}
			//B: ELSE Double
			else if (action.getResult().getClass() == Double.class) {
				double d = (Double) action.getResult();
				answerStr = String.format(" : %.3f", d);
			}
			//B: ELSE Boolean
			else if (action.getResult().getClass() == Boolean.class) {
				boolean b = (Boolean) action.getResult();
				answerStr = String.format(" : %s", b ? "OK" : "KO");
			}
			//B: ELSE String
			else if (action.getResult().getClass() == String.class) {
				String s = (String) action.getResult();
				answerStr = String.format(" : %s", s);
			}
			else {
				throw new UnsupportedOperationException();
			}
		}
		//B: Set
		else if (sdtCommand instanceof ActionBaseSet) {
			return "";
		}
		//B: Send
		else if (sdtCommand instanceof ActionBaseSend) {
			if (sdtCommand instanceof ActionSendCommandGUI) {
				ActionSendCommandGUI action = (ActionSendCommandGUI) sdtCommand;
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
				
		String separator = " {";
		for (Number val : arr) {
			sb.append(separator).append(String.format(format, val));
			separator = ";";
		}		
		sb.append("}");
		
		return sb.toString();		
	}

	private String formatAnswerString(String buf) {
		return String.format("%s%s\r\n", "ANS_", buf);
	}

}
