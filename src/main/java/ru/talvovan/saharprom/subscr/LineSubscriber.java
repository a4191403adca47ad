/*
 * Subscriber for forum messages with base type 9 and type 104. It starts receiving from the newest
 * stored message date; with an empty table it uses two days back, but never earlier than the
 * post-install minimum. Favorite updates are batched around DB processing, and short messages and
 * done notifications are forwarded to ForumSubscr.lastForums.
 */
package ru.talvovan.saharprom.subscr;

import java.io.IOException;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.network.SendJobKeeper;

public class LineSubscriber extends BaseSubscr{
	
	public LineSubscriber(){
		super();
		mainMsgBaseType = 9;
		mainMsgType = 104;
	}
	
	@Override
	protected int getMaxRcvTime(int msgTypeHistory){
			// The second argument to getMaxSelect is false only for history type 103.
			int maxRcvTimeFromDB = DB.getOneInt(Tables.FORUM_MESSAGES.getMaxSelect("MSG_DATE_BEG",!(msgTypeHistory==103)), 0);
			int maxRcvTime;
			if(maxRcvTimeFromDB>0){
				maxRcvTime = maxRcvTimeFromDB;
			}else{
				//нет сообщений в БД - берем последние двое суток, но не раньше даты после установки
				maxRcvTime = (int)(System.currentTimeMillis()/1000)- 60*60*24*2;
				// 60*60*24*2 is 172800 seconds. For example, a current time of 1000000 gives
				// 827200, which is raised to the install minimum if that is later.
				int dateOfReceivingAll = ForumReading.getDefMinActualDateAfterInstall(); 
				if(maxRcvTime < dateOfReceivingAll){
					maxRcvTime = dateOfReceivingAll;
				}
			}
		return maxRcvTime;
	}
	
	@Override
	protected void doStatusChanged(){
		super.doStatusChanged();
		// On status 4, messages stored for this type are resent through lastForums.
		if(this.getStatus()==4){
			SendJobKeeper.sendStored(mainMsgType, ForumSubscr.lastForums,"DESCRIPTION_SEND_NEW_FORUM_MESSAGE");
		}
	}
	
	@Override
	protected boolean dbProcessReceived(){
		// Every favorites change made during DB processing falls in one update, and the finally
		// block closes it even on failure.
		ForumSubscr.ooFavorites.beginUpdate();
		try{
			return super.dbProcessReceived();
		}finally{
			ForumSubscr.ooFavorites.endUpdate();
		}
	}
	
	private boolean hasMessagesInDB(){
		// The value is the newest MSG_DATE_BEG, and a positive maximum is taken to mean the table
		// has messages.
		int msgCount = DB.getOneInt(Tables.FORUM_MESSAGES.getMaxSelect("MSG_DATE_BEG",true),0);
		return msgCount>0;
	}
	
	@Override
	protected boolean subscribeMsgType(int msgBaseType, int msgType){
		// Chooses the presence handler's normal receive path or its first-launch setup before
		// subscribing.
		if(hasMessagesInDB()){
			ForumPresentityHandler.doReceive();
		} else {
			ForumPresentityHandler.firstLaunchInit();
		}
		return super.subscribeMsgType(msgBaseType,msgType);
	}
	
	@Override
	protected void processShortMsg(RVS.ShortInfo shortInfo,RVSBuf buf) throws IOException{
		super.processShortMsg(shortInfo,buf);
		// Short messages are also passed to lastForums when it exists.
		if(ForumSubscr.lastForums!=null){
			ForumSubscr.lastForums.processShortMsg(shortInfo, buf);
		}
	}
	
	@Override
	protected void doNotifyDone(){
		// lastForums is notified after this subscriber's own notification.
		super.doNotifyDone();
		if(ForumSubscr.lastForums!=null){
			ForumSubscr.lastForums.doNotifyDone();
		}
	}
	
	@Override
	public boolean init(){
		// The presence handler is initialised before the base initialisation.
		ForumPresentityHandler.init();
		return super.init();
	}
	
	@Override
	protected int fillShortMsgRcvJob(NJobShortMsgRcv mj){
		// Always returns 0.
		return 0;
	}
}
