/*
 * Turns an event config list's map into a list of usable configs, returning an empty list when the
 * form data or its map is null. Entries lacking name, eventType or prod are dropped. Entries whose
 * key is a supported detector are kept under that key. Other entries with prod true become a new
 * config named after their event type's default detector.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters the complete entries of an event config list.
 */

public final class ValueFilter {

  @NonNull
  public static List<EventConfig> getValidEntries(EventConfigList eventConfigList) {
    FormData formData = eventConfigList.formData;
    if (formData == null) {
      return Collections.emptyList();
    }
    Map<String, EventConfig> entries  = formData.eventConfigs;
    if (entries == null) {
      return Collections.emptyList();
    }
    Map<String, EventConfig> validEntries = new HashMap<String, EventConfig>();
    for (Map.Entry<String, EventConfig> item : entries.entrySet()) {
      EventConfig entry = item.getValue();
      String key = item.getKey();
      boolean isValid = true;
      if (entry.name == null || entry.eventType == null || entry.prod == null) {
        isValid = false;
      }

      if (isValid) {
        if (EventTypeChecker.isSupportedDetector(key)) {
          // Keeps the first entry stored under a key, so a default config put earlier under the
          // same id is not replaced here.
          if (!validEntries.containsKey(key)) {
            validEntries.put(key, entry);
          }
        } else {
          EventConfig.EventConfigBuilder builder = new EventConfig.EventConfigBuilder();
          if (entry.prod == Boolean.TRUE) {
            String defaultDetectorId = EventTypeChecker.getDefaultDetectorId(entry.eventType);
            if (defaultDetectorId != null && !defaultDetectorId.isEmpty()) {
              builder.name = defaultDetectorId;
              builder.eventType = entry.eventType;
              builder.prod = entry.prod;
              // put overwrites, so if two unsupported entries share an event type, the last one
              // iterated decides the stored config.
              validEntries.put(defaultDetectorId, builder.build());
            }
          }
        }
      }
    }
    // The list follows HashMap iteration order, not the order of the input map.
    return new ArrayList<EventConfig>(validEntries.values());
  }
}
