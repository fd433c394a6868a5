/*
 * Accepts connections on port in an endless loop and hands each socket to a new ReqManager thread.
 * An accept error is logged and the loop goes on, while a bind failure is logged and ends the
 * thread.
 */
package com.valtebex.report;

import java.net.ServerSocket;
import java.net.Socket;

public class Server extends Thread{
	public int port;
	
	@Override
	public void run(){
		try{
			ServerSocket ss = new ServerSocket(port);
			while(true){
				try{
					Socket socket = ss.accept();
					ReqManager manager = new ReqManager(socket);
					manager.start();
				}catch(Exception e){
					LogManager.writeErrLog(e);
				}
			}
		}catch(Exception e){
			LogManager.writeErrLog(e);
		}
	}
}
