package dev.ide.lsp.tracking.lsp4j;

import java.util.Comparator;

import org.eclipse.lsp4j.Location;

/// Ordering for [Location]s: by the document's URI, then by the range within that document. `null` sorts last.
public final class LocationComparator implements Comparator<Location> {
  public static final LocationComparator INSTANCE = new LocationComparator();

  private LocationComparator() {
  }

  @Override
  public int compare(Location first, Location second) {
    if (first == second) {
      return 0;
    }
    // Nulls sort after every location. Two nulls are already equal by the identity check.
    if (first == null) {
      return 1;
    }
    if (second == null) {
      return -1;
    }
    // URIs compare as plain strings, so the order is case-sensitive.
    int byUri = first.getUri().compareTo(second.getUri());
    if (byUri != 0) {
      return byUri;
    }
    return RangeUtil.compareRanges(first.getRange(), second.getRange());
  }
}
