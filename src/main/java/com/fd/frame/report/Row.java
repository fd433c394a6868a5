/*
 * Holds a copy of one template row: its row number and, by column index, a Cell with the template
 * cell's number, style, type and value as text. read fills it once from the sheet; later lookups
 * past the array give null, and puts there are refused with false.
 */
package com.fd.frame.report;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

public class Row {
	private int num;
	private Cell cells[];

	protected Cell getCell(int col) {
		if (col >= cells.length)
			return null;
		return cells[col];
	}

	protected Row(int len) {
		cells = new Cell[len];
	}

	protected boolean putCell(int col, Cell cell) {
		if (col >= cells.length)
			return false;
		cells[col] = cell;
		return true;
	}

	protected int size() {
		return cells.length;
	}

	protected void read(HSSFRow mrow, HSSFSheet sheet) {

		num = mrow.getRowNum();
		for (short j = mrow.getFirstCellNum(); j <= cells.length; j++) {
			HSSFCell cell = mrow.getCell(j);
			if (cell == null) {
				continue;
			}
			Cell c = new Cell();
			c.setNum(cell.getCellNum());
			c.setStyle(cell.getCellStyle());
			int type = cell.getCellType();
			c.setType(type);
			switch (type) {
			case HSSFCell.CELL_TYPE_NUMERIC:
				// A number is kept as text, so 3 becomes "3.0", which createCell parses back into
				// a double.
				c.setValue(String.valueOf(cell.getNumericCellValue()));
				break;
			case HSSFCell.CELL_TYPE_STRING:
				c.setValue(cell.getRichStringCellValue().getString());
				break;
			case HSSFCell.CELL_TYPE_BOOLEAN:
				c.setValue(String.valueOf(cell.getBooleanCellValue()));
				break;
			case HSSFCell.CELL_TYPE_FORMULA:
				c.setValue(cell.getCellFormula());
				break;
			case HSSFCell.CELL_TYPE_BLANK:
				break;
			}
			putCell(j, c);
		}
	}

	protected int getNum() {
		return num;
	}

	protected void setNum(int num) {
		this.num = num;
	}

}
