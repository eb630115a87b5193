/*
 * Checks that CSVResultReader parses delimited files. The cases cover headers, quoted delimiters,
 * blank lines, skipped leading lines, per-column typed getters and a separate cursor per row. The
 * tests also check the exact text that CSVWriter and TabWriter produce for strings, objects,
 * parsed rows and a JDBC result set.
 */
package com.prirezo.script.utils.CSV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirezo.script.ScriptException;
import com.prirezo.script.utils.CSV.CSVResultReader.DELIMITER;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.CoreDatabase;

/** Reading delimited files, and writing them with CSVWriter and TabWriter. */
class CSVTest {

	/**
	 * JUnit gives each test a new directory and removes it afterwards.
	 */
	@TempDir
	Path folder;

	/**
	 * Writes the text to a new file in that directory and returns its path. Each call makes a
	 * separate file.
	 */
	String file(String text) throws Exception {
		return Files.writeString(Files.createTempFile(folder, "rows", ".csv"), text).toString();
	}

	@Test
	void readsAHeaderedCommaFileByPositionAndByHeader() throws Exception {
		// The first data line has a quoted comma inside NAME, a blank line follows it, and the
		// second data line leaves SERIAL empty.
		CSVResultSet rows = CSVResultReader.readCsvData(file("NAME,COUNT,AMOUNT,SERIAL,CODE,RATE,DAY,STAMP,FLAG\n"
				+ "\"Doe, Pat\",7,12.50,42,A,1.25,2024-03-15,2024-03-15 10:20:30,yes\n\n"
				+ "Roe,8,0.01,,B,2,2024-01-02,2024-01-02 00:00:00,N\n"));

		assertTrue(rows.next());
		// getString() with no argument reads the first column. getInt(1) then reads COUNT, so
		// column positions start at 0.
		assertEquals("Doe, Pat", rows.getString());
		assertEquals("Doe, Pat", rows.getString("NAME"));
		assertEquals(7, rows.getInt(1));
		assertEquals(7, rows.getInt("COUNT"));
		assertEquals("12.50", rows.getMoney("AMOUNT").toString());
		assertEquals("42", rows.getSerial(3).toString());
		assertEquals("A", rows.getOption("CODE").getCode());
		assertEquals("1.25", rows.getRate(5).toString());
		assertEquals(Date.valueOf("2024-03-15"), rows.getDate("DAY"));
		assertEquals(Timestamp.valueOf("2024-03-15 10:20:30"), rows.getTimestamp(7));
		assertTrue(rows.getBoolean("FLAG"));
		// The quoted "Doe, Pat" counts as a single column of the nine.
		assertEquals(9, rows.getCurrentRowSize());

		assertTrue(rows.next());
		// The line's place in the file: the header is line 0, and the blank line uses up a number.
		assertEquals(3, rows.getCurrentRow().getRowNumber());
		Map<String, String> row = rows.getCurrentRowAsMap();
		// The map keeps header order, and the empty SERIAL cell is kept as an empty string.
		assertEquals("[Roe, 8, 0.01, , B, 2, 2024-01-02, 2024-01-02 00:00:00, N]", row.values().toString());
		assertTrue(rows.getSerial("SERIAL").isNull());
		// The second row's FLAG is "N" and reads as false, while "yes" on the first row read as
		// true.
		assertFalse(rows.getBoolean(8));
		assertFalse(rows.next());

		// With only a header there is no row, and next() keeps returning false.
		CSVResultSet headerOnly = CSVResultReader.readCsvData(file("NAME,COUNT\n"));
		assertFalse(headerOnly.next());
		assertFalse(headerOnly.next());
	}

	@Test
	void readsPipeAndTabFilesWithoutHeadersAndWithSkippedRows() throws Exception {
		// The false argument means the first line is data: getColumnHeaders() is null and values
		// are read by position. The quoted "b|c" stays one value, and the trailing pipe yields an
		// empty third value.
		CSVResultSet pipe = CSVResultReader.readCsvData(file("a|\"b|c\"|\n"), DELIMITER.PIPE, false);
		assertTrue(pipe.next());
		assertEquals("a", pipe.getString(0));
		assertEquals("b|c", pipe.getString(1));
		assertEquals("", pipe.getString(2));
		assertEquals(null, pipe.getColumnHeaders());

		// The 1 skips the "report 2024" line, so "H1\tH2" becomes the header.
		CSVResultSet tab = CSVResultReader.readCsvData(file("report 2024\nH1\tH2\nx\ty\n"), DELIMITER.TAB, true, 1, true);
		assertEquals(1, tab.getColumnIndex("H2"));
		assertTrue(tab.next());
		assertEquals("y", tab.getString("H2"));

		// The one skipped line is "junk". The non-ASCII letter is expected to come back as '~'.
		CSVResultSet skipped = CSVResultReader.readCsvData(file("junk\nNAME\ncafé\n"), 1);
		assertTrue(skipped.next());
		assertEquals("caf~", skipped.getString("NAME"));
	}

	@Test
	void aRowHasItsOwnCursor() throws Exception {
		CSVResultSet rows = CSVResultReader.readCsvData(file("x,y\n"), false);
		rows.next();
		CSVResultRow row = rows.getCurrentRow();

		// A fresh row's cursor already stands on its first value.
		assertEquals("x", row.getCurrentValue());
		assertFalse(row.isLastValue());
		assertTrue(row.next());
		assertEquals("y", row.getCurrentValue());
		assertTrue(row.isLastValue());
		// Moving past the last value returns false, and isLastValue() is false from then on.
		assertFalse(row.next());
		assertFalse(row.isLastValue());
	}

	@Test
	void aMissingFileFails() {
		String path = folder.resolve("missing.csv").toString();
		assertEquals("File not found: " + path, assertThrows(ScriptException.class, () -> CSVResultReader.readCsvData(path)).getMessage());
	}

	@Test
	void writersQuoteTheirDelimiterAndDoubleQuotes() throws Exception {
		// A value containing a comma, a double quote or a newline is quoted, with inner quotes
		// doubled. null becomes an empty field. TabWriter's expected output uses '|' as its
		// separator and quotes '|' instead of ','.
		assertEquals("plain,\"say \"\"hi\"\"\",\"a,\"\"b\"\"\",,a|b,\"two\nlines\"", CSVWriter.formatToCSVData("plain", "say \"hi\"", "a,\"b\"", null, "a|b", "two\nlines"));
		assertEquals("plain|\"say \"\"hi\"\"\"|\"a|\"\"b\"\"\"||a,b|\"two\nlines\"", TabWriter.formatToTabData("plain", "say \"hi\"", "a|\"b\"", null, "a,b", "two\nlines"));
		// In the Object overloads, null becomes a single space instead of an empty field.
		assertEquals("7, ,\"x,y\"", CSVWriter.formatToCsvData(7, null, "x,y"));
		assertEquals("7| |\"x|y\"", TabWriter.formatToCsvData(7, null, "x|y"));

		CSVResultSet rows = CSVResultReader.readCsvData(file("\"a,b\",c|d,\n"), false);
		rows.next();
		assertEquals("\"a,b\",c|d,", CSVWriter.printAsCsvRow(rows.getCurrentRow()));
		// printAsCsvRow uses up the row's own cursor, so a second call on the same row gives "".
		assertEquals("", CSVWriter.printAsCsvRow(rows.getCurrentRow()));
		// The file is read again to get a row whose cursor has not been used.
		rows = CSVResultReader.readCsvData(file("\"a,b\",c|d,\n"), false);
		rows.next();
		assertEquals("a,b|\"c|d\"|", TabWriter.printAsCsvRow(rows.getCurrentRow()));

		// An SQL NULL column becomes an empty field here, unlike the space in the Object
		// overloads.
		ResultSet rset = new CoreDatabase().connection.createStatement().executeQuery("SELECT 'x,y', CAST(NULL AS VARCHAR), 3");
		rset.next();
		assertEquals("\"x,y\",,3", CSVWriter.formatToCSVData(rset));
		assertEquals("x,y||3", TabWriter.formatToTabData(rset));
	}
}
