/*
 * Empty class with no fields or methods.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

public class FeatureParser {
}
