/*
 * Serves one client connection on its own thread. It reads a length-prefixed UTF-8 request and
 * turns it into a key/value map. It then passes the model and data-source file names, together
 * with the whole map, to ExcelReportFactory, which writes its result to the socket's output. Any
 * failure is written to the error log, and the socket is closed in every case.
 */
package com.valtebex.report;

import com.fd.frame.report.ExcelReportFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public class ReqManager extends Thread{
	private Socket socket;
	private String repPath;
	
	public ReqManager(Socket s){
		socket = s;
		repPath = new File("").getAbsolutePath()+File.separator;
	}
	
	@Override
	public void run(){
		try{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			/*read the len of message*/
			byte[] blen = new byte[4];
			new DataInputStream(in).readFully(blen, 0, 4);
			// The length is four decimal digits as text, e.g. "0042" means a 42-byte body.
			int len = Integer.parseInt(new String(blen,"utf-8"));
			/*read the message*/
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[len];
			int bytesRead;
			// The body may arrive in several pieces.
			while(bout.size() < len && (bytesRead = in.read(buf, 0, len - bout.size())) > 0){
				bout.write(buf, 0, bytesRead);				
			}
			byte[] binfo = bout.toByteArray();
			String info = new String(binfo,"utf-8");
			/*parse the message*/
			HashMap<String,String> map = MessageParser.parser(info);
			String model = map.get("modelFile");
			String ds = map.get("dsFile");
			/*create the report file*/
			String reportDir = repPath+"report"+File.separator;
			ExcelReportFactory.createReport(repPath+"db.properties", "report", resolveReportFile(reportDir, model), resolveReportFile(reportDir, ds), map, out);
			out.flush();
		}catch(Exception e){
			LogManager.writeErr(e);
		}
		finally{
			try {
				socket.close();
			} catch (IOException e) {
				LogManager.writeErr(e);
			}
		}
	}
	
	/**
	 * Both paths are canonicalized so that ".." and links are resolved, e.g. "../key.properties"
	 * lands outside report/ and throws, which run() logs before closing the socket.
	 */
	private static String resolveReportFile(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Report file is outside the report folder: " + name);
		}
		// Returns the joined name as given, not the canonical path.
		return baseDir + name;
	}
	
}
