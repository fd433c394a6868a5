/*
 * Describes row-loop areas of a template as a tree: each buffer covers a closed range of rows
 * bound to one data source, and its list holds in row order a Row per template row or a nested
 * RowBuffer for an inner area, beside a parallel list of heights. put builds and grows the tree,
 * and each area keeps the merges lying wholly inside it. While filling, next moves a cursor over
 * the entries, currentRB and get read the entry under it, getNewRegion places the merges for each
 * copy, and reset rewinds for the next data row.
 */
package com.fd.frame.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.util.Region;

public class RowBuffer {

	private HSSFSheet sheet;
	// 扫描到的内容，可以为行（Row）或者区域（RowBuffer）
	private List<Object> list = new ArrayList<Object>();
	// 该区域对应的数据源
	protected String ds;
	// 该区域的起始，终止行，并且是闭区间
	protected int start = -1;
	protected int end = -1;
	// 循环填充时的当前位置
	private int flag = -1;
	// 该区域拥有的合并单元格
	private Region[] regions;
	// 记录模板的行高
	private List<Short> rheight = new ArrayList<Short>();

	protected RowBuffer(HSSFSheet sheet) {
		this.sheet = sheet;
	}
	/**
	 * Searches nested areas at any depth for this data source name; the buffer's own source is not
	 * checked.
	 */
	protected boolean isContains(String name)
	{
		int len = this.list.size();
		for (int i=0;i< len;i++)
		{
			Object o = list.get(i);
			if (o instanceof RowBuffer)
			{
				RowBuffer buf = (RowBuffer)o;
				if (buf.ds.equals(name))
				{
					return true;
				}
				if (buf.isContains(name))
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * next must run first, since the cursor starts at -1.
	 */
	protected RowBuffer currentRB() {
		Object o = list.get(flag);
		if (o instanceof RowBuffer) {
			return (RowBuffer) o;
		} else {
			return null;
		}
	}

	protected boolean next() {
		flag++;
		if (flag >= list.size()) {
			return false;
		}
		return true;
	}

	/**
	 * For a nested area this advances that area's cursor and returns its entry, or null once it is
	 * exhausted.
	 */
	protected Row get() {
		Object o = list.get(flag);
		if (o instanceof Row) {
			return (Row) o;
		} else {
			RowBuffer buf = (RowBuffer) o;
			if (buf.next()) {
				return buf.get();
			} else {
				return null;
			}
		}
	}

	protected short getHeight() {
		// A cursor outside the list, such as -1 before next, falls back to the first row's height.
		if (flag >= 0 && flag < rheight.size()) {
			return rheight.get(flag);
		} else {
			return rheight.get(0);
		}
	}

	protected void reset() {
		this.flag = -1;
	}

	/**
	 * Overlap uses closed ranges: an area over rows 3-5 meets a range 5-8. Only this buffer and
	 * its direct children are checked.
	 */
	protected RowBuffer checkBuf(String dsName, int startRow, int endRow) {
		if (start <= endRow && end >= startRow) {
			return this;
		}
		if (ds.equals(dsName)) {
			return this;
		}
		int len = list.size();
		for (int i = 0; i < len; i++) {
			Object o = list.get(i);
			if (o instanceof RowBuffer) {
				RowBuffer rb = (RowBuffer) o;
				if (rb.ds.equals(dsName)) {
					return rb;
				}
				if (rb.start <= endRow && rb.end >= startRow) {
					return rb;
				}
			}
		}
		return null;
	}

	private RowBuffer getRelationSubArea(String dsName, int startRow, int endRow) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Object o = list.get(i);
			if (o instanceof RowBuffer) {
				RowBuffer rb = (RowBuffer) o;
				if (rb.ds.equals(dsName)) {
					return rb;
				} else {
					if (rb.start <= endRow && rb.end >= startRow) {
						return rb;
					}
				}
			}
		}
		return null;
	}

	protected RowBuffer put(String dsName, int startRow, int endRow) {
		if (ds == null || dsName.equals(ds)) {
			if (start == -1) {
				this.readRow(startRow, endRow);
				this.start = startRow;
				this.end = endRow;
				checkRegion();
			} else if (startRow < start) {
				// readRow runs before start changes, since it puts rows above the current start at
				// the front of the list.
				this.readRow(startRow, (short) (start - 1));
				this.start = startRow;
				checkRegion();
				// A range that also reaches below the end grows there too.
				put(dsName, startRow, endRow);
			} else if (endRow > end) {

				this.readRow((short) (end + 1), endRow);
				this.end = endRow;
				checkRegion();
			} else {
				return this;
			}
			this.ds = dsName;
			return this;
		}
		else {
			RowBuffer rb = this.getRelationSubArea(dsName, startRow, endRow);			
			if (rb != null) {
				rb.put(dsName,startRow,endRow);
				return this;
			}
			// Indexes assume one list entry per row from start. Example: start 2, range 4-5:
			// entries 3 then 2 are removed, high first so lower indexes stay valid, and the nested
			// area goes in at index 2.
			if (start <= startRow && end >= endRow) {
				RowBuffer buf = new RowBuffer(this.sheet);
				int index = startRow - start;
				for (int j = endRow - start; j >= index; j--) {
					list.remove(j);
					rheight.remove(j);
				}
				list.add(index, buf);
				// The nested area keeps its own heights; this entry only keeps the two lists aligned.
				rheight.add(index, (short) 0);
				buf.put(dsName, startRow, endRow);
				return this;
			} else if (start < endRow && end > startRow) {
				RowBuffer buf = new RowBuffer(sheet);
				buf.start = Math.min(start, startRow);
				buf.end = Math.max(end, endRow);
				buf.ds = dsName;
				buf.checkRegion();
				buf.readRow(startRow, start - 1);
				buf.list.add(this);
				buf.rheight.add((short) 0);
				buf.readRow(end+1, endRow);
				return buf;
			} else {
				return null;
			}
		}
	}

	protected Region[] getNewRegion(int startR) {
		// Example: an area starting at row 5 with a merge over rows 6-7, copied to startR 12, gets
		// that merge at rows 13-14.
		int position = startR - start;
		Region[] newRegions = new Region[regions.length];
		for (int i = 0; i < newRegions.length; i++) {
			Region region = regions[i];
			int newFrom = position + region.getRowFrom();
			int newTo = position + region.getRowTo();
			Region newRegion = new Region(newFrom, region.getColumnFrom(),
					newTo, region.getColumnTo());
			newRegions[i] = newRegion;
		}
		return newRegions;
	}

	private void checkRegion() {
		// A merge reaching past either end of the area is left out.
		int num = sheet.getNumMergedRegions();
		List<Region> list = new ArrayList<Region>();
		for (int i = 0; i < num; i++) {
			Region r = sheet.getMergedRegionAt(i);
			if (r.getRowFrom() >= start && r.getRowTo() <= end) {
				list.add(r);
			}
		}
		regions = new Region[list.size()];
		list.toArray(regions);
	}

	private void readRow(int startRow, int endRow) {
		// Rows above start go to the front, so the lists stay in row order.
		int at = startRow < start ? 0 : list.size();
		for (int i = startRow; i <= endRow; i++) {
			HSSFRow mrow = sheet.getRow(i);
			if (mrow == null) {
				continue;
			}
			int length = mrow.getLastCellNum();
			Row nrow = new Row(length + 1);
			nrow.read(mrow, this.sheet);
			list.add(at, nrow);
			if (mrow.getZeroHeight()) {
				rheight.add(at++, (short) 0);
			} else {
				rheight.add(at++, mrow.getHeight());
			}

		}
	}
	protected int getEnd() {
		return end;
	}

	protected int getStart() {
		return start;
	}

	protected String getDs() {
		return ds;
	}
}
