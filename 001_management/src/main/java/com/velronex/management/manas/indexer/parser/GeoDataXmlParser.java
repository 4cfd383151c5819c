package com.velronex.management.manas.indexer.parser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses an XML record of location elements: one document per location, keyed by the text of its
 * first id element, with the fields id, title (from name), lat (from latitude) and lng (from
 * longitude). A field whose element is missing is left out.
 */
public class GeoDataXmlParser implements Parser {

	private static final String[][] FIELDS = { { "id", "id" }, { "title", "name" }, { "lat", "latitude" },
			{ "lng", "longitude" } };

	@Override
	public Map<String, Map<String, String>> parse(String docAsString) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(docAsString.trim().getBytes(StandardCharsets.UTF_8)));
		Map<String, Map<String, String>> docs = new LinkedHashMap<String, Map<String, String>>();
		NodeList locations = doc.getElementsByTagName("location");
		for (int i = 0; i < locations.getLength(); i++) {
			Element location = (Element) locations.item(i);
			Map<String, String> fields = new HashMap<String, String>();
			for (String[] field : FIELDS) {
				NodeList elements = location.getElementsByTagName(field[1]);
				if (elements.getLength() > 0)
					fields.put(field[0], elements.item(0).getTextContent());
			}
			// A location without an id has no key to be stored under.
			if (fields.containsKey("id"))
				docs.put(fields.get("id"), fields);
		}
		return docs;
	}
}
