package com.velronex.utility.filesystem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names directories after a date so that the names sort in time order.
 */
public class DirectoryDateUtils {

	private static final String FORMAT = "yyyyMMdd-HHmmss";

	public static String getDateString(Date date) {
		return new SimpleDateFormat(FORMAT).format(date);
	}

	/**
	 * Parses a name written by getDateString; a name of another form throws
	 * IllegalArgumentException.
	 */
	public static Date getDateFromFilename(String filename) {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT);
		format.setLenient(false);
		try {
			return format.parse(filename);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a dated directory name: " + filename, e);
		}
	}
}
