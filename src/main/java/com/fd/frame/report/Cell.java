package com.fd.frame.report;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 本类表示excel模板中的一个单元格。
 * This class is use to represent a template cell: its column number, style, type
 * (HSSFCell.CELL_TYPE_*) and its value as a string.
 * 
 * @see		Row
 *
 */
public class Cell {

	private short num; //本单元格的列序号 xls col num

	private HSSFCellStyle style;

	private int type;

	/**
	 * Null for a blank cell.
	 */
	private String value;

	protected short getNum() {
		return num;
	}

	protected void setNum(short num) {
		this.num = num;
	}

	protected HSSFCellStyle getStyle() {
		return style;
	}

	protected void setStyle(HSSFCellStyle style) {
		this.style = style;
	}

	protected int getType() {
		return type;
	}

	protected void setType(int type) {
		this.type = type;
	}

	protected String getValue() {
		return value;
	}

	protected void setValue(String value) {
		this.value = value;
	}

}
