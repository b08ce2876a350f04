package com.bradero.dsdb.client;

import java.util.List;

/**
 * A search request for DsdbClient's search, stats and facet. Unset numbers (0) and empty strings
 * are left out of the query.
 */
public class DsdbSearch {
  public String index;
  public String condtion;
  public int start;
  public int rows;
  public String sortFiled;
  public List<String> returnFields;
  /**
   * group, stats and facet are raw query parameters, e.g. "group=true&group.field=city".
   */
  public String group;
  public String stats;
  public String facet;

  public DsdbSearch() {}
}
