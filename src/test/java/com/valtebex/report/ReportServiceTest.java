/*
 * Drives the report service from outside and checks its helpers, with paths taken relative to the
 * project root. A Server thread is started once on a free port and receives length-prefixed
 * requests made of # pairs separated by |. It answers with the filled workbook bytes, or with
 * nothing when a file lies outside the report folder. Further tests cover the message parser, logs
 * under Log/Work and Log/Error (switches, concurrent writers, an error file that cannot be
 * opened), the fixed-width integer helpers and the connection pool.
 */
package com.valtebex.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.fd.frame.report.DBConnectionManager;

/**
 * Runs from the project root, the service's working folder: db.properties and report/.
 */
public class ReportServiceTest {

	/**
	 * Zero until the first request starts the server; every later request in the run reuses that
	 * port.
	 */
	private static int port;

	/** Starts one Server on a free port and sends it the message with its 4-digit length, in pieces. */
	private static byte[] request(String... pieces) throws Exception {
		// Locking on the class keeps two requests from both starting a server.
		synchronized (ReportServiceTest.class) {
			if (port == 0) {
				// Binding port 0 lets the system pick a free port, which is released and then
				// given to the Server.
				ServerSocket probe = new ServerSocket(0);
				port = probe.getLocalPort();
				probe.close();
				Server server = new Server();
				server.port = port;
				server.setDaemon(true);
				server.start();
			}
		}
		Socket socket = null;
		// The server thread may not be listening yet, so connecting is retried up to 51 times, 100
		// ms apart, and the last failure is rethrown.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		byte[] body = String.join("", pieces).getBytes("utf-8");
		// The header is the body length in UTF-8 bytes as four zero-padded digits; a 71-byte body
		// sends "0071".
		socket.getOutputStream().write(String.format("%04d", body.length).getBytes("utf-8"));
		for (int i = 0; i < pieces.length; i++) {
			// Pieces after the first go out 300 ms apart, so the server sees the request split
			// across reads.
			Thread.sleep(i == 0 ? 0 : 300);
			socket.getOutputStream().write(pieces[i].getBytes("utf-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		InputStream in = socket.getInputStream();
		byte[] buf = new byte[4096];
		// Reads until the server closes its side; an empty reply means nothing was sent back.
		for (int n; (n = in.read(buf)) != -1;) {
			reply.write(buf, 0, n);
		}
		socket.close();
		return reply.toByteArray();
	}

	private static void assertSampleRows(HSSFSheet s) {
		assertEquals("Ann", s.getRow(2).getCell((short) 1).getRichStringCellValue().getString());
		assertEquals("Cy", s.getRow(4).getCell((short) 1).getRichStringCellValue().getString());
		assertEquals(10200.0, s.getRow(5).getCell((short) 3).getNumericCellValue(), 0);
	}

	@Test
	public void serverAnswersWithTheFilledReport() throws Exception {
		byte[] reply = request("modelFile#testReport.xls|dsFile#testReport.ds|title#Staff");
		HSSFSheet s = new HSSFWorkbook(new ByteArrayInputStream(reply)).getSheetAt(0);
		assertEquals("Staff", s.getRow(0).getCell((short) 1).getRichStringCellValue().getString());
		assertSampleRows(s);
	}

	@Test
	public void requestArrivingInPiecesIsReadWhole() throws Exception {
		// The split falls inside the key dsFile, so the request only parses correctly if the
		// server reads the full declared length first.
		byte[] reply = request("modelFile#testReport.xls|dsF", "ile#testReport.ds|title#Staff");
		assertSampleRows(new HSSFWorkbook(new ByteArrayInputStream(reply)).getSheetAt(0));
	}

	@Test
	public void fileOutsideReportFolderGetsNothingAndLogsError() throws Exception {
		// A path climbing out of report/ gets an empty reply and an error-log entry naming that
		// path.
		assertEquals(0, request("modelFile#../db.properties|dsFile#testReport.ds").length);
		assertTrue(log("Error").contains("outside the report folder: ../db.properties"));
	}

	@Test
	public void testClassWritesResult() throws Exception {
		File result = new File("report/result.xls");
		// Deleted first, so the assertion reads the file written in this run.
		result.delete();
		TestClass.main(new String[0]);
		assertSampleRows(new HSSFWorkbook(new FileInputStream(result)).getSheetAt(0));
	}

	@Test
	public void parserSkipsFieldsThatAreNotPairs() {
		// bad has no # and x#y#z has two, so both are dropped and only the two well-formed pairs
		// remain.
		HashMap<String, String> map = MessageParser.parser("modelFile#a.xls|bad|x#y#z|dsFile#b.ds");
		assertEquals(2, map.size());
		assertEquals("a.xls", map.get("modelFile"));
		assertEquals("b.ds", map.get("dsFile"));
	}

	private static String log(String dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		// listFiles returns null for a missing folder, and the loop then yields an empty string.
		File[] files = new File("Log", dir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			sb.append(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
		}
		return sb.toString();
	}

	@Test
	public void logsFollowTheirSwitches() throws Exception {
		// The nanoTime mark tells this run's entries apart from older ones in the shared log
		// files.
		String mark = "mark" + System.nanoTime();
		try {
			// With both switches off, the writers still return true but add nothing; the finally
			// block turns them back on for later tests.
			LogManager.setIsSaveWorkLog(false);
			LogManager.setIsSaveErrorLog(false);
			assertTrue(LogManager.writeWorkLog("off " + mark));
			assertTrue(LogManager.writeErrLog(new Exception("off " + mark)));
			assertFalse(log("Work").contains(mark));
			assertFalse(log("Error").contains(mark));
		} finally {
			LogManager.setIsSaveWorkLog(true);
			LogManager.setIsSaveErrorLog(true);
		}
		assertTrue(LogManager.writeWorkLog("on " + mark));
		assertTrue(LogManager.writeErrLog(new Exception("on " + mark)));
		// Work entries are written as two spaces, the text and a newline, which this check matches
		// exactly.
		assertTrue(log("Work").contains("  on " + mark + "\n"));
		assertTrue(log("Error").contains("java.lang.Exception: on " + mark));
	}

	@Test
	public void concurrentEntriesAllLandInWellNamedFiles() throws Exception {
		final String mark = "par" + System.nanoTime();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 300; j++) {
						LogManager.writeWorkLog(mark);
						LogManager.writeErrLog(new Exception(mark));
					}
				}
			};
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++) {
			threads[i].join();
		}
		for (String dir : new String[] { "Work", "Error" }) {
			for (String name : new File("Log", dir).list()) {
				// Every log file name must be ten digits followed by .log.
				assertTrue(name, name.matches("\\d{10}\\.log"));
			}
		}
		// Four threads each write 300 work entries, so 4 × 300 = 1200 whole entries must be found.
		assertEquals(1200, log("Work").split("  " + mark + "\n", -1).length - 1);
	}

	@Test
	public void errorLogThatCannotBeOpenedIsNotThrown() throws Exception {
		Calendar cal = Calendar.getInstance();
		// Builds the current hour's error file name from the date string and a two-digit hour. The
		// existing file is moved aside and a directory put in its place, so opening it fails, yet
		// writeErrLog must still return true. The original file is then restored.
		File file = new File("Log/Error", commonMethod.getDateString(cal) + String.format("%02d.log", cal.get(Calendar.HOUR_OF_DAY)));
		File kept = new File(file.getPath() + ".kept");
		file.renameTo(kept);
		file.mkdirs();
		try {
			assertTrue(LogManager.writeErrLog(new Exception("blocked")));
		} finally {
			file.delete();
			kept.renameTo(file);
		}
	}

	@Test
	public void intFieldRoundTrips() throws Exception {
		// getIntBytes right-aligns 42 in six space-padded characters, and readInt parses it back
		// from exactly six bytes.
		byte[] field = commonMethod.getIntBytes(42, 6);
		assertEquals("    42", new String(field, "UTF-8"));
		assertEquals(42, commonMethod.readInt(new DataInputStream(new ByteArrayInputStream(field)), 6));
	}

	@Test
	public void poolHandsFreedConnectionOutAgainAndRefusesUnknownPool() throws Exception {
		// Reads db.properties from the working folder. The freed connection is the one handed out
		// next, and a pool with no url entry throws an SQLException naming the pool.
		DBConnectionManager manager = DBConnectionManager.getInstance("db.properties");
		Connection conn = manager.getConnection("report");
		manager.freeConnection("report", conn);
		assertSame(conn, manager.getConnection("report"));
		manager.freeConnection("report", conn);
		try {
			manager.getConnection("nopool");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("nopool"));
		}
	}
}
