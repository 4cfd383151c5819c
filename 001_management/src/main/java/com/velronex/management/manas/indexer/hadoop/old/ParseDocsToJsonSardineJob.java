/*
 * Runs a Hadoop job that parses XML records into per-document field maps, serializes each one as
 * JSON, and writes it to a SequenceFile under a key derived from the document id. run registers
 * the options, stores the record tags as xmlinput.start and xmlinput.end, and wires up MyMap and
 * Reduce. MyMap creates its GeoDataXmlParser in setup, which Hadoop calls before any map call.
 * Reduce writes every value it receives, so documents with matching keys are all kept.
 * writeManifest builds a PartitionMetadata from a job spec's properties and stores it as
 * metadata.ser in the output directory.
 */
package com.velronex.management.manas.indexer.hadoop.old;

import com.velronex.management.manas.indexer.hadoop.io.CompressedTextWritable;
import com.velronex.management.manas.indexer.hadoop.io.GeoDataHashWritable;
import com.velronex.management.manas.indexer.hadoop.io.XmlInputFormat;
import com.velronex.management.manas.indexer.parser.GeoDataXmlParser;
import com.velronex.management.manas.indexer.parser.Parser;
import com.velronex.management.manas.indexer.util.HashBase64;
import com.velronex.management.protocol.server.PartitionMetadata;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.json.simple.JSONObject;

public class ParseDocsToJsonSardineJob extends Configured implements Tool {


    /**
     * Emits one JSON document per entry of the parser's result, keyed by a string derived from
     * that entry's key.
     */
    public static class MyMap extends Mapper<LongWritable,Text,GeoDataHashWritable,CompressedTextWritable>{
        private int numFoundNgrams = 0;
        StringBuffer dbg = new StringBuffer();
        /**
         * Created in setup, so map depends on setup having run first.
         */
        private Parser parser;
        int count = 0;
        @Override
        protected void map(LongWritable k, Text value, Context context) throws IOException, InterruptedException {
	     try{

                 String docasstr = value.toString();
                 // The result maps each document's id to its field map, so one input record can
                 // produce several outputs.
                 Map<String,Map<String,String>> docsParsed =
                         parser.parse(docasstr);
                 for(Map.Entry<String,Map<String,String>> doc : docsParsed.entrySet()){
                     String key = doc.getKey();
                     // The id is the single top-level key, so id 42 with fields {name=X} becomes
                     // {"42":{"name":"X"}}.
                     JSONObject obj = new JSONObject();
                     obj.put(key,doc.getValue());
                     CompressedTextWritable rec = new CompressedTextWritable(obj.toJSONString());
                     // The output key comes from HashBase64.toDigestedBase64String(key), not from
                     // the raw id; the JSON value still holds the raw id.
                     GeoDataHashWritable hashKey = new GeoDataHashWritable(HashBase64.toDigestedBase64String(key));
                     context.write(hashKey,rec);
                 }

	     }//end try
	      catch(Exception e)
	       {
                 // Any failure, including one in parse, ends work on this record: the stack trace
                 // becomes the task status, and documents already written for the record stay
                 // written.
                 context.setStatus(getStackTrace(e));
    	       }//end catch
        }
        /**
         * Renders the full stack trace of t, causes included, into a String for setStatus.
         */
        public String getStackTrace(final Throwable t) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter, true);
            t.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();
            return stringWriter.toString();
        }
        @Override
        public void setup(Context context){
            // One parser per task, shared by every map call of that task.
            parser = new GeoDataXmlParser();
        }

    }

    /**
     * Keys and values pass through unchanged; every value grouped under a key is written, so
     * documents with duplicate keys are kept.
     */
    public static class Reduce extends Reducer<GeoDataHashWritable, CompressedTextWritable, GeoDataHashWritable, CompressedTextWritable> {
        @Override
        protected void reduce(GeoDataHashWritable key, Iterable<CompressedTextWritable> values, Context context) throws IOException, InterruptedException {
            Iterator <CompressedTextWritable> i = values.iterator();
            while(i.hasNext()){
                CompressedTextWritable doc = i.next();
                context.write(key,doc);

            }
        }
    }

    /**
     * Prints the job name and generic options, then returns -1 for use as an exit code.
     */
    static int printUsage() {
      System.out.println("ParseDocsToJsonSardineJob(Manas)");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    //configuration options
    private static Options options = new Options();

    /**
     * Prints the registered options and returns -1, which run passes back when parsing fails.
     */
    private static int help() {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp( "ParseDocsToJsonSardineJob(Manas)", options);
      return -1;
    }

    /**
     * The main driver for the parse map/reduce program.
     * Invoke this method to submit the map/reduce job.
     *
     * @throws Exception When there is communication problems with the job tracker.
     */
    public int run(String[] args) throws Exception {

        // parse below accepts only options registered on this static instance.
        options.addOption("D", "xargs", false, "java args");
        options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
        options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
        options.addOption("o", "outputPath", true, "Output path [Required]");
        options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");
        options.addOption("x", "xmlTagStart", true, "xml tag to break records on - start");
        options.addOption("e", "xmlTagEnd", true, "xml tag to break records on end");

        CommandLineParser parser = new PosixParser();
        CommandLine line;
        try {
          line = parser.parse( options, args);
        }
        catch( ParseException exp ) {
          // oops, something went wrong
          return help();
        }
        // Each value is null when its option is absent.
        String numReduceTasksOption = line.getOptionValue( "numReduceTasks" );
        String inputPathsOption = line.getOptionValue("inputPaths");
        String outputPathOption = line.getOptionValue( "outputPath" );
        String debug = line.getOptionValue("debug");
        String xmlTag = line.getOptionValue("xmlTagStart");
        String xmlTagE = line.getOptionValue("xmlTagEnd");
        boolean debugOut = false;
        if(null!=debug) debugOut=Boolean.parseBoolean(debug);

        Configuration conf = this.getConf();

        Job job = new Job(conf);
        job.setJobName("ParseDocsToJsonSardineJob(Manas)");
        job.setJarByClass(getClass());

        job.setInputFormatClass(XmlInputFormat.class);
        // The output is a SequenceFile of GeoDataHashWritable keys and CompressedTextWritable
        // values; map and job output classes are the same because Reduce passes records through
        // unchanged.
        job.setOutputFormatClass(SequenceFileOutputFormat.class);
        job.setMapOutputValueClass(CompressedTextWritable.class);
        job.setMapOutputKeyClass(GeoDataHashWritable.class);

        job.setOutputValueClass(CompressedTextWritable.class);
        job.setOutputKeyClass(GeoDataHashWritable.class);

        job.getConfiguration().set("xmlinput.start", xmlTag);
        job.getConfiguration().set("xmlinput.end", xmlTagE);

        job.setMapperClass(MyMap.class);
        job.setReducerClass(Reduce.class);

        // Overwrites any child JVM options from the configuration or -D, giving each task JVM a
        // maximum heap of 496 MB.
        job.getConfiguration().set("mapred.child.java.opts","-Xmx496m");

        if (null != numReduceTasksOption) {
            // A non-numeric -r makes parseInt throw NumberFormatException, which leaves run.
            job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
        }

  	//set the input/output paths
        FileInputFormat.setInputPaths(job, inputPathsOption);
        System.out.println("Input paths: "+ inputPathsOption);
        FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
        System.out.println("Output path: "+ outputPathOption);

      //run the job
      return job.waitForCompletion(true) ? 0 : 1;
    }

    /**
     * Main entry point for the job.
     *
     * @param args arguments
     * @throws Exception when something goes wrong
     */
    public static void main(String[] args) throws Exception {
          // ToolRunner applies the generic options to the Configuration and calls run; run's
          // result becomes the exit code.
          int res = ToolRunner.run(new Configuration(), new ParseDocsToJsonSardineJob(), args);
          System.exit(res);
    }

    /**
     * Reads endpoint and sizing properties from jobSpec and adds the job's counters and paths as
     * notes. It then writes the result with Java serialization to metadata.ser in outputPath, on
     * the filesystem named by job.hdfs.uri.
     */
    protected void writeManifest(List<String> inputPaths, String outputPath, Properties jobSpec,
                                 JobConf jobConf, RunningJob job) throws IOException {
        int partition=0;
        ArrayList<String> endpoints = new ArrayList<String>();
        while(true){
            // partition++ inside the key reads indexes 0, 1, 2 and so on, and the loop stops at
            // the first missing index; uris for 0, 1 and 3 give two endpoints.
            String endpoint = jobSpec.getProperty( "job.sardine.partition."+partition+++".uri");
            if(endpoint==null) break;
            endpoints.add(endpoint);
        }
        PartitionMetadata manifest =  new PartitionMetadata();
        // keyLength, keyStride and data.length must be present and numeric, or Integer.valueOf
        // throws NumberFormatException.
        manifest.keyLength=Integer.valueOf(jobSpec.getProperty( "job.sardine.index.keyLength"));
        manifest.keyStride=Integer.valueOf(jobSpec.getProperty( "job.sardine.index.keyStride"));
        manifest.partitionEndpoints=endpoints.toArray(new String[0]);
        // lengthType must exactly match a DataLengthType constant name, or valueOf throws.
        manifest.dataLengthType= PartitionMetadata.DataLengthType.valueOf( jobSpec.getProperty( "job.sardine.data.lengthType"));
        manifest.dataLength=Integer.valueOf(jobSpec.getProperty("job.sardine.data.length"));
        // The counters and jobSpec are rendered field by field through reflection to build the
        // notes text.
        manifest.notes = "Counters: "+ ToStringBuilder.reflectionToString(job.getCounters())+"\n"+
                "Input Paths: "+ inputPaths+"\n"+
                "Output Path: "+ outputPath+"\n"+
                "Job Spec: "+ ToStringBuilder.reflectionToString(jobSpec);

        Configuration configuration = new Configuration();
        // fs.default.name selects the filesystem that FileSystem.get returns, so the manifest goes
        // to job.hdfs.uri rather than to the job's own default filesystem.
        configuration.set("fs.default.name", jobSpec.getProperty( "job.hdfs.uri"));
        FileSystem fs = FileSystem.get(configuration);
        // fs.create replaces any existing metadata.ser, and writeObject requires PartitionMetadata
        // to be Serializable.
        ObjectOutputStream oos = new ObjectOutputStream(fs.create(new Path(outputPath,"metadata.ser")));
        try{
            oos.writeObject(manifest);
        }finally{
            // Closed in finally, so the file stream is released even when writeObject throws.
            oos.close();
        }
    }
}
