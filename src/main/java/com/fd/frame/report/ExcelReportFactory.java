/*
 * Builds a report workbook: a DataSourceList is loaded from the data source file and parameters,
 * the template workbook is read, and each sheet is filled in order by its own ExcelReport, all
 * sharing that list, the connection and the parameters. Exceptions reach the caller unchanged.
 */
package com.fd.frame.report;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelReportFactory {
	/**
	 * Reads the template and closes its file, also when it can't be read.
	 */
	private static HSSFWorkbook readTemplate(String templateFile) throws IOException {
		InputStream in = new FileInputStream(templateFile);
		try {
			return new HSSFWorkbook(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Excel生成外部调用方法
	 * 
	 * @param conn
	 * @param templateFile
	 * @param dsFile
	 * @param params
	 * @return
	 */
	public static HSSFWorkbook createReport(Connection conn,
			String templateFile, String dsFile, HashMap<String, String> params)
			throws Exception {
		// Returns the filled workbook without writing it; the connection is neither closed nor
		// freed here.
		try {
			DataSourceList dsl = new DataSourceList(conn, dsFile, params);
			HSSFWorkbook wb = readTemplate(templateFile);
			int sheets = wb.getNumberOfSheets();
			for (int i = 0; i < sheets; i++) {
				HSSFSheet sheet = wb.getSheetAt(i);
				ExcelReport excelReport = new ExcelReport(params, conn, dsl,
						sheet);
				// A nonzero result from start stops the loop, leaving later sheets as read from
				// the template.
				if (excelReport.start() != 0) {
					return wb;
				}
			}
			return wb;
		} catch (Exception e) {
			throw e;
		} finally {
			System.gc();
		}
	}
	public static void createReport(String profile,String dbpool,String templateFile,
			String dsFile,HashMap<String, String> params,OutputStream out) throws Exception
	{
		// Takes a connection from the named pool and hands it back in finally, on success or
		// failure.
		DBConnectionManager manager = DBConnectionManager.getInstance(profile);
		Connection conn = manager.getConnection(dbpool);
		try {
			DataSourceList dsl = new DataSourceList(conn,dsFile,params);
			HSSFWorkbook wb = readTemplate(templateFile);
			int sheets = wb.getNumberOfSheets();
			for (int i = 0; i < sheets; i++) {
				HSSFSheet sheet = wb.getSheetAt(i);
				ExcelReport excelReport = new ExcelReport(params, conn, dsl,sheet);
				if (excelReport.start() != 0) {
					break;
				}
			}
			// out is written but not closed here.
			wb.write(out);		
		} catch (Exception e) {
			throw e;
		} finally {
			manager.freeConnection(dbpool,conn);
			System.gc();
		}
	}
	public static void createReport(Connection conn,
			String templateFile, String dsFile, HashMap<String, String> params,OutputStream out)
			throws Exception {
		// Same steps as the pooled version, but with the caller's connection, which is left open.
		try {
			DataSourceList dsl = new DataSourceList(conn,dsFile,params);
			HSSFWorkbook wb = readTemplate(templateFile);
			int sheets = wb.getNumberOfSheets();
			for (int i = 0; i < sheets; i++) {
				HSSFSheet sheet = wb.getSheetAt(i);
				ExcelReport excelReport = new ExcelReport(params, conn, dsl,sheet);
				if (excelReport.start() != 0) {
					break;
				}
			}
			wb.write(out);		
		} catch (Exception e) {
			throw e;
		} finally {
			System.gc();
		}
	}
}
