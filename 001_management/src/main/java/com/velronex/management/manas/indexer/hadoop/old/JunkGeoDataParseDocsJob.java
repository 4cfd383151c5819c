/*
 * Runs a Hadoop job that turns XML location records into one MapWritable of named fields per
 * location, written under that location's id. run reads the command-line options and stores the
 * record start and end tags under xmlinput.start and xmlinput.end for XmlInputFormat, which hands
 * each record to MyMap.map as Text. map puts an XML declaration in front of the record, replaces
 * its line breaks with " - ", and parses it with DOM. It then walks every location element,
 * filling the shared res map and writing it before clearing it for the next location. Reduce
 * overrides only setup, so records pass through Reducer's default reduce.
 */
package com.velronex.management.manas.indexer.hadoop.old;

import com.velronex.management.manas.indexer.hadoop.io.XmlInputFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses XML location records into a map of fields keyed by record id.
 */
public class JunkGeoDataParseDocsJob extends Configured implements Tool {

    /**
     * Private, so the only instance is the one main creates and passes to ToolRunner.
     */
    private JunkGeoDataParseDocsJob() {}

    public static class MyMap extends Mapper<LongWritable,Text,Text,MapWritable>{
        /**
         * Reused for every location of every record: map clears it before filling each location,
         * and each filled map is passed to context.write before the next clear.
         */
        MapWritable res = new MapWritable();
        /**
         * Maps a category nameid to its depth; map writes level_N entries only when this map is
         * non-null and holds the category's nameid.
         */
        private Map<String, Integer> levelById;
        /**
         * Maps a category nameid to its parent's nameid; it is read only for a category already
         * found in levelById at depth 1 or more.
         */
        private Map<String, String> parentIdById;

        @Override
    	protected void map(LongWritable k, Text value, Context context) throws IOException, InterruptedException {
			// value itself is never changed, and the error handlers print slices of it; docasstr
			// holds the rewritten text once the next steps have run.
			String docasstr = value.toString();
            try{
                    // The declaration names UTF-8 to match the getBytes("UTF-8") used for parsing;
                    // trim drops surrounding whitespace so the record starts right after the
                    // declaration.
                    String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>";
                    docasstr = head+docasstr.trim();
                    // Each \n, \r, \r\n or \n\n becomes " - ", so text read from the fields below
                    // carries no line breaks.
                    docasstr = stripLineBreaks(docasstr, " - ");
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // With this Xerces feature, any DOCTYPE in the record makes parse throw
                    // SAXParseException. A factory that doesn't know the feature throws
                    // ParserConfigurationException instead; both are handled at the end of map.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			        // An IOException from parse is not caught by the handlers below and leaves
			        // map.
			        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(docasstr.getBytes("UTF-8")));
                    // getElementsByTagName searches all descendants in document order, so nested
                    // location elements are visited too, and one record can yield several outputs.
                    NodeList nodeList = doc.getElementsByTagName("location");
                    for(int i=0; i < nodeList.getLength();i++){
                            // Errors inside one location are caught here, so the remaining
                            // locations of the same record are still processed.
                            try{
                                    // Without this clear, fields from the previous location would
                                    // be written again, such as phonenumber when the current
                                    // location has no phone.
                                    res.clear();
                                    Element location = (Element) nodeList.item(i);
                                    NodeList address = location.getElementsByTagName("address");
                                    if(address!=null){
                                    // Only the first address element is read. Each field comes
                                    // from the first matching descendant; a missing one is left out.
                                    Element addr = (Element)address.item(0);
                                    if(addr!=null){
                                    if(addr.getElementsByTagName("street").getLength()>0){
                                            String street = addr.getElementsByTagName("street").item(0).getTextContent();
                                            res.put(new Text("street"), new Text(street));
                                    }
                                    if(addr.getElementsByTagName("city").getLength()>0){
                                            String city = addr.getElementsByTagName("city").item(0).getTextContent();
                                            res.put(new Text("city"), new Text(city));
                                    }
                                    if(addr.getElementsByTagName("state").getLength()>0){
                                            String state = addr.getElementsByTagName("state").item(0).getTextContent();
                                            res.put(new Text("state"), new Text(state));

                                    }
                                    if(addr.getElementsByTagName("postal_code").getLength()>0){
                                            String postalCode = addr.getElementsByTagName("postal_code").item(0).getTextContent();
                                            res.put(new Text("postal_code"), new Text(postalCode));
                                    }
                                    // Latitude and longitude are stored under the keys lat and
                                    // lng.
                                    if(addr.getElementsByTagName("latitude").getLength()>0){
                                            String latitude = addr.getElementsByTagName("latitude").item(0).getTextContent();
                                            res.put ( new Text("lat"), new Text(latitude));
                                    }
                                    if(addr.getElementsByTagName("longitude").getLength()>0){
                                            String longitude = addr.getElementsByTagName("longitude").item(0).getTextContent();
                                            res.put(new Text("lng"), new Text(longitude));
                                    }
                                    }
                                    }
                                    // name and id are required. If either tag is absent, item(0)
                                    // returns null and getTextContent throws NullPointerException;
                                    // the catch below then skips this location without writing it.
                                    String name =  location.getElementsByTagName("name").item(0).getTextContent();
                                    res.put(new Text("name"), new Text(name));
                                    res.put(new Text("title"), new Text(name));
                                    // A constant field with the same value in every output.
                                    res.put(new Text("all"), new Text("all"));
                                    if(location.getElementsByTagName("phone").getLength()>0){
                                            String phonenumber = location.getElementsByTagName("phone").item(0).getTextContent();
                                            res.put(new Text("phonenumber"), new Text(phonenumber));
                                    }
                                    String id = location.getElementsByTagName("id").item(0).getTextContent();
                                    // The same id also becomes the output key when this location
                                    // is written.
                                    res.put(new Text("citygrid_id"), new Text(id));
                                    if(location.getElementsByTagName("infousa_id").getLength()>0) {
                                        String infousa_id = location.getElementsByTagName("infousa_id").item(0).getTextContent();
                                        res.put(new Text("infousa_id"), new Text(infousa_id));
                                    }

                                     NodeList categories = location.getElementsByTagName("category");
                                     // Holds the level_N keys already written for this location; a
                                     // new set is made for each location, so nothing carries over.
                                     Set<String> levels = new HashSet<String>();
                                    if(categories!=null){
                                        // Each name is prefixed with ", ", so category names A and
                                        // B give ", A, B", including a leading separator.
                                        StringBuffer catNames = new StringBuffer();
                                       for(int j=0; j < categories.getLength();j++){
                                            Element category = (Element)categories.item(j);
                                          String catName = category.getAttribute("name");
                                          if(catName!=null){
                                                catNames.append(", "+catName);
                                          }
                                          String catId = category.getAttribute("nameid");
                                          // Writes level_N = nameid for the category's depth N; a
                                          // later category at the same depth overwrites it.
                                          if(catId!=null && (levelById!=null) && levelById.containsKey(catId)){
                                             int level = levelById.get(catId);
                                             String levelName = "level_"+level;
                                             levels.add(levelName); //add on separate structure for fast referral
                                             res.put(new Text(levelName),new Text(catId));
                                             //if parent not already there, add parent as well
                                             if(((level-1)>=0) && parentIdById.containsKey(catId)){
                                                 String parentCatId = parentIdById.get(catId);
                                                 String levelName2 = "level_"+(level-1);
                                                 // A parent fills level_(N-1) only if no earlier
                                                 // category wrote that key, but a later category
                                                 // whose own depth is N-1 still overwrites it.
                                                 // Example: A at depth 2 with parent P gives
                                                 // level_2=A and level_1=P; a following B at depth 1
                                                 // then sets level_1=B.
                                                 if(!levels.contains(levelName2)){
                                                      levels.add(levelName2); //add on separate structure for fast referral
                                                      res.put(new Text(levelName2), new Text(parentCatId));
                                                 }

                                             }
                                         }
                                       }//for each category
                                       if(catNames.length()>0){
                                           res.put(new Text("categories"), new Text(catNames.toString()));
                                       }
                                    }
                                    // The key is the location id and the value is res, which is
                                    // written before the next location clears it.
                                    context.write(new Text(id), res);
                                }
                            catch(Exception e){
                                // The status carries the whole rewritten record plus the stack
                                // trace, and the loop moves on to the next location.
                                context.setStatus("|"+docasstr+"|"+"\n"+getStackTrace(e));
                                e.printStackTrace();
                            }
                    }
            } catch(SAXParseException e){
                // Catching SAXParseException before its superclass SAXException lets parse errors
                // report a line and column. These positions count within docasstr, where the
                // declaration and the record share one line once the line breaks are replaced.
                e.printStackTrace();
                StringBuffer sb = new StringBuffer(e.toString());
                sb.append("\n Line number:: "+e.getLineNumber());
                sb.append("\nColumn number: "+e.getColumnNumber());
                sb.append("\n Public ID: "+e.getPublicId());
                sb.append("\n SystemID: "+e.getSystemId()+"\n");
                context.setStatus("|"+docasstr+"|"+"\n"+getStackTrace(e)+"\n"+sb.toString());
                System.out.println("|"+docasstr+"|"+"\n"+getStackTrace(e)+"\n"+sb.toString());
            }catch(ParserConfigurationException e){
                e.printStackTrace();
                int len = value.toString().length();
                // sublen caps the excerpt at 100 characters. For a 250-character record it prints
                // characters 0 to 98, then " ... ", then 150 to 248, since each substring end is
                // exclusive and set one below the slice end.
                int sublen = value.toString().length() > 100 ?100:value.toString().length();
                System.out.println(value.toString().substring(0, sublen-1) + " ... " + value.toString().substring(len-sublen, len-1));
                context.setStatus("|"+docasstr+"|"+"\n"+getStackTrace(e)+"\n"+value.toString().substring(0, sublen-1) + " ... " + value.toString().substring(len-sublen, len-1));
            } catch(SAXException e){
                // Reached for SAX errors other than SAXParseException; prints the same
                // head-and-tail excerpt as the handler above.
                e.printStackTrace();
                int len = value.toString().length();
                int sublen = value.toString().length() > 100 ?100:value.toString().length();
                System.out.println(value.toString().substring(0, sublen-1) + " ... " + value.toString().substring(len-sublen, len-1));
                context.setStatus("|"+docasstr+"|"+"\n"+getStackTrace(e)+"\n"+value.toString().substring(0, sublen-1) + " ... " + value.toString().substring(len-sublen, len-1));
            }
  	}

        /**
         * Renders the full stack trace of t, causes included, into a String for setStatus and
         * console output.
         */
        public static String getStackTrace(final Throwable t) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw, true);
            t.printStackTrace(pw);
            pw.flush();
            sw.flush();
            return sw.toString();
        }

        /**
         * Copies string, replacing each line break with replaceWith. A \r or \n directly followed
         * by \n counts as one break, so "a\r\nb\n\nc" becomes "a - b - c", while "a\r\rb" gets two
         * replacements.
         */
        public static String stripLineBreaks(String string, String replaceWith) {
            int len = string.length();
            StringBuffer buffer = new StringBuffer(len);
            for (int i = 0; i < len; i++) {
                char c = string.charAt(i);
                switch (c) {
                    case '\n':
                    case '\r':
                        if (i + 1 < len && string.charAt(i+1) == '\n') {
                            i++;
                        }
                        buffer.append(replaceWith);
                        break;
                    default:
                        buffer.append(c);
                        break;
                }
            }
            return buffer.toString();
        }

        @Override
        public void setup(Context context){
        }
    }

    /**
     * Only setup is overridden, so reduce is Reducer's default, which writes each value under its
     * key unchanged.
     */
    public static class Reduce extends Reducer<LongWritable, Text, LongWritable, Text> {
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }
    }

    /**
     * Prints the job name and Hadoop's generic options, then returns -1 so a caller can use it as
     * the exit code.
     */
    static int printUsage() {
      System.out.println("CityGridSolrIndexJob");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    //configuration options
    private static Options options = new Options();

    /**
     * Prints every option registered in options and returns -1, which run passes back to
     * ToolRunner when the arguments fail to parse.
     */
    private static int help() {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp( "CityGridSolrIndexJob", options);
      return -1;
    }

    /**
     * The main driver for the parse map/reduce program.
     * Invoke this method to submit the map/reduce job.
     *
     * @throws Exception When there is communication problems with the job tracker.
     */
    public int run(String[] args) throws Exception {

        // options is static, so these registrations go into one class-wide instance; parse below
        // accepts only options registered here.
        options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch (also number for shards)");
        options.addOption("c", "categories", true, "Categories");
        options.addOption("x", "xmlTagStart", true, "xml tag to break records on - start");
        options.addOption("s", "solrHome", true, "path to solr home, on hdfs, should contain conf and lib dir");
        options.addOption("e", "xmlTagEnd", true, "xml tag to break records on end");
        options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
        options.addOption("o", "outputPath", true, "Output path [Required]");

        CommandLineParser parser = new PosixParser();
        CommandLine line;
        try {
          line = parser.parse( options, args);
        }
        catch( ParseException exp ) {
          // oops, something went wrong
          return help();
        }
        // Each of these values is null when its option is absent.
        String numReduceTasksOption = line.getOptionValue( "numReduceTasks" );
        String inputPathsOption = line.getOptionValue("inputPaths");
        String outputPathOption = line.getOptionValue( "outputPath" );
        String xmlTag = line.getOptionValue("xmlTagStart");
        String xmlTagE = line.getOptionValue("xmlTagEnd");
        line.getOptionValue("solrHome");
        String categoryFile = line.getOptionValue("categories");

        Configuration conf = this.getConf();

        // The Job takes the Configuration that ToolRunner filled from generic options such as -D.
        Job job = new Job(conf);

        job.setJobName("CityGridSolrIndexJob");
        job.setJarByClass(getClass());

        job.setInputFormatClass(XmlInputFormat.class);
        // The later setOutputKeyClass and setOutputValueClass calls replace these, so the output
        // value class ends up as MapWritable.
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        //manually set cat file
        if(null!=categoryFile){
            // catfile comes from -c, or falls back to categories-citygrid.txt when -c is not
            // given.
            job.getConfiguration().set("catfile",categoryFile);
        }
        else {
            job.getConfiguration().set("catfile", "categories-citygrid.txt");
        }


        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(MapWritable.class);

       // Stores the -x and -e record tags under xmlinput.start and xmlinput.end for the input
       // format set above.
       job.getConfiguration().set("xmlinput.start", xmlTag);
        job.getConfiguration().set("xmlinput.end", xmlTagE);

        job.setMapperClass(MyMap.class);
        job.setReducerClass(Reduce.class);

        if (null != numReduceTasksOption) {
            // A non-numeric -r makes parseInt throw NumberFormatException, which leaves run;
            // without -r the job keeps the configured reducer count.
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
        // Echoes each raw argument on its own line, before ToolRunner removes the generic options.
        for(int i=0;i<args.length;i++){
                System.out.println(args[i]);
        }
  	// ToolRunner parses the generic options into the new Configuration, then calls run with the
  	// remaining arguments; run's result becomes the process exit code.
  	int res = ToolRunner.run(new Configuration(), new JunkGeoDataParseDocsJob(), args);
	System.exit(res);
    }
}
