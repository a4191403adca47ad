/*
 * Opens connections to several servers at once and keeps the first one whose server greets with
 * cmdHello. connect creates one NConnectSocketThread per address, starts them all, and waits on
 * connectThreads until a thread becomes activeThread, every thread has left the list, or 180
 * seconds pass. Each thread connects, waits for the hello and claims activeThread only if it is
 * still empty. Threads that fail or lose close their own socket, reader and writer. connectThreads
 * is both the list of running attempts and the monitor for locking and for wait/notify between
 * connect and the threads.
 */
package ru.talvovan.saharprom.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import ru.talvovan.saharprom.utils.RVSLog;

public class NParallelConnect {
	public String TAG = "NSERVERPORT";

	/**
	 * A shared counter gives each instance its own numbered log tag; for example, the second
	 * instance logs as NSERVERPORT2.
	 */
	public static int instanceInc = 0;

	public NParallelConnect(){
		instanceInc++;
		TAG =  String.format("NSERVERPORT%d", instanceInc);
	}



	public class NConnectSocketThread extends Thread{

		/**
		 * run sets HELLO_WAITING once the socket connects and ends in HELLO_RCVED or FAILED.
		 * STATE_DROP is set from outside when connect abandons the thread.
		 */
		public static final int STATE_INIT = 0;
		public static final int STATE_CONNECTING = STATE_INIT + 1;
		public static final int STATE_HELLO_WAITING = STATE_CONNECTING + 1;
		public static final int STATE_FAILED = STATE_HELLO_WAITING + 1;
		public static final int STATE_HELLO_RCVED = STATE_FAILED + 1;
		public static final int STATE_DROP = -1;

		public Socket ownSocket;
		public RVSReader ownReader;
		public RVSWriter ownWriter;
		public Object notifyObject;

		public int state = STATE_INIT;

		public String serAddr;
		public int serPort;

		public NConnectSocketThread(String theServAddr,
									int theServPort,
									Object noNotifyObject) {
			serAddr = theServAddr;
			serPort = theServPort;
			notifyObject = noNotifyObject;
		}



		@Override
		public void run() {
			try{
				RVSLog.logWarning(TAG, String.format("NSocketInfoThread.run() start %s:%d",serAddr,serPort));

				InetAddress addr = InetAddress.getByName(serAddr);
				InetSocketAddress sockaddr = new InetSocketAddress(addr,serPort);
				ownSocket = new Socket();
				RVSLog.logWarning(TAG, String.format("NSocketInfoThread.run() before connect %s:%d",serAddr,serPort));


				// connect is called without a timeout argument. Once connect has given up on this
				// thread, closing the socket in doUnsafeClearConnectThreadsList is what ends this
				// wait.
				ownSocket.connect(sockaddr);

				if ( !ownSocket.isConnected() ) {
					RVSLog.logWarning(TAG, String.format("!NSocketInfoThread.run() not connected to %s:%d",serAddr,serPort));
					state = STATE_FAILED;
					return;
				}

				RVSLog.logWarning(TAG, String.format("NSocketInfoThread.run() connected to %s:%d",serAddr,serPort));
				state = STATE_HELLO_WAITING;

				InputStream sockIS = ownSocket.getInputStream();
				OutputStream sockOS = ownSocket.getOutputStream();
				ownReader = new RVSReader(sockIS);
				ownWriter = new RVSWriter(sockOS);



				//wait hello from server
				byte theCmd = ownReader.readCmd(300*1000);
				// The first command must be cmdHello, read with a limit of 300*1000 passed to
				// readCmd; anything else marks the thread failed.
				if ( theCmd==NConst.cmdHello ) {
					//support
					RVSLog.logWarning(TAG, String.format("NSocketInfoThread.run() received hello on %s:%d",serAddr,serPort));
					state = STATE_HELLO_RCVED;
					doOnSuccess();
				} else {
					RVSLog.logWarning(TAG, String.format("!NSocketInfoThread.run() received %d on %s:%d",theCmd,serAddr,serPort));
					state = STATE_FAILED;
					return;
				}
			} catch (Exception e){
				final String msgs = String.format("NSocketInfoThread.run() except %s:%d - %s",serAddr,serPort,e.getMessage());
				RVSLog.logError(TAG, msgs);
				state = STATE_FAILED;
			} finally {
				// Only the winning thread keeps its socket, reader and writer; every other outcome
				// closes them. Each thread removes itself from connectThreads, which lets connect
				// see when every attempt is gone.
				if ( state!=STATE_HELLO_RCVED ) clearResources();
				synchronized (connectThreads) {
					connectThreads.remove(this);
				}
			}
		}

		/**
		 * Under the list lock, the first thread to get here becomes activeThread and wakes
		 * connect. A later one is marked failed, so its finally block closes its resources, and a
		 * dropped one returns unclaimed. The winner leaves the list here, so clearing the list
		 * afterwards never closes its socket.
		 */
		private void doOnSuccess() {
			synchronized (connectThreads) {
				if ( state==STATE_DROP ) return;
				if ( activeThread==null) {
					RVSLog.logWarning(TAG, String.format("NSocketInfoThread.run() active > %s:%d",serAddr,serPort));
					activeThread = this;
					connectThreads.notify();
				} else {
					state=STATE_FAILED;
				}
				connectThreads.remove(this);
			}
		}

		private void clearResources() {
			RVSLog.logWarning(TAG, String.format("NSocketInfoThread.run() clear %s:%d",serAddr,serPort));
			if ( ownReader!=null ) try{ownReader.close();} catch(Exception e){}
			ownReader = null;
			if ( ownWriter!=null ) try{ownWriter.close();} catch(Exception e){}
			ownWriter = null;
			if ( ownSocket!=null ) try{ownSocket.close();} catch(Exception e){}
			ownSocket = null;
		}
	}

	/**
	 * Copies the server addresses in the key set's iteration order; on any exception the key set
	 * is added as a whole instead.
	 */
	public static ArrayList<String> getServersRandomList(Map<String, Integer> servers){
		ArrayList<String> result = new ArrayList<>();
		try{
			new Random();
			ArrayList<String> addrsList = new ArrayList<>(servers.keySet());
			int addrsCnt = addrsList.size();
			for (int i = 0; i < addrsCnt; i++){
				result.add(addrsList.get(i));
			}
		} catch (Exception e){
			result.addAll(servers.keySet());
		}
		return result;
	}

	/**
	 * Set by the first thread to receive the hello; connect returns true only when it is non-null.
	 */
	public NConnectSocketThread activeThread = null;
	public ArrayList<NConnectSocketThread> connectThreads = new ArrayList<NConnectSocketThread>();



	/**
	 * Returns false at once for a null or empty map, or when NClient.checkInnet reports false
	 * while the threads are being created. Entries with a null address or port are skipped.
	 */
	public boolean connect(Map<String, Integer> servers){
		if ( servers==null || servers.size()==0 ) return false;

		ArrayList<String> rndedArr = getServersRandomList(servers);
		Object notifyConnectCallback = new Object();

		for( String serAddr : rndedArr ) {
			if ( !NClient.checkInnet() ) return false;

			if ( serAddr==null ) continue;
			Integer serPort = servers.get(serAddr);
			if ( serPort==null ) continue;

			//STEP3 - establish thread
			try{
				NConnectSocketThread sockInfo = new NConnectSocketThread(serAddr,serPort,notifyConnectCallback);
				connectThreads.add(sockInfo);
			} catch (Exception e){
				RVSLog.logError(TAG, e.getMessage());
				continue;
			}
		}
		//STEP3 - start threads
		synchronized (connectThreads) {
			// All threads are created first and then started together under the lock.
			for (int i=0; i<connectThreads.size(); i++){
				NConnectSocketThread sockInfo = connectThreads.get(i);
				if ( sockInfo!=null ) sockInfo.start();
			}
		}

		//STEP4 wait activeThread != null
		//1. wait any success
		//2. wait all fails
		//3. timeout try many channels
		long nextSleepQuant = 10;
		long maxWaitSock = System.currentTimeMillis() + 180*1000;
		// Waits in 10 ms slices that a winner's notify cuts short. Returns true once activeThread
		// is set and false as soon as every thread has removed itself; otherwise it gives up after
		// 180 seconds.
		while( System.currentTimeMillis() < maxWaitSock ) {
			synchronized (connectThreads){
				try {connectThreads.wait(nextSleepQuant);} catch (Exception e){};
				if ( activeThread!=null ) {
					doUnsafeClearConnectThreadsList();
					return true;
				}
				if ( connectThreads.size()==0 ) return false;
			}
		}

		// On timeout the remaining threads are dropped. activeThread may still have been set in
		// the meantime, which is why it is checked once more.
		synchronized (connectThreads) {
			doUnsafeClearConnectThreadsList();
		}
		if ( activeThread!=null ) return true; else return false;
	}

	/**
	 * Must be called while holding the connectThreads lock. Marks each thread DROP, interrupts it
	 * and closes its socket so a blocked connect or read ends with an exception, then empties the
	 * list.
	 */
	public void doUnsafeClearConnectThreadsList(){
		for(int i = 0; i< this.connectThreads.size(); i++){
			NConnectSocketThread sockThread = connectThreads.get(i);
			if ( sockThread==null ) continue;
			sockThread.state = NConnectSocketThread.STATE_DROP;
			try{
				RVSLog.logWarning(TAG, String.format("doUnsafeClearConnectThreadsList() interrupt %s:%d",sockThread.serAddr,sockThread.serPort));
				sockThread.interrupt();
			} catch (Exception e){
			}
			try{
				if ( sockThread.ownSocket!=null ) sockThread.ownSocket.close();
			} catch (Exception e){
			}
		}
		this.connectThreads.clear();
	}
}
