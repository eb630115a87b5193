package com.prirezo.script.utils.CSV;

import com.prirezo.script.ScriptException;

import java.sql.ResultSet;

/**
 * This Class contains set of static methods to write CSV file contents.
 * This will generate CSV file content using cell content delimited by
 * Pipe as a new line in the file. 
 * 
 */
public class TabWriter {

	/**
	 * This starts with the value under the row's cursor, if any, and leaves the cursor at the end, so a
	 * second call on the same row returns an empty string.
	 */
	public static String printAsCsvRow(CSVResultRow row){
		
		String newRow = row.hasCurrentValue() ? formatToTabData(row.getCurrentValue(), row.isLastValue()) : "";
		
		while(row.next()){
			newRow += formatToTabData(row.getCurrentValue(), row.isLastValue());
		}
		
		return newRow;
	}
	
	
	/**
	 * The separator is '|', and a value holding a '|', a quote or a line break is wrapped: a|b gives
	 * "a|b"|, while a value holding a tab is written unquoted. Quotes are doubled.
	 */
	public static String formatToTabData(String oldData, boolean isLastCol){
		
		String newData = "";
		
		if(oldData == null || oldData.isEmpty()){ 
			
			if(isLastCol) return newData;
			
			return (newData + "|");
		}
		
		newData = oldData;
		
		if(newData.contains("\"")){
			newData = newData.replace("\"", "\"\"");
		}
		
		if(newData.contains("|") || newData.contains("\"") || newData.contains("\n") || newData.contains("\r")){
			newData = "\""+newData+"\"";
		}
		
		if(!isLastCol){
			newData = (newData + "|");
		}
		
		return newData;
	}
	
	
	/**
	 * This method accepts the input string and returns the pipe formatted string.
	 * @param oldData
	 * @return
	 */
	public static String formatToTabData(String oldData){
		
		String newData = "";
		
		if(oldData == null || oldData.isEmpty()) return (newData + "|");
		
		newData = oldData;
		
		if(newData.contains("\"")){
			newData = newData.replace("\"", "\"\"");
		}
		
		if(newData.contains("|") || newData.contains("\"") || newData.contains("\n") || newData.contains("\r")){
			newData = "\""+newData+"\"";
		}
		
		return (newData + "|");
	}

	
	
	/**
	 * This method accepts the resulet set instance and converts its data into pipe format
	 * @param rset
	 * @return
	 * @throws Exception
	 */
	 public static String formatToTabData(ResultSet rset) throws Exception{
	    
		String csvRow = "";
	    
		for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++){
			csvRow += formatToTabData(rset.getString(i));
	    }
	    
	    // Every cell ends with '|', and the last one is cut off here. Only the current row of the
	    // ResultSet is read, with columns counted from 1.
	    return csvRow.substring(0, csvRow.length() - 1);
	  
	}
	  
	 
	 /**
	  * This method accepts string array and converts its data into pipe format
	  * @param values
	  * @return
	  */
	 public static String formatToTabData(String...values) {
		 
		 String output = "";
		 
		 if (values == null || values.length == 0) return "";
		 
		 for (String value : values) {
			 output += formatToTabData(value, false);	
		 }
		 
		 if (output.length() == 0) return "";
		 
		 return output.substring(0, output.length() - 1);
	}
	 
	 public static String formatToCsvData(Object...objs) throws ScriptException{
			
			if(objs == null || objs.length == 0) return "";
			
			String row = "";
			
			for(Object obj: objs){
				if(obj == null){
					row += formatToTabData(" ", false);
					continue;
				}
				row += formatToTabData(obj.toString(), false);
			}
			
			return row.substring(0, row.length()-1);
			
		}
}
