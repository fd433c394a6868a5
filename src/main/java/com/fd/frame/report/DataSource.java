/*
 * Holds the rows of one SQL query in memory and walks them with a cursor, for filling spreadsheet
 * cells. init reads a ResultSet once, boxing each column by its JDBC type, and can chain the rows
 * into nested groups. A source queried once per row of a parent is linked onto that parent's
 * Record, so the cursor, count and value calls take a data-source name: they serve it from their
 * own rows when it equals dsID, and otherwise hand it on through the current record's linked
 * sources. Cursors start at -1, so next or deepNext must run before a current row is read.
 */
package com.fd.frame.report;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

/**
 * 此类用来封装一个数据源的所有操作。一个数据源可能由两种To：一种是根据group属性处理grop，一种是整个一个数据源分成一个group。
 * 数据源由一个ID定义，并且由键值对的map对象控制数据源
 * This class is use to encapsulate a datasource's all action. There are two datawhere:
 * First ,base on group
 * Second, base on a whole Datasource.
 * a ID define the datasource .and a hashmap to control datasource
 *  
 * @see		DataSourceList ,DataSource.Group,DataSource.Record.
 */
public class DataSource {

	private String dsID; //ds标识
	
	/**
	 * 本内部类用来封装数据分组的概念。分组可以是多级的。
	 * This inside class is use to encapsulate the group concept.
	 * The group can be a multi-level group;
	 * 
	 * 
	 */
	class Group {
		/**
		 * Index of the grouping column in each row's data array, taken from colsIndex.
		 */
		private int id; //获取分组的字段id

		/**
		 * Null until the first record is offered; that record's text value becomes the key.
		 */
		private String value; //获取分组字段值

		private Group parent; //获取parent Group

		/**
		 * Exactly one of childs and data is non-null: inner levels hold child groups, the last
		 * level holds records.
		 */
		private List<Group> childs;

		private List<Record> data;

		private Group(int id, String value, Group parent, boolean isLast) {
			this.id = id;
			this.value = value;
			this.parent = parent;
			if (isLast) {
				childs = null;
				data = new ArrayList<Record>();
			} else {
				childs = new ArrayList<Group>();
				data = null;
			}
		}

		/**
		 * Builds one group per column, outermost first, e.g. {"a","b"} gives a group on a whose
		 * single child groups on b and holds the records; colsIndex must already be filled by
		 * init.
		 */
		protected Group(String[] groupCols) {
			id = colsIndex.get(groupCols[0].toLowerCase()).shortValue();
			parent = null;
			if (groupCols.length == 1) {
				childs = null;
				data = new ArrayList<Record>();
			} else {
				childs = new ArrayList<Group>();
				data = null;
			}
			Group parent = this;
			for (int i = 1; i < groupCols.length; i++) {
				Group g = new Group(colsIndex.get(groupCols[i].toLowerCase())
						.shortValue(), null, parent, i == groupCols.length - 1);
				parent.childs.add(g);
				parent = g;
			}
		}

		@Override
		protected Group clone() {
			// Copies only the shape (same column and parent, null value, a clone of the first
			// child chain), so the copy takes its keys from the next record it is given.
			Group g = new Group(id, null, parent, childs == null);
			if (childs != null) {
				Group c = childs.get(0).clone();
				c.parent = g;
				g.childs.add(c);
			}
			return g;
		}

		protected Group getSuper() {
			if (id == 0)
				return this;
			return parent.getSuper();
		}

		protected int getId() {
			return id;
		}

		protected String getValue() {
			return value;
		}

		protected Group getParentGroup() {
			return parent;
		}

		protected List<Group> getChildGroups() {
			return childs;
		}

		/**
		 * Returns false when the record's key differs, so the caller opens a sibling. With groups
		 * on a,b and rows (1,x),(1,x),(1,y),(2,y) the result is a=1 holding b=x and b=y, then a=2
		 * holding b=y; only the newest group of each level is tried.
		 */
		protected boolean addRecord(Record record) {
			if (value == null) {
				value = record.getValue(id);
			}
			if (record.getValue(id).equals(value)) {
				if (data == null) {
					Group g = childs.get(childs.size() - 1);
					if (!g.addRecord(record)) {
						Group ng = g.clone();
						childs.add(ng);
						ng.addRecord(record);
					}
				} else {
					data.add(record);
					record.setGroup(this);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * 一个内嵌类，定义了数据保存的结构和方法。一个record保存一行数据，并可关联其他的data source。
	 * This inside class define the data store format.A record holds one row and the data sources linked to it.
	 * 
	 */
	class Record {
		/**
		 * Maps a data-source id to the source reached under this row: the child queried for it, or
		 * the intermediate child through which a deeper source is found (see linkDataSource).
		 */
		private HashMap<String, DataSource> dsl = new HashMap<String, DataSource>();

		private Group parent; //获取parent Group

		private Object[] data;

		protected Record(Group parent, Object[] data) {
			this.parent = parent;
			this.data = data;
		}

		protected void setGroup(Group parent) {
			this.parent = parent;
		}

		protected void addDataSource(String id, DataSource ds) {
			dsl.put(id, ds);
		}

		/**
		 * 本内嵌类取值方法。列属于本ds时取当前Record的data，否则交给本Record关联的ds取值。
		 * Inside class-Record get value method. The value comes from:
		 * 1. current record's data object array, when the column belongs to this ds.
		 * 2. the data source linked to this record, otherwise.
		 * 
		 * 
		 * @param col
		 * @return
		 */
		protected String getValue(String[] col) {
			if (col[0].equals(dsID)) {
				// SQL NULL reads as null, like a row out of range.
				Object o = data[colsIndex.get(col[1].toLowerCase()).shortValue()];
				return o == null ? null : o.toString();
			} else {
				DataSource ds = dsl.get(col[0]);
				return ds.getValue(col);
			}
		}

		protected String getValue(int i) {
			// SQL NULL groups as the text "null".
			return String.valueOf(data[i]);
		}

		protected Group getGroup() {
			return parent;
		}

		protected void fillHSSFCell(HSSFCell cell, String[] col) {
			if (cell == null) {
				return;
			}
			Integer itype = colstype.get(col[1].toLowerCase());

			int type = java.sql.Types.CHAR;

			// 为了防止公式为null的空指针,所以做一下特殊判断,
			if (itype == null) {

				throw new RuntimeException("模版中的" + col[0] + "." + col[1]
						+ " 没有相应的数据定义！");
			} else {
				type = itype.intValue();
			}

			Object o = data[colsIndex.get(col[1].toLowerCase()).shortValue()];

			if (o == null) {
				cell.setCellValue(new HSSFRichTextString(""));
				return;
			}

			// Each cast matches the wrapper class getValuefromDS stored for that type, e.g. BIGINT
			// as Long, so the two switches must change together or a ClassCastException follows.
			switch (type) {
			// 以下为数字处理
			case java.sql.Types.BIGINT:
				cell.setCellValue(((Long) o).longValue());
				break;
			case java.sql.Types.DECIMAL:
				cell.setCellValue(((Double) o).doubleValue());
				break;
			case java.sql.Types.DOUBLE:
				cell.setCellValue(((Double) o).doubleValue());
				break;
			case java.sql.Types.INTEGER:
				cell.setCellValue(((Integer) o).intValue());
				break;
			case java.sql.Types.SMALLINT:
				cell.setCellValue(((Short) o).shortValue());
				break;
			case java.sql.Types.FLOAT:
				cell.setCellValue(((Float) o).floatValue());
				break;
			case java.sql.Types.NUMERIC:
				cell.setCellValue(((Double) o).doubleValue());
				break;
			case java.sql.Types.REAL:
				cell.setCellValue(((Double) o).doubleValue());
				break;
			// BOOLEAN 型
			case java.sql.Types.BOOLEAN:
				cell.setCellValue(((Boolean) o).booleanValue());
				break;
			//NULL型及其他
			case java.sql.Types.NULL:
				cell.setCellValue(new HSSFRichTextString(""));
				break;
			default:
				cell.setCellValue(new HSSFRichTextString(o.toString()));
				break;
			}
		}
	}

	/**
	 * -1 before the first next; data.size() once iteration has run past the end.
	 */
	private int currentRow = -1; //当前数据源的当前游标

	private HashMap<String, Integer> colstype = new HashMap<String, Integer>();

	private HashMap<String, Short> colsIndex = new HashMap<String, Short>();

	private List<Record> data = new ArrayList<Record>();

	private List<Group> groups = null;

	private String groupCols; //分组字段 group columns

	private boolean firstscan = true;

	protected void setFirstScan(boolean bool) {
		firstscan = bool;
	}

	protected boolean isFirstScan(String dsName) {
		if (dsName.equals(dsID)) {
			return firstscan;
		}
		DataSource dss = data.get(currentRow).dsl.get(dsName);
		return dss.isFirstScan(dsName);
	}

	protected boolean isLast(String dsName) {
		if (dsName.equals(dsID)) {
			if (currentRow == (data.size() - 1)) {
				return true;
			} else {
				return false;
			}
		}
		DataSource dss = data.get(currentRow).dsl.get(dsName);
		return dss.isLast(dsName);
	}

	/**
	 * groupCols is a comma-separated column list; null or "" means the records are not grouped.
	 * The group chain is built by init, once the columns are known.
	 */
	protected DataSource(String id, String groupCols) {
		dsID = id;
		this.groupCols = groupCols;
	}

	/**
	 * Must run once before any cursor call: it fills the type and index maps that every lookup and
	 * the Group constructor use.
	 */
	protected void init(ResultSet rs) throws SQLException {
		HashMap<Short, String> colNames = new HashMap<Short, String>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();
		for (int i = 1; i <= cols; i++) {
			short ii = (short) (i - 1);
			String colname = rsmd.getColumnName(i).toLowerCase();
			colstype.put(colname, new Integer(rsmd.getColumnType(i)));

			colsIndex.put(colname, new Short(ii));
			colNames.put(new Short(ii), colname);
		}
		if (!(groupCols == null || groupCols.equals(""))) {
			String[] gs = groupCols.split(",");
			Group g = new Group(gs);
			groups = new ArrayList<Group>();
			groups.add(g);
		}
		while (rs.next()) {
			Object[] row = new Object[cols];
			for (short j = 0; j < cols; j++) {
				row[j] = getValuefromDS(rs, colNames.get(new Short(
						j)));
			}
			Record record = new Record(null, row);
			data.add(record);
			if (groups != null) {
				// Only the last top-level group is tried, so rows should arrive sorted by the
				// group columns; a key seen again after another one opens a new group.
				Group g = groups.get(groups.size() - 1);
				if (!g.addRecord(record)) {
					Group n = g.clone();
					groups.add(n);
					n.addRecord(record);
				}
			}
		}
	}

	/**
	 * col is the parent path [dsId, column]. At this source's level the new source is attached to
	 * the current record; otherwise the current record also files the intermediate source under
	 * the new id, so later lookups of that id route through it, and the call recurses.
	 */
	protected boolean linkDataSource(String[] col, DataSource ds) {
		Record record = data.get(currentRow);
		if (col[0].equals(dsID)) {
			record.addDataSource(ds.dsID, ds);
			return true;
		} else {
			DataSource dsource = record.dsl.get(col[0]);
			if (!record.dsl.containsKey(ds.dsID)) {
				record.addDataSource(ds.dsID, dsource);
			}
			return dsource.linkDataSource(col, ds);
		}
	}

	protected String getGroupValue(String[] colName) {
		return getValue(colName);
	}

	/**
	 * 指定数据源，取得当前记录的序号（从1开始）
	 * 
	 * @param dsName
	 * @return
	 */
	protected int getRecordIndex(String dsName) {
		// Counts from 1, so 0 means the cursor has not moved; linked sources also give 0 when this
		// source has no current record.
		if (dsName.equals(dsID)) {
			return currentRow + 1;
		}
		if (data.size() == 0)
			return 0;
		if (currentRow == -1)
			return 0;
		Record record = data.get(currentRow);
		DataSource ds = record.dsl.get(dsName);
		return ds.getRecordIndex(dsName);
	}

	/**
	 * 取得当前rec的某个ds的数据量
	 * @param dsName
	 * @return
	 */
	protected int getRowCount(String dsName) {
		if (dsName.equals(dsID)) {
			return data.size();
		}
		if (data.size() == 0)
			return 0;
		if ((currentRow == -1) || (currentRow >= data.size()))
			return 0;
		Record record = data.get(currentRow);
		DataSource ds = record.dsl.get(dsName);
		return ds.getRowCount(dsName);
	}

	protected String getValue(String[] colName) {
		if (dsID.equals(colName[0])) {
			// A column written as name(n) reads the record n places from the cursor, e.g. amt(-1)
			// at currentRow 3 reads record 2, and the caller's array is left holding the bare
			// name. With 5 records and currentRow 4, amt(1) needs index 5 and returns null.
			int i = colName[1].indexOf("(");
			if (i > -1) {
				String col = colName[1].substring(0, i);
				String po = colName[1].substring(i + 1);
				colName[1] = col;
				int j = po.indexOf(")");
				int position = Integer.parseInt(po.substring(0, j));
				if (data.size() == 0)
					return null;
				else if (((currentRow + position) < 0)
						|| ((currentRow + 1 + position) > data.size())) {
					return null;
				}
				return data.get(currentRow + position).getValue(colName);
			} else {
				if (data.size() == 0 || currentRow == -1
						|| currentRow + 1 > data.size())
					return null;
				return data.get(currentRow).getValue(colName);
			}
		} else {
			Record record = data.get(currentRow);
			DataSource dss = record.dsl.get(colName[0]);
			return dss.getValue(colName);
		}
	}

	/**
	 * 填充一个cell的值
	 * 
	 * @param cell
	 * @param col
	 */
	protected void fillHSSFCell(HSSFCell cell, String[] col) {
		// Any exception while filling is printed and swallowed, leaving the cell as it was.
		try {
			if (dsID.equals(col[0])) {
				int position = 0;
				int i = col[1].indexOf("(");
				if (i > -1) {
					//列名带有相对当前游标的偏移量，如 col(-1)
					String coln = col[1].substring(0, i);
					String po = col[1].substring(i + 1);
					col[1] = coln;
					int j = po.indexOf(")");
					position = Integer.parseInt(po.substring(0, j));
				}

				if (data.size() == 0) {
					//记录没有有数据
					cell.setCellValue(new HSSFRichTextString(""));
					return;
				} else if ((currentRow + position) < 0
						|| (currentRow + 1 + position) > data.size()) {
					//非法游标位置
					cell.setCellValue(new HSSFRichTextString(""));
					return;
				}
				data.get(currentRow + position).fillHSSFCell(cell, col);
			} else {
				if (currentRow < data.size()) {
					Record record = data.get(currentRow);
					DataSource dss = record.dsl.get(col[0]);
					dss.fillHSSFCell(cell, col);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected String getValue(String[] colName, int row) {
		return data.get(row).getValue(colName);
	}

	/**
	 * The numeric and boolean getters give 0 or false for SQL NULL, so only NULL-typed and
	 * string-read columns can store null.
	 */
	private Object getValuefromDS(ResultSet rs, String colname)
			throws SQLException {
		String cname = colname.toLowerCase();
		int type = colstype.get(cname).intValue();
		switch (type) {
		case java.sql.Types.BIGINT:
			return new Long(rs.getLong(colname));
		case java.sql.Types.DECIMAL:
			return new Double(rs.getDouble(colname));
		case java.sql.Types.DOUBLE:
			return new Double(rs.getDouble(colname));
		case java.sql.Types.INTEGER:
			return new Integer(rs.getInt(colname));
		case java.sql.Types.SMALLINT:
			return new Short(rs.getShort(colname));
		case java.sql.Types.FLOAT:
			return new Float(rs.getFloat(colname));
		case java.sql.Types.NUMERIC:
			return new Double(rs.getDouble(colname));
		case java.sql.Types.REAL:
			return new Double(rs.getDouble(colname));
		case java.sql.Types.BOOLEAN:
			return new Boolean(rs.getBoolean(colname));
		case java.sql.Types.NULL:
			return null;
		default:
			return rs.getString(colname);
		}
	}

	/**
	 * For another name only the source linked to the current record moves; unlike deepNext it
	 * never steps this cursor on to the next record.
	 */
	protected boolean next(String dsName) {
		if (data.size() == 0) {
			return false;
		}

		if (dsName.equals(dsID)) {
			currentRow++;
			if (currentRow < data.size()) {
				return true;
			}
			return false;
		} else {
			Record record = data.get(currentRow);
			DataSource dss = record.dsl.get(dsName);
			return dss.next(dsName);
		}
	}

	/**
	 * 如果是最内层传入请求的DS，则直接返回
	 * 如果返回到最外层都没有遇到这个DS,则顺次返回父层，然后拨动父层的下一个元素
	 * @param dsName
	 * @return
	 */
	protected boolean deepNext(String dsName) {
		if (data.size() == 0) {
			return false;
		}
		if (dsName.equals(dsID)) {
			currentRow++;
			if (currentRow < data.size()) {
				return true;
			}
			return false;
		}
		if (currentRow == -1) {
			currentRow = 0;
		}
		Record record = data.get(currentRow);
		DataSource dsource = record.dsl.get(dsName);

		// When the child under this record is exhausted, this cursor moves on and the search
		// repeats on the next record's child, still at -1. Parent rows r0,r1 with children of 2
		// and 1 rows yield r0/c0, r0/c1, r1/c0, then false.
		boolean bool = dsource.deepNext(dsName);
		if (bool) {
			return true;
		}

		if (next(dsID)) {
			return deepNext(dsName);
		} else {
			return false;
		}
	}

	/**
	 * Rewinds this source and every source linked under any record, recursively, and sets
	 * firstscan back to true.
	 */
	protected void deepReset() {
		firstscan = true;
		currentRow = -1;
		for (int i = 0; i < data.size(); i++) {
			Record record = data.get(i);
			Collection<DataSource> set = record.dsl.values();
			Iterator<DataSource> iter = set.iterator();
			while (iter.hasNext()) {
				DataSource dss = iter.next();
				dss.deepReset();
			}
		}
	}

	/**
	 * Only the current record's linked sources whose own dsID equals dsName are checked; the first
	 * match has its cursor set to -1.
	 */
	protected void reset(String dsName) {
		if (!dsName.equals(dsID)) {
			Record record = data.get(currentRow);
			Set<String> list = record.dsl.keySet();
			Iterator<String> iter = list.iterator();
			while (iter.hasNext()) {
				String k = iter.next();
				DataSource dss = record.dsl.get(k);
				if (dss.dsID.equals(dsName)) {
					dss.reset(dsName);
					return;
				}
			}
		} else {
			currentRow = -1;
		}
	}
}
