package com.prirezo.script.utils.CSV;

import com.prirezo.script.ScriptException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class will allow the user to read the delimited text file and returns 
 * result as CSVResultSet
 * @see CSVResultSet
 * 
 */
public class CSVResultReader {
  
  /**
   * States the delimiter available for reading
   */
  public static enum DELIMITER {
    /**
     * Each constant maps to one split pattern in getRegexExpression, where anything else falls
     * through to the comma pattern.
     */
    COMMA, PIPE, TAB;
  };
  
  /**
   * This method takes the file path as the input and reads it 
   * data with comma as delimiter (default) and returns CSVResultSet output
   * @param filePath
   * @return CSVResultSet
   * @throws Exception
   * @see CSVResultSet
   */
  public static CSVResultSet readCsvData(String filePath) throws Exception {
    return readCsvData(filePath, DELIMITER.COMMA, true, 0, true);
  }
  
  /**
   * This method takes the file path as input and reads it
   * data with comma as delimiter (default) and returns CSVResultSet output.
   * Also it takes boolean flag to identify the first row of file is header row or not
   * @param filePath
   * @param hasHeaderRow
   * @return CSVResultSet
   * @throws Exception
   * @see CSVResultSet
   */
  public static CSVResultSet readCsvData(String filePath, boolean hasHeaderRow) throws Exception {
    return readCsvData(filePath, DELIMITER.COMMA, hasHeaderRow, 0, true);
  }
  
  /**
   * This method takes the file path as the input along with delimiter and returns CSVResultSet output.
   * @param filePath
   * @param delim
   * @return CSVResultSet
   * @throws Exception
   * @see CSVResultSet
   * @see DELIMITER
   */
  public static CSVResultSet readCsvData(String filePath, DELIMITER delim) throws Exception {
    return readCsvData(filePath, delim, true, 0, true);
  }
  
  /**
   * This method takes the file path and row skip count as the input and returns CSVResultSet output.
   * @param filePath
   * @param rowSkipCount
   * @return CSVResultSet
   * @throws Exception
   * @see CSVResultSet
   */
  public static CSVResultSet readCsvData(String filePath,
      int rowSkipCount) throws Exception {
    return readCsvData(filePath, DELIMITER.COMMA, true, rowSkipCount, true);
  }
  
  /**
   * This method takes the file path as input along with delimiter and boolean flag to identify
   * the first row of file is header row or not.
   * @param filePath
   * @param delim
   * @param hasHeaderRow
   * @return CSVResultSet
   * @throws Exception
   * @see CSVResultSet
   */
  public static CSVResultSet readCsvData(String filePath, DELIMITER delim,
      boolean hasHeaderRow) throws Exception {
    return readCsvData(filePath, delim, hasHeaderRow, 0, true);
  }
  
  /**
   * This is main method which will be responsible to read the data as per 
   * the input parameters passed from other CSV data reader methods.
   * @param filePath
   * @param delim
   * @param hasHeaderRow
   * @param rowSkipCount
   * @param utf8Validation
   * @return CSVResultSet
   * @throws ScriptException
   * @see CSVResultSet
   */
  public static CSVResultSet readCsvData(String filePath, DELIMITER delim, 
		  	boolean hasHeaderRow, int rowSkipCount,boolean utf8Validation) throws ScriptException {
    
	  CSVResultSet csvRset = new CSVResultSet();
	  
	  //Determine proper regex parameter for this file..
	  String regExSplit = getRegexExpression(delim);
	  
	  BufferedReader bfr = null;
	  int rowNumber = 0;
	  
	  try {
		  
		  try {
			  bfr = new BufferedReader(new FileReader(filePath));
		  } catch (FileNotFoundException ex) {
			throw new ScriptException("File not found: " + filePath);
		  }
		  
		  if (bfr == null) {
			 throw new ScriptException("Bad Filepath name: " + filePath);
		  }
		  
		  String line = getNextLine(bfr);
		  
		  while (line != null) {
			  
			  // Skipped lines are counted before the blank-line check, so blank lines use up the
			  // skip count too.
			  if (rowNumber < rowSkipCount) {
				  rowNumber++;
				  line = getNextLine(bfr);
				  continue;
			  }
			  
			  // Blank and whitespace-only lines are dropped and never become the header row.
			  if (line.length() > 0 && !line.trim().isEmpty()) {
				  
				  // The limit of -1 keeps trailing empty fields: "a,b," gives three tokens, the
				  // last one empty.
				  String[] tokens = line.split(regExSplit, -1);
				  
				  System.out.println("Token length: " + tokens.length);
				  
				  CSVResultRow csvRow = new CSVResultRow(rowNumber);
				  // Header tokens are stored raw, not passed through getColData, so surrounding
				  // quotes and non-ASCII characters stay in the header names.
				  if (hasHeaderRow) {
					 csvRset.setColumnHeaders(tokens);
					 hasHeaderRow = false;
				  } else {
					  int colIndex = 0;
					  for (String token : tokens) {
						  csvRow.addCsvValue(getColData(token, utf8Validation), colIndex);
						  colIndex++;
					  }
				  }
				  
				  // This is also reached for the header line, which adds an empty row first.
				  // CSVResultSet.next() relies on that placeholder when it skips index 0.
				  csvRset.addResultRow(csvRow);
			  }
		
			  rowNumber++;
			  line = getNextLine(bfr);
		  }
	  } finally {
		  // An exception while closing is rethrown as ScriptException and replaces any exception
		  // already leaving the try block.
		  try {
			if (bfr != null) {
				bfr.close();
			}
		  } catch (Exception e) {
			 throw new ScriptException(filePath,e);
		  }
	  }
	  
	  return csvRset;
  }
  
  /**
   * This method will read next line from the input stream
   * @param bfr
   * @return String
   * @throws ScriptException
   */
  private static String getNextLine(BufferedReader bfr) throws ScriptException{
	  try{
		// readLine returns null at end of file, which ends the read loop.
		return bfr.readLine();
	  }catch(IOException ex){
		throw new ScriptException("Error reading file");
	  }
  }
  
  /**
   * This method returns the column value, optionally replacing every non-ASCII
   * character with '~', and strips surrounding double quotes
   * @param token
   * @param utf8Validation
   * @return String
   */
  private static String getColData(String token, boolean utf8Validation) {
    
    if (token == null || token.isEmpty()) return "";
    
    String newValue = token;
    
    if (utf8Validation) {
      
      StringBuilder utf8Line = new StringBuilder();
      // Each UTF-16 char is tested on its own, so "café" becomes "caf~" and a character outside
      // the Basic Multilingual Plane becomes "~~". NUL is replaced too.
      for (char ch : token.toCharArray()) {
        int asciiDec = ch;
        
        if ((asciiDec > 0 && asciiDec < 128)) {
          utf8Line.append(ch);
        } else {
          utf8Line.append("~");
        }
      }
      
      newValue = utf8Line.toString();
    }
    
    // Only one outer pair of quotes is removed, and doubled quotes inside are kept: "a""b" becomes
    // a""b.
    if (newValue.startsWith("\"") && newValue.endsWith("\"")) {
      newValue = newValue.substring(1, newValue.length() - 1);
    }
    
    return newValue;
  }
  
  
  /**
   * This method is responsible for formatting the regex
   * expression as per the delimiter passed in.
   * 
   * @param delim
   * @return String
   */
  private static String getRegexExpression(DELIMITER delim)  {
    
    switch (delim) {
      case COMMA:
        // The lookahead matches a delimiter only when an even number of double quotes follows it
        // to the end of the line, that is, when it is outside quotes. For example, a,"b,c",d
        // splits into a, "b,c" and d.
        return ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
      case PIPE:
        // The pipe is escaped because a bare | means alternation in a regex.
        return "\\|(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
      case TAB:
        return "\t(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
      default:
        return ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
    }
  }
}
