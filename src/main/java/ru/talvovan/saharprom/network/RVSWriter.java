/*
 * Writes the same framed protocol that RVSReader reads, passing every outgoing byte through the
 * RC4 object when one is set. The array write encrypts from the caller's array into a fixed
 * scratch buffer in chunks, so writeStr, writeSizedText, writeBuf and writeSize all leave
 * encrypted bytes in stream order. Sizes and integers go out as 4-byte little-endian values, and
 * logLock suppresses every log call while it is above zero.
 */
package ru.talvovan.saharprom.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RC4;
import ru.talvovan.saharprom.utils.RVSLog;

public class RVSWriter extends DataOutputStream{
	public String LOGTAG = "=o>";
	public int logLock = 0; //if > 0 - no ANY loging performed 
	public RC4 cryptObj = null; 
	private final int TEMP_SIZE = 256;
	/**
	 * Scratch space shared by the chunked encrypted write, single-byte write and writeSize.
	 */
	private byte[]  tmp8 = new byte[TEMP_SIZE]; 

	public RVSWriter(OutputStream out) {
		super(out);
	}

	public void logData(byte cmd){
		logData(cmd, 0, 0, null);
	}

	public void logData(byte cmd, int offset, int len, byte[] buf){
		if(logLock > 0) return;
		StringBuilder sb = new StringBuilder();
		if(cmd > 0){
			sb.append(NConst.cmdToStr(cmd));
		}
		if(len > 0){
			StringEx.HEX.appendToLog(sb, buf, offset, len, 40);
		}
		RVSLog.logInfo(LOGTAG, sb.toString());
	}	
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if(cryptObj == null){
			super.write(b, off, len);
		} else {
			int written = 0;
			// A 600-byte write goes out as chunks of 256, 256 and 88, so the scratch buffer never
			// needs to grow.
			while(written < len){
				int toWrite = Math.min(TEMP_SIZE, len - written);
				cryptObj.encrypt(b, tmp8, off + written, toWrite);
				super.write(tmp8, 0, toWrite);
				written += toWrite; 
			}
		}
	}
	
	@Override
	public void write(int val) throws IOException {
		if(cryptObj == null){
			super.write(val);
		} else {
			tmp8[0] = (byte) val;
			cryptObj.encrypt(tmp8, 0, 1);
			super.write(tmp8[0]);
		}		
	}
	
	public void writeCmd(byte cmd) throws IOException {
		logData(cmd);
		write(cmd);
	}

	/**
	 * Resets the position to 0, but always writes from the start of the array through getSize(),
	 * whatever the position was.
	 */
	public void writeBuf(RVSBuf rvsBuf, String logPrefix) throws IOException {
		rvsBuf.setPosition(0);
		if(logLock <= 0){
			RVSLog.logInfo(LOGTAG, RVSBuf.getLogData(rvsBuf, logPrefix));
		}		
		write(rvsBuf.getBuf(), 0, rvsBuf.getSize());
	}
	
	public void writeInteger(int val) throws IOException {
		if(logLock <= 0){
			RVSLog.logInfo(LOGTAG, "d" + String.valueOf(val));
		}
		// Raising the lock keeps writeSize from adding a second "sz" entry after the "d" entry.
		logLock++;
		try{
			writeSize(val);
		} finally{
			logLock--;
		}
	}
	
	/**
	 * Little-endian, the inverse of RVSReader.readSize: 16 is written as 10 00 00 00.
	 */
	private void writeSize(int val) throws IOException {
		tmp8[0] = (byte) ((val >>> 0) & 0xFF);
		tmp8[1] = (byte) ((val >>> 8) & 0xFF);
		tmp8[2] = (byte) ((val >>> 16) & 0xFF);
		tmp8[3] = (byte) ((val >>> 24) & 0xFF);
		write(tmp8, 0, 4);
		if(logLock <= 0){
			RVSLog.logInfo(LOGTAG, "sz" + String.valueOf(val));
		}		
	}

	public void writeStr(String val) throws IOException {
		byte[] buf = val.getBytes();
		write(buf);
		logData((byte)0, 0, buf.length, buf);
	}
	
	public void writeSizedText(String val) throws IOException {
		byte[] buf = val.getBytes();
		// The prefix is the encoded byte count, which can differ from the string's char count.
		writeSize(buf.length);
		write(buf);
		logData((byte)0, 0, buf.length, buf);
	}

	/**
	 * Writes six integers in order: protocolVersion, jobMode, incrementID, sessionID, then
	 * protocolVersion and jobMode again. The lock is raised so only the combined CIPM line is
	 * logged.
	 */
	public void writeCIPM(int incrementID, int sessionID, int protocolVersion, int jobMode) throws IOException {
		if(logLock <= 0){
			RVSLog.logInfo(LOGTAG, String.format("CIPM(%d,%d,%d,%d,%d,%d)", protocolVersion, jobMode, 
					incrementID, sessionID, protocolVersion, jobMode));
		}
		logLock++;
		writeInteger(protocolVersion);
		writeInteger(jobMode);
		writeInteger(incrementID);
		writeInteger(sessionID);
		writeInteger(protocolVersion);
		writeInteger(jobMode);
		logLock--;
	}
	
	public static int swap(int value) {
	    int b1 = (value >> 0) & 0xff;
	    int b2 = (value >> 8) & 0xff;
	    int b3 = (value >> 16) & 0xff;
	    int b4 = (value >> 24) & 0xff;
	
	    return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
	}
}
