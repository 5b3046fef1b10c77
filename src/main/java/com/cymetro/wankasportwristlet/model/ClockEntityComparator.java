/*
 * Orders ClockEntity objects by minute of the day, earliest first; the raw Comparator casts both
 * arguments, so other types throw ClassCastException.
 */
package com.cymetro.wankasportwristlet.model;

import java.util.Comparator;

public class ClockEntityComparator implements Comparator {

    @Override
    public int compare(Object object1, Object object2) {
        ClockEntity entity1 = (ClockEntity) object1;
        ClockEntity entity2 = (ClockEntity) object2;
        return compareByMinute(entity1,entity2);
    }

    public int compareByMinute(ClockEntity entity1, ClockEntity entity2){
        return entity1.getMinuteOfDay()-entity2.getMinuteOfDay();
    }
}
