package com.velronex.management.manas.shared.values;

import java.io.Serializable;

/** A Manas Token value object representing a tokenized text with additional attributes to enhance rankings
 */
public class ManasToken implements Serializable {

  /**
   * tokenType stays null until setTokenType is called; no default type is applied.
   */
  public enum ManasTokenType {UNIGRAM, NGRAM};
  /**
   * Fixed at 1, so adding or removing fields does not by itself make older serialized forms
   * unreadable; fields absent from the stream come back as Java defaults (0, false, null).
   */
  private static final long serialVersionUID = 1L;


  /* rawHash is the hash of the field-name + text + token-analyzer type of this token. Field name and raw value are prepended and the whole string is hashed */
  private long rawHash;

  /** The offset of this grouped feature in the total set of doc tokens */
  private int offset;

  /** The exact set of tokenized text */
  private String token;

  /** The original concatenated script i.e. (field-name + val + tokenAnalyzer) */
  private String rawToken;

  /** The term-frequency in the doc of this grouped token sequence */
  private float tf;

  /** The non-normalized user set weight of the ngram group */
  private float wt;

  /** The field identifier hash */
  private long fieldHash;

  /** The typed field as is */
  private String field;

  /** Whether this feature is needed to be passed through as a payload for this operation**/
  private boolean passThroughPayload;

  /** Can carry over the total collection df */
  private float df;

  /** A false indicates that a feature does not have be present in the score calculation**/
  private boolean required;

  /** A true indicates that a feature does not count in the score calculation**/
  private boolean notUseInScore;

  /** The type of this feature group : unigram or ngram */
  private ManasTokenType tokenType;

  /** An optional variable to denote source of this feature group */
  private String source;

public long getRawHash() {
	return rawHash;
}

/**
 * Stored as given; nothing here recomputes rawHash when rawToken or field change, so keeping them
 * consistent is up to the caller. The same holds for fieldHash and field.
 */
public void setRawHash(long rawHash) {
	this.rawHash = rawHash;
}

public int getOffset() {
	return offset;
}

public void setOffset(int offset) {
	this.offset = offset;
}


public String getToken() {
	return token;
}

public void setToken(String token) {
	this.token = token;
}


public float getTf() {
	return tf;
}

/**
 * No range check: negative, zero or NaN values are stored as is, as with wt and df.
 */
public void setTf(float tf) {
	this.tf = tf;
}


public float getWt() {
	return wt;
}

public void setWt(float wt) {
	this.wt = wt;
}

public ManasTokenType getTokenType() {
	return tokenType;
}

public void setTokenType(ManasTokenType tokenType) {
	this.tokenType = tokenType;
}

public long getFieldHash() {
	return fieldHash;
}

public void setFieldHash(long fieldHash) {
	this.fieldHash = fieldHash;
}

public String getField() {
	return field;
}

public void setField(String field) {
	this.field = field;
}

public String getRawToken() {
	return rawToken;
}

public void setRawToken(String rawToken) {
	this.rawToken = rawToken;
}

public boolean isPassThroughPayload() {
	return passThroughPayload;
}

public void setPassThroughPayload(boolean passThroughPayload) {
	this.passThroughPayload = passThroughPayload;
}

public float getDf() {
	return df;
}

public void setDf(float df) {
	this.df = df;
}

public boolean isRequired() {
	return required;
}

/**
 * Starts false, as does notUseInScore, until explicitly set.
 */
public void setRequired(boolean required) {
	this.required = required;
}

public boolean isNotUseInScore() {
	return notUseInScore;
}

public void setNotUseInScore(boolean notUseInScore) {
	this.notUseInScore = notUseInScore;
}

public String getSource() {
	return source;
}

public void setSource(String source) {
	this.source = source;
}


}
