/*
 * Keeps outgoing online-send jobs in the SEND_BUFF table so they survive until the server confirms
 * them. sendJob stores a job's bytes and extras under a fresh increment ID and session ID, then
 * tries to hand the job to NClient. A row stays until onJobDoneRunnable removes it by the job's
 * tag. Rows whose session ID is 0 are unclaimed: rollbackNotSent resets rows to that state, and
 * sendStored claims them under a new session, rebuilds the jobs and queues them again. The two
 * counters are seeded lazily from the table and increased under the class lock, so IDs handed out
 * in one process never repeat.
 */
package ru.talvovan.saharprom.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import java.util.HashMap;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class SendJobKeeper {
	public static final String DEF_INTTAG_NAME = "tag";
	public static final String DEF_OBJTAG_NAME = "tagObject";
	public static final String DEF_OBJTAG_WAITFORLOCALRIPM = "tagWLR";
	public static final String DEF_TAG_DESCRIPTION = "description";
	public final static String DEF_RESEND_DESCRIPTION = "resend_data";
	public static final String TAG = "SNDKEEP";
	private static volatile int incrementID = -1;
	private static volatile int lastSessionID = -1;
	
	public synchronized static int getIncrementID() {
		// The first call seeds the counter from the largest stored ID, or 0 for an empty table.
		// Each call then adds one, so an empty table yields 1, 2, 3 and so on.
		if(incrementID < 0){
			incrementID = DB.getOneInt(Tables.SEND_BUFF.getSelectMaxIncrID(), 0);
		}
		incrementID++;
		return incrementID;
	}
	
	public synchronized static int getSessionID() {
		// Seeded by the same query as incrementID, then increased separately.
		if(lastSessionID < 0){
			lastSessionID = DB.getOneInt(Tables.SEND_BUFF.getSelectMaxIncrID(), 0);
		}
		lastSessionID++;
		return lastSessionID;
	}



	public static void init(){
	    rollbackNotSent();
	}

	public static void  sendingFailed(){
	    rollbackNotSent();
	}

	/**
	 * Puts stored rows back to session 0, the state sendStored selects, so they are picked up on
	 * the next resend.
	 */
	public static void rollbackNotSent(){
        ContentValues cv = new ContentValues();
        cv.put("SB_SESSION_ID", 0);
        DB.makeUpdateToDB("SEND_BUFF", cv, "", null);
	}

	/**
	 * Returns 1 whenever NClient accepted the job. Otherwise it returns 0 if the row was stored,
	 * or -1 for a null job, a failed insert or an exception.
	 */
	public static int  sendJob(NJobOnlineSend job){
	    if(job == null){
            RVSLog.logError("SJK", "SJK: sendJob !!! no job !!!");
	        return -1;
	    }

	    job.getSendBuf().endWriteSizedBuf();

	    HashMap<String, String> extra = new HashMap<>();
		job.saveExtra(extra);
		// Job-specific extras are stored as XML beside the bytes; sendStored reads them back
		// through loadExtra.
		String extraXML = SimpleXML.getXMLContent(extra).toString();

	    int retCode = -1;
		try {
			int incrementID = getIncrementID();
			int sessionID = getSessionID();
	        // Rewound so the stored bytes start at offset 0; it is rewound again before the job is
	        // queued.
	        job.getSendBuf().setPosition(0);
			long res = Tables.SEND_BUFF.storeBuffer(incrementID, sessionID, 
					NClient.getCurrentTimeForServer(), 
					job.jobCmd, job.getMsgType(), 
					job.getObjID(), job.locSerID, job.locNumID, 
					job.getSendBuf().getBytes(), extraXML);
			if(res <= 0){
				retCode = -1;
	        } else {
				retCode = 0;
	        }
			// The tag links the running job to its row, and onJobDoneRunnable deletes that row by
			// the tag.
			job.tag = incrementID;
	        job.setOnJobDoneRunnable(onJobDoneRunnable);
			job.getSendBuf().setPosition(0);
			if(NClient.getIsOnline() && (NClient.getInstance().addJob(job))){
				retCode = 1;
			} else {
			    RVSLog.logError("SJK", "SJK: sendJob !!! session cancelled !!! job=" + job.toString());
				// A refused job's session is passed to sessionCanceled; the row itself stays
				// stored.
				Tables.SEND_BUFF.sessionCanceled(sessionID);
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
		} finally {
		    RVSLog.logInfo("SJK", String.format("SJK: sendJob job=%s result=%s", job.toString(), String.valueOf(retCode)));
		}
		return retCode;
	}
	    
	private static Runnable onJobDoneRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the static NJob.lastActiveJob rather than a parameter, so it acts only if that
			// is an online-send job.
			if (!(NJob.lastActiveJob instanceof NJobOnlineSend)) return;

			NJobOnlineSend job = (NJobOnlineSend) NJob.lastActiveJob;
			// The row is deleted only when the job finished with no error or with the same error
			// as its cipm.
			if(job.errorCode == 0 || job.errorCode == job.cipm.errorCode){
				Tables.SEND_BUFF.removeByIncrementalID(NJob.lastActiveJob.tag);
			}
		}
	};

	/**
	 * Deletes every matching row for this type and local IDs, whatever its session.
	 */
	public static void removeFromQueue(int msgType, int locSerID, int locNumID) {
	    SQLBuilder sql = new SQLBuilder("SEND_BUFF");
	    sql.where.put("SB_TYPE", msgType);
	    sql.where.put("SB_LOC_SERID", locSerID);
	    sql.where.put("SB_LOC_NUMID", locNumID);
	    DB.safeExec(sql.getDelete());
	}

    public static int sendStored(int msgType, Handler.Callback processMessage, String description){
        RVSLog.logInfo("SENDJOBKEEP", String.format("sendStored type=%d desc=%s", msgType, StringEx.strDef(description, "null")));
        int result = 0;
        Cursor c = null;
        try {
            // Claims all unclaimed rows (session 0), limited to one message type unless msgType is
            // 0, by stamping a new session ID, then selects exactly those rows.
            int newSessionID = SendJobKeeper.getSessionID();
            SQLBuilder sql = new SQLBuilder("SEND_BUFF");
            sql.values.put("SB_SESSION_ID", newSessionID);
            sql.where.put("SB_SESSION_ID", 0);
            if(msgType != 0) {
                sql.where.put("SB_TYPE", msgType);
            }
            DB.exec(sql.getUpdate());

            sql = new SQLBuilder("SEND_BUFF");
            sql.where.put("SB_SESSION_ID", newSessionID);
            c = DB.makeRawQuery(sql.getSelect("*"));
            if (c != null && c.moveToFirst()) {
                do {
                    // Column positions depend on the column order of SEND_BUFF returned by select
                    // *; column 11 holds the extras XML.
                    HashMap<String, String> extra = SimpleXML.getSkinValues(c.getString(11));
                    NJobOnlineSend sndJob;
                    // The stored job_mode decides whether the row is rebuilt as an attachment job
                    // or a plain online send.
                    if ("attachments".equals(extra.get("job_mode"))) {
                        sndJob = new NJobSendAttachments();
                    } else {
                        sndJob = new NJobOnlineSend();
                    }
                    sndJob.init(c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getBlob(10));
                    sndJob.trySendCount++;
                    sndJob.loadExtra(extra);
                    sndJob.tag = c.getInt(0);
                    sndJob.setOnJobDoneRunnable(SendJobKeeper.onJobDoneRunnable);
                    // Description fallback: the stored one, then the caller's, then
                    // DEF_RESEND_DESCRIPTION.
                    if(StringEx.strIsEmpty(sndJob.description)){
                        sndJob.description = description;
                    }
                    if(StringEx.strIsEmpty(sndJob.description)){
                        sndJob.description = DEF_RESEND_DESCRIPTION;
                    }
                    sndJob.setAsyncHandler(processMessage);
                    result++;
                    // At the first job that cannot be queued, the whole session is cancelled and 0
                    // is returned, even if earlier jobs in the loop were already queued.
                    if(!NClient.getIsOnline() || (!NClient.getInstance().addJob(sndJob))){
                        Tables.SEND_BUFF.sessionCanceled(newSessionID);
                        result = 0;
                        break;
                    }
                }while(c.moveToNext());
            }
        } finally {
            if(c!=null){
                c.close();
            }
        }
        return result;
    }
}
