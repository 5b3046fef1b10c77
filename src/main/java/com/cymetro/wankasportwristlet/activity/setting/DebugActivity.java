/*
 * Hosts a preference fragment of developer tools built from R.xml.pref_debug. It offers database
 * copies in both directions through a background task, and sleep data export, analysis, import and
 * deletion. It also offers a custom server entry, a default-language list, killing the process,
 * and links to the sleep data, connection state and test screens. A "dev_version" summary shows
 * the K1MINI device version from the shared upgrade info. That summary is filled on create and
 * again whenever a device-info broadcast reaches the handler through a receiver registered on the
 * App context.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cymetro.common.util.DateUtils;
import com.cymetro.common.util.Logger;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.AppConfig.ServerConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.FileUtils;
import com.cymetro.wankasportwristlet.util.SleepDataImporter;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.sleep.SleepAnalyzer;

import java.io.File;
import java.util.List;

public class DebugActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DebugPreferenceFragment())
                    .commit();
        }
    }

    @SuppressWarnings("deprecation")
    public static class DebugPreferenceFragment extends PreferenceFragment {

        /**
         * Read once when the fragment is constructed; both the handler and showDeviceVersion look
         * up K1MINI in this reference.
         */
        UpgradeInfo upgradeInfo = App.getInstance().getUpgradeInfo();
        ListPreference listPreference;

        private ServerConfig serverConfig;

        private File deliverDbFile;
        private File exportDbFile;

        private EditTextPreference customServicePreference;
        /**
         * Set only by the handler, from the latest device-info broadcast.
         */
        private DeviceInfo k1MiniDevice;

        private ActionBroadcastReceiver deviceInfoReceiver;


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregisters from the App context because registerDeviceInfoReceiver registered there
            // in onCreate; the two calls must stay paired.
            App.getInstance().unregisterReceiver(deviceInfoReceiver);
        }

        private void registerDeviceInfoReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_OBTAIN_DEVINFO_SUCCESS");
            deviceInfoReceiver = new ActionBroadcastReceiver(handler);
            App.getInstance().registerReceiver(deviceInfoReceiver, filter);
        }

        /**
         * Builds the "dev_version" summary as a prefix, then "V", the current device version, a
         * dot, and the first byte of the device name as a one-character string. For example,
         * number MSB 16, version "1.2" and a first name byte of 'A' give "RU V1.2.A".
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == "ACTION_OBTAIN_DEVINFO_SUCCESS".hashCode()) {
                    Log.e("DebugActivity", "DebugActivity 收到一条设备信息广播");
                    if (null != upgradeInfo) {
                        Log.e("DebugActivity", "广播 upgradeInfoEntity:" + upgradeInfo.toString());
                        k1MiniDevice = upgradeInfo.findDevEntity("K1MINI");
                        Log.e("DebugActivity", "广播 devK1mini:" + k1MiniDevice);
                    }
                    if (null != k1MiniDevice) {
                        if (k1MiniDevice.getDevNumberMsb() == 14) {//欧盟
                            findPreference("dev_version").setSummary("EU V" + k1MiniDevice.getNowDeviceVersion() + "." + new String(new byte[]{k1MiniDevice.getDevName()[0]}));
                        } else if (k1MiniDevice.getDevNumberMsb() == 16) {
                            findPreference("dev_version").setSummary("RU V" + k1MiniDevice.getNowDeviceVersion() + "." + new String(new byte[]{k1MiniDevice.getDevName()[0]}));
                        } else if (k1MiniDevice.getDevNumberMsb() == 18) {
                            findPreference("dev_version").setSummary("TR V" + k1MiniDevice.getNowDeviceVersion() + "." + new String(new byte[]{k1MiniDevice.getDevName()[0]}));
                        } else {
                            findPreference("dev_version").setSummary("V" + k1MiniDevice.getNowDeviceVersion() + "." + new String(new byte[]{k1MiniDevice.getDevName()[0]}));
                        }
                        Toast.makeText(getActivity(), "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The receiver is registered before the preferences are loaded. The handler's
            // findPreference calls rely on "dev_version" existing when a message is handled.
            registerDeviceInfoReceiver();
            addPreferencesFromResource(R.xml.pref_debug);

            // deliverDbFile is the app's deliverMS.db database file; exportDbFile is db.db under
            // the cache "db" folder. Both summaries show these paths.
            deliverDbFile = getActivity().getDatabasePath("deliverMS.db");
            exportDbFile = new File(com.cymetro.common.util.FileUtils.getCacheFile("db"), "db.db");
            findPreference("copy_out_db").setSummary(getString(R.string.wanka_293) + exportDbFile.getAbsolutePath());
            findPreference("copy_in_db").setSummary(getString(R.string.wanka_293) + deliverDbFile.getAbsolutePath());
            findPreference(getString(R.string.pref_key_cur_service)).setSummary(AppConfig.getServerConfig().describe());

            listPreference = (ListPreference) findPreference("list_preference");

            // Despite its name, this shows and stores the default language through listPreference.
            setupServiceListPreference();

            {
                // Reads the current server config, shows its string form as the format hint, and
                // applies the stored text with apply=false, so only the summary is updated.
                serverConfig = AppConfig.getServerConfig();
                customServicePreference = (EditTextPreference) findPreference(getString(R.string.pref_key_custom_service));
                customServicePreference.getEditText().setHint("形如: " + serverConfig.toString());
                applyCustomService(customServicePreference.getText(), false);
                customServicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        return applyCustomService(newValue.toString(), true);
                    }

                });
            }
            showDeviceVersion();

        }

        private void showDeviceVersion() {
            if (null != upgradeInfo) {
                Log.e("debugfragment", "upgradeInfoEntity:" + upgradeInfo.toString());
                DeviceInfo k1Mini = upgradeInfo.findDevEntity("K1MINI");
                if (k1Mini == null) {
                    Log.d("debugfragment", "DebugFragment  devK1mini == null");
                } else {
                    // The summary is set only when region, current version and software version
                    // are all non-empty; the same toast as the broadcast path is shown.
                    if (!k1Mini.getRegion().equals("") && !k1Mini.getNowDeviceVersion().equals("") && !k1Mini.getSwVersion().equals("")) {
                        Toast.makeText(getActivity(), "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                        Log.d("debugfragment", "debugfragment 当前手环versionLog版本为:--" + k1Mini.getRegion());
                        Log.d("debugfragment", "debugfragment 当前手环devNumberMsb版本为:--" + Double.valueOf(k1Mini.getNowDeviceVersion()));
                        Log.d("debugfragment", "debugfragment devK1mini:--" + k1Mini.toString());
                        if (k1Mini.getDevNumberMsb() == 14) {//欧盟
                    findPreference("dev_version").setSummary("EU V" + k1Mini.getNowDeviceVersion() + "." + new String( new byte[]{k1Mini.getDevName()[0]}));
                        } else if (k1Mini.getDevNumberMsb() == 16) {
                            findPreference("dev_version").setSummary("RU V" + k1Mini.getNowDeviceVersion() + "." + new String( new byte[]{k1Mini.getDevName()[0]}));
                        } else if (k1Mini.getDevNumberMsb() == 18) {
                            findPreference("dev_version").setSummary("TR V" + k1Mini.getNowDeviceVersion() + "." + new String( new byte[]{k1Mini.getDevName()[0]}));
                        } else {
                            findPreference("dev_version").setSummary("V" + k1Mini.getNowDeviceVersion() + "." + new String( new byte[]{k1Mini.getDevName()[0]}));
                        }
                    }
                }
            }
        }

        private void setupServiceListPreference() {

            // The stored language must be one of the list's entry values, because
            // updateListSummary indexes entries by findIndexOfValue, which returns -1 for an
            // unknown value.
            updateListSummary(listPreference, AppSettings.getInstance().getDefaultLanguage());

            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    Log.d("rd96", "newValue:::" + newValue);
                    AppSettings.getInstance().setDefaultLanguage((String) newValue);

                    updateListSummary((ListPreference) preference, (String) newValue);
                    return true;
                }
            });
        }

        private void updateListSummary(ListPreference listPreference, String newValue) {
            listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(newValue)]);
        }

        /**
         * An empty service text sets a summary saying the server follows the internal/external
         * network config. Other text is parsed by the ServerConfig constructor; apply=true also
         * keeps the result in serverConfig. A parse exception shows a toast and returns false,
         * which makes the preference listener reject the change, so the stored text stays as it
         * was.
         */
        private boolean applyCustomService(String service, boolean apply) {
            String msg;
            if (!TextUtils.isEmpty(service)) {
                try {
                    ServerConfig config = new ServerConfig(service);
                    if (apply) {
                        this.serverConfig = config;
                    }
                    msg = "使用自定义的服务器:";
                    msg += config.toString();
                } catch (Exception e) {
                    // format error
                    ToastHelper.showToast("格式错误: " + service);
                    return false;
                }
            } else {
                // use normal service.
                msg = "依据内/外网配置决定服务器";
            }
            customServicePreference.setSummary(msg);
            return true;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Each key starts its own action; super is then called for every key, including ones
            // not handled here.
            String key = preference.getKey();
            Log.w("tclsleep", "key: " + key);
            if (key.equals("copy_out_db")) {
                //数据库复制到导出目录
                new DbCopyTask(getActivity()).execute(new File[]{deliverDbFile, exportDbFile});
            } else if (key.equals("copy_in_db")) {
                //从导出目录复制回数据库
                new DbCopyTask(getActivity()).execute(new File[]{exportDbFile, deliverDbFile});
            } else if (key.equals("copy_out_txt")) {
                copySleepDataToTxt();
            } else if (key.equals("copy_out_process_txt")) {
                // Analyzes today's sleep data, then updates the day summary flags for the parsed
                // date.
                String date = DateUtils.today(); //今天
                SleepAnalyzer.getInstance().analyzeDate(date);
                DaySummaryHelper.updateFlags(DateUtils.parseDate(date), false, true);
            } else if (key.equals("copy_input_process_txt")) {
                SleepDataImporter.importSleepData();
            } else if (key.equals("delete_sleep_source_data")) {
                SourceSleepTable.deleteAllSourceSleep();
                SleepInfoTable.deleteAllSleepInfo();
            } else if (key.equals(getString(R.string.pref_key_custom_service))) {
                // Prefills the edit box with the server config currently held in serverConfig.
                customServicePreference.getEditText().setText(serverConfig.toString());
            } else if (key.equals(getString(R.string.pref_key_kill_cur_process))) {
                // Kills this app's own process.
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
            } else if (key.equals("look_sleep_data")) {
                Intent intent = new Intent(getActivity(), SleepDataActivity.class);
                getActivity().startActivity(intent);
            } else if (key.equals("look_connect_state")) {
                Intent intent = new Intent(getActivity(), ConnectStateActivity.class);
                getActivity().startActivity(intent);
            } else if (key.equals("send_notfi")) {
                Intent intent = new Intent(getActivity(), TestActivity.class);
                getActivity().startActivity(intent);
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private void copySleepDataToTxt() {
            // Deletes any existing sleep.txt under the cache "db" folder first. It then passes
            // each source sleep record's string to Logger.writeLog with 6, going from the last
            // record to the first.
            File sleepTxt = new File(com.cymetro.common.util.FileUtils.getCacheFile("db"), "sleep.txt");
            sleepTxt.delete();
            List<SleepRecord2> list = SourceSleepTable.getAllSourceSleep();
            for (int i = list.size() - 1; i >= 0; i--) {
                Logger.writeLog(list.get(i).toString(), 6);
            }
        }

        /**
         * Static so it keeps no reference to the fragment, only the context it is given. It shows
         * a toast before starting and another for success or failure after FileUtils.copyFile runs
         * off the main thread.
         */
        private static class DbCopyTask extends MyAsyncTask {
            Context context;

            public DbCopyTask(Context context) {
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                ToastHelper
                        .showReplacingToast(context.getString(R.string.wanka_294));
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The cast works because execute is given a File[] that reaches this Object
                // varargs parameter as the same array; param[0] is the source and param[1] the
                // destination.
                return copyFilesInBackground((File[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showCopyResult((Boolean) result);

            }

            protected Boolean copyFilesInBackground(File... param) {
                Boolean result = FileUtils.copyFile(param[0], param[1]);
                return result;
            }

            protected void showCopyResult(Boolean result) {
                ToastHelper.showReplacingToast(result ? context
                        .getString(R.string.wanka_295) : context
                        .getString(R.string.wanka_296));
            }

        }

    }

}
