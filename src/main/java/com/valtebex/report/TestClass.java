/*
 * Builds one report without the network, using the same factory call that ReqManager makes. It
 * uses fixed files under report/ and an empty parameter map, and it writes the output to
 * report/result.xls, with every path relative to the working directory.
 */
package com.valtebex.report;

import com.fd.frame.report.ExcelReportFactory;

import java.io.FileOutputStream;
import java.util.HashMap;

public class TestClass {
	public static void main(String[] args){
		String mfile = "report/testReport.xls";
		String dfile = "report/testReport.ds";
		HashMap<String,String> map = new HashMap<String,String>();
		try {
			FileOutputStream out = new FileOutputStream("report/result.xls");
			ExcelReportFactory.createReport("db.properties","report", mfile, dfile, map, out);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
