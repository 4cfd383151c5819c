package com.velronex.management.manas.indexer.manager;

import com.velronex.management.manas.admin.impl.thrift.gen.IndexType;
import com.velronex.management.manas.data.Pair;
import com.velronex.management.manas.indexer.hadoop.util.IndexFileListingAccessor;
import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexerManager {
	private static final Logger logger = LogUtil.getLogger();

	String[] types = { "INCR", "HOUR", "DAY", "WEEK", "MONTH", "ALL" };
	private IndexFileListingAccessor fileListingAccessor;
	/**
	 * The day window used by ALL, AUTO and DAY. HOUR and INCR use fixed one-day windows.
	 */
	private int numDayLimitToIndex = 30;
		
	// Collects the sequence files to index for the given type and returns "TYPE:latestTime".
	public synchronized String getFileListingForIndex(String type, List<String> filePaths) {
		try {
			// A failed scan is only logged. The code goes on with whatever listing the accessor
			// already holds.
			fileListingAccessor.scan();
		} catch (IOException e) {
			logger.log(Level.WARNING,"Could not scan for indexes and paragraphs to determine what to index...");
		} 

		if (type.equals("AUTO")) {
			// we are at an unknown state..		
			String latestIndexAll = getLatestIndexTimeByType(IndexType.INDEX_ALL);
			// a valid day sequence file exsits
			String latestParagraphDay = getLatestSeqTimeByType(IndexType.INDEX_ALL);
			
			if(latestParagraphDay==null) { //out of luck. no days to aggregate, so lets exit
				return ("UNKNOWN" + ":" + 0);				
			}
			// True only when the latest all-index key equals the latest day sequence key, meaning
			// every day is indexed.
			if(!(latestIndexAll==null || latestParagraphDay==null || 
					!latestIndexAll.equals(latestParagraphDay))) {
			
				// latest index indexes all the paragraphs
				
				String latestIndexHours = getLatestIndexTimeByType(IndexType.INDEX_HOUR);
				String latestSeqByHour = getLatestSeqTimeByType(IndexType.INDEX_HOUR);

				if(latestSeqByHour==null) { //out of luck. no hours  to aggregate, so lets exit
					return ("SYNCED" + ":" + 0);				
				}
									
				if(latestIndexHours==null || !latestIndexHours.equals(latestSeqByHour)) {
					// we have missed an hours worth of updates.
					// collect hours index files go backwards to last index point and down the seq listing. 
					// go forwards from there and add them to the collection of files to merge.
					assembleMissingHourFiles(filePaths, latestIndexHours, 1);
					return ("HOUR" + ":" + latestSeqByHour);
				} 

				// all the hour seq files are indexed. now check if unIndexed incrementals exist.
				String latestSeqByIncr = getLatestSeqTimeByType(IndexType.INDEX_INCR);
				
				if(latestSeqByIncr==null) { // no increments to rollup.. we are synced with respect to hours
					return ("SYNCED" + ":" + 0);				
				}
				
				// latestSeqByHour is non-null here, so this checks whether the newest incremental
				// key falls outside the newest hour.
				if(!(latestSeqByHour==null || latestSeqByIncr.startsWith(latestSeqByHour))) {
					// sequence files found that are later than the last hourFile were at the latest ProcessedIncremental
					// determined hour to start down from.
					// collect unIndexed increments from last index.
					assembleMissingIncrementFiles(filePaths,latestIndexHours);
					return ("INCR" + ":" + latestSeqByIncr);
				} else {
					// no sequence files found that are later than the last hourFile
					return ("SYNCED" + ":" + 0);				
					
				} 
			} else {
				// Days are out of sync with the all index, so the whole day window is rebuilt and
				// hours are not looked at.
				assembleAllDayFiles(filePaths, numDayLimitToIndex);
				return ("ALL" + ":" + latestParagraphDay);
			}
		}		

		// we need to aggregate all,
		if (type.equals("ALL")) {
			// Get latest Day(s) index
			String latestIndexAll = getLatestIndexTimeByType(IndexType.INDEX_ALL);
			logger.log(Level.INFO, "LATEST INDEX for INDEX_ALL:" + latestIndexAll);
			
			// Get latest sequence file for Days
			String latestParagraphDay = getLatestSeqTimeByType(IndexType.INDEX_ALL);
			logger.log(Level.INFO, "LATEST SEQUENCE FILE for INDEX_ALL:" + latestParagraphDay);

			String latestParagraphHour = getLatestSeqTimeByType(IndexType.INDEX_HOUR);
			logger.log(Level.INFO, "LATEST SEQUENCE FILE for INDEX_HOUR:" + latestParagraphHour);

			if(latestParagraphHour==null) { //out of luck. no hours to aggregate index, so lets exit
				return ("UNKNOWN" + ":" + 0);				
			}			
		
			// assemble any missing day updates. Only the last numDayLimitToIndex days are considered for updates.
			assembleAllDayFiles(filePaths, numDayLimitToIndex);	
			
			// get hour files newer than the latest day sequence file
			assembleMissingHourFiles(filePaths,latestParagraphDay, numDayLimitToIndex);
			
			// we dont index increments, when we do a full aggregate.
			return ("ALL:" + latestParagraphHour);				


		}
		
		// When days are already in sync, this branch adds nothing and the method ends with
		// "UNKNOWN:0".
		if(type.equals("DAY")) {
			// see if the last days sequence are indexed		
			String latestIndexAll = getLatestIndexTimeByType(IndexType.INDEX_ALL);
			String latestParagraphDay = getLatestSeqTimeByType(IndexType.INDEX_ALL);

			if(latestIndexAll==null || latestParagraphDay==null || 
				!latestIndexAll.equals(latestParagraphDay)) {
				// out of sync on all days collect any files that were missed and index.
				assembleAllDayFiles(filePaths, numDayLimitToIndex);
				
				// within this heuristic, we do not index the hours in a day.
				// we just index all the missing days. Then we check if all of today's hours are indexed. 
			
				String latestIndexHours = getLatestIndexTimeByType(IndexType.INDEX_HOUR);
				String latestSeqByHour = getLatestSeqTimeByType(IndexType.INDEX_HOUR);
				
				// All hours are indexed, so only the days added to filePaths above are indexed.
				if(latestIndexHours!=null && latestIndexHours.equals(latestSeqByHour)) {
					return ("DAY" + ":" + latestParagraphDay);				
				}
				
				// we have missed an hours worth of updates.
				// collect hours index files go backwards to last index point and down the seq listing. 
				// go forwards from there and add them to the collection of files to merge.
				assembleMissingHourFiles(filePaths, latestIndexHours, numDayLimitToIndex);
				return ("DAY" + ":" + latestParagraphDay);				
				
			}
		} 
		
		if(type.equals("HOUR")) {
			String latestIndexAll = getLatestIndexTimeByType(IndexType.INDEX_ALL);
			String latestIndexHour = getLatestIndexTimeByType(IndexType.INDEX_HOUR);
			logger.log(Level.INFO, "LATEST INDEX for INDEX_ALL:" + latestIndexAll);
			logger.log(Level.INFO, "LATEST INDEX for INDEX_HOUR:" + latestIndexHour);
			// Compares coverage ends, not starts, so a day or all index counts as covering its
			// whole span. A missing index parses to 0 and loses to any present one. On a tie the
			// hour index is kept.
			long alltime =	strToTimeEnd(latestIndexAll);
			long hourtime =	strToTimeEnd(latestIndexHour);
			String latestIndex = latestIndexHour;
				
			if (alltime  > hourtime) {
					latestIndex = latestIndexAll;
			}
			logger.log(Level.INFO, "LATEST INDEX:" + latestIndex);

			String latestParagraphDay = getLatestSeqTimeByType(IndexType.INDEX_ALL);
			logger.log(Level.INFO, "LATEST SEQUENCE FILE for INDEX_ALL:" +latestParagraphDay );
			
			String latestParagraphHour = getLatestSeqTimeByType(IndexType.INDEX_HOUR);
			logger.log(Level.INFO, "LATEST SEQUENCE FILE for INDEX_HOUR:" + latestParagraphHour);
			
			if(latestParagraphHour==null) { //out of luck. no hours index , so lets exit
				return ("UNKNOWN" + ":" + 0);				
			}	
			
			// Looks back only one day for hour files.
			assembleMissingHourFiles(filePaths, latestIndex, 1);
			return ("HOUR:" + latestParagraphHour);				
		
		} 
		
		if(type.equals("INCR")) {
			// see if the last incremental sequence are indexed
			String latestIndexAll = getLatestIndexTimeByType(IndexType.INDEX_ALL);
			String latestIndexHour = getLatestIndexTimeByType(IndexType.INDEX_HOUR);
			logger.log(Level.INFO, "LATEST INDEX for INDEX_ALL:" + latestIndexAll);
			logger.log(Level.INFO, "LATEST INDEX for INDEX_HOUR:" + latestIndexHour);
			
			long alltime =	strToTimeEnd(latestIndexAll);
			long hourtime =	strToTimeEnd(latestIndexHour);
			String latestIndex = latestIndexHour;
				
			if (alltime  > hourtime) {
					latestIndex = latestIndexAll;
			}
			logger.log(Level.INFO, "LATEST INDEX:" + latestIndex);
			
			String latestParagraphDay = getLatestSeqTimeByType(IndexType.INDEX_ALL);
			logger.log(Level.INFO, "LATEST SEQUENCE FILE for INDEX_ALL:" +latestParagraphDay );

			String latestParagraphHour = getLatestSeqTimeByType(IndexType.INDEX_HOUR);
			logger.log(Level.INFO, "LATEST SEQUENCE FILE for INDEX_HOUR:" + latestParagraphHour);
			
			String latestParagraphIncr = getLatestSeqTimeByType(IndexType.INDEX_INCR);
			logger.log(Level.INFO, "LATEST SEQUENCE FILE for INDEX_INCR:" + latestParagraphIncr);
			
			if(latestParagraphIncr==null) { //out of luck. no increments to aggregate index, so lets exit
				return ("UNKNOWN" + ":" + 0);				
			}			
		
			// collect the increments newer than the latest index
			assembleMissingIncrementFiles(filePaths,latestIndex);				
			return ("INCR:" + latestParagraphIncr);			
							
		}
		
		return ("UNKNOWN" + ":" + 0);
	}

	/**
	 * Adds every day sequence file newer than numDayLimitToIndex days before now, newest first. No
	 * lower bound from an existing index is applied.
	 */
	protected void assembleAllDayFiles(List<String> filePaths,int numDayLimitToIndex) {
		TreeMap<String, String> daySeqByTimeMap = fileListingAccessor.getDaySeqByTime();

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR,-numDayLimitToIndex);
		long expirationDate = cal.getTimeInMillis();				
		logger.log(Level.INFO,"ASSEMBLING DAY FILES with EXPIRATION DATE = [" + expirationDate + "] readable:[" + 
				cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+
				cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.HOUR_OF_DAY)+"]");
		Iterator<Map.Entry<String, String>> iter = daySeqByTimeMap.descendingMap().entrySet().iterator(); 
			
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			long timeStamp = strToTimeStart(entry.getKey());	
			if(timeStamp>expirationDate) {
				logger.log(Level.INFO,"Adding DAY File:" + entry.getValue() + "  @:" + entry.getKey());
				filePaths.add(entry.getValue());
				continue;
			} 
			logger.log(Level.INFO,"NOT INCLUDED, TO OLD:" + entry.getValue() + "  @:" + entry.getKey());			
		}
	}
	

	protected void assembleMissingHourFiles(List<String> filePaths,
			String startTime, int numDaysBack) {
		logger.log(Level.INFO,"assembleMissingHourFiles: @:" +startTime);		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR,-numDaysBack);
		long expirationDate = cal.getTimeInMillis();				
		logger.log(Level.INFO,"ASSEMBLING HOUR FILES with EXPIRATION DATE = [" + expirationDate + "] readable:[" + 
				cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+
				cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.HOUR_OF_DAY)+"]");

		// Iterates over a copy of the accessor's map, newest key first.
		TreeMap<String, String> hourSeqByTimeMap = (TreeMap<String, String>) fileListingAccessor
				.getHourAggregateSeqByTime().clone();

		// process all the value time greater than start time
		// before we process from larger to smaller times.
		Iterator<Map.Entry<String, String>> iter = hourSeqByTimeMap
				.descendingMap().entrySet().iterator();
		// A null startTime parses to 0, so no entry falls before it. Only the expiration window
		// then limits what is added.
		long start = strToTimeStart(startTime);

		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String seqHour = entry.getKey();

			long timeStamp = strToTimeStart(seqHour);

			// The first key with the already indexed hour as its prefix marks where the indexed
			// run ends, so the scan stops here.
			if(startTime!=null && seqHour.startsWith(startTime)) {
				logger.log(Level.INFO,"Found least Hour File:" + entry.getValue() + "  @:" + seqHour);				
				break;
			}
			
			// fold all seq file that start after the
			// start time.
			if (start <= timeStamp) {
				// Entries past the expiration window are skipped but do not stop the scan. Only an
				// entry older than start, or the prefix match above, ends it.
				if(timeStamp>expirationDate) {
					logger.log(Level.INFO,"Adding HOUR File:" + entry.getValue() + "  @:" + entry.getKey());
					filePaths.add(entry.getValue());
					continue;					
				} else {
					logger.log(Level.INFO,"NOT INCLUDED, TO OLD:" + entry.getValue() + "  @:" + entry.getKey());			
				}
			} else {
				// we found the last hour file that was aggregated
				logger.log(Level.INFO,"Found least Hour File:" + entry.getValue() + "  @:" + seqHour);				
				break;
			}
		}
	}

	/**
	 * Walks the incremental files newest first and adds those from the last day. It stops at the
	 * first key outside startTime once it has passed keys inside it. With a null startTime it
	 * never stops early.
	 */
	protected void assembleMissingIncrementFiles(List<String> filePaths, String startTime) {
		logger.log(Level.INFO,"assembleMissingIncrementFiles: @:" +startTime);		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR,-1);
		long expirationDate = cal.getTimeInMillis();				
		logger.log(Level.INFO,"ASSEMBLING INCR FILES with EXPIRATION DATE = [" + expirationDate + "] readable:[" + 
				cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+
				cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.HOUR_OF_DAY)+"]");

		TreeMap<String, String> incrSeqByTimeMap = fileListingAccessor.getFanoutSeqByTime();
		Iterator<Map.Entry<String, String>> iter = incrSeqByTimeMap
				.descendingMap().entrySet().iterator();		
		
		boolean pastHour = false;		
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String seqIncr = entry.getKey();	
			
			// pastHour only becomes true after a key with the startTime prefix is seen. Keys newer
			// than that hour are added, then keys inside it, then the scan ends.
			if(startTime!=null && !seqIncr.startsWith(startTime) && pastHour) {
				logger.log(Level.INFO,"Found least Incr File:" + entry.getValue() + "  @:" + seqIncr);	
				break;
			} else if (startTime!=null && seqIncr.startsWith(startTime)) {
				pastHour = true;
			}
			long timeStamp = strToTimeStart(entry.getKey());		
			if(timeStamp>expirationDate) {
				logger.log(Level.INFO,"Adding INCR File:" + entry.getValue() + "  @:" + entry.getKey());
				filePaths.add(entry.getValue());
				continue;
			} else {
				logger.log(Level.INFO,"NOT INCLUDED, TO OLD:" + entry.getValue() + "  @:" + entry.getKey());			
			}
		}
	}
	
	public void setFileListingAccessor(
			IndexFileListingAccessor fileListingAccessor) {
		this.fileListingAccessor = fileListingAccessor;
	}

	/**
	 * WEEK and ALL keys hold "startDay_endDay". A key without "_" makes tok[1] throw
	 * ArrayIndexOutOfBoundsException. Other types parse the single key as one period.
	 */
	private static Pair<Long, Long> calcTime(String timeKey, IndexType itype) {
		
		long start = 0;
		long end = 0;
				
		// parse string as per type.
		if (itype == IndexType.INDEX_WEEK) {
			String[] tok = timeKey.split("_");
			String startDay = tok[0];
			String endDay = tok[1];
			start = strToTimeStart(startDay);
			end = strToTimeEnd(endDay);
			logger.log(Level.INFO,"CALCTIME (WEEK):[" + timeKey + "] in millis: start:[" + start + "] end: [" + end + "]");			
		} else if (itype == IndexType.INDEX_ALL)  {
			String[] tok = timeKey.split("_");
			String startDay = tok[0];
			String endDay = tok[1];
			start = strToTimeStart(startDay);
			end = strToTimeEnd(endDay);
			logger.log(Level.INFO,"CALCTIME (WEEK):[" + timeKey + "] in millis: start:[" + start + "] end: [" + end + "]");						
		} else {
			start = strToTimeStart(timeKey);
			end = strToTimeEnd(timeKey);
			logger.log(Level.INFO,"CALCTIME:[" + timeKey + "] in millis: start:[" + start + "] end: [" + end + "]");			
		}

		
		return new Pair<Long, Long>(start,end);
	}

	/**
	 * Parses "Y-M", "Y-M-D" or "Y-M-D-H" into the epoch millis at which that period begins, in the
	 * default time zone. Calendar months are zero-based, hence the minus one: "2012-03-05-14"
	 * becomes March 5th, 14:00. Null and strings with one token give 0.
	 */
	private static long strToTimeStart(String strDate) {
		if(strDate==null) {
			return 0;
		}
		String[] tok = strDate.split("-");
		if (tok.length == 2) {
			// Date string is of type YEAR-MONTH
			int year = Integer.parseInt(tok[0]);
			int month = Integer.parseInt(tok[1]) -1;
							
			Calendar incal = Calendar.getInstance();
			incal.clear();
			incal.set(year, month, 1);

			return incal.getTimeInMillis();
		}

		if (tok.length == 3) {
			// Date string is of type YEAR-MONTH-DAY
			int year = Integer.parseInt(tok[0]);
			int month = Integer.parseInt(tok[1]) -1;
			int day  = Integer.parseInt(tok[2]) ;
			Calendar incal = Calendar.getInstance();
			incal.clear();
			incal.set(year, month, day);
			return incal.getTimeInMillis();
		}

		// Tokens past the fourth are ignored, so keys carrying a suffix after the hour still
		// parse.
		if (tok.length >= 4) {
			// Date string is of type YEAR-MONTH-DAY-HOUR
			int year = Integer.parseInt(tok[0]);
			int month = Integer.parseInt(tok[1]) -1 ;
			int day  = Integer.parseInt(tok[2]) ;
			int hour = Integer.parseInt(tok[3]);
							
			Calendar incal = Calendar.getInstance();
			incal.clear();
			incal.set(year, month, day, hour, 0);
			return incal.getTimeInMillis();
		}
		return 0;
	}

	/**
	 * Same parsing as strToTimeStart, but returns the moment the period ends, one unit later.
	 * "2012-03" ends at April 1st, "2012-12-31" at January 1st of the next year, and
	 * "2012-03-05-23" at 00:00 on the 6th.
	 */
	private static long strToTimeEnd(String strDate) {
		if(strDate==null) {
			return 0;
		}
		String[] tok = strDate.split("-");
		if (tok.length == 2) {
			// Date string is of type YEAR-MONTH
			int year = Integer.parseInt(tok[0]);
			int month = Integer.parseInt(tok[1]) -1;
							
			Calendar incal = Calendar.getInstance();
			incal.clear();
			incal.set(year, month, 1);
			incal.add(Calendar.MONTH,1);
			return incal.getTimeInMillis();
		}

		if (tok.length == 3) {
			// Date string is of type YEAR-MONTH-DAY
			int year = Integer.parseInt(tok[0]);
			int month = Integer.parseInt(tok[1]) -1;
			int day  = Integer.parseInt(tok[2]) ;
			Calendar incal = Calendar.getInstance();
			incal.clear();
			incal.set(year, month, day);
			incal.add(Calendar.DAY_OF_MONTH,1);
			return incal.getTimeInMillis();
		}

		if (tok.length >= 4) {
			// Date string is of type YEAR-MONTH-DAY-HOUR
			int year = Integer.parseInt(tok[0]);
			int month = Integer.parseInt(tok[1])-1;
			int day  = Integer.parseInt(tok[2]) ;
			int hour = Integer.parseInt(tok[3]);
							
			Calendar incal = Calendar.getInstance();
			incal.clear();
			incal.set(year, month, day, hour, 0) ;
			incal.add(Calendar.HOUR_OF_DAY, 1);
			return incal.getTimeInMillis();
		}
		return 0;
	}
	
	/**
	 * Returns the greatest key in the active index map of that type. Other types, or an empty or
	 * null map, give null.
	 */
	protected String getLatestIndexTimeByType(IndexType type) {
		if (type == IndexType.INDEX_ALL) {
			return getLatestIndexNameTypeAll();
		} else if (type == IndexType.INDEX_HOUR) {
			return getLatestIndexNameTypeHour();
		} else if (type == IndexType.INDEX_INCR) {
			return getLatestIndexesNameTypeIncr();
		}

		return null;
	}

	protected String getLatestIndexNameTypeAll() {
		TreeMap<String, String> indexes = fileListingAccessor.getActiveAllIndexByTime();
		if(indexes==null || indexes.size()==0){
			return null;
		}
		return indexes.lastEntry().getKey();
	}

	protected String getLatestIndexNameTypeHour() {
		TreeMap<String,String> indexes = fileListingAccessor.getActiveHourIndexByTime();
		if(indexes==null || indexes.size()==0){
			return null;
		}
		return indexes.lastEntry().getKey();

	}

	protected String getLatestIndexesNameTypeIncr() {
		TreeMap<String,String> indexes = fileListingAccessor.getActiveIncrIndexByTime();
		if(indexes==null || indexes.size()==0){
			return null;
		}
		return indexes.lastEntry().getKey();
	}

	/**
	 * Returns the greatest sequence key: day files for INDEX_ALL, hour aggregates for INDEX_HOUR,
	 * fanout files for INDEX_INCR. Returns null otherwise, or when empty.
	 */
	protected String getLatestSeqTimeByType(IndexType type) {
		if (type == IndexType.INDEX_ALL) {
			return getLatestParagraphsDayTime();
		} else if (type == IndexType.INDEX_HOUR) {
			return getLatestParagraphsHourTime();
		}else if (type == IndexType.INDEX_INCR) {
			return getLatestParagraphsIncrTime();
		}	
		return null;
	}

	protected String getLatestParagraphsDayTime() {
		TreeMap<String, String> seqs = fileListingAccessor.getDaySeqByTime();
		if(seqs==null || seqs.size()==0){
			return null;
		}
		Map.Entry<String, String> lastEntry = seqs.lastEntry();	
		return  lastEntry.getKey();
	}

	protected String getLatestParagraphsHourTime() {
		TreeMap<String, String> seqs = fileListingAccessor.getHourAggregateSeqByTime();
		
		if(seqs==null || seqs.size()==0){
			return null;
		}

		Map.Entry<String, String> lastEntry = seqs.lastEntry();	
		return  lastEntry.getKey();
	}
	
	protected String getLatestParagraphsIncrTime() {
		TreeMap<String, String> seqs = fileListingAccessor.getFanoutSeqByTime();
		
		if(seqs==null || seqs.size()==0){
			return null;
		}

		Map.Entry<String, String> lastEntry = seqs.lastEntry();	
		return  lastEntry.getKey();
	}
	
	public int getNumDayLimitToIndex() {
		return numDayLimitToIndex;
	}

	public void setNumDayLimitToIndex(int numDayLimitToIndex) {
		this.numDayLimitToIndex = numDayLimitToIndex;
	}
		
	/**
	 * The first matching substring wins, so the order matters: a name containing both "WEEK" and
	 * "DAY" maps to INDEX_WEEK. A name matching none maps to INDEX_ALL.
	 */
	protected static IndexType getType(String name) {	
		IndexType type = IndexType.INDEX_ALL;
		if(name.contains("WEEK")) {
			type = IndexType.INDEX_WEEK;
		}
		else if(name.contains("DAY")) {
			type = IndexType.INDEX_DAY;
		} 
		else if(name.contains("HOUR")) {
			type = IndexType.INDEX_HOUR;
		}
		else if(name.contains("MONTH")) {
			type = IndexType.INDEX_MONTH;
		}
		else if(name.contains("INCR")) {
			type = IndexType.INDEX_INCR;
		}
		else if(name.contains("ARCHIVE")) {
			type = IndexType.INDEX_ARCHIVE;
		}
		else if(name.contains("ALL")) {
			type = IndexType.INDEX_ALL;
		}
		return type;
	}
	

	/**
	 * Takes the last dot-separated token as the partition count, so "x.HOUR.4" gives 4. A
	 * non-numeric last token is logged and gives 0.
	 */
	protected static int getNumPartitions(String name) {
		try {
			String[] toks = name.split("\\.");
			int numPartitions = Integer.parseInt(toks[toks.length-1]);
			return numPartitions;
		} catch (Exception e) {
			logger.log(Level.WARNING,"Invalid index name, no number of partitions! name:" + name);
			return 0;
		}
	}

}
