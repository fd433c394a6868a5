/*
 * Fills one spreadsheet cell with a single database value. executeQuery rewrites each ?P{name} or
 * ?D{name} marker into a JDBC placeholder, binds the collected values in marker order, runs the
 * query and writes the first column of the first row with a setter chosen by that column's JDBC
 * type.
 */
package com.fd.frame.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

public class SQLExcute {
		
	protected static void executeQuery(HSSFCell cell,Connection conn,
			String sql,HashMap<String,String> params, DataSourceList dsl) throws Exception{		
		
		List<Object> values = new ArrayList<Object>();
		// values is filled in marker order, so values.get(i) binds placeholder i+1.
		sql = replaceParam(sql,params,dsl,values);
		PreparedStatement st = conn.prepareStatement(sql);
		try{
			for(int i=0; i<values.size(); i++){
				Object value = values.get(i);
				if(value==null || value instanceof String){
					st.setString(i+1, (String) value);
				}else{
					st.setObject(i+1, value);
				}
			}
			ResultSet rs = st.executeQuery();		
		
			ResultSetMetaData rsmd = rs.getMetaData();
			rs.next();
			// Types not listed here, such as VARCHAR or DATE, fall to default and are written as
			// text from getString.
			switch(rsmd.getColumnType(1)){
			case java.sql.Types.BIGINT:
				cell.setCellValue(rs.getLong(1));
				break;
			case java.sql.Types.SMALLINT:
				cell.setCellValue(rs.getShort(1));
				break;
			case java.sql.Types.DECIMAL:
				cell.setCellValue(rs.getDouble(1));
				break;
			case java.sql.Types.FLOAT:
				cell.setCellValue(rs.getFloat(1));
				break;
			case java.sql.Types.NUMERIC:
				cell.setCellValue(rs.getDouble(1));
				break;
			case java.sql.Types.REAL:
				cell.setCellValue(rs.getDouble(1));
				break;
			case java.sql.Types.DOUBLE:
			    cell.setCellValue(rs.getDouble(1));
				break;
			case java.sql.Types.INTEGER:
				cell.setCellValue(rs.getInt(1));
				break;
			case java.sql.Types.BOOLEAN:
				cell.setCellValue(rs.getBoolean(1));
				break;
			case java.sql.Types.NULL:
				cell.setCellValue(new HSSFRichTextString(""));
				break;
			default:
				cell.setCellValue(new HSSFRichTextString(rs.getString(1)));
				break;
			}
		}catch(SQLException e){
			// The message holds the rewritten SQL, and the SQLException stays attached as the
			// cause.
			Exception ex = new Exception("数据查询错误。 sql='" + sql + "'");
			ex.initCause(e);
			throw ex;
		}finally{
			// Closes the statement whether the query succeeds or throws.
			st.close();
		}
	}

	// Replaces ?P{name} with a parameter value and ?D{name} with a data source value.
	private static String replaceParam(String sql, HashMap<String,String> params, DataSourceList dsl) throws Exception {
		int index = sql.indexOf('?');
		if(index==-1){
			return sql;
		}
		String head = sql.substring(0,index);
		char type = sql.charAt(index+1);
		String str = sql.substring(index+3);
		index = str.indexOf('}');
		String param = str.substring(0,index);
		// Values are spliced straight into the text, so a missing parameter becomes the word null.
		if(type=='P'){
			head += params.get(param);
		}else if(type=='D'){
			head += dsl.getDataValue(param);
		}
		str = str.substring(index+1);
		return head + replaceParam(str,params,dsl);		
	}		

	// Replaces ?P{name} and ?D{name} with statement placeholders and collects their values in order.
	private static String replaceParam(String sql, HashMap<String,String> params, DataSourceList dsl, List<Object> values) throws Exception {
		int index = sql.indexOf('?');
		if(index==-1){
			return sql;
		}
		String head = sql.substring(0,index);
		char type = sql.charAt(index+1);
		// Skipping index+3 passes the letter and the brace: "id=?P{uid} and" gives head "id=",
		// param "uid" and rest " and".
		String str = sql.substring(index+3);
		index = str.indexOf('}');
		String param = str.substring(0,index);
		str = str.substring(index+1);
		if(type=='P' || type=='D'){
			// Quotes around a marker are dropped, so '?P{n}' becomes a bound placeholder rather
			// than a literal question mark inside a string.
			if(head.endsWith("'") && str.startsWith("'")){
				head = head.substring(0, head.length()-1);
				str = str.substring(1);
			}
			head += "?";
			if(type=='P'){
				values.add(params.get(param));
			}else{
				values.add(dsl.getDataValue(param));
			}
		}
		// Each level adds at most one value, which keeps values aligned with the placeholders.
		return head + replaceParam(str,params,dsl,values);
	}

}
