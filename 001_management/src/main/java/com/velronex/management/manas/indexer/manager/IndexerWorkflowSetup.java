/*
 * Generates a bash script that launches an indexing run, or a no-op script when there is nothing
 * to index. The run method parses command-line options and picks one of three setupJob paths:
 * explicit input paths, input found through the IndexerManager for a given type, or fully
 * automatic discovery where the manager also decides the type. Each discovery path gets back a
 * TYPE:DATE string plus a filled path list, derives an index name and shard count, and passes them
 * to writeStartScript. The manager must be injected before run or any discovery path is used; main
 * does this from indexer.properties on the classpath.
 */
package com.velronex.management.manas.indexer.manager;

import com.velronex.management.manas.indexer.hadoop.util.IndexFileListingAccessor;
import com.velronex.utility.logging.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class IndexerWorkflowSetup {

    private static final Logger logger = LogUtil.getLogger();

    /**
     * Source of file listings and of the day limit. It is null until setIndexerIndexManager is
     * called, and every discovery path and the daysback option dereference it.
     */
    private IndexerManager indexerIndexManager;

    /**
     * Shard counts that numShardsForType returns when the manager, not the command line, chooses
     * the type; ALL spreads over 12 partitions, HOUR and INCR over one.
     */
    private static int HOUR_NUM_SHARDS =1;
    private static int INCR_NUM_SHARDS =1;
    private static int ALL_NUM_SHARDS =12;

    /**
     * Explicit-input path. The index name comes from the current clock rather than from the data,
     * so it names yesterday or the previous hour depending on type.
     */
    public void setupJob(String type, int numShards, String inputPaths, String outputPathOption, String checkpoints, String df, String ngram, String scriptsDir) throws IOException {

        String indexName = calculateIndexName(type, numShards);

        writeStartScript(indexName, inputPaths, numShards, outputPathOption, df, ngram, scriptsDir);

    }

    /**
     * Fully automatic path. The manager chooses the type for the AUTO request and adds the input
     * files to inputPaths. The shard count then comes from numShardsForType, which gives 0 for
     * types other than HOUR, INCR and ALL.
     */
    public void setupJob(String outputPathOption, String checkpoints, String df, String ngram, String scriptsDir) throws Exception {
        List<String> inputPaths = new ArrayList<String>();
        String typeAndDate =  indexerIndexManager.getFileListingForIndex("AUTO", inputPaths);
        // The manager's reply must look like TYPE:DATE; without a colon, index [1] throws
        // ArrayIndexOutOfBoundsException.
        String type = typeAndDate.split(":")[0];
        String date = typeAndDate.split( ":")[1];

        // SYNCED or an empty listing is tested first, so an UNKNOWN type with no files still
        // yields the no-op script instead of the exception.
        if (!type.equals("SYNCED") && (inputPaths!=null && inputPaths.size() != 0) ){
            if (type.equals("UNKNOWN")) {
                logger.log(Level.WARNING,("Could not setup index job"));
                throw new Exception("Could not setup index job");
            } else {
                int numShards = numShardsForType(type);
                String indexName = calculateIndexName(type, date, numShards);
                writeStartScript(indexName, toCommaDelimited(inputPaths), numShards, outputPathOption, df, ngram, scriptsDir);
            }
        } else {
            // we dont have any input for index, means we are synced
            writeEmptyScript(outputPathOption);
            return;
        }
    }

    /**
     * Same flow as the automatic path, but the manager is asked for suggestedType, and the
     * caller's numShards is kept instead of the per-type table.
     */
    public void setupJob(String suggestedType, int numShards, String outputPathOption, String checkpoints, String df, String ngram, String scriptsDir) throws Exception {

        List<String> inputPaths = new ArrayList<String>();
        String typeAndDate =  indexerIndexManager.getFileListingForIndex(suggestedType, inputPaths);
        String type = typeAndDate.split(":")[0];
        String date = typeAndDate.split( ":")[1];

        if (!type.equals("SYNCED") && (inputPaths!=null && inputPaths.size() != 0) ){
            if (type.equals("UNKNOWN")) {
                logger.log(Level.WARNING,("Could not setup index job"));
                throw new Exception("Could not setup index job");
            } else {
                String indexName = calculateIndexName(type, date, numShards);
                writeStartScript(indexName, toCommaDelimited(inputPaths), numShards, outputPathOption, df, ngram, scriptsDir);
            }
        } else {
            // we dont have any input for index, means we are synced
            writeEmptyScript(outputPathOption);
        }
    }


    /**
     * Variant fixed to the ALL request; a returned ALL type ends at 12 shards through
     * numShardsForType.
     */
    public void setupJobAll(String outputPathOption, String checkpoints, String df, String ngram, String scriptsDir) throws Exception {

        List<String> inputPaths = new ArrayList<String>();
        String typeAndDate =  indexerIndexManager.getFileListingForIndex("ALL", inputPaths);
        String type = typeAndDate.split(":")[0];
        String date = typeAndDate.split( ":")[1];

        if (!type.equals("SYNCED") && (inputPaths!=null && inputPaths.size() != 0) ){
            if (type.equals("UNKNOWN")) {
                logger.log(Level.WARNING,("Could not setup index job"));
                throw new Exception("Could not setup index job");
            } else {
                int numShards = numShardsForType(type);
                String indexName = calculateIndexName(type, date, numShards);
                writeStartScript(indexName, toCommaDelimited(inputPaths), numShards, outputPathOption, df, ngram, scriptsDir);
            }
        } else {
            // we dont have any input for index, means we are synced
            writeEmptyScript(outputPathOption);
        }
    }


    /**
     * Overwrites the file at outputPathOption with a script that sets the run parameters and calls
     * index-controller.sh from scriptsDir in the fixed order input, df, ngram, name, partitions.
     * The $? test must come right after that call, so a controller failure prints STATUS: FAILED
     * and exits 1, and success prints SUCCESS and exits 0. The same text is also echoed to stdout.
     */
    public void writeStartScript (String indexName, String inputPaths, int numShards, String outputPathOption, String df, String ngram, String scriptsDir) throws IOException {
       File startScript = new File(outputPathOption);
       BufferedWriter writer = new BufferedWriter(new FileWriter(startScript));
       StringBuffer buffer = new StringBuffer();

       buffer.append("#!/bin/bash\n");
       buffer.append("set -x\n");
       buffer.append("echo '>>>> START OF INDEX JOB AT:'`date`\n\n");

       // inputPaths goes in unquoted, so it is expected to be one comma-joined token such as a,b,
       // with no spaces.
       buffer.append("INPUT_PATH="+ inputPaths + "\n");
       buffer.append("INDEX_NAME=" + indexName +"\n");
       buffer.append("NUM_PARTITIONS=" + numShards + "\n");
       buffer.append("DF_PATH="+ df + "\n\n");
       buffer.append("NGRAM_PATH=" + ngram + "\n\n");
       buffer.append("cd "+ scriptsDir + "\n");
       buffer.append("sh ./index-controller.sh $INPUT_PATH $DF_PATH $NGRAM_PATH $INDEX_NAME $NUM_PARTITIONS\n\n ");

       buffer.append("if [ $? -ne 0 ]; then \n");
       buffer.append("   echo 'STATUS: FAILED';\n");
       buffer.append("   exit 1; \n");
       buffer.append("fi\n\n");

       buffer.append("echo '<<<<< END OF INDEX JOB AT:'`date`\n");

       buffer.append("echo 'STATUS: SUCCESS'\n");
       buffer.append("exit 0;\n");

       System.out.println(buffer.toString());
       writer.write(buffer.toString());
       writer.close();
    }

    // writes the shell script used when we are synced and there is no index to do
    public void writeEmptyScript (String outputPathOption) throws IOException {
       // Also overwrites outputPathOption, so a caller reading that file finds a script that exits
       // 0.
       File startScript = new File(outputPathOption);
       BufferedWriter writer = new BufferedWriter(new FileWriter(startScript));
       StringBuffer buffer = new StringBuffer();

       buffer.append("#!/bin/bash\n");
       buffer.append("set -x\n");
       buffer.append("echo '>>>> ALL IN SYNC, NOTHING TO DO:'`date`\n\n");
       buffer.append("echo 'STATUS: SUCCESS'\n\n");
       buffer.append("exit 0;\n");

       System.out.println(buffer.toString());
       writer.write(buffer.toString());
       writer.close();
    }

    /**
     * Builds the name from manager-supplied parts; for example, ALL, date D and 12 shards give
     * index.ALL.D.12.
     */
    public String calculateIndexName(String type, String date, int numShards) {
        return "index." + type + "." + date + "." + numShards;
    }

    /**
     * Names the index after the period that just ended, read from the local clock. Calendar.add
     * rolls fields over, so stepping back an hour just after midnight lands on hour 23 of the
     * previous day. MONTH steps back one day, so a run on the first of a month names the previous
     * month. Calendar months are 0-based, hence the +1. An unlisted type returns null, which then
     * appears as INDEX_NAME=null in the script.
     */
    public String calculateIndexName(String type, int numShards) {
        Calendar incal = Calendar.getInstance();
        int eyear, emonth, eday;
        int syear, smonth, sday;

        if (type.equals("WEEK")) {
            // WEEK spans from yesterday to the same weekday one week later, e.g. day N-1 to day
            // N+6.
            incal.add(Calendar.DAY_OF_YEAR, (-1*1));
            syear = incal.get((Calendar.YEAR));
            sday = incal.get(Calendar.DAY_OF_MONTH);
            smonth = incal.get(Calendar.MONTH)+1;

            incal.add(Calendar.WEEK_OF_YEAR, +1);
            eyear = incal.get((Calendar.YEAR));
            eday = incal.get(Calendar.DAY_OF_MONTH);
            emonth = incal.get(Calendar.MONTH)+1;

            return "index.WEEK."+syear+"-"+zeroPad(smonth, 1)+"-"+zeroPad(sday, 1)+
                "_"+eyear+"-"+zeroPad(emonth,1)+"-"+zeroPad(eday,1)+"."+numShards;
        } else if (type.equals("INCR")) {
            incal.add(Calendar.HOUR_OF_DAY, (-1*1));
            int hour = incal.get(Calendar.HOUR_OF_DAY);
            int year = incal.get((Calendar.YEAR));
            int day = incal.get(Calendar.DAY_OF_MONTH);
            int minute = incal.get(Calendar.MINUTE);
            int month = incal.get(Calendar.MONTH)+1;

            // INCR keeps the minute of one hour ago, so runs started in different minutes of an
            // hour get distinct names.
            return "index.INCR."+year+"-"+zeroPad(month, 1)+"-"+zeroPad(day, 1)+"-"+zeroPad(hour,1)+"-"+zeroPad(minute,1)+"."+numShards;
        } else if(type.equals("HOUR")) {
            incal.add(Calendar.HOUR_OF_DAY, (-1*1));
            int hour = incal.get(Calendar.HOUR_OF_DAY);
            int year = incal.get((Calendar.YEAR));
            int day = incal.get(Calendar.DAY_OF_MONTH);
            int month = incal.get(Calendar.MONTH)+1;

            return "index.HOUR."+year+"-"+zeroPad(month, 1)+"-"+zeroPad(day, 1)+"-"+zeroPad(hour,1)+"."+numShards;
        } else if(type.equals("DAY")) {
            incal.add(Calendar.DAY_OF_YEAR, (-1*1));
            int year = incal.get((Calendar.YEAR));
            int day = incal.get(Calendar.DAY_OF_MONTH);
            int month = incal.get(Calendar.MONTH)+1;

            return "index.DAY."+year+"-"+zeroPad(month, 1)+"-"+zeroPad(day, 1)+"."+numShards;
        } else if(type.equals("MONTH")) {
            incal.add(Calendar.DAY_OF_YEAR, (-1*1));
            int year = incal.get((Calendar.YEAR));
            int month = incal.get(Calendar.MONTH)+1;

            return "index.MONTH."+year+"-"+zeroPad(month, 1)+"."+numShards;
        } else if(type.equals("ALL")) {
            incal.add(Calendar.DAY_OF_YEAR, (-1*1));
            int year = incal.get((Calendar.YEAR));
            int day = incal.get(Calendar.DAY_OF_MONTH);
            int month = incal.get(Calendar.MONTH)+1;

            return "index.ALL."+year+"-"+zeroPad(month, 1)+"-"+zeroPad(day, 1)+"."+numShards;
        } else {
            return null;
        }
    }


    /**
     * Any type other than these three, including DAY, MONTH and WEEK, yields 0 shards.
     */
    protected int numShardsForType(String type) {
        if(type.equals("HOUR")) {
            return HOUR_NUM_SHARDS;
        } else if(type.equals("INCR")) {
            return INCR_NUM_SHARDS;
        } else if(type.equals("ALL")) {
            return ALL_NUM_SHARDS;
        }
        return 0;
    }


    /**
     * Puts commas only between elements; for example, [a, b] gives a,b, and an empty list gives an
     * empty string.
     */
    private String toCommaDelimited(List<String> in) {
        StringBuffer buf = new StringBuffer();
        Iterator<String> iter = in.iterator();
        while (iter.hasNext()) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(iter.next());
        }
        return buf.toString();
    }

    /**
     * Adds leading zeros until the decimal text reaches width characters; for example, zeroPad(7,
     * 2) gives 07. With width 1, as the name builders pass it, 7 stays 7 and 12 stays 12. A minus
     * sign counts toward the width.
     */
    static String zeroPad(int number, int width) {
        StringBuffer result = new StringBuffer("");
        for (int i = 0; i < width - Integer.toString(number).length(); i ++)
            result.append("0");
        result.append(Integer.toString(number));
        return result.toString();
    }

    static int printUsage() {
        System.out.println("IndexerWorkflowSetup");
        return -1;
    }

    private static Options options = new Options();

    /**
     * Prints usage for the registered options; run returns this -1 on a parse error.
     */
    private static int help() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("IndexerWorkflowSetup", options);
        return -1;
    }


    /**
     * Returns 0 when a script was written, and -1 on a parse error or any exception from setup. A
     * type of AUTO wins over everything else. Otherwise, a non-empty inputPaths other than AUTO
     * selects the explicit path, and a missing, empty or AUTO value falls back to discovery for
     * the given type.
     */
    public int run(String [] args) {
        options.addOption("t", "type", true, "type = INCR, HOUR, DAY, MONTH, ALL");
        options.addOption("p", "partitions", true, "Number of Partitions/Shards");
        options.addOption("i", "inputPaths", true, "Input path");
        options.addOption("o", "outputScript", true, "Output path  for generated script [Required]");
        options.addOption("k", "checkpoints", true, "Checkpoint file list (list of checkpoint names to create)");
        options.addOption("d", "df", true, "path to document frequency file");
        options.addOption("n", "ngram", true, "path to ngram frequency file");
        options.addOption("g", "page", true, "<true/false> is a page index");
        options.addOption("b", "daysback", true, "number of days back worth of data");
        options.addOption("s", "scripts", true, "path to scripts directory");

        CommandLineParser parser = new PosixParser();

        CommandLine line;
        try {
            line = parser.parse(options, args);
        } catch( ParseException exp ) {
            return help();
        }

        String type = line.getOptionValue("type");
        // partitions must be present and numeric even for AUTO, because Integer.parseInt throws
        // here, outside the try, before any job setup.
        int shards = Integer.parseInt(line.getOptionValue("partitions"));
        String inputPathsOption = line.getOptionValue("inputPaths");
        String outputPathOption = line.getOptionValue("outputScript");
        String scriptsDir = line.getOptionValue("scripts");
        String checkpoints = line.getOptionValue("checkpoints");
        String df = line.getOptionValue("df");
        String ngram = line.getOptionValue("ngram");
        boolean isPageIndex = false;
        if (line.getOptionValue("page") != null) {
            isPageIndex = Boolean.parseBoolean(line.getOptionValue("page")); 
        }
        // Only a positive daysback reaches the manager; 0 or a negative value leaves its limit
        // unchanged.
        if (line.getOptionValue("daysback") != null) {
            int numdaysback = Integer.parseInt(line.getOptionValue("daysback"));
            if (numdaysback > 0) {
                indexerIndexManager.setNumDayLimitToIndex(numdaysback);
            }
        }

        // A missing type makes type.equals throw NullPointerException, which the Exception handler
        // turns into -1.
        try {
            if (type.equals("AUTO")) {
                setupJob(outputPathOption, checkpoints, df, ngram, scriptsDir);
            } else if (inputPathsOption != null && inputPathsOption.length() != 0 && !inputPathsOption.equals("AUTO")) {
                setupJob(type, shards, inputPathsOption, outputPathOption, checkpoints, df, ngram, scriptsDir);
            } else { // we are going to find input path automatically
                setupJob(type, shards, outputPathOption, checkpoints, df, ngram, scriptsDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (Exception e1) {
            e1.printStackTrace();
            return -1;
        }
        return 0;
    }

    public void setIndexerIndexManager(IndexerManager indexerIndexManager) {
        this.indexerIndexManager = indexerIndexManager;
    }

    /**
     * A manager listing the four directories that the settings name (see indexer.properties).
     */
    static IndexerManager createManager(Properties settings) {
        IndexerManager manager = new IndexerManager();
        // The four directories are passed in the order the accessor's constructor takes them; a
        // missing property is passed as null.
        manager.setFileListingAccessor(new IndexFileListingAccessor(settings.getProperty("indexer.daySeqDir"),
                settings.getProperty("indexer.hourAggregateDir"), settings.getProperty("indexer.fanoutDir"),
                settings.getProperty("indexer.indexDir")));
        return manager;
    }

    public static void main(String [] args) throws Exception {
        IndexerWorkflowSetup setup = new IndexerWorkflowSetup();
        Properties settings = new Properties();
        // The properties file must be at the classpath root; if it is absent, getResourceAsStream
        // returns null and load throws NullPointerException before run.
        settings.load(IndexerWorkflowSetup.class.getResourceAsStream("/indexer.properties"));
        setup.setIndexerIndexManager(createManager(settings));
        int res = setup.run(args);
        // The exit status is the run result; on Unix shells, -1 shows up as 255.
        System.exit(res);
    }
}
