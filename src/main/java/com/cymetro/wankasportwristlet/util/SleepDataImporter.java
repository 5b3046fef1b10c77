/*
 * Reads comma-separated sleep rows from sleep.txt in the db cache folder and inserts each row, as
 * a SleepRecord2 for the logged-in user, into the source sleep table. Rows are handled one at a
 * time. A bad row is skipped, earlier inserts stay, and reading continues. A missing file or a
 * read error ends the import with only a printed stack trace.
 */
package com.cymetro.wankasportwristlet.util;

import android.util.Log;

import com.cymetro.common.util.FileUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SleepDataImporter {
    public static void importSleepData(){
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(FileUtils.getCacheFile("db"), "sleep.txt")));

            String line = null;
            String[] items;

            while ((line = bufferedReader.readLine())!= null){
                items = line.split(",");
                try{

                    // Column 0 is never read, and shorter lines are ignored silently. Any parse or
                    // index error in a longer line lands in the catch below and skips that line.
                    if (items.length > 7){
                        SleepRecord2 sleepRecord = new SleepRecord2();

                        sleepRecord.setUserId(App.getLoginUserId());
                        // Columns as SleepRecord2.toString writes them (DebugActivity's export).
                        sleepRecord.setStartSecs(items[1].trim());
                        // Column 1 is stored twice: as the raw text and as the value
                        // DateUtils.parseMillis returns for it.
                        sleepRecord.setTimeMili(DateUtils.parseMillis(items[1].trim()));
                        sleepRecord.setStepsTotalNum(Integer.parseInt(items[2].trim()));
                        sleepRecord.setWalkTimes(Integer.parseInt(items[3].trim()));
                        sleepRecord.setWalkOnceMaxSteps(Integer.parseInt(items[4].trim()));
                        sleepRecord.setSlopeTotalNum(Integer.parseInt(items[5].trim()));
                        sleepRecord.setSlopeOnceMaxNum(Integer.parseInt(items[6].trim()));
                        sleepRecord.setNoMotionTotalNum(Integer.parseInt(items[7].trim()));
                        sleepRecord.setXAxisSameTotalNum(Integer.parseInt(items[8].trim()));
                        sleepRecord.setXAxisSameOnceMaxNum(Integer.parseInt(items[9].trim()));
                        sleepRecord.setXAxisSameAvgData(Integer.parseInt(items[10].trim()));
                        sleepRecord.setDevStatus(Integer.parseInt(items[11].trim()));
                        sleepRecord.setReserveChars(Integer.parseInt(items[12].trim()));
                        Log.e("wei", "sleep data=" + sleepRecord.toString());
                        // Each record is inserted as soon as it is parsed, so nothing is batched
                        // or rolled back across lines.
                        SourceSleepTable.insertSourceSleep(sleepRecord);
                    }

                }catch(Exception e) {
                    e.printStackTrace();
                }

            }

            bufferedReader.close();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
