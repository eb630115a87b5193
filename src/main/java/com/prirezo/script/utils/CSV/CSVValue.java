/*
 * Pairs one cell's text with its zero-based column; each token of a data line read from a file
 * becomes one.
 */
package com.prirezo.script.utils.CSV;

public class CSVValue {
  
  private String value = "";
  private int columnIndex = -1;
  
  public CSVValue(String value, int colIndex) {
    this.value = value;
    this.columnIndex = colIndex;
  }
  
  
  public int getColumnIndex() {
    return columnIndex;
  }
  
  public String getValue(){
    return value;
  }

}
