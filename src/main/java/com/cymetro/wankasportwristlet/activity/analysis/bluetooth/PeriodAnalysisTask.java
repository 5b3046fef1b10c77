/*
 * Monthly day-by-day analysis page: passes page 0, unit 1 and the day width to AnalysisTask, with
 * a MonthCount sample built from the current member's ID and type, the month's start time and flag
 * 0, plus a month axis formatter.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.activity.analysis.AnalysisPage;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.util.DateUtils;

/**
 * 逐日详情分析任务(某月)
 */
class PeriodAnalysisTask extends AnalysisTask {

	protected PeriodAnalysisTask() {
		super(0, 1,
				AnalysisPage.WIDTH_DAY, new MonthCount(
						MemberStore.getCurrentMember().getUserId(), 
						MemberStore.getCurrentMember().getUserType(), 
						DateUtils.startOfMonth().getTime(), 0), new MonthAxisFormatter());
	}

	@Override
	protected Object createEntry(AnalysisRecord r, int index) {
		return null;
	}
}
