/*
 * Runs a Hadoop MapReduce job that parses tab-delimited text lines, each with a schema chosen by
 * the line's last tab-separated token, and groups the parsed token documents by the payload of a
 * configured join field. run reads command-line options, passes the join field and table name
 * through the job configuration, and ships the schema file through the distributed cache. The
 * mapper's setup loads that file into a type-to-schema map, which every map call depends on.
 * ReduceDebug clones each key's documents, buckets them by their first doctype, and averages and
 * weights the payloads per bucket in normalize. It then adds a doctype feature for the table and
 * writes the merged features as JSON text.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritableFactory;
import com.velronex.management.manas.indexer.parser.ParserSchema;
import com.velronex.management.manas.indexer.parser.SchemaBasedFeatureParser;
import com.velronex.management.protocol.hadoop.io.DocFeaturesWritable2;
import com.velronex.utility.JenkinsHash;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.json.simple.JSONObject;

/**
 * Implements Tool so that ToolRunner can strip generic Hadoop options into the Configuration that
 * run later reads through getConf.
 */
public class DelimitedTextConfigurableParseDocsMergerIndexerJob extends Configured implements Tool
{

    /**
     * Input key is the byte offset that TextInputFormat gives each line, and the value is the
     * line. The output key is the join field's payload written as decimal text.
     */
    public static class MyMap extends Mapper<LongWritable, Text, Text, DocFeaturesWritable2>
    {

        /**
         * One parser instance serves every map call in the task.
         */
        SchemaBasedFeatureParser parser = new SchemaBasedFeatureParser();
        /**
         * Filled once in setup from the cached schema file, keyed by the first column of each
         * schema line.
         */
        private Map<String, ParserSchema> parserSchemas;
        private String joinField;

        /**
         * Collects the message of an IOException caught in setup.
         */
        StringBuffer dbg = new StringBuffer();
        int count = 0;

        /**
         * Parses a delimited line with the schema for its type and emits the
         * token document keyed by the payload of the join field
         *
         * @param k
         * @param value delimited line whose last token is the doc type
         * @param context
         * @throws java.io.IOException
         * @throws java.lang.InterruptedException
         *
         */
        @Override
        protected void map(LongWritable k, Text value, Context context) throws IOException, InterruptedException
        {

            // Any exception for a line is caught here, so one bad line does not fail the task. The
            // trace goes to the task status and stdout, and nothing is emitted for that line.
            try
            {

                //print received key
                String docasstr = value.toString();
                System.out.println("Starting: " + k.toString());


                // Null when the line's type names no loaded schema; that line then either fails
                // inside this try or emits nothing.
                ParserSchema schema = getParserSchema(docasstr);
                Map<String,DocFeaturesWritable2> docs = parser.parse2( docasstr, schema);

                DocFeaturesWritable2 docVector = null;
                // Stays 0 when no field matches joinField, so all such documents are grouped under
                // the key "0".
                long key = 0;

                //Expecting one and only one
                for (Map.Entry<String, DocFeaturesWritable2> fw : docs.entrySet())
                {
                    //Description or Comments etc
                    if(schema.getSchemaByFieldName().get(fw.getKey()).isTokenField)
                    {                                                    
                        // Each token field overwrites docVector, so when the map holds several,
                        // only the last one visited decides what is emitted. A later token field
                        // without tokens clears an earlier one.
                        docVector = fw.getValue();
                        // Only the first token is checked. An empty token array makes index 0
                        // throw, which the catch below absorbs.
                        if(docVector.getTokens() == null || docVector.getTokens()[0] == null)
                        {
                            System.out.println("Null token!");
                            if(docVector.getTokens() != null)
                            {
                                System.out.println(docVector.getTokens().length);
                            }
                            // a field without tokens is not emitted
                            docVector = null;
                            continue;
                        }                        
                    }
                    //look up the join field for the key
                    else
                    {                            
                        // The bound is the token count while fields and payloads are indexed, so
                        // the arrays are treated as parallel. The first matching field wins.
                        for(int i=0; i < fw.getValue().getTokens().length; i++)
                        {
                            if(fw.getValue().getFields()[i].equals(joinField ))
                            {
                                // For example, a join field payload of 42 makes the output key the
                                // text "42".
                                key = fw.getValue().getPayloads()[i];
                                break;
                            }
                        }                                
                    }
                }                        
                Text keyText = new Text();
                keyText.set(key + "");
                // A line whose fields are all non-token fields, or whose token fields have no
                // tokens, writes nothing.
                if(docVector != null)
                {
                    context.write(keyText, docVector);
                }

            }
            catch (Exception e)
            {
                // The full trace becomes the task status, so the latest failure is visible in the
                // job tracker.
                context.setStatus(getStackTrace(e));
                System.out.println("STACK OVER:" + getStackTrace(e));
            }

        }
        
        /**
         * Takes the type from the last tab-separated token, e.g. "a\tb\tusertags" gives
         * "usertags". The match is exact, so trailing whitespace on the line misses the schema.
         */
        private ParserSchema getParserSchema(String docAsStr)
        {
            //get doc type from last token
            String [] toks = docAsStr.split("\t");
            String type = toks[toks.length-1];

            System.out.println("Get schema:" + type);

            //get & return the type
            ParserSchema ps =  parserSchemas.get(type);

            // On a miss, prints every loaded type with its value count for diagnosis, and still
            // returns null.
            if(ps == null)
            {
                System.out.println("Trying to find:"+ type);

                for(Map.Entry<String, ParserSchema> e : parserSchemas.entrySet())
                {
                    System.out.println("k:" + e.getKey() + " : " + e.getValue().getNumValues());
                }
            }

            return ps;
        }

        //Hold the schema
        @Override
        public void setup(Context context)
        {

            try
            {
                // Local copies of the files that run added to the distributed cache; only the
                // first one is read below.
                Path[] localFiles =
                        DistributedCache.getLocalCacheFiles(context.getConfiguration());

                if (localFiles == null)
                {
                    System.out.println("NO SCHEMA FILES?");
                    // Without the schema file no line could be parsed, so the task fails here
                    // instead of in every map call.
                    throw new RuntimeException("NO SCHEMA FILES?");
                }

                System.out.println("Num local files:" + localFiles.length);

                parserSchemas = getParsersByType(localFiles[0]);

                //field whose payload becomes the output key
                joinField = context.getConfiguration().get("joinField");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                dbg.append(e.getMessage());
                // Rethrown unchecked because this setup declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }

        //Returns the parsers by type
        private Map<String, ParserSchema> getParsersByType(Path path)
        {
            // A later schema line with the same type replaces the earlier entry.
            Map<String, ParserSchema> parsers = new HashMap<String, ParserSchema>();


            try
            {
                // Opens the file from the local filesystem because the distributed cache has
                // already copied it to the task's disk.
                FileSystem fs = FileSystem.getLocal(new Configuration());
                FSDataInputStream localFile = fs.open(path);

                StringBuffer line = new StringBuffer();

                // Stops only when readLine consumes 0 bytes, i.e. at end of stream. An empty line
                // still consumes its newline and counts as 1, so the loop goes on.
                while (readLine(localFile, line) != 0)
                {

                    // A malformed line is printed and skipped instead of failing the whole load.
                    // For example, an empty line splits to one token, so toks[1] throws.
                    try
                    {
                        //hold the parser
                        String[] toks = line.toString().trim().split("\t");
                        // The second column is passed to the ParserSchema constructor and the
                        // first column is the map key. Any further columns are ignored.
                        ParserSchema schema = new ParserSchema(toks[1]);
                        // The type names the documents' doctype, which ReduceDebug weighs by.
                        schema.setType(toks[0]);
                        parsers.put(toks[0], schema);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // A new buffer is needed for each line because readLine only appends.
                    line = new StringBuffer();

                }
                localFile.close();

                return parsers;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

        }

        /**
         * Returns the number of bytes consumed, including the line terminator, not the number of
         * characters appended. For example, "ab\r\n" returns 4 and leaves "ab" in the buffer. Each
         * byte is cast to a char separately, so multibyte characters are split.
         */
        public static long readLine(InputStream in, StringBuffer line) throws IOException
        {
            long bytes = 0;
            while (true)
            {

                // read a byte
                int b = in.read();

                // if it's the end of the stream, we're done
                if (b == -1)
                {
                    break;
                }

                // got a byte
                bytes++;

                // if it's the end of the line, we're done
                byte c = (byte) b;
                if (c == '\n')
                {
                    break;
                }

                // if it's carriage return, the next byte should be newline. Done.
                if (c == '\r')
                {
                    // Peeks at one byte after a carriage return. If that byte is not a newline, it
                    // is pushed back so that it starts the next line; if it is, the byte is
                    // counted as part of this line's terminator.
                    in.mark(1);
                    byte nextC = (byte) in.read();
                    if (nextC != '\n')
                    {
                        in.reset();
                    }
                    else
                    {
                        bytes++;
                    }
                    break;
                }

                // A null buffer lets a caller skip a line while still counting its bytes.
                if (line != null)
                {
                    line.append((char) c);
                }

            }

            return bytes;
        }

        /**
         * Renders the whole stack trace into a string for the task status and stdout.
         */
        public String getStackTrace(final Throwable throwable)
        {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter, true);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();

            return stringWriter.toString();
        }

    }

    /**
     * Writes every value unchanged under its key.
     */
    public static class Reduce extends Reducer<Text, DocFeaturesWritable, Text, DocFeaturesWritable>
    {

        @Override
        protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException, InterruptedException
        {
            Iterator<DocFeaturesWritable> i = values.iterator();

            while(i.hasNext())
            {
                DocFeaturesWritable doc = i.next();
                context.write(key, doc);
            }

        }
    }

    /**
     * Produces one output line per join key: the key, a tab, and the JSON of the merged features.
     */
    public static class ReduceDebug extends Reducer<Text, DocFeaturesWritable2, Text, Text>
    {
        /**
         * Read from "table" in setup; if -t was not given, the doctype token built from it becomes
         * "DOCTYPE_null".
         */
        private String tablename;
        
        @Override
        protected void reduce(Text key, Iterable<DocFeaturesWritable2> values, Context context) throws IOException, InterruptedException
        {
            // Buckets the key's documents by the first entry of their doctype array, which
            // normalize then uses to choose the weight.
            Map<String,List<DocFeaturesWritable2>> docsByType = new HashMap<String, List<DocFeaturesWritable2>>();
            
            while(values.iterator().hasNext())
            {
                // Hadoop reuses one value object while iterating, so each kept document is a copy.
                DocFeaturesWritable2 doc = WritableUtils.clone(values.iterator().next(), context.getConfiguration());
                if(!docsByType.containsKey(doc.getDoctype()[0]))
                {
                    docsByType.put(doc.getDoctype()[0], new ArrayList<DocFeaturesWritable2>());
                }
                docsByType.get(doc.getDoctype()[0]).add(doc);
            }
            
            //ultimate merge -> - features
            DocFeaturesWritable dfw = normalize(docsByType, tablename);
            
            //encode to JSON
            String json = toJson(dfw);
            
            //return as text
            context.write(key, new Text(json));
        }
        
        
        /**
         * Merge and normalize all types here
         * @param docsByType
         * @param tablename
         * @return the merged features of all types
         */
        public static DocFeaturesWritable normalize(Map<String,List<DocFeaturesWritable2>> docsByType, String tablename)
        {
            //ref to weights
             DocFeaturesWritableFactory factoryAll = new DocFeaturesWritableFactory();
            // Shared across all doc types, so the averaged result of each type is merged into the
            // one feature set that is returned.
            Map<String, DocFeaturesWritableFactory.DocFeature> featuresByTokenAll = new HashMap<String, DocFeaturesWritableFactory.DocFeature>();

            //For each doc type
            for (Map.Entry<String, List<DocFeaturesWritable2>> d : docsByType.entrySet())
            {
                //Get the weight for that doc type
                float wt = 0f;
                // Any type not listed here keeps weight 0, so every one of its averaged payloads
                // becomes 0 below.
                if ("blogposts".equals(d.getKey()))
                {
                    wt = 0.2f;
                }
                else if ("documents".equals(d.getKey()))
                {
                    wt = 0.2f;
                }
                else if ("userprofile".equals(d.getKey()))
                {
                    wt = 0.05f;
                }
                else if ("usertags".equals(d.getKey()))
                {
                    wt = 0.10f;
                }
                else if ("usercomments".equals(d.getKey()))
                {
                    wt = 0.10f;
                }
                else if ("usermessages".equals(d.getKey()))
                {
                    wt = 0.25f;
                }
                else if ("userprivatemessages".equals(d.getKey()))
                {
                    wt = 0.20f;
                }
                
                //Merge ALL:avg all (aka Normalize) features for this type of doc
                Map<String, DocFeaturesWritableFactory.DocFeature> featuresByToken = new HashMap<String, DocFeaturesWritableFactory.DocFeature>();
                // A fresh factory and map per type, so averaging happens within each type before
                // the cross-type merge.
                DocFeaturesWritableFactory factory = new DocFeaturesWritableFactory();
                //merge features for each doc
                for     (DocFeaturesWritable2 dfw : d.getValue())
                {
                    for(int i=0; i < dfw.getFields().length; i++)
                    {
                        // Payloads are scaled by 10 here, and the division by record count and the
                        // type weight below act on the scaled value.
                        factory.add(featuresByToken, dfw.getHashes()[i], dfw.getPayloads()[i]*10, dfw.getPayloads2()[i],dfw.getTokens()[i],dfw.getTypes()[i],dfw.getSrc()[i],dfw.getFields()[i],1f,dfw.getPassthroughs()[i]);
                    }
                }
                //merged in all typed
                DocFeaturesWritable docForType = factory.createFrom(featuresByToken);

                //Avg within type here
                long numRecords = d.getValue().size();
                // Worked example for usertags (weight 0.10): a merged payload of 30 over 3
                // documents gives 10 * 0.10 = 1.0, which is stored as 1. For documents (weight
                // 0.2), 4 over 2 gives 0.4, which is raised to 1. For userprofile (weight 0.05), 2
                // over 4 gives 0.025, which becomes 0.
                for(int i=0; i < docForType.getFields().length; i++)
                {
                    // Divides by the number of documents of this type, not by how many of them
                    // carried the token. numRecords is at least 1 because every bucket holds a
                    // document.
                    float avgPayload = ((float)docForType.getPayloads()[i] / (float)numRecords) * wt;
                    System.out.println(wt);
                    //ultra low ... interpret as UNK
                    if(avgPayload < 0.1)
                    {
                        avgPayload = 0;
                    }
                    //Just entity exists
                    else if(avgPayload < 1)
                    {
                        // Values in [0.1, 1) become 1 so that a present feature is not lost to
                        // truncation. Values of 1 or more are truncated by the cast below, e.g.
                        // 2.9 becomes 2.
                        avgPayload = 1;
                    }

                    //hold
                    docForType.getPayloads()[i] = (long)avgPayload;

                    //put the payload
                    factoryAll.add(featuresByTokenAll, docForType.getHashes()[i], docForType.getPayloads()[i], docForType.getPayloads2()[i], docForType.getTokens()[i], docForType.getTypes()[i], docForType.getSrc()[i],docForType.getFields()[i],1, docForType.getPassthroughs()[i]);                    
                }
            }

             //add doctype
            long hash = JenkinsHash.hash("DOCTYPE_"+tablename);
            // Adds a fixed doctype feature for the table with payload 1000 and weight 100. Its
            // hash comes from the same "DOCTYPE_" + tablename string used as the token, e.g.
            // "DOCTYPE_users".
            factoryAll.add(featuresByTokenAll, hash, 1000, 1000, "DOCTYPE_"+tablename, "UNIGRAM", tablename, "DOCTYPE", 100f,true);
            
            //convert to writable
            DocFeaturesWritable dfw2 = factoryAll.createFrom(featuresByTokenAll);
            return dfw2;
        }

        
        @Override
        public void setup(Context context)
        {
            // Runs before any reduce call, so tablename is set for normalize.
            tablename = context.getConfiguration().get("table");
        }
        
    }
    
    /**
     * Finally ... lets write as JSON
     * @param doc
     * @return the features grouped by field, as JSON
     */
    private static String toJson(DocFeaturesWritable doc)
    {
        // Builds {"ftrs": {field: [feature, ...]}}, with one list per field name. Every feature
        // value, numbers and booleans included, is stored as a string.
        Map<String,Object> ftrsByField = new HashMap();
        // Iterates over the hash array and reads the other arrays at the same index, so they are
        // treated as parallel.
        for(int i=0; i < doc.getHashes().length; i++)
        {
            String field = doc.getFields()[i];
            if(!ftrsByField.containsKey(doc.getFields()[i] ))
            {
                ftrsByField.put(field, new ArrayList());
            }
            
            String fieldv = doc.getFields()[i];
            long hashes = doc.getHashes()[i];
            long payload = doc.getPayloads()[i];
            long payload2 = doc.getPayloads2()[i];
            String token = doc.getTokens()[i];
            String type = doc.getTypes()[i];
            boolean passthrough = doc.getPassthroughs()[i];
                    
            Map<String,String> vals = new HashMap<String, String>();
            vals.put("field", fieldv);
            vals.put("hash", hashes+"");
            vals.put("payload", payload+"");
            vals.put("payload2", payload2+"");
            vals.put("token", token);
            vals.put("type", type);
            vals.put("passthrough", passthrough+"");
            
            ((List)ftrsByField.get(field)).add(vals);         
        }
        
        // json-simple serialises the nested Map and List values. Field and attribute order follows
        // HashMap iteration and is not fixed.
        JSONObject obj=new JSONObject();        
        obj.put("ftrs",ftrsByField);        
        return obj.toJSONString();
    }
    
    /**
     * Returns -1 so that a caller can use it directly as a failing exit code.
     */
    static int printUsage()
    {
        System.out.println("DelimitedTextConfigurableParseDocsMergerIndexerJob(Manas)");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }
    private static Options options = new Options();

    /**
     * Prints usage for the options registered in run and returns -1, which run hands back as its
     * exit code on unparsable arguments.
     */
    private static int help()
    {

        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("DelimitedTextConfigurableParseDocsMergerIndexerJob(Manas)", options);
        return -1;
    }

    public int run(String[] args) throws Exception
    {

        // ToolRunner has already consumed generic -D options before run is called, so this entry
        // only keeps the parser from rejecting a -D that is left over.
        options.addOption("D", "xargs", false, "java args");
        options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
        options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
        options.addOption("o", "outputPath", true, "Output path [Required]");
        options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");
        options.addOption("d", "debug", true, "Debug out .. as text");
        options.addOption("s", "schemas", true, "schemas to be loaded from DFS");
        options.addOption("j", "joinField", true, "fields to process- Fields that we want extracted");        
        options.addOption("t", "table", true, "what to call this ");

        CommandLineParser parser = new PosixParser();

        CommandLine line;
        try
        {
            line = parser.parse(options, args);
        }
        catch (ParseException exp)
        {
            return help();
        }

        // Options that were not given come back null. Nothing here checks the ones marked
        // Required, so their absence shows up only in the later calls that use them.
        String numReduceTasksOption = line.getOptionValue("numReduceTasks");
        String inputPathsOption = line.getOptionValue("inputPaths");
        String outputPathOption = line.getOptionValue("outputPath");
        String debug = line.getOptionValue("debug");
        String schemas = line.getOptionValue("schemas");
        String joinField = line.getOptionValue("joinField");
        String table = line.getOptionValue("table");
        
        boolean debugOut = false;

        if (null != debug)
        {
            // Only "true", in any letter case, enables the flag.
            debugOut = Boolean.parseBoolean(debug);
        }


        Configuration conf = getConf();
        // Job takes a copy of conf, so later settings must go through job.getConfiguration() to
        // reach the tasks.
        Job job = new Job(conf);

        job.setJobName("DelimitedTextConfigurableParseDocsMergerIndexerJob(Manas)");

        job.setJarByClass(getClass());
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        if(debugOut)
            job.setOutputKeyClass(Text.class);
        else
            job.setOutputKeyClass(Text.class);

        job.setOutputKeyClass(Text.class);
        if(debugOut)
        {
            // DocFeaturesWritable2 matches what MyMap writes. The map output key class is not set
            // separately, so it defaults to the output key class, Text.
            job.setMapOutputValueClass(DocFeaturesWritable2.class);
            job.setOutputValueClass(Text.class);            
        }
        else
        {
            job.setMapOutputValueClass(DocFeaturesWritable2.class);
            job.setOutputValueClass(Text.class);
        }        

        //Set the mapper
        job.setMapperClass(MyMap.class);
        // ReduceDebug's Text output value matches setOutputValueClass(Text.class) above.
        job.setReducerClass(ReduceDebug.class);

        System.out.println("JoinField->" + joinField);
        
        // Caps each task JVM's heap through the configuration.
        job.getConfiguration().set("mapred.child.java.opts", "-Xmx496m");
        // These two keys are read back in MyMap.setup and ReduceDebug.setup.
        job.getConfiguration().set("joinField", joinField);
        job.getConfiguration().set("table", table);

        if (null != numReduceTasksOption)
        {
            // When -r is absent, the cluster's default number of reducers applies.
            job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
        }        

        // The "#schemas.txt" fragment names the local link to the schema file. MyMap.setup reads
        // the first local cache file, which is this one.
        DistributedCache.addCacheFile(new URI(schemas + "#schemas.txt"), job.getConfiguration());

        // The string form accepts a comma-separated list of paths, matching the -i option.
        FileInputFormat.setInputPaths(job, inputPathsOption);
        System.out.println("Input paths: " + inputPathsOption);
        FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
        System.out.println("Output path: " + outputPathOption);
        System.out.println("schema path: " + schemas);
        

        // Blocks while printing progress, and maps success to exit code 0 and failure to 1.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception
    {
        // ToolRunner parses the generic options into the Configuration before calling run, and
        // run's result becomes the process exit status.
        int res = ToolRunner.run(new Configuration(),
                    new DelimitedTextConfigurableParseDocsMergerIndexerJob(), args);
        System.exit(res);
    }
}
