/*
 * Fills one sheet of an HSSF workbook from the template already in it. start first copies every
 * template row into a SheetBuffer, then walks the buffered plain rows and row-loop areas in sheet
 * order. A row-loop area is written once per data row of its data source, pushing the rows below
 * it down, and a column loop inside a row is repeated across columns the same way, pushing cells
 * right. Each template cell is rebuilt by createCell, which substitutes parameters, data values,
 * SQL results and formulas. RPosition and CPosition carry how far rows and columns have moved, so
 * later template positions map onto the grown sheet.
 */
package com.fd.frame.report;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.util.Region;

public class ExcelReport {
	/**
	 * Rows inserted so far by shiftRow; added to a template row number, it gives where that row
	 * now is.
	 */
	private int RPosition = 0;
	/**
	 * Columns inserted by column loops in the row being filled, added to the template column of
	 * later plain cells; reset to 0 after each row.
	 */
	private short CPosition = 0;
	private Connection conn;
	private HashMap<String, String> params;
	private HSSFSheet sheet;
	private DataSourceList dsl;
	private SheetBuffer sheetBuffer;

	/**
	 * 构造方法，初始化参数、连接、数据源以及sheetBuffer
	 * 
	 * @param params
	 * @param conn
	 * @param dsl
	 * @param sheet
	 */
	protected ExcelReport(HashMap<String, String> params, Connection conn,
			DataSourceList dsl, HSSFSheet sheet) {
		this.params = params;
		this.conn = conn;
		this.dsl = dsl;
		this.sheet = sheet;
		this.sheetBuffer = new SheetBuffer(sheet);

	}

	/**
	 * 解释公式，公式中可包含动态参数和结果集列引用
	 * 
	 * 动态参数：old?P{ParamName}new ParamName为参数名称
	 * 结果集列引用：old?D{ResultSet.ColumnName}new ResultSet为结果集名称，ColumnName为结果集字段名称
	 * 多个引用可依次出现，如 6+2*4/7?P{num}+?D{ResultSet.ColumnName}+7
	 * 结果集引用取不到值时返回null
	 * 
	 * @param formula
	 * @return
	 */
	private String parseFormula(String formula) {
		String f = null;
		// Replaces the first reference and recurses on the text after its closing brace; index + 3
		// skips "?", the type letter and "{". Trace for "6+?P{num}*2" with num = 3: start is "6+",
		// key is "num", and the rest "*2" holds no reference, so the result is "6+3*2".
		int index = formula.indexOf("?");
		if (index >= 0) {
			String start = formula.substring(0, index);
			char type = formula.charAt(index + 1);
			String end = formula.substring(index + 3);
			index = end.indexOf("}");
			String key = end.substring(0, index);
			end = end.substring(index + 1);
			// The recursion handles every later reference in the remaining text; a missing data
			// value there makes the whole formula null as well.
			String rest = parseFormula(end);
			if (rest == null) {
				return null;
			}
			if (type == 'P') {
				String v = params.get(key);
				f = start + v + rest;
			} else {
				Object o = dsl.getDataValue(key);
				if (o == null) {
					return null;
				}
				f = start + o + rest;
			}
		} else {
			f = formula;
		}
		return f;
	}

	/**
	 * 开始填充模板
	 * 
	 * @return
	 */
	protected int start() {
		int start = sheet.getFirstRowNum();
		int rnum = sheet.getLastRowNum();
		for (int irow = start; irow <= rnum; irow++) {
			HSSFRow row = sheet.getRow(irow);
			if (row != null) {
				// buffer 模板的所有信息
				sheetBuffer.readRow(row);
			}
		}
		// The buffer yields each top-level template item once, in sheet order: a plain Row, or a
		// RowBuffer for a row-loop area that starts at its first template row plus RPosition.
		while (sheetBuffer.next()) {
			Object o = sheetBuffer.get();
			if (o instanceof Row) {
				Row row = (Row) o;
				HSSFRow hrow = sheet.getRow(row.getNum() + RPosition);
				if (hrow == null)
					continue;
				// 逐行填充模板
				fillRow(row, hrow);
				CPosition = 0;
			} else {
				RowBuffer rowBuffer = (RowBuffer) o;
				int irow = rowBuffer.getStart();
				// 区域填充模板
				fillRowWithBuffer(rowBuffer, irow + RPosition);
			}
		}
		return 0;
	}

	/**
	 * 逐行填充模板
	 * 
	 * @param row
	 * @param hrow
	 */
	private void fillRow(Row row, HSSFRow hrow) {
		// A column that opens a column loop is handed to createCol, and the scan then resumes past
		// the loop's last template column; a plain cell goes to its template column plus
		// CPosition.
		int size = row.size();
		for (int i = 0; i < size; i++) {
			ColumnBuffer colbuf = sheetBuffer.currentBuffer((short) i);
			// 遇非循环填充列
			if (colbuf == null) {
				Cell c = row.getCell(i);
				if (c == null) {
					continue;
				}
				HSSFCell cell = hrow.createCell((short) (c.getNum() + CPosition));
				createCell(cell, c);
			} else {
				createCol(colbuf, hrow, row, (short) i);
				// The loop has filled every column of its area.
				i = colbuf.getEnd();
			}
		}
	}

	/**
	 * 针对区域的循环填充，可以处理嵌套循环的情况，也可以处理多数据源的情况
	 * 
	 * @param rowBuffer
	 * @param currentRow
	 * @return
	 */
	private int fillRowWithBuffer(RowBuffer rowBuffer, int currentRow) {
		// Writes one copy of the area per data row from currentRow and returns the row just after
		// the last copy, where the caller goes on; nested areas recurse from the same current row.
		int current = currentRow;
		// 如果结果集为空，则将区域内所有单元格置为空白
		if (dsl.getDSRowCount(rowBuffer.getDs()) == 0) {
			// Nothing is inserted when the source is empty: the template rows stay with blanked
			// cells, and the row after them is returned.
			int start = rowBuffer.start;
			int end = rowBuffer.end;
			for (int r = start; r <= end; r++) {
				HSSFRow row = sheet.getRow(current);
				if (row == null) {
					current++;
					continue;
				}
				short first = row.getFirstCellNum();
				short last = row.getLastCellNum();
				for (short i = first; i <= last; i++) {
					HSSFCell c = row.getCell(i);
					if (c != null) {
						c.setCellType(HSSFCell.CELL_TYPE_BLANK);
					}
				}
				current++;
			}
			rowBuffer.reset();
			return current;
		}
		while (dsl.next(rowBuffer.getDs())) {
			// Each data row but the last pushes the template rows and everything below down by the
			// area's height, then writes into the freed rows; the last copy overwrites the
			// template. Example: a 2-row area at row 5 with 3 data rows is written to rows 5-6,
			// 7-8 and 9-10.
			if (!dsl.isLast(rowBuffer.getDs())) {
				shiftRow(current, (rowBuffer.end - rowBuffer.start) + 1);
			}
			Region[] regions = rowBuffer.getNewRegion(current);
			for (int i = 0; i < regions.length; i++) {
				sheet.addMergedRegion(regions[i]);
			}
			while (rowBuffer.next()) {
				RowBuffer crowbuf = rowBuffer.currentRB();
				if (crowbuf == null) {
					Row mrow = rowBuffer.get();
					if (mrow == null)
						continue;
					HSSFRow newRow = sheet.createRow(current);
					for (short j = 0; j < mrow.size(); j++) {
						ColumnBuffer colbuf = sheetBuffer.currentBuffer(j);
						// 遇非循环填充列
						if (colbuf == null) {
							Cell c = mrow.getCell(j);
							if (c == null) {
								continue;
							}
							HSSFCell cell = newRow.createCell((short) (j + CPosition));
							createCell(cell, c);
						} else {
							createCol(colbuf, newRow, mrow, j);
							j = colbuf.getEnd();
						}
					}
					// Only a zero template height is carried over, as a hidden row; other heights
					// are not copied.
					short height = rowBuffer.getHeight();
					if (height == 0) {
						newRow.setZeroHeight(true);
					} else {
						newRow.setZeroHeight(false);
					}
					current++;
				} else {
					current = fillRowWithBuffer(crowbuf, current);
				}

				CPosition = 0;
			}
			rowBuffer.reset();
		}
		return current;

	}

	/**
	 * 针对列循环填充进行处理
	 * 
	 * @param colBuf
	 * @param row
	 * @param mrow
	 * @param colNum
	 * @return
	 */
	private short createCol(ColumnBuffer colBuf, HSSFRow row, Row mrow,
			short colNum) {
		// Writes one copy of the loop's template columns per data row, left to right from colNum,
		// and returns the column after the last one written.
		short col = colNum;
		String dsname = colBuf.getDs();
		// flag starts as isFirstScan, turns false once this call inserts columns, and is handed to
		// setFirstScan at the end for later template rows that loop over the same source.
		boolean flag = dsl.isFirstScan(dsname);
		// 如果结果集为空，则清空对应单元格的内容
		if (dsl.getDSRowCount(dsname) == 0) {
			while (colBuf.next()) {
				HSSFCell c = row.getCell(col++);
				if (c != null) {
					c.setCellValue(new HSSFRichTextString(""));
				}
			}
			colBuf.reset();
		}
		while (dsl.next(dsname)) {
			while (colBuf.next()) {
				Column column = colBuf.get();
				Cell c = mrow.getCell(column.getNum());
				if (c == null) {
					continue;
				}
				ColumnBuffer cb = colBuf.currentBuf();
				if (cb == null) {
					// While isFirstScan holds, each data row but the last shifts this column and
					// all to its right one place, then writes into the freed one. Example: a
					// template column at 2 with 3 data rows is written to 2, 3 and 4, the last
					// overwriting the moved template.
					if (dsl.isFirstScan(dsname)) {
						sheet.setColumnWidth(col, column.getWidth());
						if (!dsl.isLast(dsname)) {
							shiftColumn(col, 1);
							flag = false;
						}
					}
					// Every row counts the inserted columns, first layout or not, so its plain
					// cells after the loop land past them.
					if (!dsl.isLast(dsname)) {
						CPosition++;
					}
					HSSFCell cell = row.createCell(col);
					createCell(cell, c);
				} else {
					col = createCol(cb, row, mrow, col);
				}
				col++;
			}
			colBuf.reset();
			Region[] regions = colBuf.getNewRegion((short) (col - 1));
			for (int i = 0; i < regions.length; i++) {
				sheet.addMergedRegion(regions[i]);
			}
		}
		dsl.setFirstScan(dsname, flag);
		dsl.reset(dsname);
		return col;
	}

	/**
	 * 根据模板格式创建单元格
	 * 
	 * @param cell
	 * @param c
	 */
	private void createCell(HSSFCell cell, Cell c) {
		// Booleans and numbers are parsed back from the template's stored text, formulas go
		// through parseFormula, and strings and any other type go to transCell.
		switch (c.getType()) {
		case HSSFCell.CELL_TYPE_BOOLEAN:
			cell.setCellValue(Boolean.parseBoolean(c.getValue()));
			break;
		case HSSFCell.CELL_TYPE_BLANK:
			break;
		case HSSFCell.CELL_TYPE_NUMERIC:
			cell.setCellValue(Double.parseDouble(c.getValue()));
			break;
		case HSSFCell.CELL_TYPE_FORMULA:
			cell.setCellFormula(parseFormula(c.getValue()));
			break;
		default:
			String v = c.getValue();
			transCell(cell, v);
		}
		// The style is the template cell's own object, so turning on wrap text also changes it for
		// every cell sharing that style.
		HSSFCellStyle style = c.getStyle();
		style.setWrapText(true);
		cell.setCellStyle(style);
	}

	/**
	 * 替换标签
	 * 
	 * @param cell
	 * @param v
	 */
	private void transCell(HSSFCell cell, String v) {

		if (v == null) {
			cell.setCellValue(new HSSFRichTextString(""));
		} else if (v.startsWith("$") && v.indexOf("=") > 0) {
			// A tag has the form "$FLAG=value"; other text, such as "$100", is written as it is.
			int eqIndex = v.indexOf("=");
			String flag = v.substring(1, eqIndex);
			String s = v.substring(eqIndex + 1);
			// Example: "$XDS=ds.col" gives the flag "XDS" and the value "ds.col", split at dots
			// into two parts. An unknown flag leaves the cell without a value.
			if (flag.equals("SQL")) {
				try {	
					SQLExcute.executeQuery(cell, conn, s, params, dsl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (flag.equals("P")) {
				dsl.fillCellParam(cell, s);
			} else if (flag.equals("XDS")) {
				String[] ss = s.split("\\.");
				dsl.fillCellDS(cell, ss);
			} else if (flag.equals("YDS")) {
				String[] ss = s.split("\\.");
				dsl.fillCellDS(cell, ss);
			} else if (flag.equals("F")) {
				String sf = parseFormula(s);
				if (sf != null) {
					cell.setCellValue(new HSSFRichTextString(""));					
					cell.setCellFormula(sf);
				}
			}
		} else {
			HSSFRichTextString rs = new HSSFRichTextString(v);
			cell.setCellValue(rs);
		}

	}

	/**
	 * 按行循环填充时，向下移行
	 * 
	 * @param startRow
	 * @param n
	 * @return
	 */
	private int shiftRow(int startRow, int n) {
		// A negative n changes nothing and returns -1; otherwise every row from startRow down
		// moves n rows and RPosition grows by n.
		if (n < 0) {
			return -1;
		}
		int endRow = sheet.getLastRowNum();
		// The merges reaching startRow are out of the sheet while shiftRows moves the cells, so
		// POI moves none of them, and they come back where shiftDownMerged has put them.
		List<Region> shiftedRegions = shiftDownMerged(startRow, n);
		sheet.shiftRows(startRow, endRow, n);
		for (int i = shiftedRegions.size() - 1; i >= 0; i--) {
			sheet.addMergedRegion(shiftedRegions.get(i));
		}
		RPosition += n;
		return 0;
	}

	/**
	 * 按列循环填充时，向右移列
	 * 
	 * @param startCol
	 * @param n
	 * @return
	 */
	private int shiftColumn(int startCol, int n) {
		// Moves cells from startCol onward n places right in every row, then copies widths and
		// moves merges; a negative n returns -1.
		if (n < 0) {
			return -1;
		}

		short lastCol = (short) startCol;
		int startRow = sheet.getFirstRowNum();
		int endRow = sheet.getLastRowNum();

		for (int i = startRow; i <= endRow; i++) {
			HSSFRow row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			short sCol = (short) startCol;
			short eCol = row.getLastCellNum();
			if (eCol > lastCol) {
				lastCol = eCol;
			}

			// Right to left, so each cell is moved before the one to its left can land on its
			// place.
			for (short j = eCol; j >= sCol; j--) {
				HSSFCell cell = row.getCell(j);
				if (cell == null) {
					continue;
				}
				row.removeCell(cell);
				cell.setCellNum((short) (j + n));
				HSSFCell nc = row.createCell((short) (j + n));
				nc.setCellType(cell.getCellType());
				nc.setCellStyle(cell.getCellStyle());

				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_NUMERIC:
					nc.setCellValue(cell.getNumericCellValue());
					break;
				case HSSFCell.CELL_TYPE_STRING:
					nc.setCellValue(cell.getRichStringCellValue());
					break;
				case HSSFCell.CELL_TYPE_FORMULA:
					nc.setCellFormula(cell.getCellFormula());
					break;
				case HSSFCell.CELL_TYPE_BOOLEAN:
					nc.setCellValue(cell.getBooleanCellValue());
					break;
				}

			}

		}

		for (short col = lastCol; col > startCol; col--) {
			sheet.setColumnWidth((short) (col + n), sheet.getColumnWidth(col));
		}
		shiftRightMerged(startCol, n);
		return 0;
	}

	/**
	 * 行循环填充移行前，重新处理受影响的合并单元格
	 * 
	 * @param startRow
	 * @param n
	 */
	private List<Region> shiftDownMerged(int startRow, int n) {
		List<Region> shiftedRegions = new ArrayList<Region>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			Region merged = sheet.getMergedRegionAt(i);
			// Every merge reaching startRow or below is removed and moved down by n; a merge across
			// startRow keeps its first row and grows down.
			if (merged.getRowTo() >= startRow) {
				sheet.removeMergedRegion(i);
				int from = merged.getRowFrom();
				int to = merged.getRowTo() + n;
				// Example: with startRow 4 and n 2, a merge over rows 3-5 becomes 3-7 and one over
				// 6-6 becomes 8-8.
				if (from >= startRow) {
					from += n;
				}
				Region region = new Region(from, merged.getColumnFrom(), to,
						merged.getColumnTo());
				shiftedRegions.add(region);
				// Removing a merge moves later ones down an index, so the same i is read again.
				i--;
			}
		}
		return shiftedRegions;
	}

	/**
	 * 列循环填充移列时，将起始列及其右侧的合并单元格向右移动
	 * 
	 * @param startCol
	 * @param n
	 */
	private void shiftRightMerged(int startCol, int n) {
		List<Region> shiftedRegions = new ArrayList<Region>();
		// Moved merges are added back only after the scan; one added during it would still reach
		// startCol and be shifted again.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			Region region = sheet.getMergedRegionAt(i);
			if (region.getColumnTo() >= startCol) {
				if (region.getColumnFrom() >= startCol) {
					region.setColumnFrom((short) (region.getColumnFrom() + n));
				}
				region.setColumnTo((short) (region.getColumnTo() + n));
				shiftedRegions.add(region);
				sheet.removeMergedRegion(i);
				i--;
			}
		}
		for (Region region : shiftedRegions) {
			sheet.addMergedRegion(region);
		}
	}
}
