/*
 * Handles a RIPM message from the server. The first activate reads a sized, decompressed buffer
 * into a ShortInfo and hands the job to MainSubscr.onRIPMRcvData. When answerImmediately is set,
 * it then confirms with a CIPM carrying the message type and the serial and number ids.
 */
package ru.talvovan.saharprom.network;

import java.io.IOException;

import ru.talvovan.saharprom.subscr.MainSubscr;
import ru.talvovan.saharprom.utils.RVSLog;

public class NRIPMJob extends NJob {
	private boolean answerImmediately = true;
	public NRIPMJob(boolean theAnswerImmediately){
		super();
		answerImmediately = theAnswerImmediately;
	}
	public RVS.ShortInfo getInfo(){ return info; }
	
	@Override
	public void activate(NClient aClient) throws IOException, NException {
		// jobCmd doubles as a state flag: once the message has been read, a further activate only
		// sends the confirmation.
		if (jobCmd==NConst.cmdRIPM) { sendAnswer(aClient); return; }
		jobCmd=NConst.cmdRIPM;
		aClient.getReader().readSizedBufAndDecompress(rcvBuf);
		rcvBuf.setPosition(0);
		info.read(rcvBuf);
		RVSLog.logInfo("<i=", RVSBuf.getLogData(rcvBuf, info.getReport()));
		MainSubscr.onRIPMRcvData(this);
		if (answerImmediately) sendAnswer(aClient);
	}
	
	private void sendAnswer(NClient aClient) throws IOException {
		// A non-zero errorCode suppresses the confirmation.
		if ( errorCode!=0 ) return;
		aClient.getWriter().writeCmd(NConst.cmdCIPM);
		aClient.getWriter().writeCIPM(info.msgType, 0, info.serID, info.numID);
		aClient.getWriter().flush();
	}
	public int getObjID() {return this.info.idOrSender;}
	public int getMsgType(){ return this.info.msgType; }
	public int getNumID() { return this.info.numID; }
	public int getSerID() { return this.info.serID; }
	private RVS.ShortInfo info = new RVS.ShortInfo();
}
