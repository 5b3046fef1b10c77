/*
 * Daily detail analysis page: passes page 1, unit 0 and the small width to AnalysisTask, with a
 * sample record built from the current member's ID and type, today's time and flag 0, plus a day
 * axis formatter.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.activity.analysis.AnalysisPage;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.util.DateUtils;

/**
 * 每日详情分析任务
 */
class DailyAnalysisTask extends AnalysisTask {

	protected DailyAnalysisTask() {
		super(1, 0,
				AnalysisPage.WIDTH_SMALL, 
				new AnalysisRecord(MemberStore.getCurrentMember().getUserId(), 
						MemberStore.getCurrentMember().getUserType(), 
						DateUtils.today().getTime(), 0), 
				new DayAxisFormatter());
	}

	@Override
	protected Object createEntry(AnalysisRecord r, int index) {
		return null;
	}
}
