/*
 * Counts how often runs of two, three and four adjacent tokens ("shingles") occur across text
 * input, using a Hadoop MapReduce job, and keeps only those seen at least five times. MyMap
 * tokenizes and shingles each input line. It drops any shingle whose first or last word is in the
 * stop-word set, and emits a count of one for each shingle it keeps, plus one under a reserved
 * total key. Combiner adds up these counts on the map side, and the single Reduce task totals them
 * and writes text and count pairs. run registers the command-line options, parses them, and wires
 * the three classes into a JobConf; main launches it through ToolRunner.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.ShingleWritable;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;
import com.velronex.manas.analysis.semanticanalysis.shingles.Shingle;
import com.velronex.manas.analysis.semanticanalysis.shingles.ShinglesLarge;
import com.velronex.utility.JenkinsHash;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Implementing Tool lets ToolRunner consume the generic Hadoop arguments into the Configuration
 * before run sees the rest; Configured stores that Configuration so run can read it back with
 * getConf.
 */
public class WeightedShingleCalculator extends Configured implements Tool {
	/**
	 * Matched by exact, case-sensitive string equality. It holds full words next to shortened
	 * forms such as "abl" beside "able", plus web tokens such as "html" and "jpg"; repeated
	 * entries collapse to one in the set. Being static, it is shared by every mapper instance in a
	 * JVM and only read after class loading.
	 */
	private final static Set<String> EXTENDED_ENGLISH_STOP_WORDS = new HashSet<String>();
	/**
	 * Starts empty and gets its options only inside run, so help() can list them only once run has
	 * registered them.
	 */
	private static Options options;
	static {
		// Runs once, when the class loads, before any mapper can call contains on the set.
		EXTENDED_ENGLISH_STOP_WORDS.addAll(Arrays.asList(
		"a",
				"abl",
				"able",
				"about",
				"abov",
				"above",
				"accor",
				"according",
				"accordingli",
				"accordingly",
				"across",
				"actual",
				"actually",
				"after",
				"afterward",
				"afterwards",
				"again",
				"against",
				"ain't",
				"albeit",
				"all",
				"allow",
				"allows",
				"almost",
				"alon",
				"alone",
				"along",
				"alreadi",
				"already",
				"also",
				"although",
				"alwai",
				"always",
				"am",
				"among",
				"amongst",
				"amp",
				"an",
				"and",
				"ani",
				"ank",
				"anoth",
				"another",
				"any",
				"anybodi",
				"anybody",
				"anyhow",
				"anyon",
				"anyone",
				"anyth",
				"anything",
				"anywai",
				"anyway",
				"anyways",
				"anywher",
				"anywhere",
				"apart",
				"appear",
				"appreci",
				"appreciate",
				"appropri",
				"appropriate",
				"ar",
				"are",
				"aren't",
				"around",
				"as",
				"a's",
				"asid",
				"aside",
				"asp",
				"at",
				"avail",
				"available",
				"awai",
				"away",
				"awfulli",
				"awfully",
				"b",
				"be",
				"becam",
				"became",
				"becaus",
				"because",
				"becom",
				"become",
				"becomes",
				"becoming",
				"been",
				"bef",
				"befor",
				"before",
				"beforehand",
				"behind",
				"being",
				"below",
				"besid",
				"beside",
				"besides",
				"best",
				"better",
				"between",
				"beyond",
				"blank",
				"both",
				"but",
				"by",
				"c",
				"came",
				"can",
				"cannot",
				"cant",
				"can't",
				"certain",
				"certainli",
				"certainly",
				"cheap",
				"clearli",
				"clearly",
				"c'mon",
				"com",
				"come",
				"comes",
				"concern",
				"concerning",
				"consequ",
				"consequently",
				"consid",
				"consider",
				"considering",
				"correspond",
				"corresponding",
				"could",
				"couldn't",
				"cours",
				"course",
				"c's",
				"cur",
				"current",
				"d",
				"definit",
				"definitely",
				"describ",
				"described",
				"despit",
				"despite",
				"did",
				"didn't",
				"differ",
				"different",
				"do",
				"doc",
				"doe",
				"does",
				"doesn't",
				"doing",
				"done",
				"don't",
				"down",
				"downward",
				"downwards",
				"dure",
				"during",
				"e",
				"each",
				"ee",
				"eg",
				"eight",
				"either",
				"els",
				"else",
				"elsewher",
				"elsewhere",
				"enough",
				"entir",
				"entirely",
				"ereon",
				"es",
				"especi",
				"especially",
				"et",
				"etc",
				"even",
				"ever",
				"everi",
				"every",
				"everybodi",
				"everybody",
				"everyon",
				"everyone",
				"everyth",
				"everything",
				"everywher",
				"ex",
				"exactli",
				"exactly",
				"except",
				"f",
				"far",
				"few",
				"fifth",
				"first",
				"five",
				"follow",
				"followed",
				"following",
				"follows",
				"for",
				"former",
				"formerli",
				"formerly",
				"forth",
				"four",
				"free",
				"from",
				"further",
				"furthermor",
				"furthermore",
				"g",
				"get",
				"gets",
				"getting",
				"gif",
				"give",
				"given",
				"gives",
				"go",
				"goe",
				"goes",
				"going",
				"gone",
				"got",
				"gotten",
				"h",
				"ha",
				"had",
				"hadn't",
				"happen",
				"happens",
				"hardly",
				"hardly",
				"has",
				"hasn't",
				"hav",
				"have",
				"haven't",
				"having",
				"he",
				"hello",
				"help",
				"henc",
				"hence",
				"her",
				"here",
				"hereaft",
				"hereafter",
				"herebi",
				"hereby",
				"herein",
				"here's",
				"hereupon",
				"hers",
				"herself",
				"he's",
				"hi",
				"him",
				"himself",
				"his",
				"hither",
				"hopefulli",
				"hopefully",
				"how",
				"howbeit",
				"howev",
				"however",
				"htm",
				"html",
				"http",
				"i",
				"i'd",
				"ie",
				"if",
				"ignor",
				"ignored",
				"i'll",
				"i'm",
				"img",
				"immedi",
				"immediate",
				"in",
				"inasmuch",
				"inc",
				"inde",
				"indeed",
				"indic",
				"indicate",
				"indicates",
				"inner",
				"insofar",
				"instead",
				"into",
				"inward",
				"iously",
				"is",
				"isn't",
				"it",
				"it'd",
				"it'll",
				"its",
				"it's",
				"itself",
				"j",
				"jpg",
				"just",
				"k",
				"keep",
				"keeps",
				"kept",
				"know",
				"known",
				"knows",
				"l",
				"last",
				"late",
				"lately",
				"later",
				"latter",
				"latterli",
				"latterly",
				"least",
				"left",
				"less",
				"lest",
				"let",
				"let's",
				"like",
				"liked",
				"likely",
				"link",
				"littl",
				"little",
				"m",
				"ma",
				"mai",
				"mainli",
				"mainly",
				"mani",
				"many",
				"may",
				"mayb",
				"me",
				"meanwhil",
				"meanwhile",
				"mere",
				"merely",
				"might",
				"more",
				"moreov",
				"moreover",
				"most",
				"mostli",
				"mostly",
				"much",
				"must",
				"my",
				"myself",
				"n",
				"name",
				"namely",
				"nbsp",
				"nd",
				"ndicated",
				"near",
				"nearli",
				"nearly",
				"necessari",
				"necessary",
				"need",
				"needs",
				"neither",
				"net",
				"never",
				"nevertheless",
				"news",
				"next",
				"nine",
				"no",
				"nobodi",
				"nobody",
				"non",
				"none",
				"noon",
				"noone",
				"nor",
				"normal",
				"normally",
				"not",
				"noth",
				"nothing",
				"novel",
				"now",
				"nowher",
				"nowhere",
				"null",
				"num",
				"o",
				"obvious",
				"obviously",
				"of",
				"off",
				"often",
				"oh",
				"ok",
				"okai",
				"okay",
				"old",
				"on",
				"onc",
				"once",
				"one",
				"ones",
				"onli",
				"only",
				"onto",
				"or",
				"orehand",
				"org",
				"other",
				"others",
				"otherwis",
				"otherwise",
				"ought",
				"our",
				"ours",
				"ourselv",
				"ourselves",
				"out",
				"outsid",
				"outside",
				"over",
				"overal",
				"overall",
				"own",
				"p",
				"particular",
				"particularli",
				"particularly",
				"pdf",
				"per",
				"perhap",
				"perhaps",
				"php",
				"place",
				"placed",
				"pleas",
				"please",
				"plu",
				"plus",
				"possibl",
				"possible",
				"presum",
				"presumably",
				"probabl",
				"probably",
				"provid",
				"q",
				"que",
				"quit",
				"quite",
				"quot",
				"qv",
				"r",
				"rather",
				"rd",
				"re",
				"realli",
				"really",
				"reason",
				"reasonably",
				"regard",
				"regarding",
				"regardless",
				"regards",
				"rel",
				"relatively",
				"rently",
				"respect",
				"respectively",
				"right",
				"s",
				"sai",
				"said",
				"same",
				"saw",
				"say",
				"saying",
				"says",
				"second",
				"secondli",
				"secondly",
				"see",
				"seeing",
				"seem",
				"seemed",
				"seeming",
				"seems",
				"seen",
				"self",
				"selv",
				"selves",
				"sensibl",
				"sensible",
				"sent",
				"ser",
				"seriou",
				"serious",
				"seven",
				"sever",
				"several",
				"shall",
				"she",
				"should",
				"shouldn't",
				"sinc",
				"since",
				"six",
				"so",
				"some",
				"somebodi",
				"somebody",
				"somehow",
				"someon",
				"someone",
				"someth",
				"something",
				"sometim",
				"sometime",
				"sometimes",
				"somewhat",
				"somewher",
				"somewhere",
				"soon",
				"sorri",
				"sorry",
				"specifi",
				"specified",
				"specify",
				"specifying",
				"still",
				"such",
				"sup",
				"sure",
				"t",
				"tab",
				"take",
				"taken",
				"tell",
				"tend",
				"tends",
				"th",
				"than",
				"thank",
				"thanks",
				"thanx",
				"that",
				"thats",
				"that's",
				"the",
				"thei",
				"thei'd",
				"thei'll",
				"their",
				"thei're",
				"theirs",
				"thei've",
				"them",
				"themselv",
				"themselves",
				"then",
				"thenc",
				"thence",
				"there",
				"thereaft",
				"thereafter",
				"therebi",
				"thereby",
				"therefor",
				"therefore",
				"therein",
				"theres",
				"there's",
				"thereupon",
				"these",
				"they",
				"they'd",
				"they'll",
				"they're",
				"they've",
				"thi",
				"third",
				"this",
				"thorough",
				"thoroughli",
				"thoroughly",
				"those",
				"though",
				"thr",
				"three",
				"through",
				"throughout",
				"thru",
				"thu",
				"thus",
				"to",
				"toc",
				"togeth",
				"together",
				"too",
				"took",
				"top",
				"toward",
				"towards",
				"tri",
				"tried",
				"tries",
				"truli",
				"truly",
				"try",
				"trying",
				"t's",
				"twice",
				"two",
				"u",
				"un",
				"under",
				"unfortun",
				"unfortunately",
				"unless",
				"unlik",
				"unlikely",
				"until",
				"unto",
				"up",
				"upon",
				"us",
				"use",
				"used",
				"useful",
				"uses",
				"using",
				"usual",
				"usually",
				"uucp",
				"v",
				"valu",
				"value",
				"variou",
				"various",
				"veri",
				"very",
				"vi",
				"via",
				"viz",
				"vs",
				"w",
				"wa",
				"want",
				"wants",
				"was",
				"wasn't",
				"we",
				"we'd",
				"welcom",
				"welcome",
				"well",
				"we'll",
				"went",
				"were",
				"we're",
				"weren't",
				"we've",
				"wh",
				"what",
				"whatev",
				"whatever",
				"what's",
				"whatsoev",
				"whatsoever",
				"when",
				"whenc",
				"whence",
				"whenev",
				"whenever",
				"whensoev",
				"whensoever",
				"where",
				"wherea",
				"whereaft",
				"whereafter",
				"whereas",
				"whereat",
				"wherebi",
				"whereby",
				"wherefrom",
				"wherein",
				"whereinto",
				"whereof",
				"whereon",
				"where's",
				"whereto",
				"whereunto",
				"whereupon",
				"wherev",
				"wherever",
				"wherewith",
				"whether",
				"which",
				"whichev",
				"whichever",
				"whichsoev",
				"whichsoever",
				"while",
				"whilst",
				"whither",
				"who",
				"whoever",
				"whole",
				"whom",
				"whomev",
				"whomever",
				"whomsoev",
				"whomsoever",
				"who's",
				"whose",
				"whosoev",
				"whosoever",
				"why",
				"will",
				"willing",
				"with",
				"within",
				"without",
				"wonder",
				"won't",
				"would",
				"wouldn't",
				"www",
				"x",
				"y",
				"yahoo",
				"ybe",
				"ye",
				"yes",
				"yet",
				"you",
				"you'd",
				"you'll",
				"your",
				"you're",
				"yours",
				"yourself",
				"yourselv",
				"yourselves",
				"you've",
				"z",
				"zero",
				"html",
				"font",
				"size",
				"de",
				"en",
				"al"));
		// Created empty here; run adds the three command-line options to this shared instance
		// before parsing.
		options = new Options();
	}

	/**
	 * Turns each text line into shingle keys with a count of one; the key type ShingleWritable
	 * carries both the hash and the text of a shingle.
	 */
	public static class MyMap extends MapReduceBase implements
			Mapper<LongWritable, Text, ShingleWritable, IntWritable> {

		/**
		 * Built in configure rather than at construction, so map depends on Hadoop calling
		 * configure before the first record.
		 */
		private UnigramParser manasParser;
		private ShinglesLarge shingler;

		/**
		 * The same value instance goes to every collect call and is never modified, so it needs no
		 * per-record allocation.
		 */
		private static final IntWritable one = new IntWritable(1);
		private Text keyOut = new Text();
		private Text valOut = new Text();

		/**
		 * The LongWritable key from TextInputFormat is the line's byte offset and is not used; the
		 * whole line is tokenized as one unit.
		 */
		public void map(LongWritable key, Text input,
				OutputCollector<ShingleWritable, IntWritable> output,
				Reporter reporter) throws IOException {
			// All three boolean flags are passed as false; the resulting token list feeds all
			// three shingle sizes.
			List<ManasToken> toks = manasParser.parse(input.toString(), false,
					false, false);
			List<Shingle> s2shingles;
			List<Shingle> s3shingles;
			List<Shingle> s4shingles;
		
			
			// The same token list is shingled three times, with window sizes 2, 3 and 4, and each
			// size is filtered and emitted in its own loop below.
			s2shingles = shingler.shingle(toks, 2);
			s3shingles = shingler.shingle(toks, 3);
			s4shingles = shingler.shingle(toks, 4);

			for (Shingle s : s2shingles) {
				ShingleWritable shingle = new ShingleWritable(s.getHash(),
						s.getText());
				// Splitting on a single space gives the words of the shingle; only element 0 and
				// the last element are checked, so for a 2-shingle both words are tested.
				String[] toksShingle = shingle.getText().split(" ");
				// Example: "the quick" is dropped because "the" is in the set, while "quick brown"
				// is emitted with count 1. Middle words are not checked, so a 3-shingle such as
				// "state of art" is kept.
				if (EXTENDED_ENGLISH_STOP_WORDS.contains(toksShingle[0])
						|| EXTENDED_ENGLISH_STOP_WORDS
								.contains(toksShingle[toksShingle.length - 1])) {
					// setStatus replaces the task's status string each time, so only the most
					// recent skipped shingle stays visible.
					reporter.setStatus("Skipping due to stop words:"
							+ s.getText());
				} else {
					System.out.println("shingle2:" + shingle);
					output.collect(shingle, one);
				}

			}
			// Same end-word filter as the 2-shingle loop; a skipped 3-shingle is also printed to
			// the task's stdout log.
			for (Shingle s : s3shingles) {
				ShingleWritable shingle = new ShingleWritable(s.getHash(),
						s.getText());
				// skip shingle if it starts or ends with a stop word
				String[] toksShingle = shingle.getText().split(" ");
				if (EXTENDED_ENGLISH_STOP_WORDS.contains(toksShingle[0])
						|| EXTENDED_ENGLISH_STOP_WORDS
								.contains(toksShingle[toksShingle.length - 1])) {
					reporter.setStatus("Skipping due to stop words:"
							+ s.getText());
					System.out
							.println("Skipping due to stop words3:" + s.getText());
				} else {
					System.out.println("shingle3:" + shingle);
					output.collect(shingle, one);
				}
			}
			// Same end-word filter applied to 4-shingles; "quick brown fox jumps" is kept, while
			// "over the lazy dog" is kept too, because its end words "over" and "dog"... are
			// checked against the set and "over" is in it, so it is dropped.
			for (Shingle s : s4shingles) {
				ShingleWritable shingle = new ShingleWritable(s.getHash(),
						s.getText());
				// skip shingle if it starts or ends with a stop word
				String[] toksShingle = shingle.getText().split(" ");
				if (EXTENDED_ENGLISH_STOP_WORDS.contains(toksShingle[0])
						|| EXTENDED_ENGLISH_STOP_WORDS
								.contains(toksShingle[toksShingle.length - 1])) {
					reporter.setStatus("Skipping due to stop words:"
							+ s.getText());
					System.out
							.println("Skipping due to stop words4:" + s.getText());
				} else {
					output.collect(shingle, one);
					System.out.println("shingle3:" + shingle);
				}

			}
	
			// one count per input record under a reserved key, giving the total number of records
			output.collect(new ShingleWritable(JenkinsHash.hash("xxxxxtotalxxxxx"),"xxxxxtotalxxxxx"), one);
		}

		public void close() throws IOException {
			super.close();
		}

		/**
		 * Hadoop calls this once per task before map, so the parser and shingler exist for every
		 * record.
		 */
		@Override
		public void configure(JobConf job) {
			super.configure(job);
			manasParser = new UnigramParser();
			shingler = new ShinglesLarge();
		}

	}

	/**
	 * Input and output types match the map output (ShingleWritable, IntWritable), as a combiner
	 * requires, because Hadoop may apply it zero, one or several times before the reducer.
	 */
	public static class Combiner extends MapReduceBase implements
			Reducer<ShingleWritable, IntWritable, ShingleWritable, IntWritable> {

	
		public void reduce(ShingleWritable key, Iterator<IntWritable> values,
				OutputCollector<ShingleWritable, IntWritable> output,
				Reporter reporter) throws IOException {
			// Adds up the partial counts for one key from one map task; for example, values 1, 1,
			// 1 collect as 3.
			int sum = 0;
			while (values.hasNext()) {
				sum += values.next().get();
			}

			// Partial sums of every size go on: only the reducer's total can be filtered.
			IntWritable i = new IntWritable(sum);
			output.collect(key, i);

		}
	}

	/**
	 * Turns the summed counts into text lines; the output key is the shingle text only, and the
	 * hash part of ShingleWritable is dropped.
	 */
	public static class Reduce extends MapReduceBase implements
			Reducer<ShingleWritable, IntWritable, Text, Text> {

		public void reduce(ShingleWritable key, Iterator<IntWritable> values,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			int sum = 0;
			// Values here may be combiner sums or raw ones, so adding them gives the same total
			// either way: 3 from a combiner plus 1 and 1 from another map gives 5.
			while (values.hasNext()) {
				sum += values.next().get();
			}

			// A total of 4 writes nothing, while 5 writes the shingle text with "5".
			// TextOutputFormat puts a tab between key and value. The reserved total key passes
			// through this same threshold.
			if (sum >= 5) {// filter out infrequent terms.
				Text t = new Text();
				t.set(key.getText());
				Text o = new Text();
				o.set(sum + "");
				output.collect(t, o);
			}
		}
	}

	/**
	 * Returns -1 so the caller can use it directly as a nonzero exit status.
	 */
	static int printUsage() {
		System.out.println("Manas CalculateWeightedShingle Job");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * Prints help for whatever options are registered in the shared Options and returns -1, so run
	 * can return the call directly as its failure code.
	 */
	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter
				.printHelp("Manas CalculateWeightedShingle Job", options);
		return -1;
	}

	@Override
	public int run(String[] args) throws Exception {

		String inputPathsOption;
		String outputPathOption, numMapTasksOption;

		CommandLine line;
		CommandLineParser parser = new PosixParser();

		// Options are added to the static instance on each call to run; "m" takes a value but is
		// optional.
		options.addOption("m", "numMapTasks", true,
				"Number of map tasks to launch");
		
		options.addOption("i", "inputPaths", true,
				"Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");
	
		try {
			// PosixParser reads short and long forms, so "-i" and "--inputPaths" both set
			// inputPaths; an unknown option or a missing value raises ParseException.
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			return help();
		}
		// Null when -m is absent, and then the map task count is left to the job configuration.
		numMapTasksOption = line.getOptionValue("numMapTasks");
		
		inputPathsOption = line.getOptionValue("inputPaths");
		outputPathOption = line.getOptionValue("outputPath");
		// Input and output are both required; if either is missing, the job is not submitted and
		// run returns -1 from help().
		if (null == inputPathsOption || null == outputPathOption)
			return help();

		// Built on getConf(), so generic -D settings consumed by ToolRunner carry into the job.
		JobConf conf = new JobConf(getConf(), DFCalculatorJob.class);
		conf.setJobName("Manas CalculateWeightedShingle Job");
		conf.setInputFormat(TextInputFormat.class);
		conf.setOutputFormat(TextOutputFormat.class);
		conf.setMapOutputKeyClass(ShingleWritable.class);
		conf.setMapOutputValueClass(IntWritable.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		conf.setMapperClass(MyMap.class);
		conf.setCombinerClass(Combiner.class);
		conf.setReducerClass(Reduce.class);
		// Turns off duplicate speculative attempts of a task, so each map or reduce runs as one
		// attempt unless it is retried after a failure.
		conf.setSpeculativeExecution(false);
		// Integer.parseInt throws NumberFormatException on a non-numeric value, which propagates
		// out of run; setNumMapTasks is a hint that the input splits can override.
		if (null != numMapTasksOption)
			conf.setNumMapTasks(Integer.parseInt(numMapTasksOption));
		// A single reduce task means every total, including the reserved total key, ends up in one
		// output part file.
		conf.setNumReduceTasks(1);
		// The string form splits the value on commas, so "a,b" sets two input paths.
		FileInputFormat.setInputPaths(conf, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);
		// FileOutputFormat rejects a job whose output directory already exists, so each run needs
		// a fresh path.
		FileOutputFormat.setOutputPath(conf, new Path(outputPathOption));
		System.out.println("Output path: " + outputPathOption);

		// runJob blocks until the job ends and throws IOException if the job fails.
		RunningJob job = JobClient.runJob(conf);

		// Returns 0 only when the job reports both complete and successful, and -1 otherwise.
		if (!job.isComplete() || !job.isSuccessful())
			return -1;
		return 0;
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic options into the new Configuration, calls run with the
		// remaining arguments, and its return value becomes the process exit code.
		int res = ToolRunner.run(new Configuration(),
				new WeightedShingleCalculator(), args);
		System.exit(res);
	}
}
