/*
 * Builds the stored sleep summary for one day from that day's wrist records. analyzeDate loads the
 * records into the shared records field and calls flagLongRuns to mark long still or sport runs.
 * It then walks the list from its last index toward index 0, opening a nap when a window of
 * records passes isRestingWindow or isSustainedRest and closing it at a high-activity record, a
 * flagged record or the end of the list. buildSegments turns each closed nap into SleepState
 * segments, and naps of at least 60 minutes are kept. mergeSegments then picks, extends, trims and
 * joins the night naps, and saveAndNotify stores the result and broadcasts a change; because every
 * step reads the shared records and naps, analyzeDate must run first and is synchronized.
 */
package com.cymetro.wankasportwristlet.util.sleep;

import android.content.Intent;
import android.util.Log;

import com.cymetro.common.util.FileUtils;
import com.cymetro.common.util.Logger;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;
import com.cymetro.common.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepAnalyzer {
    private static SleepAnalyzer instance;


    /**
     * Records of the day being analyzed, replaced on each analyzeDate call and read by
     * buildSegments, mergeSegments and sumStepsInRange by index.
     */
    List<SleepRecord2> records ;
    /**
     * Naps of at least 60 minutes found by the current analyzeDate call, in scan order; cleared at
     * the start of each call.
     */
    List<NapData> naps;
    /**
     * Nap being built during the scan; it survives between analyzeDate calls and is replaced by a
     * fresh NapData each time a nap is closed.
     */
    NapData currentNap;
    Calendar date;

    /**
     * Maps an hour of day to a level for SleepConfig: 0-6 gives 3, 20-23 gives 2, 7-9 gives 1 and
     * 10-19 gives 0, so hour 22 yields new SleepConfig(2).
     */
    private SleepConfig levelForHour(int hour){
        int sleepLevel=0;
        if (hour <= 6) {
            sleepLevel=3;
        } else if (hour >= 20) {
            sleepLevel=2;
        } else if (hour>6 && hour<=9) {
            sleepLevel=1;
        } else{
            sleepLevel=0;
        }
        return new SleepConfig(sleepLevel);
    }

    private SleepAnalyzer() {

    }

    /**
     * Lazily creates the single shared analyzer; synchronized so two threads cannot each create
     * one.
     */
    public static synchronized SleepAnalyzer getInstance() {

        if (instance == null) {
            instance = new SleepAnalyzer();
        }
        return instance;
    }

    /**
     * Opens a segment: ORs the kind flag into the state, adds 0x10000 when the record lies in a
     * flagged long run (status bit 0), and sets the segment start to the record's time. The
     * returned state is kept by callers as lastStatus and compared with later records.
     */
    private int markSegment(SleepState pSleepState, int flag, SleepRecord2 rec) {
        pSleepState.setSleepState(pSleepState.getSleepState() | flag);

        if ((rec.getDevStatus() & 0x01) != 0) {
            pSleepState.setSleepState(pSleepState.getSleepState() | 0x10000);
        }

        int lLastState = pSleepState.getSleepState();
        pSleepState.setStartSec(rec.getTimeMili());

        return lLastState;
    }

    /**
     * Sets status bit 0 on every record inside a long still run or long sport run, so later start,
     * end and segment tests can tell those records apart.
     */
    public void flagLongRuns(List<SleepRecord2> records){

        List<IndexRange> ranges = new ArrayList<>();

        int longStillRun = 0;
        int longSportRun=0;

        // A record counts as still when its no-motion count exceeds this limit and its
        // X-axis-unchanged count exceeds 17. Only runs longer than 15 such records, or longer
        // than 6 records with status 4, are marked.
        int sleepScoreLimit = 18;
        if (App.sAppType .equals("wankast"))
            sleepScoreLimit = 19;

        int i=0;
        for(i=0;i<records.size();i++){

            SleepRecord2 srd = records.get(i) ;

            if (srd.getNoMotionTotalNum() > sleepScoreLimit && srd.getXAxisSameTotalNum() > 17) {
                longStillRun++;
            }else
            {
                // The range covers the run plus the record that broke it: 16 still records at
                // indices 0-15 broken at index 16 give start 0 and end 17 (end exclusive).
                if (longStillRun > 15) {
                    IndexRange ir = new IndexRange();
                    ir.end = i + 1 ;
                    ir.start = i - longStillRun ;
                    ranges.add(ir);
                }
                longStillRun = 0;
            }

            if (srd.getDevStatus() == 4) {
                longSportRun ++ ;
            }else{
                if (longSportRun > 6) {
                    IndexRange ir = new IndexRange();
                    ir.end = i + 1 ;
                    ir.start = i - longSportRun ;
                    ranges.add(ir);
                }
                longSportRun = 0;
            }
        }
        // A run still open at the end of the list has no breaking record, so end is the list size
        // and only the run itself is marked.
        if (longStillRun > 15) {
            IndexRange ir = new IndexRange();
            ir.end = i  ;
            ir.start = i - longStillRun ;
            ranges.add(ir);
        }

        if (longSportRun > 6) {
            IndexRange ir = new IndexRange();
            ir.end = i  ;
            ir.start = i - longSportRun ;
            ranges.add(ir);
        }

        // Ranges are marked only after the scan, so the status == 4 test above sees unmarked
        // statuses. Setting bit 0 turns a status of 4 into 5, which the status >= 4 tests in
        // mergeSegments still count.
        for(IndexRange ir : ranges){
            for(int j=ir.start;j<ir.end ;j++){
                SleepRecord2 srd = records.get(j) ;
                srd.setDevStatus( srd.getDevStatus() | 0x01);
            }
        }
    }

    /**
     * Returns true for an empty window. A record that throws is skipped and does not end the scan,
     * and count only tells the first record from the rest.
     */
    public boolean isRestingWindow(List<SleepRecord2> pRawData ){

        boolean rInWindow = true ;
        int count = 0;
        for (SleepRecord2 rec : pRawData) {
            try {
                // Any record inside a flagged long run rejects the window. The first record passes
                // looser largest-slope, X-axis-average and no-motion limits than the records after
                // it.
                if ((rec.getDevStatus() & 0x01) == 1) {

                    rInWindow = false ;
                    break ;
                }else{
                    if( count == 0) {

                        if (rec.getSlopeTotalNum() < 20
                                && rec.getStepsTotalNum() < 20
                                && rec.getSlopeOnceMaxNum() < 20
                                && rec.getXAxisSameAvgData() < 50
                                && rec.getNoMotionTotalNum() > 12
                            )
                        {
                            count ++ ;
                        }
                        else {
                            rInWindow = false ;
                            break ;
                        }
                    }else
                    if ( count > 0
                            ) {
                        if (rec.getSlopeTotalNum() < 20
                                && rec.getStepsTotalNum() < 20
                                && rec.getSlopeOnceMaxNum() < 15
                                && rec.getXAxisSameAvgData() < 40
                                && rec.getNoMotionTotalNum() > 14
                                )
                            count ++ ;
                        else {
                            rInWindow = false ;
                            break ;
                        }
                    }

                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return rInWindow ;
    }

    /**
     * Start test for app types other than wankast. Records are checked like isRestingWindow but
     * with a slope-total limit of 13 and a first-record largest-slope limit of 30; an empty list
     * makes get(0) throw, which the outer catch turns into false.
     */
    public boolean isSustainedRest(List<SleepRecord2> pRawData){

        boolean rInWindow = true ;

        try {
            int epochLength =  pRawData.size();
            levelForHour(pRawData.get(0).getHour());
            int count = 0;

            for (SleepRecord2 rec : pRawData) {
            /* we need a sustained period with minimal stepCount */
                try {
                    if ((rec.getDevStatus() & 0x01) == 1) {
                        return false;
                    } else {

                        if (count == 0) {

                            if (rec.getSlopeTotalNum() < 13
                                    && rec.getStepsTotalNum() < 20
                                    && rec.getSlopeOnceMaxNum() < 30
                                    && rec.getNoMotionTotalNum() > 12)
                                count++;
                            else {
                                return false;
                            }
                        } else if (count > 0
                                ) {
                            if (rec.getSlopeTotalNum() < 13
                                    && rec.getStepsTotalNum() < 20
                                    && rec.getSlopeOnceMaxNum() < 20
                                    && rec.getNoMotionTotalNum() > 14)
                                count++;
                            else {
                                return false;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        }catch(Exception e){
            e.printStackTrace();
            return false ;
        }

        return rInWindow ;
    }

    //判断数据是否有效
    public boolean isInvalidEntity(SleepRecord2 rec){
        // Returns true when a record shows too much activity on any one measure, e.g. 61 steps or
        // only 3 no-motion counts; analyzeDate uses a true result to close an open nap.
        if  ( rec.getSlopeTotalNum() > 30
                || rec.getStepsTotalNum() > 60
                || rec.getXAxisSameAvgData() > 120
                || rec.getSlopeOnceMaxNum() > 40
                || rec.getNoMotionTotalNum() < 4
           ){
            Log.e("SleepNap", "entity  time=" + rec.getStartSecs());
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the sleep data for the given yyyy-MM-dd day. Each outer step reads records.get(size
     * - 1 - i), so scan index 0 is the last record and a nap's begin position is a larger list
     * index than its end position. Always returns 0.
     */
    public synchronized int analyzeDate(String str ){

        date =  DateUtils.parseCalendar(str,"yyyy-MM-dd");
        records = SourceSleepTable.getSourceSleepOfDay(str);
        List<SleepRecord2>window = new ArrayList<SleepRecord2>();
        List<SleepRecord2> listToScore  = new ArrayList<SleepRecord2>();

        if(naps == null ){

            naps = new ArrayList<NapData>();
        }
        naps.clear() ;
        int size = records.size();

        // Must run before the scan, since the start tests and the end test read the bit 0 it sets.
        flagLongRuns(records) ;
        //睡眠算法
        if(currentNap==null){
            currentNap= new NapData();
        }

        // A started nap is always closed before the loop ends: the start test needs more than
        // sleepTypeCount records after position i, so at least one record remains after the skip,
        // and the record at list index 0 always takes the closing branch.
        for (int i = 0 ; i < size ;i++)
        {
            SleepRecord2 srd = records.get(size - 1 -i);
            int hour = srd.getHour() ;
            //穿戴判断条件选择
            levelForHour(hour);

            if (currentNap.getNapBeginFlag() != 1) {
          /*
           * 检测睡眠开始
           */
                window.clear() ;
                // With size 100 and sleepTypeCount 10, scan index 89 leaves 10 records and stops
                // the search, so a nap can only start while more than sleepTypeCount records
                // remain.
                if ( (size - i - 1)  <= SleepConfig.sleepTypeCount)
                    break ;
                for(int j=i;j < i+SleepConfig.sleepTypeCount; j++)

                    window.add(records.get(size - j -1 ));

                // For this app type the start test also requires a low X-axis average. For other app
                // types isSustainedRest is used, which has no X-axis-average test.
                if(App.sAppType.equals("wankast")) {

                    if(isRestingWindow(window)){

                        currentNap.setNapBeginFlag(1) ;
                        currentNap.setBeginRawDataPos(size - i - 1) ;
                        currentNap.setStartSec(srd.getTimeMili()) ;
                        currentNap.setStartSecString( srd.getStartSecs()) ;
                        // Skips the window just tested; together with the loop increment the end
                        // search resumes sleepTypeCount + 1 records later.
                        i+=SleepConfig.sleepTypeCount ;
                    }

                }
                else if (isSustainedRest(window)) {

                    currentNap.setNapBeginFlag(1) ;
                    currentNap.setBeginRawDataPos(size - i - 1) ;
                    currentNap.setStartSec(srd.getTimeMili()) ;
                    currentNap.setStartSecString( srd.getStartSecs()) ;
                    i+=SleepConfig.sleepTypeCount ;
                }
            } else {
          /*
           *检测到睡眠开始后，判断睡眠结束
           */
                listToScore.clear() ;
                // An unflagged record that is not the last one closes the nap only when
                // isInvalidEntity rejects it; otherwise the nap keeps growing.
                if ((size - i - 1) > 0 && (srd.getDevStatus() & 0x01) == 0) {
                    if (isInvalidEntity(records.get(size - 1 - i))) {
                        // The end is placed defaultType - 1 records further on in scan order, or
                        // at the last record if fewer remain, and the scan resumes from there.
                        SleepRecord2 nextEntity = records.get(Math.max(0, size - 1 - (SleepConfig.defaultType + i - 1)));
                        // For example, size 100, i 40 and defaultType 3 pick nextEntity at list
                        // index 57, set i to 42 and the end position to 57.
                        i = Math.min(i + SleepConfig.defaultType-1, size - 1);
                        currentNap.setEndRawDataPos(  size - i - 1);

                        // When the end record lies in a flagged run, the end moves one list index
                        // up, back toward the begin position, so the flagged record is left out.
                        if ( (nextEntity.getDevStatus() & 0x01) != 0) {
                            int pos = records.indexOf(nextEntity);
                            if(pos+1 < records.size()-1)
                                nextEntity = records.get(pos+1);
                            currentNap.setEndRawDataPos( pos+1);
                        }

                        currentNap.setNapEndFlag(1);
                        currentNap.setEndSec(nextEntity.getTimeMili());
                        currentNap.setEndSecString(nextEntity.getStartSecs());
                        // Times are in milliseconds, so the difference is divided by 1000 and by
                        // 60 and truncated to whole minutes.
                        currentNap.setSleepTotalMin((int) ((currentNap.getEndSec() - currentNap.getStartSec()) / 1000 / 60));

                        buildSegments(currentNap);

                        if(isSubstantial(currentNap)){

                            naps.add(currentNap) ;
                        }

                        // A fresh NapData has the begin flag clear, so the next outer step goes
                        // back to start detection.
                        currentNap = new NapData();
                    }
                }else {
                    // Reached at list index 0 or at a flagged record, so the nap ends at this
                    // record.
                    currentNap.setEndRawDataPos( size - i - 1);

                    if ((srd.getDevStatus() & 0x01) != 0) {
                        int pos = records.indexOf(srd);
                        if(pos+1 < records.size()-1)
                            srd = records.get(pos+1);
                        currentNap.setEndRawDataPos( pos+1);
                    }

                    currentNap.setNapEndFlag(1);
                    currentNap.setEndSec(srd.getTimeMili());
                    currentNap.setEndSecString(srd.getStartSecs());
                    currentNap.setSleepTotalMin((int) ((currentNap.getEndSec() - currentNap.getStartSec()) / 1000 / 60));

                    buildSegments(currentNap);

                    if (isSubstantial(currentNap)) {
                        naps.add(currentNap);
                    }

                    currentNap = new NapData();
                }
            }
        }
        resetDebugFile() ;
        saveAndNotify(str);

        return 0;
    }

    /**
     * Keeps only naps of 60 minutes or more; a nap of 59 minutes is dropped.
     */
    private boolean isSubstantial(NapData pCurNap){
        Log.e("SleepNap","pCurNap.getSleepTotalMin()=" + pCurNap.getSleepTotalMin() );
        return pCurNap.getSleepTotalMin() >= 60 ;
    }

    /**
     * Old rows for the day are deleted only when the merge produced segments, so an empty result
     * leaves stored data as it was. The broadcast is sent in both cases.
     */
    private void saveAndNotify(String date){
        List<SleepState> liSleepState = mergeSegments();
        Log.e("SleepSave",liSleepState.toString());
        if (liSleepState.size() != 0) {
            Log.e("SleepSave","睡眠数据不为空:");
            Log.e("SleepSave", liSleepState.toString());
            SleepInfoTable.deleteSleepInfoOfDay(date);
        }

        for (SleepState sleepState : liSleepState)
            SleepInfoTable.insertSleepInfo(new SleepInfo(sleepState, date));
        Intent intent = new Intent("ACTION_SPORT_DATA_CHANGED");
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Returns nothing unless the kept naps add up to at least 180 minutes. Naps touching the night
     * are chosen, naps beside them are added while the gaps are short and quiet, the outer edges
     * are trimmed, and close naps are joined before all their segments are collected in order.
     */
    private List<SleepState> mergeSegments(){

        List<SleepState> rMerged = new ArrayList<>() ;

        List<NapData> listRet = new ArrayList<>();
        int nTotalSleepMin = 0;
        for (NapData pCurNap : naps) {
            nTotalSleepMin += pCurNap.getSleepTotalMin();
        }

        if (nTotalSleepMin >= 180) {
            int nMinNapId = -1 ;
            int nMaxNapId = -1 ;
            for (int n2 = 0; n2 < naps.size(); n2++) {
                NapData pCurNap = naps.get(n2) ;
                Calendar calE = pCurNap.getEndCalendar() ;
                int hE = calE.get(Calendar.HOUR_OF_DAY) ;
                int hS =  pCurNap.getStartCalendar().get(Calendar.HOUR_OF_DAY)  ;
                Log.w("rd60","beginH " +hS +" endH "+hE +" napStart: "+pCurNap.getStartSecString()
                +" napEnd: "+pCurNap.getEndSecString() )  ;

                // A nap is chosen when it ends or starts between hour 0 and hour 7, or ends after
                // hour 7 on a later day; nMinNapId and nMaxNapId hold the first and last chosen
                // indices.
                if ((hE >= 0 && hE <= 7)||(hS >= 0 && hS <= 7) || (hE > 7 && !pCurNap.isSameDay())) {

                    listRet.add(pCurNap);
                    if( nMinNapId == -1 )
                        nMinNapId = n2 ;
                    nMaxNapId = n2 ;
                }
            }
            if (nMinNapId != -1 && nMaxNapId != -1) {
                // Walks left from the first chosen nap, adding each earlier nap to the front until
                // the nap on the right has status 1 or the gap is too long or too active.
                for (int i = nMinNapId; i > 0; i--) {
                    if (i-1 <0)
                        break ;
                    NapData  centerObj = naps.get(i);
                    NapData  leftObj = naps.get(i - 1);
                    if(centerObj.getNapStatus()==1){
                        break;
                    }
                    long secTime = (centerObj.getStartSec() - leftObj.getEndSec()) / 1000;
                    int interlSteps = sumStepsInRange(leftObj.getEndSecString(), centerObj.getStartSecString());

                    Log.w("rd60","centerObj.getNapStatus() "+centerObj.getNapStatus()+" secTime "+secTime+" interlSteps: "+interlSteps);
                    // A gap of 900 seconds with 50 steps joins the neighbour; 1200 seconds or 80
                    // steps stops the extension.
                    if ((interlSteps >= 80 || secTime >= 1200)) {
                        break ;
                    }
                    listRet.add(0, leftObj);
                }

                // Same walk to the right of the last chosen nap, stopping when the next nap has
                // status 1.
                for (int i = nMaxNapId; i + 1 < naps.size(); i++) {
                    NapData  centerObj = naps.get(i) ;
                    NapData  rightObj = naps.get(i + 1) ;
                    if(rightObj.getNapStatus()==1){
                        break;
                    }
                    long secTime = (rightObj.getStartSec() - centerObj.getEndSec()) / 1000;
                    int interlSteps = sumStepsInRange(centerObj.getEndSecString(), rightObj.getStartSecString() );

                    Log.w("rd60","rightObj.getNapStatus() "+rightObj.getNapStatus()+" secTime "+secTime+" interlSteps: "+interlSteps);
                    if ((interlSteps >= 80 ||  secTime >= 1200)) {
                        break ;
                    }
                    listRet.add(rightObj);
                }
                // listRet holds at least the nap at nMinNapId, so get(0) is safe here; first and
                // last may be the same nap.
                NapData  first = listRet.get(0) ;
                NapData  last = listRet.get(listRet.size()-1) ;
                int posA = first.getBeginRawDataPos() ;
                int runner=0;
                int lim=0;

                // Scans forward from the first nap's begin position. A run of more than two
                // records with status >= 4 and longest walk < 999 moves the start to the record
                // that ends the run. The search stops at the first break after twelve records.
                for(;posA>= first.getEndRawDataPos();posA--)
                {
                    SleepRecord2 spr = records.get(posA);
                    lim++;
                    if (spr.getDevStatus() >= 4 && spr.getWalkOnceMaxSteps() <999)
                        runner ++ ;
                    else
                    {
                        if( runner >2 ) {
                            first.setBeginRawDataPos(posA) ;
                            first.setStartSec(spr.getTimeMili());
                            first.setStartSecString(spr.getStartSecs());
                            first.setSleepTotalMin((int) ((first.getEndSec() - first.getStartSec()) / 1000 / 60));
                            buildSegments(first);
                            break ;
                        }
                        runner =0;
                        if (lim > 11)

                            break ;
                    }

                }

                // Mirror of the trim above for the last nap: walks from its end position toward
                // its begin, and a run of more than two status >= 4 records moves the end to the
                // record that breaks the run.
                posA = last.getEndRawDataPos() ;
                runner = 0 ;
                lim = 0 ;

                for(;posA<= last.getBeginRawDataPos();posA++)
                {
                    SleepRecord2 spr = records.get(posA) ;
                    lim++ ;
                    if (spr.getDevStatus() >= 4 && spr.getWalkOnceMaxSteps() <999)
                        runner ++;
                    else
                    {
                        if( runner > 2) {
                            last.setEndRawDataPos(posA);
                            last.setEndSec(spr.getTimeMili());
                            last.setEndSecString(spr.getStartSecs());
                            last.setSleepTotalMin((int) ((last.getEndSec() - last.getStartSec()) / 1000 / 60));
                            buildSegments(last);
                            break ;
                        }
                        runner =0;
                        if (lim > 11)

                            break ;
                    }

                }

                // Joins naps less than 30 minutes (1,800,000 ms) apart: the earlier nap's last
                // segment is turned into light sleep covering the gap, and the later nap's opening
                // segment is dropped. A 10-minute gap gives a last segment of 600 seconds.
                for (int j = 0; j < listRet.size(); j++) {


                    if (j > 0) {
                        int prevID = j - 1;
                        NapData  prevNap = listRet.get(prevID);

                        NapData  curNap = listRet.get(j);
                        long t = curNap.getStartSec() - prevNap.getEndSec();

                        if (t < 1000 * 60 * 30) {
                            SleepState getCurTimeEnd = prevNap.getSleepStates().get(prevNap.getSleepStates().size() - 1);
                            getCurTimeEnd.setSleepState(SleepState.STATE_LIGHT);
                            getCurTimeEnd.setStateKeepSec(t / 1000);
                            curNap.getSleepStates().remove(0);
                        }

                    }
                }
                // An exception while collecting is swallowed, so rMerged may hold only part of the
                // segments.
                try {
                    for(NapData tmp : listRet){
                        rMerged.addAll(tmp.getSleepStates()) ;
                    }
                }catch( Exception e)
                {
                }
            }
        }

        return rMerged ;
    }

    /**
     * Sums steps of records whose start string lies between the two strings, both ends included.
     * The test compares strings, so it follows time order only while the strings share one
     * fixed-width layout; a null bound gives 0.
     */
    private int sumStepsInRange(String startRan, String endRan) {
        if(startRan==null||endRan==null){
            return 0;
        }
        int total = 0;
        for (SleepRecord2 rec : records) {
            if (startRan.compareTo( rec.getStartSecs())<=0 && endRan.compareTo( rec.getStartSecs())>=0) {
                total += rec.getStepsTotalNum();
            }
        }
        return total;
    }

    /**
     * Deletes processsleep.txt in the db cache folder, then writes each nap and a separator line
     * through Logger.writeLog.
     */
    private void resetDebugFile() {
        File fileLog = new File(FileUtils.getCacheFile("db"), "processsleep.txt");
        fileLog.delete();
        for(NapData tmp : naps) {
            Logger.writeLog(tmp.toString(), 8);
            Logger.writeLog("==================================================================================",
                    8);
        }
    }

    /**
     * Rebuilds pNapData's segment list from its begin position down to its end position in
     * records. The begin record opens a segment flagged 1 and the end record one flagged 16;
     * middle records open segments flagged 8, 4 or 2 or lengthen the current one. Lengths are in
     * seconds, and each counted record adds 60 * epoch length, so epoch length is taken as
     * minutes.
     */
    private int buildSegments(NapData pNapData){


        int i=pNapData.getBeginRawDataPos() ;
        List<SleepRecord2> slidingWindow = new ArrayList<>() ;
        int idleStartPos = 0;
        int nAwakeCount = 0;
        long time_begin_idel = 0;
        long time_end_idel = 0;
        int lastStatus = 0;

        // Earlier segments are discarded, which lets mergeSegments call this again after moving a
        // nap's begin or end.
        pNapData.setSleepStates(new ArrayList<SleepState>());
        SleepState pSleepState = new SleepState();
        pNapData.addSleepState(pSleepState);


        for (; i >= pNapData.getEndRawDataPos(); i--) {

            SleepRecord2 rec = records.get(i);

            int hour = rec.getHour() ;
            SleepConfig sc = levelForHour(hour);

            if (i == pNapData.getBeginRawDataPos()) {

                lastStatus = markSegment(pSleepState, 1, rec);
                pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+60*(sc.getEpochLength() ) );

            } else if (i == pNapData.getEndRawDataPos()) {

                pSleepState = new SleepState();
                pNapData.addSleepState( pSleepState);
                markSegment(pSleepState, 16, rec);
                pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+ 60*(sc.getEpochLength() ));


            } else {

                int thresholdRem = sc.getRemThreshold();
                int thresholdDeep = sc.getDeepThreshold();

                boolean isWakeUp = false;

                int avgStep = 0;
                if( rec.getWalkTimes() >0 )
                {
                    avgStep = rec.getStepsTotalNum() / rec.getWalkTimes();
                }
                else
                {
                    avgStep = rec.getStepsTotalNum();
                }

                // The window is cleared after each classified record, so middle records go in
                // groups of four: three are collected and add no time, and the fourth is
                // classified from their averages without itself being in the window.
                if ( slidingWindow.size() < 3 ) {

                    slidingWindow.add( rec) ;
                    continue ;
                }

                int length_window = slidingWindow.size() ;
                int sums=0;
                int sumHr=0;
                int sumSt=0;

                for(SleepRecord2 pSrd : slidingWindow)
                {
                    sums += pSrd.getNoMotionTotalNum();
                    sumHr+= pSrd.getXAxisSameAvgData() ;
                    sumSt += pSrd.getStepsTotalNum() ;
                }

                // Averages use integer division over the three collected records: no-motion counts
                // 20, 21 and 22 average 21. The first test checks no-motion against
                // getMaxWakeTime, X-axis average against the rem threshold and steps below 2.
                if( sums/length_window > sc.getMaxWakeTime() &&
                        sumHr/length_window < thresholdRem
                        && sumSt/length_window < 2 ) {

                    // idleStartPos records the list index of the first classified record that
                    // passes the flag-8 test.
                    if( idleStartPos == 0 )
                        idleStartPos = i ;

                    // A record counts as idle when its X-axis-unchanged count is at least 80% of
                    // 60 * epoch length / (cycle length + 1) and its longest X-axis-unchanged run
                    // is at least 80% of that count.
                    // With epoch length 5 and cycle length 4 the limit is 300 / 5 * 8 / 10 = 48.
                    if (   rec.getXAxisSameTotalNum() >= 60*sc.getEpochLength() / (sc.getCycleLength() + 1) * 8/10  &&  rec.getXAxisSameOnceMaxNum() >= rec.getXAxisSameTotalNum() * 8 /10 ) {

                        if (nAwakeCount == 0)
                            time_begin_idel = rec.getTimeMili();
                        nAwakeCount++;
                    }else {
                        // Three or more idle records in a row followed by a non-idle one count as
                        // a wake-up ending 1 ms before this record's time.
                        if ( nAwakeCount > 2 )
                        {
                            isWakeUp = true ;
                            time_end_idel = rec.getTimeMili()-1;
                        }else
                            isWakeUp = false ;

                        nAwakeCount = 0;
                    }


                    // The current flag-8 segment is lengthened only while the record's long-run
                    // bit matches the segment's 0x10000 bit and no wake-up was found; a change in
                    // that bit opens a new segment.
                    if ( (lastStatus & 8 ) != 0 && (rec.getDevStatus() & 1) != 0 == ((lastStatus & 0x10000) != 0) && !isWakeUp ) {

                        pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+60*(sc.getEpochLength()  ));
                    }
                    else if ( isWakeUp ) {
                        // An idle stretch that began after the current segment started splits it:
                        // the current segment is cut at the idle start and a new segment flagged
                        // 0x20000 | 8 covers the idle time. If the idle stretch began at the
                        // segment start, the segment is only marked 0x20000.
                        if ( time_begin_idel > pSleepState.getStartSec() ) {
                            pSleepState.setStateKeepSec((time_begin_idel - pSleepState.getStartSec()) / 1000);
                            pSleepState = new SleepState();
                            pNapData.addSleepState( pSleepState);
                            // 0x20000 | 8
                            pSleepState.setSleepState(131080);

                            if ((rec.getDevStatus() & 1) != 0)
                                pSleepState.setSleepState(pSleepState.getSleepState() | 0x10000);

                            pSleepState.setStartSec(time_begin_idel);
                            pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+(time_end_idel - time_begin_idel) / 1000);
                        }
                        else if ( time_begin_idel == pSleepState.getStartSec() )  {
                            pSleepState.setSleepState(pSleepState.getSleepState() | 0x20000);
                        }

                        // lastStatus is not updated here, so later records are still compared with
                        // the segment opened before the wake-up.
                        nAwakeCount=0;
                    }
                    else {
                        // Opens a new flag-8 segment when the previous segment had another flag or
                        // the long-run bit changed.
                        pSleepState = new SleepState();
                        pNapData.addSleepState( pSleepState);
                        lastStatus = markSegment(pSleepState, 8, rec);
                        pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+60*(sc.getEpochLength() ));
                    }
                }
                else if ( sums/length_window > sc.getLightThreshold()
                        && sumHr/length_window < thresholdDeep
                        && sumSt/length_window < 10)
                {
                    // nAwakeCount carries over from flag-8 records, so more than four idle records
                    // before a drop into this band mark the current flag-8 segment 0x20000.
                    if( (lastStatus & 8 ) != 0 && nAwakeCount > 4  ) {
                        pSleepState.setSleepState(pSleepState.getSleepState() | 0x20000);

                    }
                    // Same lengthen-or-open rule as above, for flag 4.
                    if ((lastStatus & 4) != 0 && ((rec.getDevStatus() & 1) != 0) == ((lastStatus & 0x10000) != 0)) {

                        pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+60*(sc.getEpochLength() ));
                    }
                    else {

                        // Before leaving a flag-8 segment, a pending idle stretch of more than two
                        // records marks it 0x20000 and resets the count.
                        if ( (lastStatus & 8) != 0 && nAwakeCount > 2 )  {
                            time_end_idel = rec.getTimeMili()-1;
                            pSleepState.setSleepState(pSleepState.getSleepState() | 0x20000);
                            nAwakeCount=0;
                        }

                        pSleepState = new SleepState();
                        pNapData.addSleepState(pSleepState);
                        lastStatus = markSegment(pSleepState, 4, rec);
                        pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+60*(sc.getEpochLength() ));

                    }
                }else
                {
                    // Records failing both averages fall here; a pending idle stretch is closed
                    // first, just as in the flag-4 band.
                    if( (lastStatus & 8 ) != 0 && nAwakeCount > 2  ) {
                        time_end_idel = rec.getTimeMili()-1;
                        pSleepState.setSleepState(pSleepState.getSleepState() | 0x20000);
                        nAwakeCount=0;
                    }

                    // Lengthens a flag-2 segment under the same long-run bit rule, otherwise opens
                    // a new one.
                    if ((lastStatus & 2) != 0 && ((rec.getDevStatus() & 1) != 0) == ((lastStatus & 0x10000) != 0)) {

                        pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+60*(sc.getEpochLength() ));
                    } else {

                        pSleepState = new SleepState();
                        pNapData.addSleepState( pSleepState);
                        lastStatus = markSegment(pSleepState, 2, rec);
                        pSleepState.setStateKeepSec(pSleepState.getStateKeepSec()+60*(sc.getEpochLength() ));
                    }
                }
            }

            slidingWindow.clear();
        }

        return 0 ;
    }

    /**
     * Index range over records, start inclusive and end exclusive, as used by the marking loop in
     * flagLongRuns.
     */
    class IndexRange {

    int start ;
    int end ;
}

}
