/*
 * Sends one request to the server and then receives a series of reply buffers tagged with the
 * job's command, confirming each with cmdOK until a CIPM or an unexpected command ends the
 * exchange. The constructor puts the command byte into rcvBuf, and each nested subclass appends
 * its own request parameters. activate sends that buffer, then reuses rcvBuf for every incoming
 * reply and raises an RM_NJOB_BUFFER event per buffer. RIPM commands that arrive in between are
 * answered by an NRIPMJob and queued on the client. needProcessing is true only when no error was
 * recorded and at least one buffer arrived.
 */
package ru.talvovan.saharprom.network;

import java.io.IOException;

import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

//Принимаем короткие сообщения. Когда заканчиваем обработку - присылаем ответ.
//Это пачка сообщений, соответствующих одному масочному сообщению
//Обычно принимается одна мета информация + множество простых информаций
//по запросу самого простейшего
public class NJobShortMsgRcv extends NJob {
	public int msgType;
	public boolean jobErrorDropSubsriber;
	/**
	 * Incremented once per reply buffer tagged with jobCmd; needProcessing uses it to tell an
	 * empty answer from one that carried data.
	 */
	public int rcvedBuffersCount = 0;
	//Нужно для инициализации одним числом
	public NJobShortMsgRcv(byte theJobCmd, int theMsgType) {
		super();
		jobCmd = theJobCmd;
		msgType = theMsgType;
		// The command byte is the first thing in rcvBuf, so subclass constructors append their
		// parameters after it.
		rcvBuf.writeCmd(jobCmd);
		jobErrorDropSubsriber = false;
	}
	//Нужно для отладки
	@Override
	public void toStringBuilder(StringBuilder result) {
		if ( msgType!=0 ) result.append("mType=").append(msgType).append(',');
		super.toStringBuilder(result);
	}
	//Нужно для оптимизации использования одного NJobShortMsgRcv каждым подписчиком
	@Override
	public void setJobCmd(byte theJobCmd) {
		// Clearing rcvBuf discards any request parameters written for the previous command. Only
		// the new command byte remains, so the parameters must be written again before activate.
		super.setJobCmd(theJobCmd);
		rcvBuf.clear();
		rcvBuf.writeCmd(theJobCmd);
	}
	//main logic - Active and wait for CalcAnswer
	@Override
	public void activate(NClient nClient) throws IOException, NException, InterruptedException {
		// The base activation runs first, and any error it records stops the job before anything
		// is sent.
		super.activate(nClient);
		if (errorCode != 0) return;
		// The request is closed, rewound and sent in one go, then rcvBuf is cleared so it can hold
		// the replies.
		rcvBuf.endWriteSizedBuf();
		rcvBuf.setPosition(0);
		nClient.getWriter().writeBuf(rcvBuf,description);
		nClient.getWriter().flush();
		rcvBuf.clear();
		// Reads commands until CIPM or an unexpected command arrives; each reply buffer and each
		// RIPM keeps the loop running.
		for(;;){
			byte theCmd = nClient.getReader().readCmd(0);
			if ( theCmd==jobCmd ) {
				rcvedBuffersCount++;
				rcvBuf.clear();
				int sizeMark = nClient.getReader().readSize();
				// The raw size word, flag bit included, is stored ahead of the payload so later
				// readers of rcvBuf see it.
				rcvBuf.writeInt(sizeMark);
				//старший бит размера - признак сжатия
				if( ( sizeMark & 0x80000000 ) == 0x80000000 ){
					RVSLog.logVerbose(LOGTAG, "COMPRESSED MARK");
					sizeMark ^= 0x80000000;
				}
				nClient.getReader().readRVSBuf(rcvBuf, sizeMark);
				// A buffer is confirmed with cmdOK only while errorCode is still 0; otherwise no
				// confirmation is sent, but reading continues.
				if (errorCode==0){
					//подтверждаем приём буфера
					doEvent(RVSHandler.RM_NJOB_BUFFER, 0, 0, this);
					nClient.getWriter().writeCmd(NConst.cmdOK);
					nClient.getWriter().flush();
				}
				continue;
			} else if ( theCmd==NConst.cmdCIPM ) {
				NJob.CIPM cipm = new NJob.CIPM();
				readCIPM(nClient,cipm);
				return;
			} else if ( theCmd==NConst.cmdRIPM ) {
				// A RIPM arriving mid-stream is read and answered at once, queued on the client,
				// and the loop goes on waiting for more buffers.
				NRIPMJob cmdRIPM = new NRIPMJob(false);
				cmdRIPM.activate(nClient);
				nClient.insertJob(cmdRIPM);
			} else {
				// Any other command is checked against cmdOK and ends the loop.
				this.IsCorrectCmd(nClient,theCmd,NConst.cmdOK);
				return;
			}
		}
		
	}
	//Это что-то пришло, но результат есть?
	@Override
	public boolean needProcessing() { return errorCode==0 && rcvedBuffersCount>0; }
	
	public static class OneType extends NJobShortMsgRcv {
		/**
		 * Request layout after the command: a sized block starting 0, 0, msgType, followed by one
		 * pair per addRequest. isEmptyRequest stays true until a pair is added.
		 */
		public OneType(byte theJobCmd, int theMsgType) {
			super(theJobCmd,theMsgType);
			rcvBuf.beginWriteSizedBuf();
			rcvBuf.writeIntArr(0,0,theMsgType); //Выборка по msgType
		}
		private int countAdded = 0;
		public void addRequest(int a, int b) {
			rcvBuf.writeIntArr(a,b);
			countAdded++;
		}
		public boolean isEmptyRequest() { return countAdded<=0; }
	}

	public static class V4 extends NJobShortMsgRcv {
		public V4(byte theJobCmd, int theMsgType) {
			// theMsgType is not passed on, so msgType is 0 and toStringBuilder prints no mType.
			// Each addRequestObj adds a msgType, mainId, dopId triple.
			super(theJobCmd,0);
			rcvBuf.beginWriteSizedBuf();
			rcvBuf.writeIntArr(0,0); //Выборка по вложеным msgType
		}
		private int countAdded = 0;
		public void addRequestObj(int msgType, int mainId, int dopId) {
			rcvBuf.writeIntArr(msgType,mainId,dopId);
			countAdded++;
		}
		public void addRequestObj(int serID, int inSerID, int mainId, int dopId) {
			// Combines the two ids into one message type through NConst.getMsgType before writing
			// the triple.
			addRequestObj(NConst.getMsgType(serID,inSerID),mainId,dopId);
		}
		public boolean isEmptyRequest() { return countAdded<=0; }
	}
	
	public static class GetLastMessagesForAllUsers extends NJobShortMsgRcv {
		public GetLastMessagesForAllUsers(int msgTypeEvent, int seconds) {
			super(NConst.cmdGetHistoryLastMessages,msgTypeEvent);
			rcvBuf.writeIntArr(msgTypeEvent,seconds);
		}
	}
	
	//Часть истории сообщений участника
	public static class OneUserPartOfHistory extends NJobShortMsgRcv implements NJob.ICheck {
		public OneUserPartOfHistory(int userID, int dateTime, int countBefore) {
			// msgType is fixed at 4 and written as the second request value. This constructor asks
			// only for messages before dateTime and sends 0 as the count after.
			super(NConst.cmdGetHstrOneUser,4);
			rcvBuf.writeIntArr(userID, msgType, dateTime,0,countBefore);
			this.userId = userID; this.date = dateTime;
			this.countAfter = 0; this.countBefore = countBefore;
		}
		public OneUserPartOfHistory(int userID, int dateTime, int countBefore, int countAfter) {
			super(NConst.cmdGetHstrOneUser,4);
			rcvBuf.writeIntArr(userID, msgType, dateTime,countAfter,countBefore);
			this.userId = userID; this.date = dateTime;
			this.countAfter = countAfter; this.countBefore = countBefore;
		}
		
		@Override
	    public boolean getIsEqual(NJob other) {
			if ( other==null ) return false;
			if ( !(other instanceof OneUserPartOfHistory) ) return false;
			OneUserPartOfHistory info = (OneUserPartOfHistory) other;
			return this.userId==info.userId && this.date==info.date && this.countAfter==info.countAfter && this.countBefore==info.countBefore;
	    }
		
		public int userId;
		public int date;
		public int countAfter;
		public int countBefore;
	}
	
	public static class OneBoardLinePartOfHistory extends NJobShortMsgRcv implements NJob.ICheck {
		/**
		 * Request layout: chatMsgType, startTime, countAfter (0 here), countBefore, then the forum
		 * and category ids as an element guid.
		 */
		public OneBoardLinePartOfHistory(int chatMsgType, int forumID, int forumCatID, int startTime, int countBefore) {
			super((byte) 19,chatMsgType);
			rcvBuf.writeIntArr(chatMsgType,startTime,0,countBefore);
			rcvBuf.writeElementGuid(forumID,forumCatID);
			this.forumId = forumID; this.forumCatId = forumCatID; this.date = startTime;
			this.countAfter = 0; this.countBefore = countBefore;
		}
		public OneBoardLinePartOfHistory(int chatMsgType, int forumID, int forumCatID, int startTime, int countBefore, int countAfter) {
			super((byte) 19,chatMsgType);
			rcvBuf.writeIntArr(chatMsgType,startTime,countAfter,countBefore);
			rcvBuf.writeElementGuid(forumID,forumCatID);
			this.forumId = forumID; this.forumCatId = forumCatID; this.date = startTime;
			this.countAfter = countAfter; this.countBefore = countBefore;
		}
		@Override
	    public boolean getIsEqual(NJob other) {
			if ( other==null ) return false;
			if ( !(other instanceof OneBoardLinePartOfHistory) ) return false;
	    	OneBoardLinePartOfHistory info = (OneBoardLinePartOfHistory) other;
	    	return this.forumId==info.forumId && this.forumCatId==info.forumCatId && this.date==info.date &&
	    			this.countAfter==info.countAfter && this.countBefore==info.countBefore;
	    }
		public int forumId;
		public int forumCatId;
		public int date;
		public int countAfter;
		public int countBefore;	
	}

	public static class OneBoardLinePartOfHistory3 extends NJobShortMsgRcv {
		/**
		 * Sends only a count after firstDTime, followed by the forum and category guid. Unlike the
		 * other history requests it has no equality check.
		 */
		public OneBoardLinePartOfHistory3(int chatMsgType, int theForumID, int theFCatID, int firstDTime, int countAfter) {
			super((byte) 59,chatMsgType);
			rcvBuf.writeIntArr(chatMsgType, firstDTime, countAfter);
			rcvBuf.writeElementGuid(theForumID, theFCatID);
		}
	}
}
