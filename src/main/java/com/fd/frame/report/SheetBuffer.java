/*
 * Reads a template sheet row by row into an ordered list of Row copies and RowBuffer entries, and
 * keeps a separate list of ColumnBuffers. String cells with $XDS=, $YDS= or $F= markers register
 * column or row buffers spanning the cell or the merged region it starts. A new RowBuffer is
 * appended to rows while its own row is being read, and while it is the last item, rows up to its
 * end are not added. Callers then walk the list with next() and get().
 */
package com.fd.frame.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.util.Region;

public class SheetBuffer {

	private List<RowBuffer> rowBuffers = new ArrayList<RowBuffer>();
	private List<ColumnBuffer> columnBuffers = new ArrayList<ColumnBuffer>();
	private List<Object> rows = new ArrayList<Object>();
	private HSSFSheet sheet;
	/**
	 * Starts before the first item, so next() must be called before get().
	 */
	private int currentIndex = -1;
	
	protected SheetBuffer(HSSFSheet sheet){
		this.sheet = sheet;
	}
	
	protected void readRow(HSSFRow row){
		short last = row.getLastCellNum();
		Row bufRow = new Row(last + 1);
		bufRow.setNum(row.getRowNum());

		for(short i=row.getFirstCellNum(); i<=last; i++){
			HSSFCell cell = row.getCell(i);
			if(cell != null){
				Cell c = new Cell();
				c.setNum(cell.getCellNum());
				c.setStyle(cell.getCellStyle());
				int type = cell.getCellType();
				c.setType(type);
				// Blank and error cells keep only number, style and type; numeric values become
				// text such as "3.0".
				switch(type){
				case HSSFCell.CELL_TYPE_NUMERIC:
					c.setValue(String.valueOf(cell.getNumericCellValue()));
					break;
				case HSSFCell.CELL_TYPE_STRING:
					String str = cell.getRichStringCellValue().getString();
					// Only string cells are scanned, and this can append a RowBuffer to rows
					// before this row is checked below.
					scanCol(row.getRowNum(),i,str);
					c.setValue(str);
					break;
				case HSSFCell.CELL_TYPE_BOOLEAN:
					c.setValue(String.valueOf(cell.getBooleanCellValue()));
					break;
				case HSSFCell.CELL_TYPE_FORMULA:
					c.setValue(cell.getCellFormula());
					break;
				}
				bufRow.putCell(i, c);
				
			}
		}
		if(isInRowBuffer(bufRow)==false){		
			rows.add(bufRow);
		}
	}	
	
	private boolean isInRowBuffer(Row bufRow){
		if(rows.size()==0)
			return false;
		
		Object o = rows.get(rows.size()-1);
		if(o instanceof RowBuffer){
			RowBuffer rowBuffer = (RowBuffer) o;
			// Only the last item is checked: with a buffer ending at row 5, row 5 is absorbed and
			// row 6 is added.
			if(rowBuffer.end < bufRow.getNum())
				return false;
			return true;
		}
		return false;
	}
	
	protected boolean next(){
		currentIndex ++;		
		if(currentIndex>=rows.size()) return false;
		return true;
	}
	
	protected Object get(){
		if(currentIndex>=rows.size()) return null;
		return rows.get(currentIndex);
	}
	
	// Scans a formula for ?X{ds} / ?Y{ds} markers and registers column or row buffers.
	private boolean scanFormula(int currentRow,short currentCol,Region region,String formula) {
		boolean result = false;
		
		int index = formula.indexOf("?");
		if(index<0) 
			return false;
		
		char ch = formula.charAt(index+1);
		String str = formula.substring(index+3);
		index = str.indexOf("}");
		String param = str.substring(0, index);
		String[] ss = param.split("\\.");
		
		str = str.substring(index+1);
		
		if(ch == 'X'){
			xds(currentCol,region,ss);
		}else if(ch=='Y'){
			yds(currentRow,region,ss);
			result = true;
		}
		// A Y marker stops the scan, otherwise the rest is searched, so "?X{a.b}+?Y{c.d}"
		// registers a column buffer for a and a row buffer for c.
		return result || scanFormula(currentRow,currentCol,region,str);
	}

	
	// Handles cell markers of the form $XDS=..., $YDS=... and $F=...
	private boolean scanCol(int currentRow,short colIndex, String value) {
		boolean result=false;
		
		// Non-null only when this cell is the top-left of a merged region.
		Region region = getRegion(currentRow, colIndex);
		
		// Marker text has the form $KEY=value, so $YDS=orders.qty gives key YDS and data source
		// orders. Other text, such as $100, is no marker.
		if(value.startsWith("$") && value.indexOf("=") > 0){
			int i = value.indexOf("=");
			String key = value.substring(1,i);
			value = value.substring(i+1);
			// Other keys are ignored, and only the part before the first dot names the data
			// source.
			if(key.equals("XDS")){
				String ss[] = value.split("\\.");
				xds(colIndex,region,ss);
			}else if(key.equals("YDS")){
				result = true;
				String ss[] = value.split("\\.");
				yds(currentRow,region,ss);
			}else if(key.equals("F")){
				result = scanFormula(currentRow,colIndex,region,value);
			}
		}
		return result;
	}

	private void xds(short currentCol, Region region, String[] ss) {
		short start,end;
		if(region==null){
			start = currentCol;
			end = currentCol;
		}else{
			start = region.getColumnFrom();
			end = region.getColumnTo();
		}
		// Passing shorts selects the ColumnBuffer overload of addBuffer; yds passes ints and gets
		// the RowBuffer one.
		addBuffer(sheet,ss[0],start,end);
	}

	protected ColumnBuffer currentBuffer(short current) {
		for(int i=0; i<columnBuffers.size(); i++){
			ColumnBuffer columnBuffer = columnBuffers.get(i);
			// The first buffer whose inclusive column range covers the column wins, and null is
			// returned when none does.
			if(columnBuffer.getStart() <= current && columnBuffer.getEnd() >= current){
				return columnBuffer;				
			}			
		}
		return null;	
	}	
	
	private RowBuffer addBuffer(HSSFSheet sheet,String dsName,int start,int end){
		for(int i=0; i<rowBuffers.size(); i++){
			RowBuffer buf = rowBuffers.get(i);
			// Reuses the first row buffer that checkBuf accepts; otherwise a new one takes this
			// row's place in rows.
			if(buf.checkBuf(dsName,start,end)!=null){
				return buf.put(dsName,start,end);
			}
		}
		RowBuffer buf = new RowBuffer(sheet);
		rows.add(buf);
		buf.ds = dsName;
		rowBuffers.add(buf);
		return buf.put(dsName,start,end);
	}	

	private ColumnBuffer addBuffer(HSSFSheet sheet,String dsName,short startCol,short endCol) {
		for(int i=0; i<columnBuffers.size(); i++){
			ColumnBuffer buf = columnBuffers.get(i);
			if(dsName.equals(buf.ds)){
				return buf.put(dsName,startCol,endCol);
			}
			// A buffer matches on its name first, then on inclusive overlap: columns 2..4 are
			// reused for 4..6 since 2<=6 and 4>=4.
			if((buf.start<=endCol && buf.end>=startCol)){
				return buf.put(dsName,startCol,endCol);
			}
		}
		// New column buffers are not added to rows, so next() never returns them.
		ColumnBuffer buf = new ColumnBuffer(sheet);
		buf.ds = dsName;
		columnBuffers.add(buf);
		return buf.put(dsName,startCol,endCol);
	}
	
	private void yds(int currentRow,Region region, String[] ss) {
		int start,end;
		if(region==null){
			start = currentRow;
			end = currentRow;
		}else{
			start = region.getRowFrom();
			end = region.getRowTo();
		}		
		addBuffer(sheet,ss[0],start,end);
	}

	private Region getRegion(int row, short col) {
		int num = sheet.getNumMergedRegions();
		for(int i=0; i<num; i++){
			Region region = sheet.getMergedRegionAt(i);
			if(region.getRowFrom()==row && region.getColumnFrom()==col)
				return region;
		}
		return null;
	}
}
