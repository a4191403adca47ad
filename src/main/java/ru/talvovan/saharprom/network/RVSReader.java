/*
 * Reads a framed binary protocol from a wrapped stream, optionally deciphering each byte with an
 * RC4 keystream as it arrives. The higher-level readers (command byte, little-endian 32-bit sizes
 * and integers, length-prefixed text, raw or deflate-compressed buffers) all pull bytes through
 * the two read overrides. Because of that, deciphering happens exactly once per byte and in stream
 * order. Each decoded value is logged unless logLock is positive. The tmp8 scratch array is shared
 * by single-byte reads and size decoding, so calls on one instance must not overlap.
 */
package ru.talvovan.saharprom.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RC4;
import ru.talvovan.saharprom.utils.RVSLog;

public class RVSReader extends FilterInputStream{
	public final String LOGTAG = "<i=";
	public int logLock = 0; //if > 0 - no ANY loging performed 

	/**
	 * When set, every byte passing through either read override is run through the RC4 keystream;
	 * because the keystream advances per byte, bytes must not be read from the underlying stream
	 * around this class.
	 */
	public RC4 cryptObj = null;

	public RVSReader(InputStream in) {
		super(in);
	}
	
	/**
	 * Scratch space reused by read() and readSize(); only the first four bytes are ever used.
	 */
	public byte[] tmp8 = new byte[8];
	
	@Override
	public int read() throws IOException {
		if(cryptObj != null){
			int val = super.read();
			if(val < 0) return val; // the end of the stream is not decrypted into a byte
			tmp8[0] = (byte) val;
			cryptObj.encrypt(tmp8, 0, 1);
			return tmp8[0];
		} else {
			return super.read();
		}
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
        int val = super.read(buffer, offset, length);
        // only the bytes actually read are decrypted, so the cipher stream stays in sync
        if(cryptObj != null && val > 0){
			cryptObj.encrypt(buffer, offset, val);
		}
        return val;
	}

	public void logData(byte cmd){
		logData(cmd, 0, 0, null);
	}
			
	/**
	 * A positive cmd adds the command's name, and a positive length adds a hex dump of buf from
	 * offset.
	 */
	public void logData(byte cmd, int offset, int length, byte[] buf){
		if(logLock > 0) return;
		StringBuilder sb = new StringBuilder();
		if(cmd > 0){
			sb.append(NConst.cmdToStr(cmd));
		}
		if(length > 0){
			StringEx.HEX.appendToLog(sb, buf, offset, length, 40);
		}
		RVSLog.logInfo(LOGTAG, sb.toString());
	}
	
	public byte readCmd(int def) throws IOException, NException, InterruptedException {
			byte cmd = (byte)read();
			logData(cmd);
			return cmd;
	}
	
	/**
	 * Decodes four bytes as a little-endian int, so bytes 10 00 00 00 in hex give 16; the top byte
	 * is left unmasked, so its sign carries into the result.
	 */
	public int readSize() throws IOException{
		readFully(tmp8, 0, 4);
		return ((tmp8[3])<<24) | ((tmp8[2] & 0xff)<<16) | ((tmp8[1] & 0xff)<<8) | (tmp8[0] & 0xff);
	}
	
	public int readInteger() throws IOException{
		int val = readSize();
		if(logLock <= 0){
			RVSLog.logInfo(LOGTAG, "d" + String.valueOf(val));
		}
		return val;
	}
	
	/**
	 * A zero or negative length yields an empty string without consuming any further bytes.
	 */
	public String readSizedText() throws IOException{
		int len = readSize();
		if (len <= 0) return "";
		byte[] buf = new byte[len];
		readFully(buf);
		String txt = new String(buf);
		logData((byte)0, 0, len, buf);
		return txt;
	}
	
	public void readSizedBuf(RVSBuf rvsBuf) throws IOException{
		int sz = readSize();
		if (sz <= 0) return;
		readRVSBuf(rvsBuf, sz);
	}
	
	public void readSizedBufAndDecompress(RVSBuf rvsBuf) throws IOException {
		readBufAndDecompress(rvsBuf, -1);
	}
	
	/**
	 * A negative sz means the size prefix is read from the stream first; a size that NConst
	 * reports as uncompressed is copied as-is.
	 */
	public void readBufAndDecompress(RVSBuf rvsBuf, int sz) throws IOException{
		if(sz < 0){
			sz = readSize();
		}
		if (sz == 0){
			return;
		} else if(!NConst.isCompressed(sz)){
			readRVSBuf(rvsBuf, sz);
			return;
		}
		int srcSize = NConst.getCompressedSize(sz);
		Log.d(LOGTAG, "START Decompress: " + srcSize + "b");
		// The whole compressed block is read before inflating, so the stream position ends right
		// after the payload whatever the inflater consumes.
		byte[] compressed = new byte[srcSize];
		readFully(compressed);
		ByteArrayInputStream  bais = null;
		try{
			bais = new ByteArrayInputStream(compressed);
			InflaterInputStream infStr = new InflaterInputStream(bais);
			try{
				rvsBuf.writeFullFrom(infStr);
			} finally {
				infStr.close();
			}
		} catch(Exception e) {
			RVSLog.logError(LOGTAG, "readDecompressedBuf:", e);
			throw new IOException("readDecompressedBuf", e);
		} finally{
			try{
				bais.close();
			} catch(Exception e) {
				RVSLog.logError(LOGTAG, "readDecompressedBuf:", e);
			}
		}		
	}
	
	public void readFully(byte[] buffer) throws IOException{
		readFully(buffer, 0, buffer.length);
	}
	
	/**
	 * A single read call may return fewer bytes than requested, so this loops until length bytes
	 * have arrived, throwing EOFException if the stream ends first.
	 */
	public void readFully(byte[] buffer, int offset, int length) throws IOException{
		int readed = 0;
		while(readed < length){
			int rdRes = read(buffer, offset + readed, length - readed);
			if(rdRes < 0) throw new EOFException();
			readed += rdRes;
		}
	}
	
	/**
	 * Reads straight into rvsBuf's backing array at its current position, advancing with skip
	 * after each chunk. startPos lets the log show exactly the appended bytes.
	 */
	public void readRVSBuf(RVSBuf rvsBuf, int size) throws IOException{
		if(size <= 0) return;
		int startPos = rvsBuf.getPosition();
		rvsBuf.neededSize(size);
		int readed = 0;
		while(readed < size){
			int rdRes = read(rvsBuf.getBuf(), rvsBuf.getPosition(), size - readed);
			if(rdRes < 0) throw new EOFException();
			rvsBuf.skip(rdRes);
			readed += rdRes;
		}
		logData((byte)0, startPos, size, rvsBuf.getBuf());
	}

	/**
	 * Reverses byte order, e.g. 0x11223344 becomes 0x44332211.
	 */
	public static int swap(int value) {
	    int b1 = (value >> 0) & 0xff;
	    int b2 = (value >> 8) & 0xff;
	    int b3 = (value >> 16) & 0xff;
	    int b4 = (value >> 24) & 0xff;
	
	    return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
	}
}
