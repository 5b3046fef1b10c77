/*
 * Makes items comparable by date: compareTo casts its argument and delegates to compareByDate,
 * which returns 0 here.
 */
package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;
import java.util.Calendar;

public abstract class SortableItem implements Serializable, Comparable {

    @Override
    public int compareTo(Object obj) {
        // An argument that is not a SortableItem throws ClassCastException.
        return compareByDate((SortableItem) obj);
    }

    protected Calendar getCalendar() {
        return null;
    }

    public int compareByDate(SortableItem b) {
        int res = 0;
        return res;
    }

}
