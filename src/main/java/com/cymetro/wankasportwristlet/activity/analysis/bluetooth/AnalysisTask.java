/*
 * Base for history analysis pages over AnalysisRecord: it builds the page's eight upper bounds
 * from RangeClassifier once at construction and makes each row a single entry that a subclass
 * creates from the record at the clamped index.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.activity.analysis.AnalysisPage;
import com.cymetro.wankasportwristlet.activity.analysis.DateHelper;

/**
 * 历史分析任务
 */
public abstract class AnalysisTask extends
		AnalysisPage<AnalysisRecord> {

	private static int[] getUpperBounds() {	
		// Each bound is the upper end of a range times 1000, truncated to match getValues' scale,
		// in flag order 0 to 7; baseRangeHigh's 25 gives 25000.
		int[] bounds = new int[] { (int) (RangeClassifier.getRange0()[1] * 1000),
				(int) (RangeClassifier.getRange1()[1] * 1000),
				(int) (RangeClassifier.getRange2()[1] * 1000),
				(int) (RangeClassifier.getRange3()[1] * 1000),
				(int) (RangeClassifier.getRange4()[1] * 1000),
				(int) (RangeClassifier.getRange5()[1] * 1000),
				(int) (RangeClassifier.getBaseRangeLow()[1] * 1000),
				(int) (RangeClassifier.getBaseRangeHigh()[1] * 1000) };
		return bounds;
	}

	protected AnalysisTask(int page, int unit, int width, AnalysisRecord sampleAnalysisRecord,
			DateHelper dateHelper) {
		super(page, unit, width, getUpperBounds(), sampleAnalysisRecord, dateHelper);
	}

	@Override
	protected Object[] buildRow(final int row, final int index) {
		return new Object[] { 
				createEntry(items.get(clampIndex()), index) 
			};
	}

	protected abstract Object createEntry(AnalysisRecord r, int index);
}
