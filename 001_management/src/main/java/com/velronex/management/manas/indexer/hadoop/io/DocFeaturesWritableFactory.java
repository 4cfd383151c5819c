/*
 * Accumulates per-token features in a caller-owned map and turns them into a DocFeaturesWritable.
 * add either inserts a new DocFeature keyed by token, with its payload scaled by wt, or adds the
 * scaled payload to the existing entry. createFrom then packs the map's values into parallel
 * arrays, skipping zero hashes. The factory holds no state of its own, so the same map must be
 * passed to every add before createFrom.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.util.Collection;
import java.util.Map;

public class DocFeaturesWritableFactory {

    /**
     * Array order follows the map's values() iteration order: a HashMap gives no stable order,
     * while a LinkedHashMap keeps insertion order.
     */
    public DocFeaturesWritable createFrom(Map<String, DocFeature> featuresByToken) {
        return toWritable(featuresByToken.values());
    }


    private DocFeaturesWritable toWritable(Collection<DocFeature> ftrs) {

        // A feature whose hash is 0 is left out.
        int numFeatures = 0;
        // The first pass counts nonzero hashes so the arrays can be sized exactly. The second pass
        // applies the same filter, which keeps index i in step with that count.
        for (DocFeature sToken : ftrs) {
            if (sToken.hash != 0) numFeatures++;
        }

        /**
         * convert the set of docfeatures into an array of features.
         * load each of the members.
         */

        long[] featureHashes = new long[numFeatures];
        long[] payloads = new long[numFeatures];
        long[] payloads2 = new long[numFeatures];
        String[] fields = new String[numFeatures];
        String[] src = new String[numFeatures];
        String[] tokens = new String[numFeatures];
        boolean[] passthrough = new boolean[numFeatures];
        String[] tokenType = new String[numFeatures];

        int i = 0;

        for (DocFeature sToken : ftrs) {
            if (sToken.hash == 0) continue;
            featureHashes[i] = sToken.hash;
            passthrough[i] = false;
            tokens[i] = sToken.token;
            // payload2 is narrowed to int before being widened back into the long array, so only
            // its low 32 bits survive, sign-extended; 4294967297 is stored as 1.
            payloads2[i] = (int) sToken.payload2;
            payloads[i] = sToken.payload;
            passthrough[i] = sToken.passthrough;
            tokenType[i] = sToken.type;
            // Null type and src become "NA" so those writeUTF calls in DocFeaturesWritable.write
            // get a value. token and field get no such default.
            if (tokenType[i] == null) tokenType[i] = "NA";
            src[i] = sToken.src;
            if (src[i] == null) src[i] = "NA";
            fields[i] = sToken.field;
            i++;
        }

        DocFeaturesWritable docFeatures = new DocFeaturesWritable(featureHashes, payloads, payloads2, tokens, tokenType, passthrough, fields, src);

        System.out.println("Created doc to factory:" + docFeatures.toString());

        return docFeatures;
    }


    /**
     * Only the first call for a token sets hash, payload2, type, src, field and passthrough. Later
     * calls for that token add only payload*wt, and the other arguments are ignored. The product
     * is a float truncated toward zero: payload 3 with wt 0.5 adds 1 each time, so two calls total
     * 2, not 3.
     */
    public void add(Map<String, DocFeature> featuresByToken, long hash, long payload, long payload2, String token, String type, String src, String field, float wt, boolean passthrough) {
        if (!(featuresByToken.containsKey(token))) {
            DocFeature df = new DocFeature(hash, (long) (payload * wt), payload2, token, type, src, field, passthrough);

            featuresByToken.put(token, df);

            System.out.println("Added:" + df.toString());

        } else {
            DocFeature docFeature = featuresByToken.get(token);
            docFeature.payload += (long) (payload * wt);

            System.out.println("Added + :" + docFeature.toString());
        }
    }


    /**
     * Mutable holder for one token's feature. Its private fields are read and updated directly by
     * the enclosing factory, which Java permits for nested classes.
     */
    public static class DocFeature {

        private long hash;
        private long payload;
        private long payload2;
        private String token;
        private String type;
        private String src;
        private String field;
        private boolean passthrough;

        public DocFeature(long hash, long payload, long payload2, String token, String type, String src, String field, boolean passthrough) {
            this.hash = hash;
            this.payload = payload;
            this.payload2 = payload2;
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
