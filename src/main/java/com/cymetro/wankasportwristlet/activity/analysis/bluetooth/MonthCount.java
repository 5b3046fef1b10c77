package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

public class MonthCount extends AnalysisRecord {
    
    public MonthCount() {
        super();
    }
    
    /**
     * The argument order is user id, user type, time, is_count.
     */
    public MonthCount(Integer user_id, Integer user_type, long time, Integer is_count) {
        super(user_id, user_type, time, is_count);
    }

}
