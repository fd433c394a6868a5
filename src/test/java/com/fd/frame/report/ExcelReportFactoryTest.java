/*
 * Checks the report engine end to end against an H2 in-memory database that is seeded once for the
 * whole class. Most tests build a small template workbook with POI and write it, together with a
 * data-set description, to temporary files. They then fill the template and read the produced
 * workbook back, comparing rows as text and merged regions as sorted strings. The tests cover
 * template tags ($P, $SQL, $YDS, $XDS, $F) for parameters, row and column loops, nested loops,
 * formulas and relative records. The last two tests drive the column and row buffers directly.
 * JUnit makes a new instance per test, so each test gets its own params map and temporary folder,
 * while the connection and data are shared.
 */
package com.fd.frame.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fills templates built here with POI from an H2 in-memory database and reads the workbooks back.
 */
public class ExcelReportFactoryTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the pool
	 * test, which opens its own connection to this URL, sees the same tables.
	 */
	private static final String URL = "jdbc:h2:mem:engine;DB_CLOSE_DELAY=-1";
	/**
	 * Ordering by id makes every loop emit Ann, Bob, Cy in that order.
	 */
	private static final String EMP = "<ds id=\"emp\" sql=\"select id, name, dept_id, salary from emp order by id\"/>";
	/**
	 * The emp query runs again for each dept record, with ?D{dept.id} replaced by the current dept
	 * id, which puts Ann and Bob under Sales and Cy under IT.
	 */
	private static final String DEPT_EMP = "<ds id=\"dept\" sql=\"select id, name from dept order by id\"/>"
			+ "<ds id=\"emp\" sql=\"select name from emp where dept_id='?D{dept.id}' order by id\"/>";
	/**
	 * Opened in createData and used by every test that fills through a caller's connection.
	 */
	private static Connection conn;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Report parameters by name; tests fill only the entries they need.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	@BeforeClass
	public static void createData() throws Exception {
		// Runs once before all tests, so every test sees the same three employees and two
		// departments.
		conn = DriverManager.getConnection(URL, "sa", "");
		Statement st = conn.createStatement();
		st.execute("create table dept(id int primary key, name varchar(20))");
		st.execute("create table emp(id int primary key, name varchar(20), dept_id int, salary decimal(10,2))");
		// Ann and Bob belong to dept 1 and Cy to dept 2; the salaries 3200, 2900 and 4100 feed the
		// formula and relative-row tests.
		st.execute("insert into dept values (1, 'Sales'), (2, 'IT')");
		st.execute("insert into emp values (1, 'Ann', 1, 3200), (2, 'Bob', 1, 2900), (3, 'Cy', 2, 4100)");
		st.close();
	}

	/** Adds a sheet whose rows are given as "a|b|c"; an empty field leaves the cell out. */
	private static HSSFSheet sheet(HSSFWorkbook wb, String... rows) {
		// Names sheets s0, s1, and so on from the current count, so several sheets in one workbook
		// get distinct names.
		HSSFSheet s = wb.createSheet("s" + wb.getNumberOfSheets());
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = s.createRow(r);
			// The -1 limit keeps trailing empty fields; an empty field creates no cell, so
			// "|line2" leaves column 0 empty and puts line2 in column 1.
			String[] cells = rows[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++) {
				if (cells[c].length() > 0) {
					row.createCell((short) c).setCellValue(new HSSFRichTextString(cells[c]));
				}
			}
		}
		return s;
	}

	private static void merge(HSSFSheet s, int r1, int c1, int r2, int c2) {
		// Region takes first row, first column, last row and last column, all zero-based and
		// inclusive.
		s.addMergedRegion(new Region(r1, (short) c1, r2, (short) c2));
	}

	private String[] files(HSSFWorkbook template, String dsBody) throws Exception {
		File xls = tmp.newFile("t.xls");
		FileOutputStream out = new FileOutputStream(xls);
		template.write(out);
		out.close();
		File ds = tmp.newFile("t.ds");
		FileWriter w = new FileWriter(ds);
		// The data-set entries are wrapped in a single report root element.
		w.write("<report>" + dsBody + "</report>");
		w.close();
		return new String[] { xls.getPath(), ds.getPath() };
	}

	/** Fills through the caller's connection into a stream and reads the result back. */
	private HSSFWorkbook fill(HSSFWorkbook template, String dsBody) throws Exception {
		String[] f = files(template, dsBody);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Uses the overload that writes to a stream; the bytes are parsed again so assertions see
		// what a reader of the output would see.
		ExcelReportFactory.createReport(conn, f[0], f[1], params, out);
		return new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
	}

	/** The row's cells joined with "|": text, numbers, "=" and the formula, "" for none. */
	private static String row(HSSFSheet s, int r) {
		HSSFRow row = s.getRow(r);
		StringBuilder sb = new StringBuilder();
		// A missing row gives an empty string; a missing cell still adds its separator, so cells
		// at columns 0 and 2 print as "a||c".
		for (short c = 0; row != null && c <= row.getLastCellNum(); c++) {
			HSSFCell cell = row.getCell(c);
			sb.append(c == 0 ? "" : "|");
			if (cell == null) {
				continue;
			}
			// Blank cells and other types add nothing; numbers print as doubles, so 42 shows as
			// 42.0.
			switch (cell.getCellType()) {
			case HSSFCell.CELL_TYPE_NUMERIC:
				sb.append(cell.getNumericCellValue());
				break;
			case HSSFCell.CELL_TYPE_STRING:
				sb.append(cell.getRichStringCellValue().getString());
				break;
			case HSSFCell.CELL_TYPE_FORMULA:
				sb.append("=").append(cell.getCellFormula());
				break;
			}
		}
		return sb.toString();
	}

	/** The distinct merges as "rowFrom-rowTo:colFrom-colTo", sorted. */
	private static String merges(HSSFSheet s) {
		// TreeSet sorts the strings and drops duplicates, so a region recorded twice appears once.
		Set<String> list = new TreeSet<String>();
		for (int i = 0; i < s.getNumMergedRegions(); i++) {
			Region g = s.getMergedRegionAt(i);
			list.add(g.getRowFrom() + "-" + g.getRowTo() + ":" + g.getColumnFrom() + "-" + g.getColumnTo());
		}
		return list.toString();
	}

	@Test
	public void paramsFillAsTheirDeclaredType() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		sheet(wb, "$P=title|$P=num");
		String[] f = files(wb, "<param id=\"title\" type=\"String\"/><param id=\"num\" type=\"number\"/>");
		params.put("title", "Staff");
		params.put("num", "42");
		// Uses the overload that returns the workbook; num is declared as a number, so it lands as
		// a numeric cell (42.0), while title stays text.
		HSSFSheet s = ExcelReportFactory.createReport(conn, f[0], f[1], params).getSheetAt(0);
		assertEquals("Staff|42.0", row(s, 0));
	}

	@Test
	public void sqlBindsParamsAndDataValues() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// ?P{id} is replaced by the id parameter, 2, which finds Bob. In the loop row, the $SQL
		// cell runs once per dept record with ?D{dept.id} bound, counting 2 employees for Sales
		// and 1 for IT.
		sheet(wb, "$SQL=select name from emp where id=?P{id}",
				"$YDS=dept.name|$SQL=select count(*) from emp where dept_id='?D{dept.id}'");
		params.put("id", "2");
		HSSFSheet s = fill(wb, "<ds id=\"dept\" sql=\"select id, name from dept order by id\"/>").getSheetAt(0);
		assertEquals("Bob", row(s, 0));
		assertEquals("Sales|2.0", row(s, 1));
		assertEquals("IT|1.0", row(s, 2));
	}

	@Test
	public void rowLoopWritesRecordIndex() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// DS_RECORD_INDEX is the 1-based record number; the loop row repeats once per record and
		// pushes End from row 2 down to row 4.
		sheet(wb, "No|Name", "$YDS=emp.DS_RECORD_INDEX|$YDS=emp.name", "End");
		HSSFSheet s = fill(wb, EMP).getSheetAt(0);
		assertEquals("1.0|Ann", row(s, 1));
		assertEquals("2.0|Bob", row(s, 2));
		assertEquals("3.0|Cy", row(s, 3));
		assertEquals("End", row(s, 4));
	}

	@Test
	public void mergedAreaRepeatsWithItsMerge() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet t = sheet(wb, "Head", "$YDS=emp.name|$YDS=emp.salary", "|line2", "End");
		// The loop area is the vertical merge of rows 1-2, so both rows repeat per record. Three
		// records fill rows 1-6, End moves from row 3 to row 7, and each copy keeps its own merge.
		merge(t, 1, 0, 2, 0);
		HSSFSheet s = fill(wb, EMP).getSheetAt(0);
		assertEquals("Ann|3200.0", row(s, 1));
		assertEquals("|line2", row(s, 2));
		assertEquals("Cy|4100.0", row(s, 5));
		assertEquals("|line2", row(s, 6));
		assertEquals("End", row(s, 7));
		assertEquals("[1-2:0-0, 3-4:0-0, 5-6:0-0]", merges(s));
	}

	@Test
	public void nestedAreaQueriesPerParentRecord() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet t = sheet(wb, "Head", "$YDS=dept.name", "|$YDS=emp.name", "End");
		// The dept area spans merged rows 1-2, and the emp row inside it repeats per employee of
		// that dept. Sales takes rows 1-3 and IT takes rows 4-5, with each dept merge stretched
		// over its own rows.
		merge(t, 1, 0, 2, 0);
		HSSFSheet s = fill(wb, DEPT_EMP).getSheetAt(0);
		assertEquals("Sales", row(s, 1));
		assertEquals("|Ann", row(s, 2));
		assertEquals("|Bob", row(s, 3));
		assertEquals("IT", row(s, 4));
		assertEquals("|Cy", row(s, 5));
		assertEquals("End", row(s, 6));
		assertEquals("[1-3:0-0, 4-5:0-0]", merges(s));
	}

	@Test
	public void emptyDataSetBlanksItsArea() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		sheet(wb, "Head", "$YDS=none.name|x", "End");
		// With no records, the area keeps its place but every cell in it is blanked, plain x
		// included. On the first sheet End stays at row 2; on the second, the merged columns 1-2
		// turn empty and End stays at column 3.
		merge(sheet(wb, "Names|$XDS=none.name|x|End"), 0, 1, 0, 2);
		HSSFWorkbook res = fill(wb, "<ds id=\"none\" sql=\"select name from emp where id = -1\"/>");
		HSSFSheet s = res.getSheetAt(0);
		assertEquals("|", row(s, 1));
		assertEquals("End", row(s, 2));
		assertEquals("Names|||End", row(res.getSheetAt(1), 0));
	}

	@Test
	public void columnLoopPushesFollowingCellRight() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// One column per record: Ann, Bob and Cy fill columns 1-3 and End moves from column 2 to
		// column 4.
		sheet(wb, "Names|$XDS=emp.name|End");
		HSSFSheet s = fill(wb, EMP).getSheetAt(0);
		assertEquals("Names|Ann|Bob|Cy|End", row(s, 0));
	}

	@Test
	public void formulaTakesParamsAndDataValues() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// $F builds formula text: ?P{num} becomes 5 and ?D{emp.salary} becomes the current salary
		// printed as a double, giving 5+3200.0.
		sheet(wb, "$YDS=emp.name|$F=?P{num}+?D{emp.salary}");
		params.put("num", "5");
		HSSFSheet s = fill(wb, EMP).getSheetAt(0);
		assertEquals("Ann|=5+3200.0", row(s, 0));
		assertEquals("Cy|=5+4100.0", row(s, 2));
	}

	@Test
	public void relativeRowReadsThePreviousRecord() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// (-1) reads the record one before the current one and (-2) the one two before. Where that
		// record does not exist the cell stays empty, so only Cy's row gets the formula
		// 4100.0-3200.0.
		sheet(wb, "$YDS=emp.name|$YDS=emp.name(-1)|$F=?D{emp.salary}-?D{emp.salary(-2)}");
		HSSFSheet s = fill(wb, EMP).getSheetAt(0);
		assertEquals("Ann||", row(s, 0));
		assertEquals("Bob|Ann|", row(s, 1));
		assertEquals("Cy|Bob|=4100.0-3200.0", row(s, 2));
	}

	@Test
	public void eachSheetFillsFromItsOwnDataSetThroughThePool() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		sheet(wb, "$YDS=dept.name");
		sheet(wb, "$YDS=emp.name");
		// The sheets are filled through a properties file and pool name instead of a connection;
		// the pool named engine points at the same in-memory database.
		String[] f = files(wb, "<ds id=\"dept\" sql=\"select name from dept order by id\"/>" + EMP);
		File profile = tmp.newFile("db.properties");
		FileWriter w = new FileWriter(profile);
		w.write("engine.url=" + URL + "\nengine.user=sa\nengine.password=\n");
		w.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExcelReportFactory.createReport(profile.getPath(), "engine", f[0], f[1], params, out);
		HSSFWorkbook res = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
		// Each sheet loops over its own data set: dept on the first sheet (IT in row 1) and emp on
		// the second (Cy in row 2).
		assertEquals("IT", row(res.getSheetAt(0), 1));
		assertEquals("Cy", row(res.getSheetAt(1), 2));
	}

	@Test
	public void groupedDataSetFillsAsUngrouped() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		sheet(wb, "$YDS=emp.name|$F=?D{emp.note}");
		// A group attribute naming dept_id and note still gives one row per record in query order,
		// and the null note leaves the formula cell empty.
		HSSFSheet s = fill(wb, "<ds id=\"emp\" sql=\"select dept_id, name, cast(null as varchar(9)) as note from emp order by dept_id, id\" group=\"dept_id,note\"/>").getSheetAt(0);
		assertEquals("Ann|", row(s, 0));
		assertEquals("Cy|", row(s, 2));
	}

	@Test
	public void mergeAroundLoopRowGrowsDown() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet t = sheet(wb, "Head", "Side|Mid|first", "||$YDS=emp.name", "||last", "Foot");
		// Merges that span the loop row grow with it. The loop row becomes three rows, so rows 1-3
		// become 1-5, last moves to row 5, and the footer merge shifts from row 4 to row 6.
		merge(t, 1, 0, 3, 0);
		merge(t, 1, 1, 3, 1);
		merge(t, 4, 0, 4, 1);
		HSSFSheet s = fill(wb, EMP).getSheetAt(0);
		assertEquals("||Cy", row(s, 4));
		assertEquals("||last", row(s, 5));
		assertEquals("[1-5:0-0, 1-5:1-1, 6-6:0-1]", merges(s));
	}

	@Test
	public void columnLoopInMergedCellsRunsOncePerRecord() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet t = sheet(wb, "Head", "Names|$XDS=emp.name|x|End");
		// The loop area is the merged pair of columns 1-2, so each record copies both columns and
		// their merge: Ann goes to column 1, Bob to 3, Cy to 5, and End is pushed to column 7.
		merge(t, 1, 1, 1, 2);
		HSSFSheet s = fill(wb, EMP).getSheetAt(0);
		assertEquals("Names|Ann|x|Bob|x|Cy|x|End", row(s, 1));
		assertEquals("[1-1:1-2, 1-1:3-4, 1-1:5-6]", merges(s));
	}

	@Test
	public void rowsAfterNestedAreaKeepTheirHiddenState() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// Rows 0-3 form the dept area and rows 1-2 the nested emp area, followed by the hidden row
		// 3. Sales fills rows 0-5 and IT fills rows 6-9, so hidden copies land at rows 5 and 9,
		// while row 4, a copy of the visible e2 row, stays shown.
		HSSFSheet t = sheet(wb, "$YDS=dept.name", "|$YDS=emp.name", "|e2", "|hidden");
		merge(t, 0, 0, 3, 0);
		merge(t, 1, 1, 2, 1);
		t.getRow(3).setZeroHeight(true);
		HSSFSheet s = fill(wb, DEPT_EMP).getSheetAt(0);
		assertEquals("|hidden", row(s, 5));
		assertFalse(s.getRow(4).getZeroHeight());
		assertTrue(s.getRow(5).getZeroHeight());
		assertTrue(s.getRow(9).getZeroHeight());
	}

	@Test
	public void textThatIsNoTagIsKept() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// Text that starts with $ but matches no tag is copied as is, and a cell holding an empty
		// string survives as an empty field.
		sheet(wb, "$100|x").getRow(0).createCell((short) 2).setCellValue(new HSSFRichTextString(""));
		assertEquals("$100|x|", row(fill(wb, EMP).getSheetAt(0), 0));
	}

	/** The entries as "ds start-end[...]": column or row numbers, rows with their heights. */
	private static String entries(Object o) {
		// Walks the buffer with next, recursing where currentBuf or currentRB returns a nested
		// buffer. Otherwise it prints the column number, or the row number and height. reset then
		// lets the buffer be walked again.
		StringBuilder sb = new StringBuilder();
		if (o instanceof ColumnBuffer) {
			ColumnBuffer buf = (ColumnBuffer) o;
			sb.append(buf.getDs() + buf.getStart() + "-" + buf.getEnd() + "[");
			while (buf.next()) {
				sb.append(buf.currentBuf() != null ? entries(buf.currentBuf()) : buf.get().getNum() + " ");
			}
			buf.reset();
		} else {
			RowBuffer buf = (RowBuffer) o;
			sb.append(buf.getDs() + buf.getStart() + "-" + buf.getEnd() + "[");
			while (buf.next()) {
				sb.append(buf.currentRB() != null ? entries(buf.currentRB()) : buf.get().getNum() + ":" + buf.getHeight() + " ");
			}
			buf.reset();
		}
		return sb.append("] ").toString();
	}

	@Test
	public void columnBuffersGrowAndNestInColumnOrder() throws Exception {
		ColumnBuffer buf = new ColumnBuffer(sheet(new HSSFWorkbook(), "a|b|c|d|e"));
		// A second put for the same data set widens its range (2-2 then 1-3 gives emp1-3), and a
		// narrower set nests inside the one covering it. The final put encloses everything, and
		// its returned buffer is the new outermost, with entries kept in column order.
		buf.put("emp", (short) 2, (short) 2);
		buf.put("emp", (short) 1, (short) 3);
		assertEquals("emp1-3[1 2 3 ] ", entries(buf));
		buf.put("dept", (short) 2, (short) 3);
		ColumnBuffer outer = buf.put("all", (short) 2, (short) 4);
		assertEquals("all1-4[emp1-3[1 dept2-3[2 3 ] ] 4 ] ", entries(outer));
	}

	@Test
	public void rowBuffersGrowAndNestInRowOrderWithTheirHeights() throws Exception {
		HSSFSheet t = sheet(new HSSFWorkbook(), "0", "1", "2", "3", "4", "5", "6");
		for (int r = 0; r < 7; r++) {
			// Heights of r*20+200 make each row's height identify it: row 1 is 220 and row 6 is
			// 320.
			t.getRow(r).setHeight((short) (r * 20 + 200));
		}
		RowBuffer buf = new RowBuffer(t);
		buf.put("emp", 2, 3);
		buf.put("emp", 1, 4);
		RowBuffer outer = buf.put("all", 3, 6);
		// The dept range is put on the returned outer buffer and still ends up nested inside emp,
		// between emp's first row and its last.
		outer.put("dept", 2, 3);
		assertEquals("all1-6[emp1-4[1:220 dept2-3[2:240 3:260 ] 4:280 ] 5:300 6:320 ] ", entries(outer));
	}
}
