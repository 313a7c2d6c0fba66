/*
 * Collects warning texts keyed by id. Adding under an id already present replaces its text, and
 * getMessages returns the texts in HashMap iteration order, which is unspecified.
 */
package com.fenvavio.redstate.statemachine;

import java.util.HashMap;
import java.util.Map;

public class SmWarning {
    
    // Warning messages keyed by id
    Map<String, String> warnings = new HashMap<String, String>();
        
    public void addWarning (String id, String info) {
        warnings.put(id, info);
    }

    public String[] getMessages() {
        if (warnings.isEmpty()) {
            return new String[0];
        }
        String[] messages = new String[warnings.size()];
        int count = 0;
        for (Map.Entry<String, String> entry: warnings.entrySet()) {
            messages[count++] = entry.getValue();
        }
        return messages;
    }

    public void clear() {
        warnings.clear();
    }

    public void remove(String id) {
        // Removing an id that is not present has no effect.
        warnings.remove(id);
    }
}
