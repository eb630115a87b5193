package com.prirezo.script.utils.CSV;

import com.prirezo.script.ScriptException;

import java.sql.ResultSet;

/**
 * This Class contains set of static methods to write CSV file contents.
 * This will generate CSV file content using cell content delimited by
 * comma as a new line in the file. 
 * 
 */
public class CSVWriter {

	/**
	 * This starts with the value under the row's cursor, if any, and leaves the cursor at the end. Because
	 * the cursor never resets, a second call returns an empty string.
	 */
	public static String printAsCsvRow(CSVResultRow row){
		
		String newRow = row.hasCurrentValue() ? formatToCSVData(row.getCurrentValue(), row.isLastValue()) : "";
		
		while(row.next()){
			newRow += formatToCSVData(row.getCurrentValue(), row.isLastValue());
		}
		
		return newRow;
	}
	
	
	/**
	 * Quotes are doubled first, and the value is then wrapped if it contains a comma, a quote or a
	 * line break. So say "hi" gives "say ""hi""", and a,"b" gives "a,""b""". Null or empty becomes
	 * an empty cell.
	 */
	public static String formatToCSVData(String oldData, boolean isLastCol){
		
		String newData = "";
		
		if(oldData == null || oldData.isEmpty()){ 
			
			if(isLastCol) return newData;
			
			return (newData + ",");
		}
		
		newData = oldData;
		
		if(newData.contains("\"")){
			newData = newData.replace("\"", "\"\"");
		}
		
		if(newData.contains(",") || newData.contains("\"") || newData.contains("\n") || newData.contains("\r")){
			newData = "\""+newData+"\"";
		}
		
		if(!isLastCol){
			newData = (newData + ",");
		}
		
		return newData;
	}
	
	
	/**
	 * This method accepts the input string and returns the csv formatted string.
	 * @param oldData
	 * @return
	 */
	public static String formatToCSVData(String oldData){
		
		String newData = "";
		
		if(oldData == null || oldData.isEmpty()) return (newData + ",");
		
		newData = oldData;
		
		if(newData.contains("\"")){
			newData = newData.replace("\"", "\"\"");
		}
		
		if(newData.contains(",") || newData.contains("\"") || newData.contains("\n") || newData.contains("\r")){
			newData = "\""+newData+"\"";
		}
		
		return (newData + ",");
	}

	
	
	/**
	 * This method accepts the resulet set instance and converts its data into csv format
	 * @param rset
	 * @return
	 * @throws Exception
	 */
	 public static String formatToCSVData(ResultSet rset) throws Exception{
	    
		String csvRow = "";
	    
		for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++){
			csvRow += formatToCSVData(rset.getString(i));
	    }
	    
	    // Every cell ends with a comma, and the last one is cut off here. Only the current row of
	    // the ResultSet is read, with columns counted from 1.
	    return csvRow.substring(0, csvRow.length() - 1);
	  
	}
	  
	 
	 /**
	  * This method accepts string array and converts its data into csv format
	  * @param values
	  * @return
	  */
	 public static String formatToCSVData(String...values) {
		 
		 String output = "";
		 
		 if (values == null || values.length == 0) return "";
		 
		 for (String value : values) {
			 output += formatToCSVData(value, false);	
		 }
		 
		 if (output.length() == 0) return "";
		 
		 return output.substring(0, output.length() - 1);
	}
	 
	 public static String formatToCsvData(Object...objs) throws ScriptException{
			
			if(objs == null || objs.length == 0) return "";
			
			String row = "";
			
			for(Object obj: objs){
				if(obj == null){
					row += formatToCSVData(" ", false);
					continue;
				}
				row += formatToCSVData(obj.toString(), false);
			}
			
			return row.substring(0, row.length()-1);
			
		}
}
