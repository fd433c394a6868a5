/*
 * Loads every data source a report needs from an XML definition file and answers name-based
 * lookups for the cell filler. The constructor parses the file, records each param's declared type
 * and runs the sql of each ds element in document order. A ds whose sql refers to ?D{parent.col}
 * is run once per record that deepNext reaches on the parent, and each result is linked to that
 * record; its id then maps to the outermost source, so later calls enter at the top and are routed
 * down by name. ?P{name} placeholders take values from the params map.
 */
package com.fd.frame.report;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 数据源列表控制一个需要用到的所有数据源的结构。
 * 此处提供了对数据源基本的操作的方法。
 * The data set list class .This class to control the hole data set map for the use of the report.
 * The base relation used by calculate.
 * 
 *
 */
public class DataSourceList {

	private HashMap<String, DataSource> map = new HashMap<String, DataSource>();

	private Connection conn;

	private HashMap<String, String> params;

	private HashMap<String, String> paramtype;

	protected DataSourceList(Connection conn, String dsFile,
			HashMap<String, String> params) throws Exception {
		this.conn = conn;
		this.params = params;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		// 不解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document doc = parser.parse(new File(dsFile));
		parseDS(doc);
	}

	/**
	 * 封装增加对公共的属性读取方法。
	 * here we get the common attribute from xml,and just use to encapsulate the action.
	 * 
	 * @param theNode
	 * @return
	 */
	private HashMap<String, String> getCommonAttr(Node theNode) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int j = 0; j < theNode.getAttributes().getLength(); j++) {
			Node node = theNode.getAttributes().item(j);
			map.put(node.getNodeName(), node.getNodeValue());
		}
		return map;
	}

	/**
	 * 数据源解析方法。此方法会根据dsml的结构来构造map缓存。
	 * 引用了父数据源(?D{...})的数据源，会对父数据源的每条记录各执行一次查询，并把结果关联到该记录上。
	 * The initial and parser xml method. A data source that refers to a parent data source
	 * is queried once for every record of the parent, iterating deep first.
	 * 
	 * 
	 * 
	 * @param doc
	 * @throws Exception
	 */
	private void parseDS(Document doc) throws Exception {
		if (!doc.hasChildNodes()) {
			return;
		}
		//取得参数的定义类型
		NodeList plist = doc.getElementsByTagName("param");
		paramtype = new HashMap<String, String>();
		for (int i = 0; i < plist.getLength(); i++) {
			Node node = plist.item(i);
			HashMap<String, String> attrs = getCommonAttr(node);
			String id = attrs.get("id");
			String type = attrs.get("type");
			// fillCellParam later reads these types to choose text or number.
			paramtype.put(id, type);
		}

		NodeList theNodeList = doc.getElementsByTagName("ds");
		for (int i = 0; i < theNodeList.getLength(); i++) {
			Node theNode = theNodeList.item(i);
			HashMap<String, String> attrs = getCommonAttr(theNode);
			String id = attrs.get("id");
			String sql = attrs.get("sql");
			String group = attrs.get("group");

			//组成数据源的结构
			String[] pid = checkPDSId(sql);
			// The parent must appear earlier in the file, since its id is looked up in map here.
			if (pid != null) {
				//关联倒多元数据的pid上
				DataSource dsp = map.get(pid[0]);
				map.put(id, dsp);
				// deepNext puts the parent's cursors on each record in turn, so the ?D values
				// bound below read that record's column and linkDataSource attaches the result to
				// the same record.
				while (dsp.deepNext(pid[0])) {
					// The text with values pasted in serves only the error message; the statement
					// uses bindParam's placeholders.
					String query = replaceParam(sql, params);
					List<String> values = new ArrayList<String>();
					PreparedStatement st = conn.prepareStatement(bindParam(sql,
							values));
					try {
						for (int k = 0; k < values.size(); k++) {
							st.setString(k + 1, values.get(k));
						}
						ResultSet rs = st.executeQuery();
						DataSource ds = new DataSource(id, group);
						ds.init(rs);
						rs.close();
						dsp.linkDataSource(pid, ds);
					} catch (Exception e) {
						Exception ex = new Exception("数据源错误。" + "id='" + id
								+ "'" + " sql='" + query + "'");
						ex.initCause(e);
						throw ex;
					} finally {
						st.close();
					}
				}
				//reset
				dsp.deepReset();
			} else {
				String query = replaceParam(sql, params);
				List<String> values = new ArrayList<String>();
				PreparedStatement st = conn.prepareStatement(bindParam(sql,
						values));

				try {
					for (int k = 0; k < values.size(); k++) {
						st.setString(k + 1, values.get(k));
					}
					ResultSet rs = st.executeQuery();
					DataSource ds = new DataSource(id, group);
					ds.init(rs);
					map.put(id, ds);
					rs.close();
				} catch (SQLException e) {
					Exception ex = new Exception("数据源错误。" + "id='" + id + "'"
							+ " sql='" + query + "'");
					ex.initCause(e);
					throw ex;
				} finally {
					st.close();
				}
			}
		}
	}

	/**
	 * 取得sql中引用的父数据源列(?D{ds.col})。
	 * 
	 */
	private String[] checkPDSId(String sql) {
		// Only the first ?D{...} picks the parent, e.g. pid=?D{orders.id} returns {"orders","id"}.
		int index = sql.indexOf("?D{");
		if (index == -1)
			return null;
		String s = sql.substring(index + 3);
		index = s.indexOf("}");
		s = s.substring(0, index);
		String[] col = s.split("\\.");
		return col;
	}

	/**
	 * 替换成参数的值。
	 * 
	 */
	private String replaceParam(String sql, HashMap<String, String> params)
			throws Exception {
		// A placeholder has the form ?X{name}: the character after ? picks the kind (P for a
		// parameter, any other for a data column path) and the name starts after the brace.
		int i = sql.indexOf("?");
		if (i == -1) {
			return sql;
		}
		String head = sql.substring(0, i);
		char type = sql.charAt(i + 1);
		String str = sql.substring(i + 3);
		i = str.indexOf("}");
		String param = str.substring(0, i);
		String tail = str.substring(i + 1);
		if (type == 'P') {
			return head + params.get(param) + replaceParam(tail, params);
		}
		return head + getDataValue(param) + replaceParam(tail, params);
	}

	/**
	 * 将参数替换成绑定变量，参数的值按顺序放入values。
	 * 
	 */
	private String bindParam(String sql, List<String> values) {
		int i = sql.indexOf("?");
		if (i == -1) {
			return sql;
		}
		String head = sql.substring(0, i);
		char type = sql.charAt(i + 1);
		String str = sql.substring(i + 3);
		i = str.indexOf("}");
		String param = str.substring(0, i);
		String tail = str.substring(i + 1);
		// Quotes around a placeholder are dropped because the value is bound as a string, e.g.
		// name='?P{user}' becomes name=? with the user parameter appended; values follow
		// placeholder order, matching parseDS's 1-based setString indexes.
		if (head.endsWith("'") && tail.startsWith("'")) {
			head = head.substring(0, head.length() - 1);
			tail = tail.substring(1);
		}
		values.add(type == 'P' ? params.get(param) : getDataValue(param));
		return head + "?" + bindParam(tail, values);
	}

	/**
	 * data-source的自然驱动方法。
	 */
	protected boolean next(String dsName) {
		DataSource ds = map.get(dsName);
		if (ds == null) {
			return false;
		}
		return ds.next(dsName);
	}

	protected void setFirstScan(String dsName, boolean bool) {
		DataSource ds = map.get(dsName);
		if (ds == null) {
			return;
		}
		ds.setFirstScan(bool);
	}

	protected boolean isFirstScan(String dsName) {
		DataSource ds = map.get(dsName);
		if (ds == null) {
			return false;
		}
		return ds.isFirstScan(dsName);
	}

	protected boolean isLast(String dsName) {
		DataSource ds = map.get(dsName);
		if (ds == null) {
			return false;
		}
		return ds.isLast(dsName);
	}

	protected void reset(String dsName) {
		//TODO reset 的正确解决方式
		DataSource ds = map.get(dsName);
		if (ds == null) {
			return;
		}
		ds.reset(dsName);
	}

	/**
	 * 取得某个数据源某列的一个数据，当前游标位置
	 * 进行了重载处理
	 */
	protected String getDataValue(String colPath) {
		// colPath is ds.column; the value comes from that source's current record, reached through
		// the outermost source when it is nested.
		String[] p = colPath.split("\\.");
		return map.get(p[0]).getValue(p);
	}

	protected String getDataValue(String[] colPath) {
		return map.get(colPath[0]).getValue(colPath);
	}

	protected String getDataValue(String colPath, int row) {
		String[] p = colPath.split("\\.");
		return map.get(p[0]).getValue(p, row);
	}

	protected String getDataValue(String[] colPath, int row) {
		return map.get(colPath[0]).getValue(colPath, row);
	}

	/**
	 * 取得一个ds的记录数
	 * 
	 * @return ds's record count
	 */
	protected int getDSRowCount(String dsName) {
		// An unknown name is an error here, whereas the cursor calls answer false or do nothing.
		DataSource ds = map.get(dsName);
		if (ds == null) {
			throw new RuntimeException("未定义的ds，ds名字：" + dsName);
		}
		return ds.getRowCount(dsName);
	}

	/**
	 * 取得某个参数的值
	 * 
	 * @return param value
	 */
	protected String getParamValue(String paramName) {
		return params.get(paramName);
	}

	/**
	 * 将参数以指定格式填充到cell里。
	 */
	protected void fillCellParam(HSSFCell cell, String paramName) {
		// A param declared string is written as text; any other type is parsed as a double, so a
		// non-numeric value throws NumberFormatException.
		String tp = paramtype.get(paramName).toLowerCase();
		if (tp.equals("string")) {
			cell.setCellValue(new HSSFRichTextString(params.get(paramName)));
		} else {

			cell.setCellValue(Double.parseDouble(params.get(paramName)));
		}
	}

	/**
	 * 将ds的值以模板格式填充到cell里
	 */
	protected void fillCellDS(HSSFCell cell, String[] colPath) {
		DataSource ds = map.get(colPath[0]);
		if (ds == null) {
			//未定义的数据源，不填充
			return;
		}
		// DS_RECORD_INDEX is a pseudo-column giving the 1-based position of the current record, 0
		// before the first move.
		if (colPath[1].equals("DS_RECORD_INDEX")) {
			cell.setCellValue(ds.getRecordIndex(colPath[0]));
			return;
		}
		ds.fillHSSFCell(cell, colPath);

	}

}
