package com.velronex.management.manas.indexer.hadoop.util;

import com.velronex.utility.filesystem.DirectoryDateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HadoopHelper {

	/**
	 * Returns the dated version directories under path, oldest first and most recent last.
	 * Entries whose names are not dates are left out.
	 */
	public static FileStatus[] getVersionsOrderByMostRecent(FileSystem fs, Path path) throws IOException {
		List<FileStatus> versions = new ArrayList<FileStatus>();
		for (FileStatus status : fs.listStatus(path)) {
			if (!status.isDirectory())
				continue;
			try {
				DirectoryDateUtils.getDateFromFilename(status.getPath().getName());
				versions.add(status);
			} catch (IllegalArgumentException e) {
				// not a version directory
			}
		}
		// The date names sort in time order.
		Collections.sort(versions, new Comparator<FileStatus>() {
			@Override
			public int compare(FileStatus a, FileStatus b) {
				return a.getPath().getName().compareTo(b.getPath().getName());
			}
		});
		return versions.toArray(new FileStatus[0]);
	}
}
