package com.fd.frame.report;

/**
 * 本类表示excel文件中一行的列的结构。
 * This class is use to represent a xls column object
 * 
 * @see		ColumnBuffer
 *
 */
public class Column {

	private short width; //本列的长度 xls column width

	/**
	 * Absolute sheet column index; readColumn sets it, and the width it stores is read from that
	 * same sheet column.
	 */
	private short num; //本列的总序号 xls col num

	/**
	 * @return Returns the num.
	 */
	protected short getNum() {
		return num;
	}

	/**
	 * @param num
	 *            The num to set.
	 */
	protected void setNum(short num) {
		this.num = num;
	}

	/**
	 * @return Returns the width.
	 */
	protected short getWidth() {
		return width;
	}

	/**
	 * @param width
	 *            The width to set.
	 */
	protected void setWidth(short width) {
		this.width = width;
	}

}
