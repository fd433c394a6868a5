/*
 * Starts the report service by reading key.properties from the working directory, applying the two
 * logging switches and starting the listening server thread on the configured port. A missing or
 * unreadable properties file goes to the error log, and no server starts.
 */
package com.valtebex.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class RepSVRApp {
	public static void main(String[] args){
		Properties props = new Properties();
		try{
			props.load(new FileInputStream(new File("").getAbsolutePath()+File.separator+"key.properties"));
			// Boolean.parseBoolean gives false for a missing key or for any value other than
			// "true", ignoring case.
			LogManager.setIsSaveWorkLog(Boolean.parseBoolean(props.getProperty("SaveWorkLog")));
			LogManager.setIsSaveErrorLog(Boolean.parseBoolean(props.getProperty("SaveErrorLog")));
			Server server = new Server();
			// The port must be set before start(), because run() reads it when it binds.
			server.port = Integer.parseInt(props.getProperty("ListenPort"));
			server.start();
			System.out.println("Anchor Report Service is running!!");
			System.out.println("ListenPort is "+server.port);
			System.out.println("Don't close this Service!!");
		}catch(FileNotFoundException e){
			LogManager.writeErrLog(e);
		}catch(IOException e){
			LogManager.writeErrLog(e);
		}
	}

}
