package com.velronex.management.manas.shared.values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers over lists of ManasToken values */
public class ManasDataUtils {

  /**
   * Groups the tokens by their field. Fields come in the order they are first seen and each list
   * keeps the order of the input.
   */
  public static Map<String, List<ManasToken>> tokensByField(List<ManasToken> tokens) {
    Map<String, List<ManasToken>> byField = new LinkedHashMap<String, List<ManasToken>>();
    for (ManasToken token : tokens) {
      List<ManasToken> fieldTokens = byField.get(token.getField());
      if (fieldTokens == null) {
        fieldTokens = new ArrayList<ManasToken>();
        byField.put(token.getField(), fieldTokens);
      }
      fieldTokens.add(token);
    }
    return byField;
  }
}
