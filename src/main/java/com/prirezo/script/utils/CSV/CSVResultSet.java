package com.prirezo.script.utils.CSV;

import com.prirezo.script.Money;
import com.prirezo.script.Option;
import com.prirezo.script.Rate;
import com.prirezo.script.Serial;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * This class will hold the column header values and also contain instance of the 
 * CSVResultRow objects. 
 * 
 * @see CSVResultRow
 * */

public class CSVResultSet {
  
  /**
   * columnHeaders stays null when the file was read without a header row, so header lookups then
   * throw NullPointerException.
   */
  private ArrayList<String> columnHeaders;
  private LinkedList<CSVResultRow> resultRowList;
  /**
   * This is the row cursor for next(). It is -1 before the first call and is never reset, so the
   * set can be walked only once.
   */
  int rowIndex = -1;
  private CSVResultRow currentRow = null;
  
  /**
   * This constructor will initialize the resultRowList instance
   * */
  public CSVResultSet() {
    resultRowList = new LinkedList<CSVResultRow>();
  }
 
  /**
   * This method will help to iterate through the resultRowList instance.
   * */
  public boolean next() {
    // The first call also moves the chosen row's own cursor onto its first value, so getString()
    // works at once without calling the row's next().
    if (rowIndex == -1) {
      if (!resultRowList.isEmpty()) {
        rowIndex++;
        
        // The header row is stored as an empty first row; skip it
        if (getColumnHeaders() != null && !getColumnHeaders().isEmpty()) {
          rowIndex++;
        }
        
        // A header with no data lines leaves only the placeholder, so there is no row to choose.
        if (rowIndex == resultRowList.size()) return false;
        currentRow = resultRowList.get(rowIndex);
        // The result is the row's own next(), so a row holding no values ends the iteration here
        // even if later rows exist.
        return currentRow.next();
      } else
        return false;
    } else {
      // Once the cursor is on or past the last row, every further call returns false.
      if (rowIndex >= (resultRowList.size() - 1)) {
        return false;
      } else {
        rowIndex++;
        currentRow = resultRowList.get(rowIndex);
        return currentRow.next();
      }
    }
  }
  

  /**
   * This method accepts object of CSVResultRow instance and adds into resultRowList.
   * */
  public void addResultRow(CSVResultRow resultRow) {
    
    if(resultRowList == null) resultRowList = new LinkedList<CSVResultRow>();
    
    resultRowList.add(resultRow);
  
  }
  
  /**
   * This method returns list of column headers
   * @return column headers as ArrayList<String>, Null if none is defined
   * */
  public ArrayList<String> getColumnHeaders() {
    // This returns the live list, not a copy, so changing it changes getColumnIndex and every
    // header lookup.
    return columnHeaders;
  }
  
  
  /**
   * This method returns the current row size.
   * @return int value
   * */
  public int getCurrentRowSize() {
    // This throws NullPointerException before the first successful next().
    return currentRow.getRowSize();
  }
  
  /**
   * This method accepts method column index 
   * @return column header value from the input index
   * */
  public String getColumnHeader(int index) {
    return columnHeaders.get(index);
  }
  
  /**
   * This method accepts input column header string and returns index integer value
   * @return
   * */
  public int getColumnIndex(String header) {
    // This is an exact, case-sensitive match on the raw header text. The first occurrence wins,
    // and -1 is returned when the header is absent.
    return columnHeaders.indexOf(header);
  }
  
  /**
   * This method returns the current value of the current row.
   * @return String
   * */
  public String getString() {
    return currentRow.getCurrentValue();
  }
 
  /**
   * This method accepts index as input and returns the value as String from the input index
   * @return String
   * */
  public String getString(int index) {
    return currentRow.getValue(index);
  }
  
  /**
   * This method accepts input column header string and returns the value of that column
   * as String.
   * @return String
   * */
  public String getString(String header) {
    // A missing header gives index -1, which makes getValue throw IndexOutOfBoundsException.
    // Header names keep any quotes they had in the file, so a quoted header must be looked up with
    // its quotes.
    int index = columnHeaders.indexOf(header);
    return currentRow.getValue(index);
  }
  
  /**
   * This method returns String Object as an int.
   * @return int
   */
  public int getInt() {
    // Integer.parseInt throws NumberFormatException for an empty field, which the reader stores as
    // an empty string. It also throws for surrounding spaces.
    return Integer.parseInt(getString());
  }

  /**
   * This returns value at the given column index as an int.
   * @param colIndex
   * @return int value
   */
  public int getInt(int index) {
    return Integer.parseInt(getString(index));
  }
  
  /**
   * This method accepts the user column header as input and returns value as an int.
   * @param columnHeader
   * @return int value
   */
  public int getInt(String columnHeader) {
    return Integer.parseInt(getString(columnHeader));    
  }
  
  /**
   * This method returns money object out of the string value
   * @see Money
   */
  public Money getMoney() {
    // A fresh object is built and filled through fromString on every call.
    Money tempVal = new Money();
    tempVal.fromString(getString());
    return tempVal;
  }

  /**
   * This method accepts index and returns money object out of string value.
   * @param columnIndex
   * @return Money Object
   */
  public Money getMoney(int index) {
    Money tempVal = new Money();
    tempVal.fromString(getString(index));
    return tempVal;
  }
  
  /**
   * This method accepts the user column header as input and returns a Money object.
   * @param columnHeader
   * @return Money Object
   * @see Money
   */
  public Money getMoney(String header) {
    Money tempVal = new Money();
    tempVal.fromString(getString(header));
    return tempVal;
  }
  
  /**
   * This method returns serial object out of the string value
   * @see Serial
   */
  public Serial getSerial() {
    Serial tempVal = new Serial();
    tempVal.fromString(getString());
    return tempVal;
  }

  /**
   * This method accepts index and returns serial object out of string value.
   * @param columnIndex
   * @return Serial Object
   */
  public Serial getSerial(int index) {
    Serial tempVal = new Serial();
    tempVal.fromString(getString(index));
    return tempVal;
  }
  
  /**
   * This method accepts the user column header as input and returns a Serial object.
   * @param columnHeader
   * @return Serial Object
   * @see Serial
   */
  public Serial getSerial(String header) {
    Serial tempVal = new Serial();
    tempVal.fromString(getString(header));
    return tempVal;
  }
  
  
  /**
   * This method returns option object out of the string value
   * @see Option
   */
  public Option getOption() {
    Option tempVal = new Option();
    tempVal.fromString(getString());
    return tempVal;
  }

  /**
   * This method accepts index and returns option object out of string value.
   * @param columnIndex
   * @return Option Object
   */
  public Option getOption(int index) {
    Option tempVal = new Option();
    tempVal.fromString(getString(index));
    return tempVal;
  }
  
  /**
   * This method accepts the user column header as input and returns a Option object.
   * @param columnHeader
   * @return Option Object
   * @see Option
   */
  public Option getOption(String header) {
    Option tempVal = new Option();
    tempVal.fromString(getString(header));
    return tempVal;
  }
  
  /**
   * This method returns rate object out of the string value
   * @see Rate
   */
  public Rate getRate() {
    Rate tempVal = new Rate();
    tempVal.fromString(getString());
    return tempVal;
  }

  /**
   * This method accepts index and returns rate object out of string value.
   * @param columnIndex
   * @return Rate Object
   */
  public Rate getRate(int index) {
    Rate tempVal = new Rate();
    tempVal.fromString(getString(index));
    return tempVal;
  }
  
  /**
   * This method accepts the user column header as input and returns a Rate object.
   * @param columnHeader
   * @return Rate Object
   * @see Rate
   */
  public Rate getRate(String header) {
    Rate tempVal = new Rate();
    tempVal.fromString(getString(header));
    return tempVal;
  }
  
  /**
   * This method returns date object out of the string value
   * @see Date
   */
  public Date getDate() {
    // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws IllegalArgumentException
    // otherwise.
    return Date.valueOf(getString());
  }

  /**
   * This method accepts index and returns Date object out of string value.
   * @param columnIndex
   * @return Date Object
   */
  public Date getDate(int index) {
    return Date.valueOf(getString(index));
  }
  
  /**
   * This method accepts the user column header as input and returns a Date object.
   * @param columnHeader
   * @return Date Object
   * @see Date
   */
  public Date getDate(String header) {
    return Date.valueOf(getString(header));
  }
  
  /**
   * This method returns timestamp object out of the string value
   * @see Timestamp
   */
  public Timestamp getTimestamp() {
    // Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss form with optional fractional seconds,
    // and throws IllegalArgumentException otherwise.
    return Timestamp.valueOf(getString());
  }

  /**
   * This method accepts index and returns timestamp object out of string value.
   * @param columnIndex
   * @return TimeStamp Object
   */
  public Timestamp getTimestamp(int index) {
    return Timestamp.valueOf(getString(index));
  }
  
  /**
   * This method accepts the user column header as input and returns a TimeStamp object.
   * @param columnHeader
   * @return TimeStamp Object
   * @see Timestamp
   */
  public Timestamp getTimestamp(String header) {
    return Timestamp.valueOf(getString(header));
  }
  
  /**
   * Returns value as Boolean object.
   * @return Boolean object
   */
  public boolean getBoolean() {
    // The value is upper-cased first, so "yes" and "true" count. Anything other than 1, Y, YES, T
    // or TRUE, including a value with surrounding spaces, is false.
    return isTrueExpression(getString().toUpperCase());
  }

  /**
   * This returns value at the given column index as an Boolean object.
   * @param colIndex
   * @return Boolean object
   */
  public boolean getBoolean(int index) {
    return isTrueExpression(getString(index).toUpperCase());
  }
  
  /**
   * This method accepts the user column header as input and returns value as well as Boolean object.
   * @param columnHeader
   * @return Boolean object
   */
  public boolean getBoolean(String header) {
    return isTrueExpression(getString(header).toUpperCase());
  }
  
  /**
   * This method accepts the boolean expression as input and returns boolean true or false
   * depending on the input boolean expression value
   * @param boolExp
   * @return
   */
  private boolean isTrueExpression(String boolExp) {
    
    if (boolExp == null || boolExp.isEmpty()) return false;
    
    return (boolExp.equals("1") || 
        boolExp.equals("Y") ||
        boolExp.equals("YES") ||
        boolExp.equals("T") ||
        boolExp.equals("TRUE"));
  }
  
  
  /**
   * This method returns the current row
   * @see CSVResultRow
   */
  public CSVResultRow getCurrentRow() {
    return currentRow;
  }
  
  /**
   * This method returns the current row as linked map containing the column header as key 
   * and column value as its value
   * @return
   */
  public LinkedHashMap<String, String> getCurrentRowAsMap() {
    
    LinkedHashMap<String, String> currRowMap = new LinkedHashMap<String, String>();
    
    // Duplicate header names collapse to one key holding the first such column's value. A row
    // shorter than the header list throws IndexOutOfBoundsException.
    for (String header : columnHeaders) {
      currRowMap.put(header, getString(header));
    }
    
    return currRowMap;
  }
  
  /**
   * This method accepts the token array as the input and stores it as the column header list.
   * @param tokens
   */
  public void setColumnHeaders(String[] tokens){
	  // The tokens are copied into a new list, so later changes to the array do not affect the
	  // headers.
	  columnHeaders = new ArrayList<String>(Arrays.asList(tokens));
  }
}
