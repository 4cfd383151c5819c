/*
 * Builds a feature collection keyed by token. add inserts a new feature or folds extra weighted
 * payload into an existing one, and createFrom turns the map's values into the parallel arrays of
 * the indexer package's feature writable, in the map's iteration order. Both steps print progress
 * to standard output.
 */
package com.velronex.management.protocol.hadoop.io;

import java.util.Collection;
import java.util.Map;

public class DocFeaturesWritableFactory {


    public com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable createFrom(Map<String, DocFeature> featuresByToken) {
        return toWritable(featuresByToken.values()) ;
    }

	/**
	 * The arrays are sized by the full collection, but the loop stops at the first zero hash, so
	 * any later slots keep their defaults: 0, false and null. A null type or src becomes "NA"; a
	 * null field is kept as null.
	 */
	private com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable toWritable(Collection<DocFeature> s) {

		int numFeatures = s.size();
		long[] featureHashes = new long[numFeatures];
		long[] payloads = new long[numFeatures];
		long[] payloads2 = new long[numFeatures];
		String[] fields = new String[numFeatures];
		String[] src = new String[numFeatures];
		String[] tokens = new String[numFeatures];
		boolean[] passthrough = new boolean[numFeatures];
		String[] tokenType = new String[numFeatures];

		int i = 0 ;

        for (DocFeature sToken : s) {


            if (sToken.hash == 0) {
				break;
			}

            featureHashes[i] = sToken.hash;

            passthrough[i] = false;
            tokens[i] = sToken.token;

            // The int cast keeps only the low 32 bits, so 4294967301 becomes 5 before it is
            // widened back to long.
            payloads2[i] = (int) sToken.payload2;
            payloads[i] = sToken.payload;

            passthrough[i] = sToken.passthrough;

            tokenType[i] = sToken.type;
			if (tokenType[i] == null) {
				tokenType[i] = "NA";
			}
            src[i] = sToken.src;
			if (src[i] == null) {
				src[i] = "NA";
			}

            fields[i] = sToken.field;

			i++ ;
		}

		com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable docFeatures = new com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable(
												featureHashes, payloads,
												payloads2, tokens, tokenType,
                                                passthrough, fields, src);

		System.out.println("Created doc to factory:" + docFeatures.toString() );

		return docFeatures;
	}

	/**
	 * Only the first call for a token sets hash, type, src, field and passthrough. Later calls add
	 * payload times wt, computed in float and truncated toward zero. For example, 10 at 0.5 stores
	 * 5, then 3 at 1.5 adds 4, giving 9.
	 */
	public void add(Map<String, DocFeature> featuresByToken, long hash, long payload, long payload2,
					String token, String type, String src, String field, float wt, boolean passthrough) {

		if( !featuresByToken.containsKey(token) ) {
			DocFeature df = new DocFeature( hash, (long) ( payload * wt ), payload2, token, type, src, field, passthrough);
			featuresByToken.put( token, df );
			System.out.println( "Added:" + df.toString());
		} else {
            DocFeature docFeature = featuresByToken.get(token);
            docFeature.payload += (long) ( payload * wt );
			System.out.println( "Added + :" + docFeature.toString());
		}


	}


	/**
	 * A plain mutable holder. The factory reads and updates its private fields directly, which
	 * Java allows from the enclosing class.
	 */
	public static class DocFeature {

		private long hash;
		private long payload;
		private long payload2;

        private String token;
		private String type;
		private String src;
		private String field ;

        private boolean passthrough;

		 public DocFeature(long hash, long payload, long payload2, String token,
				   String type, String src, String field, boolean passthrough) {
			this.hash =  hash;
			this.payload = payload ;
			this.payload2 =  payload2;
			this.token = token;
			this.type = type;
			this.src = src;
			this.field = field;
			this.passthrough = passthrough;
		}

		public String toString() {
			return "token: " + token + " hash:" + hash + " payload:" + payload;
		}
	}
}
