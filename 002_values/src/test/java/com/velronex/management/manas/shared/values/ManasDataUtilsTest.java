/*
 * Checks that tokensByField groups tokens into lists keyed by field, with fields in first-seen
 * order and each list keeping input order.
 */
package com.velronex.management.manas.shared.values;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ManasDataUtilsTest {

  /**
   * Only the field and the text are set, since grouping reads just the field.
   */
  private static ManasToken token(String field, String text) {
    ManasToken t = new ManasToken();
    t.setField(field);
    t.setToken(text);
    return t;
  }

  @Test
  public void groupsByFieldInFirstSeenOrderKeepingListOrder() {
    List<ManasToken> toks = List.of(token("title", "a"), token("body", "b"), token("title", "c"));
    Map<String, List<ManasToken>> byField = ManasDataUtils.tokensByField(toks);
    assertEquals(List.of("title", "body"), new ArrayList<String>(byField.keySet()));
    // "c" stays second in the title list even though a body token came between it and "a".
    assertEquals("c", byField.get("title").get(1).getToken());
    assertEquals(1, byField.get("body").size());
  }
}
