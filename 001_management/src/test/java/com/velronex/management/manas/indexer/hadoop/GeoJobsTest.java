/*
 * Runs the geo indexing jobs on a three-location XML file in a temporary folder and checks what
 * they write. The parse jobs are checked record by record, and the geo pipeline is driven directly
 * from a pallet. The builder tests feed the JSON parse output or a text file through a jobspec.
 * They then inspect the version directory, its partitions and its serialized manifest.
 */
package com.velronex.management.manas.indexer.hadoop;

import static com.velronex.management.manas.indexer.hadoop.JobFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.indexer.featuregeneration.basic.ConsolidateDupTokenProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.DocFeaturesWritableProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.GeoProcessor;
import com.velronex.management.manas.indexer.hadoop.io.CompressedTextWritable;
import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.old.CompressedTextSardineIndexBuilderJob;
import com.velronex.management.manas.indexer.hadoop.old.GeoDataParseDocsIndexerJob;
import com.velronex.management.manas.indexer.hadoop.old.JunkGeoDataParseDocsJob;
import com.velronex.management.manas.indexer.hadoop.old.ParseDocsToJsonSardineJob;
import com.velronex.management.manas.indexer.util.HashBase64;
import com.velronex.management.protocol.server.PartitionMetadata;
import com.velronex.management.protocol.shared.meta.HashPartitioner;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.pipeline.Pipeline;
import com.velronex.utility.filesystem.DirectoryDateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.hadoop.mapred.lib.IdentityReducer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.Tool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeoJobsTest {

	/**
	 * Each test gets a fresh root, so names reused across tests, such as ngram.txt, never collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Location 101 has every element, 102 lacks street and categories, and 103 has only id and
	 * name.
	 */
	static final String[] XML = { "<locations>",
			"<location><id>101</id><name>Blue Cafe</name><address><street>1 Main St</street><city>Springfield</city>"
					+ "<state>IL</state><postal_code>62701</postal_code><latitude>40.71</latitude><longitude>-74.01</longitude>"
					+ "</address><phone>555-0101</phone><infousa_id>9001</infousa_id>"
					+ "<categories><category name=\"Coffee\" nameid=\"7\"/></categories></location>",
			"<location><id>102</id><name>Blue Bakery</name><address><city>Springfield</city>"
					+ "<state>IL</state><postal_code>62701</postal_code><latitude>40.72</latitude><longitude>-74.02</longitude>"
					+ "</address><phone>555-0102</phone><infousa_id>9002</infousa_id></location>",
			"<location><id>103</id><name>Red Inn</name></location>",
			"</locations>" };

	private File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	private File xml() throws Exception {
		return write(file("locations.xml"), XML);
	}

	/**
	 * Outputs alternate key then value, so keys sit at even indexes and each value follows its
	 * key.
	 */
	private static DocFeaturesWritable doc(List<Writable> records, String key) {
		for (int i = 0; i < records.size(); i += 2)
			if (records.get(i).toString().equals(key))
				return (DocFeaturesWritable) records.get(i + 1);
		throw new AssertionError("no document " + key);
	}

	@Test
	public void configurableParseWeighsTitlesAndPassesCoordinates() throws Exception {
		// blue occurs in 2 of the 3 documents, and the total line sets the document count to 3.
		File df = write(file("df.txt"), "blue\t2", "xxxxxtotalxxxxx\t3");
		// This is the only phrase in the table, so only location 101 can gain an ngram token.
		File ngram = write(file("ngram.txt"), "blue cafe\t5");
		File out = file("parsed");
		// The -x and -e tags make each location element one record.
		assertEquals(0, run(new ConfigurableParseDocsIndexerJob(), "-i", xml().getPath(), "-o", out.getPath(), "-n",
				ngram.getPath(), "-u", df.getPath(), "-x", "<location>", "-e", "</location>"));
		List<Writable> records = records(out);
		// Three locations give three keys and three values.
		assertEquals(6, records.size());
		DocFeaturesWritable cafe = doc(records, "101");
		List<String> tokens = Arrays.asList(cafe.getTokens());
		assertTrue(tokens.toString(), tokens.containsAll(List.of("title__blue", "title__cafe", "title__blue cafe", "lat__40.71")));
		// The latitude payload is the coordinate scaled by a million, so 40.71 must come out as
		// 40710000, within 1.
		assertEquals(40710000, cafe.getPayloads()[tokens.indexOf("lat__40.71")], 1);
		// The three title payloads, divided by the million scale, must have squares summing to 1.
		// The title features form a unit vector of their own, apart from the latitude feature.
		double sum = 0;
		for (String t : List.of("title__blue", "title__cafe", "title__blue cafe"))
			sum += Math.pow(cafe.getPayloads()[tokens.indexOf(t)] / 1e6, 2);
		assertEquals(1.0, sum, 1e-5);
		// 103 has no latitude element, so its document has no lat field.
		assertFalse(Arrays.asList(doc(records, "103").getFields()).contains("lat"));

		File debug = file("parsed-debug");
		// The same run with -d true writes to its own directory.
		assertEquals(0, run(new ConfigurableParseDocsIndexerJob(), "-i", xml().getPath(), "-o", debug.getPath(), "-n",
				ngram.getPath(), "-u", df.getPath(), "-x", "<location>", "-e", "</location>", "-d", "true"));
		// Index 1 is the first value; only 101 and 102 have Blue in their names, so it must belong
		// to one of those.
		assertTrue(records(debug).get(1).toString().contains("title__blue"));
	}

	@Test
	public void geoParseWritesCoordinateBins() throws Exception {
		// This run gets no df table, only the ngram table.
		File ngram = write(file("ngram.txt"), "blue cafe\t5");
		File out = file("geo");
		assertEquals(0, run(new GeoDataParseDocsIndexerJob(), "-i", xml().getPath(), "-o", out.getPath(), "-n",
				ngram.getPath(), "-x", "<location>", "-e", "</location>"));
		List<Writable> records = records(out);
		assertEquals(6, records.size());
		DocFeaturesWritable cafe = doc(records, "101");
		List<String> tokens = Arrays.asList(cafe.getTokens());
		// The expected bins are tenths of a degree with the fraction dropped. 40.71 gives 407,
		// with vicinity bins 406 and 408 beside it, and -74.01 gives -740.
		assertTrue(tokens.toString(), tokens.containsAll(List.of("lat", "lowres_lat_407", "vicinity_lat_406",
				"vicinity_lat_408", "lowres_lng_-740", "title__blue", "title__blue cafe")));
		// A bin token's field is the bin name without its number.
		assertEquals("lowres_lat", cafe.getFields()[tokens.indexOf("lowres_lat_407")]);
		assertEquals("UNIGRAM", cafe.getTypes()[tokens.indexOf("title__blue")]);
		assertFalse(Arrays.asList(doc(records, "103").getTokens()).contains("lat"));
	}

	@Test
	public void geoPipelineTypesItsTokensNA() throws Exception {
		GeoProcessor geo = new GeoProcessor();
		// Only the lat and lng entries of the fields component are binned.
		geo.setFieldsToProcess(Set.of("lat", "lng"));
		Component fields = new Component();
		fields.setName("fields");
		fields.setVal(Map.of("lat", "40.71", "lng", "-74.0"));
		Pallet pallet = new Pallet();
		// The components are copied into a HashMap because the pipeline adds components, such as
		// the docfeatureswriteable read below, and Map.of is immutable.
		pallet.setComponents(new HashMap<String, Component>(Map.of("fields", fields)));
		new Pipeline(List.of(geo, new ConsolidateDupTokenProcessor(), new DocFeaturesWritableProcessor()))
				.excecute(pallet);
		DocFeaturesWritable doc = (DocFeaturesWritable) pallet.getComponents().get("docfeatureswriteable").getVal();
		List<String> tokens = Arrays.asList(doc.getTokens());
		assertTrue(tokens.toString(), tokens.containsAll(List.of("lowres_lat_407", "vicinity_lat_406", "lowres_lng_-740")));
		// Bin tokens built by the pipeline are typed NA, whereas the parse job above types title
		// words UNIGRAM.
		assertEquals("NA", doc.getTypes()[tokens.indexOf("lowres_lat_407")]);
	}

	@Test
	public void junkParseWritesAddressNameAndCategories() throws Exception {
		// The no-argument constructor is reached reflectively, with access forced on, so the job
		// is built whatever that constructor's visibility.
		Constructor<JunkGeoDataParseDocsJob> constructor = JunkGeoDataParseDocsJob.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		File out = file("junk");
		assertEquals(0, run(constructor.newInstance(), "-i", xml().getPath(), "-o", out.getPath(), "-x", "<location>",
				"-e", "</location>"));
		Map<String, String> docs = table(out);
		// Documents come back keyed by id in input order.
		assertEquals(List.of("101", "102", "103"), List.copyOf(docs.keySet()));
		// optional elements that are missing are left out
		assertFalse(docs.get("103").contains("street="));
		assertFalse(docs.get("103").contains("phonenumber="));
		assertTrue(docs.get("102"), docs.get("102").contains("city=Springfield") && !docs.get("102").contains("street="));
		String cafe = docs.get("101");
		// The expected category list begins with ", " before the first name.
		for (String field : List.of("street=1 Main St", "title=Blue Cafe", "phonenumber=555-0101", "lat=40.71",
				"categories=, Coffee"))
			assertTrue(cafe, cafe.contains(field));
	}

	/** Runs ParseDocsToJsonSardineJob on the locations. */
	private File sardineInput(String name) throws Exception {
		File out = file(name);
		assertEquals(0, run(new ParseDocsToJsonSardineJob(), "-i", xml().getPath(), "-o", out.getPath(), "-x",
				"<location>", "-e", "</location>"));
		return out;
	}

	@Test
	public void jsonSardineParseKeysDocumentsByDigest() throws Exception {
		List<Writable> records = records(sardineInput("sardine"));
		assertEquals(6, records.size());
		// The expected key is the digest of the id 101.
		String key = HashBase64.toDigestedBase64String("101");
		for (int i = 0; i < records.size(); i += 2) {
			String json = ((CompressedTextWritable) records.get(i + 1)).getText();
			// Values are JSON objects keyed by document id; the loop looks for 101's.
			if (json.startsWith("{\"101\":")) {
				assertEquals(key, new String(((com.velronex.management.protocol.shared.keys.Key) records.get(i)).toBytes()));
				assertTrue(json, json.contains("\"title\":\"Blue Cafe\""));
				return;
			}
		}
		throw new AssertionError("no document 101");
	}

	private File jobspec(String type, String input, String output, int partitions) throws Exception {
		// The short build date hint is reset to 2024-01-01 each time a jobspec is written.
		File hint = write(file("shortBuildDate"), "2024-01-01");
		// Type, paths and partition count vary per test. The key length of 22 matches
		// GeoDataHashKey's fixed read size, and both partition URIs are written even for one
		// partition.
		return write(file("jobspec.properties"), "job.hdfs.uri=file:///", "job.name=sardine test", "job.type=" + type,
				"job.control.shortBuildDatePath=" + hint.getPath(), "job.input.path=" + input,
				"job.input.days=7", "job.output.path=" + output,
				"job.output.keyClass=com.velronex.management.manas.indexer.hadoop.io.GeoDataHashWritable",
				"job.output.valueClass=com.velronex.management.manas.indexer.hadoop.io.CompressedTextWritable",
				"job.output.expirationTime=1000", "job.sardine.partitions=" + partitions,
				"job.sardine.partitionerClass=com.velronex.management.protocol.shared.meta.HashPartitioner",
				"job.sardine.index.keyLength=22", "job.sardine.index.keyStride=30",
				"job.sardine.data.lengthType=VARIABLE", "job.sardine.data.length=0",
				"job.sardine.partition.0.uri=sardine://127.0.0.1:9000", "job.sardine.partition.1.uri=sardine://127.0.0.1:9001");
	}

	private static PartitionMetadata manifest(File version) throws Exception {
		// The manifest is read back by Java deserialization from metadata.ser inside the version
		// directory.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(version, "metadata.ser")))) {
			return (PartitionMetadata) in.readObject();
		}
	}

	@Test
	public void builderBuildsPartitionsManifestAndExpiresOldVersions() throws Exception {
		File sardine = sardineInput("sardine");
		File input = file("input");
		// Two day directories hold the same content, so the line count shows how many days were
		// read.
		FileUtils.copyDirectory(sardine, new File(input, "2024-01-01"));
		FileUtils.copyDirectory(sardine, new File(input, "2024-01-02"));
		File output = file("output");
		// Three old versions are named in DirectoryDateUtils' format, dated long before the build.
		for (String old : List.of("20200101-000000", "20200102-000000", "20200103-000000"))
			new File(output, old).mkdirs();
		File spec = jobspec("LONG", input.getPath(), output.getPath(), 2);
		// The identity mapper and reducer pass the parsed records through unchanged.
		Tool builder = new AbstractBuilderJob() {
			@Override
			public Class<? extends Mapper> getMapper() {
				return IdentityMapper.class;
			}

			@Override
			public Class<? extends Reducer> getReducer() {
				return IdentityReducer.class;
			}
		};
		assertEquals(0, run(builder, spec.toURI().toString()));

		String[] versions = output.list();
		Arrays.sort(versions);
		// Dated names sort in time order, so after the build the oldest version is gone, the next
		// two remain, and the new version sorts last.
		assertEquals(List.of("20200102-000000", "20200103-000000"), List.of(versions).subList(0, 2));
		assertEquals(3, versions.length);
		File built = new File(output, versions[2]);
		// Throws unless the new version's name is in the dated format.
		DirectoryDateUtils.getDateFromFilename(versions[2]);
		assertEquals(2, parts(built).length);
		// only 2024-01-01 is read: the newest day becomes the short build date
		assertEquals(3, lines(built).size());
		assertEquals("2024-01-02", Files.readAllLines(file("shortBuildDate").toPath()).get(0));
		PartitionMetadata manifest = manifest(built);
		assertTrue(manifest.partitioner instanceof HashPartitioner);
		assertEquals(List.of("sardine://127.0.0.1:9000", "sardine://127.0.0.1:9001"), List.of(manifest.partitionEndpoints));
		assertEquals(PartitionMetadata.DataLengthType.VARIABLE, manifest.dataLengthType);
		assertEquals(22, manifest.keyLength);
	}

	@Test
	public void compressedTextBuilderWritesManifest() throws Exception {
		File input = write(file("lines.txt"), "one", "two");
		File output = file("ctoutput");
		// One partition, and the output path ends with a slash.
		File spec = jobspec("SHORT", input.getPath(), output.getPath() + "/", 1);
		assertEquals(0, run(new CompressedTextSardineIndexBuilderJob(), spec.toURI().toString()));
		// The output directory held nothing before, so its single entry is the new version.
		File built = output.listFiles()[0];
		// Lines are keyed by byte offset: "one" and its newline take 4 bytes, so "two" starts at
		// 4.
		assertEquals(List.of("0\tone", "4\ttwo"), lines(built));
		assertTrue(manifest(built).partitioner instanceof HashPartitioner);
	}
}
