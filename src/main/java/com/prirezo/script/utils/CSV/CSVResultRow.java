package com.prirezo.script.utils.CSV;

import java.util.LinkedList;

/**
 * This class will hold the row data for the input file 
 * 
 */
public class CSVResultRow {
  
  private int rowNumber;
  
  private LinkedList<CSVValue> csvRow = null;
  
  /**
   * This is the cursor for next(). It is -1 before the first call and is never reset, so a row can
   * be walked only once.
   */
  int colIndex = -1;
  
  private CSVValue currentResult = null;
  
  private boolean isLastValue;
  
  /**
   * This method is a parameterised constructor and acceps within input track the row number
   * @param rowNum
   */
  public CSVResultRow(int rowNum){
	  rowNumber = rowNum;
	  csvRow = new LinkedList<CSVValue>();
  }
  
  /**
   * This method returns the String value for current csvRow
   * @return String
   */
  public String getCurrentValue() {
    // This is valid only after next() has returned true. Before that, currentResult is null.
    return currentResult.getValue();
  }
  
  /**
   * This method accepts index value as input and returns that row value from the csv Row list
   * @param index
   * @return String
   */
  public String getValue(int index){
	// This goes by list position, not by the stored column index. A negative or too large index
	// throws IndexOutOfBoundsException.
	return csvRow.get(index).getValue();  
  }
  
  /**
   * This method returns the current row number
   * @return int
   */
  public int getRowNumber(){
	  return rowNumber;
  }
  
  
  /**
   * This method returns the row size of the current row list
   * @return int
   */
  public int getRowSize(){
	  return csvRow.size();
  }
  
  /**
   * This method accepts column value and column index as the parameter and adds the input
   * value to the row list
   * @param value
   * @param colIndex
   */
  public void addCsvValue(String value,int colIndex){
	  if(csvRow == null) csvRow = new LinkedList<CSVValue>();
	  csvRow.add(new CSVValue(value, colIndex));
  }
  
  
  /**
   * This method returns the status of the current value is last column or not
   * @return boolean
   */
  public boolean isLastValue(){
	  return isLastValue;
  }
  
  
  /**
   * True while the cursor stands on a value: after next() has returned true, or once
   * CSVResultSet.next() has chosen this row.
   * @return boolean
   */
  boolean hasCurrentValue(){
	  return colIndex >= 0 && (colIndex < csvRow.size() - 1 || isLastValue);
  }
  
  
  /**
   * This method helps to iterate the csv row list
   * @return boolean
   */
  public boolean next(){
	  
	  if(colIndex == -1){
		  
		  if(!(csvRow.isEmpty())){
			  
			  colIndex++;
			  
			  currentResult = csvRow.get(colIndex);
			  
			  if(colIndex == (csvRow.size()-1)) isLastValue = true;
			  return true;
		  }else{
			  isLastValue = false;
			  return false;
		  }
	  }else{
		  // isLastValue is true while the cursor is on the final value, and it is cleared once
		  // next() returns false.
		  if(colIndex == (csvRow.size()-1)){
			  isLastValue = false;
			  return false;
		  }else{
			  colIndex++;
			  currentResult = csvRow.get(colIndex);
			  if(colIndex == (csvRow.size()-1)) isLastValue = true;
			  return true;
		  }
	  }
  }
  
}
