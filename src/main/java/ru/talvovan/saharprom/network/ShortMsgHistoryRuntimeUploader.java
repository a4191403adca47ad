/*
 * Requests part of a short-message history from the server for one user or one board line, then
 * parses the records that arrive. A request method builds an NJobShortMsgRcv job, registers this
 * object for its events and queues it through NClient. handleMessage then reads each buffer the
 * job delivers and marks the object DONE when the job ends. The state field gates this: messages
 * are ignored once state is DONE or lower, which includes WAITING and STOPPED.
 */
package ru.talvovan.saharprom.network;

import java.io.IOException;

import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

public class ShortMsgHistoryRuntimeUploader implements NJob.IMessage {
	private static final String TAG = "ShMsgHRU";

	/**
	 * Equals -13; like every negative state it is at or below STATE_DONE, so later job messages
	 * are ignored.
	 */
	public static final int STATE_STOPPED = -10 - 3;
	public static final int STATE_WAITING = -2;

	public static final int STATE_DONE = 0;

	public static final int STATE_INIT_REQUEST = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_RECEIVING = 3;
	public static final int STATE_PROCESSING = 4;
	
	protected volatile int state = STATE_WAITING;
	
	private NJob requestJob = null;
	private int errorCode = 0;

	public int getErrorCode(){
		return errorCode;
	}
	
	public String getErrorText(){
		return NConst.getServerErrorText(errorCode);
	}

	protected void doStateChanged(){
		RVSLog.logVerbose(TAG, String.format("doStateChanged(%d))", state));
	}
	
	protected void setState(int newState){
		if(state == newState) return;
		state = newState;
		doStateChanged();
	}
	
	public void stop(){
		// A state of 0 or above means a request was started, so stopping it records error -4.
		if((state >= 0)){
			errorCode = -4;
		}
		requestJob = null;
		setState(STATE_STOPPED);
	}
	
	public boolean requestOneUserHistory(int locSerID, int locNumID, int remSerID, int remNumID){
		setState(STATE_INIT_REQUEST);
		errorCode = 0;
		// When offline, the method returns with error 43 and state left at STATE_INIT_REQUEST.
		if(!NClient.getIsOnline()){
			errorCode = 43;
			return false;
		}
		requestJob = new NJobShortMsgRcv.OneUserPartOfHistory(locSerID, locNumID, remSerID, remNumID);
		requestJob.setAllEventsProcedure(this);
		if (NClient.getInstance().addJob(requestJob)) {
			setState(STATE_STARTED);
			return true;
		}
		errorCode = -3;
		setState(STATE_STOPPED);
		return false;
	}

	public boolean requestOneForumHistory(int remSerID, int remNumID, int fid, int locDate, int remDate){
		setState(STATE_INIT_REQUEST);
		errorCode = 0;
		if(!NClient.getIsOnline()){
			errorCode = 43;
			return false;
		}
		requestJob = new NJobShortMsgRcv.OneBoardLinePartOfHistory(104, remSerID, remNumID, fid, locDate, remDate);
		requestJob.setAllEventsProcedure(this);
		if (NClient.getInstance().addJob(requestJob)) {
			setState(STATE_STARTED);
			return true;
		}
		errorCode = -3;
		setState(STATE_STOPPED);
		return false;
	}
	
	@Override
	public boolean handleMessage(int msgType, int param1, int param2, Object param3) {
		// Skips messages about any job but the current one, including all messages after stop()
		// cleared requestJob.
		if ((requestJob != param3) || !(requestJob instanceof NJobShortMsgRcv) || (state <= STATE_DONE))return true;
		NJobShortMsgRcv msgRcvJob = (NJobShortMsgRcv)requestJob;
		switch (msgType) {
		case RVSHandler.RM_NJOB_BUFFER: // job buffer received
			RVSReader inputStream;
			try{
				inputStream = new RVSReader(msgRcvJob.rcvBuf.createOutput());
			}catch(Exception e){
				RVSLog.logWarning(TAG, "handleMessage.RM_NJOB_BUFFER: ", e);
				return true;
			}
			try {
				setState(STATE_PROCESSING);

				RVSBuf tmpBuf = new RVSBuf();
				RVS.ShortInfo shi = new RVS.ShortInfo();

				// The lock silences per-record reader logging; it is never lowered, because the
				// reader is discarded afterwards.
				inputStream.logLock++;
				// The buffer holds back-to-back sized records; each is read into tmpBuf, its
				// ShortInfo header parsed from position 0, then the rest handled.
				while (inputStream.available() > 0) {
					inputStream.readSizedBuf(tmpBuf);
					tmpBuf.setPosition(0);
					shi.read(tmpBuf);
					processShortBuf(shi, tmpBuf);
					// readRVSBuf appends at the current position, so tmpBuf is cleared before the
					// next record.
					tmpBuf.clear();
				}
				
				RVSLog.logVerbose(TAG, "CMD_BUFFER:done");
			}catch(Exception e){
				try{
					inputStream.close();
				}catch(Throwable t2){
				}
				RVSLog.logWarning(TAG, "handleMessage.RM_NJOB_BUFFER: ", e);
				return true;
			}catch(Error err){
				try{
					inputStream.close();
				}catch(Throwable t2){
				}
				throw err;
			}
			try{
				inputStream.close();
			}catch(Exception e){
				RVSLog.logWarning(TAG, "handleMessage.RM_NJOB_BUFFER: ", e);
			}
			break;
		case RVSHandler.RM_NJOB_DONE: // job done
			// An error recorded earlier by this object wins over the job's own code.
			if(errorCode == 0){
				errorCode = msgRcvJob.errorCode;
			}
			setState(STATE_DONE);
		}
		return true;
	}
	
	private void processShortBuf(RVS.ShortInfo shi, RVSBuf tmpBuf) throws IOException {
		// Each record's failure is caught here, so one bad record does not stop the rest of the
		// buffer.
		try{
			processShortMsg(shi, tmpBuf);
		}catch(Exception e){
			RVSLog.logError(TAG, "processShortBuf():" + shi.getReport());
		}
	}

	protected void processShortMsg(RVS.ShortInfo shi, RVSBuf tmpBuf) throws IOException {
		String txt;			
		// For type 12 the text is everything but the last three 4-byte ints, which are read and
		// discarded. With 40 bytes left, the first 28 are text.
		if (shi.msgType == 12) {
			txt = tmpBuf.readText(tmpBuf.available() - 3 * 4);
			tmpBuf.readInt();
			tmpBuf.readInt();
			tmpBuf.readInt();
		}else{				
			txt = tmpBuf.getAsString(true);				
		}
		RVSLog.logVerbose(TAG, String.format("serID=%d numID=%d type=%d dateRcv=%d text=%s", shi.serID, shi.numID, shi.msgType, shi.timeRcv, txt));
	}   
}
