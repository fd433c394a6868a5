package com.fd.frame.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.util.Region;

/**
 * 本类表示excel文件中一行的列的缓冲区。
 * 行缓冲区管理数据源与每个excel中列的绑定，主要为列的缓冲及列的拷贝过程管理。
 * This class is use to represent a xls column buffer.
 * 
 * This column buffer is use to manage the relation between datasource and xls.And it will
 * be a hierarchy buffer construct(more like Composite Patten).As leaf is the fact Column Object.
 * Object this class include is just use to represent the class which is just a collection of some child
 * Objects.
 * 
 * This buffer be used when there have table data from datasource or the whole one datasource to
 * determinate one row .Because all columns in one row will belongs to the one record in the most
 * outer datasource.
 * 
 * This buffer always manage the one inside datasource to determinate child column buffer. 
 * 
 * 
 *
 */
public class ColumnBuffer {

	private HSSFSheet sheet; //拷贝列使用的excel页 an excel sheet

	/**
	 * Holds Column leaves and nested ColumnBuffer children in column order; flag indexes into this
	 * list.
	 */
	private List<Object> list = new ArrayList<Object>();

	protected String ds = null; //本列的表格绑定的数据源 sheet bounding

	protected short start = -1; //本列的总序号头 a sheet bound below left row col num 

	protected short end = -1; //本列的总序号尾 sheet bound below right row col num 

	/**
	 * -1 means before the first entry, so next() must be called before get() or currentBuf().
	 */
	private short flag = -1; //本列的游标指示头

	private Region[] regions; //本列的表格所拥有的单元格合并情况 the xls hssf region

	private boolean firstscan = true; //是否是第一次扫描 if this col is init

	protected ColumnBuffer(HSSFSheet sheet) {
		this.sheet = sheet;
	}

	protected boolean isFirstScan() {
		return firstscan;
	}

	protected ColumnBuffer currentBuf() {
		Object o = list.get(flag);
		if (o instanceof ColumnBuffer) {
			return (ColumnBuffer) o;
		} else {
			return null;
		}
	}

	protected short getFlag() {
		return flag;
	}

	/**
	 * 移动游标，遍历本列的表格。
	 * Iteration function
	 * @return
	 */
	protected boolean next() {
		// Returns false once flag reaches list.size(); only reset() moves the cursor back to -1.
		flag++;
		if (flag == list.size()) {
			return false;
		}
		return true;
	}

	/**
	 * 取得当前的列信息。
	 * Get the current column info
	 * 
	 * @return current iteration column object
	 */
	protected Column get() {
		Object o = list.get(flag);
		if (o instanceof Column) {

			return (Column) o;
		} else {
			// A nested buffer answers with its own current entry, so its cursor is moved
			// separately through currentBuf().
			ColumnBuffer buf = (ColumnBuffer) o;
			return buf.get();
		}
	}

	protected void reset() {
		// firstscan is only ever cleared here; nothing in this class sets it back to true.
		firstscan = false;
		flag = -1;
	}

	protected Region[] getNewRegion(short endCol) {
		//TODO 只完成了列的拷贝，粗略保留了原sheet中的合并信息
		//TODO now the regin dup function not really implement,because all thisgs done by cols dup.
		Region[] rs = new Region[regions.length];
		for (int i = 0; i < rs.length; i++) {
			// Shifts each region by the gap between the new end and the old one; e.g. end=5,
			// endCol=9 gives position 4, and columns 2..3 become 6..7. Rows are kept.
			int position = endCol - end;
			int s = position + (regions[i]).getColumnFrom();
			int e = position + (regions[i]).getColumnTo();
			Region r = new Region((regions[i]).getRowFrom(), (short) s,
					(regions[i]).getRowTo(), (short) e);
			rs[i] = r;
		}
		return rs;
	}

	private void checkRegion() {
		int num = sheet.getNumMergedRegions();
		List<Region> list = new ArrayList<Region>();
		for (int i = 0; i < num; i++) {
			Region r = sheet.getMergedRegionAt(i);
			// Only merged regions lying wholly inside start..end are kept; a region that partly
			// overlaps the range is dropped.
			if (r.getColumnFrom() >= start && r.getColumnTo() <= end) {
				list.add(r);
			}
		}
		regions = new Region[list.size()];
		list.toArray(regions);
	}

	/**
	 * 绑定data source
	 * bound data source
	 * 
	 * @param dsName
	 * @param startCol
	 * @param endCol
	 * @return
	 */
	protected ColumnBuffer put(String dsName, short startCol, short endCol) {
		if (ds != null && !dsName.equals(ds)) {
			if (start <= startCol && end >= endCol) {
				//该数据源是本表格绑定数据源的一个嵌入数据源，要拆分子缓冲区
				//if it's different ds ,then create some inside buf
				ColumnBuffer buf = new ColumnBuffer(sheet);
				int index = startCol - start;
				for (int j = endCol - start; j >= index; j--) {
					list.remove(j);
				}
				list.add(index, buf);
				return buf.put(dsName, startCol, endCol);
			} else {
				//该数据源是本表格绑定数据源的一个同级叠加数据源，要叠加查询。
				//if it's exceed scope,then create a sibling buf and outer buf
				ColumnBuffer buf = new ColumnBuffer(sheet);
				buf.start = (short) Math.min(start, startCol);
				buf.end = (short) Math.max(end, endCol);
				buf.ds = dsName;
				buf.checkRegion();
				buf.readColumn(startCol, (short) (start - 1));
				buf.list.add(this);
				buf.readColumn((short) (end + 1), endCol);
				return buf;
			}
		} else {
			//以下的列表要叠加于本列表query处理
			if (start == -1) {
				readColumn(startCol, endCol);
				start = startCol;
				end = endCol;
			} else if (startCol < start) {
				readColumn(startCol, (short) (start - 1));
				start = startCol;
			}
			if (endCol > end) {
				readColumn((short) (end + 1), endCol);
				end = endCol;
			}
			ds = dsName;
			// Regions are recomputed after every bind so getNewRegion works from the current start
			// and end.
			checkRegion();
			return this;
		}

	}

	private void readColumn(short startC, short endC) {
		// Columns left of start go to the front, so the list stays in column order.
		int at = startC < start ? 0 : list.size();
		for (short i = startC; i <= endC; i++) {
			Column column = new Column();
			column.setNum(i);
			column.setWidth(sheet.getColumnWidth(i));
			list.add(at++, column);
		}

	}

	/**
	 * @return Returns the end.
	 */
	protected short getEnd() {
		return end;
	}

	/**
	 * @return Returns the start.
	 */
	protected short getStart() {
		return start;
	}

	/**
	 * @return Returns the ds.
	 */
	protected String getDs() {
		return ds;
	}

}
