/*
 * Holds one device's identity and version record and decides whether its firmware or the phone app
 * needs an upgrade. parse takes bytes 0 to 7 as single fields and bytes 8 to 17 as the name, and
 * the full constructor then fills nowDeviceVersion from the two software version bytes read as
 * characters. The customization number's high byte (devNumberMsb) drives the region, model and
 * display name lookups. Upgrade state is shared through fields: compareAppVersion may set
 * appVersionOutdated and setNewDeviceVersion supplies the server version, and isUpgradeNeeded
 * reads both, so they must be called before it. Equality and hashing use only the two
 * customization number bytes.
 */
package com.cymetro.wankasportwristlet.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 设备信息
 */
public class DeviceInfo implements Serializable {
    /**
     * 设备类别
     */
    byte devCatalog;
    /**
     * 设备子类
     */
    byte devSubclass;
    /**
     * 订制号高位
     */
    byte devNumberMsb;
    /**
     * 订制号低位
     */
    byte devNumberLsb;
    /**
     * 硬件版本高位
     */
    byte devHWHighVer;
    /**
     * 硬件版本低位
     */
    byte devHWLowVer;
    /**
     * 软件版本高位
     */
    byte devSWHighVer;
    /**
     * 软件版本低位
     */
    byte devSWLowVer;
    /**
     * 设备名称
     */
    byte[] devName = new byte[10];
    /**
     * 设备需要升级
     */
    boolean needsUpgrade = false;
    /**
     * 设备当前版本
     */
    private String nowDeviceVersion = "";
    /**
     * 服务器设备最新版本
     */
    private String newDeviceVersion = "";
    /**
     * 设备标识字符串
     */
    private String deviceTag = "";
    /**
     * 从服务器获取的升级信息
     */
    private String updateInfoForWeb = "";
    /**
     * 手机端软件版本过期
     */
    private boolean appVersionOutdated = false;
    /**
     * 手机端强制升级
     */
    private boolean forceUpgrade = false;
    /**
     * 同步状态
     */
    private int syncState;

    public DeviceInfo() {

    }

    /**
     * 全参构造
     */
    public DeviceInfo(byte devCatalog, byte devSubclass, byte devNumberMsb, byte devNumberLsb, byte devHWHighVer, byte devHWLowVer,
                      byte devSWHighVer, byte devSWLowVer, byte[] devName) {
        super();
        this.devCatalog = devCatalog;
        this.devSubclass = devSubclass;
        this.devNumberMsb = devNumberMsb;
        this.devNumberLsb = devNumberLsb;
        this.devHWHighVer = devHWHighVer;
        this.devHWLowVer = devHWLowVer;
        this.devSWHighVer = devSWHighVer;
        this.devSWLowVer = devSWLowVer;
        this.devName = devName;
        this.getModelCode();
        // Fills nowDeviceVersion from the software version bytes, so an instance built here or by
        // parse is ready for isUpgradeNeeded without calling checkServerVersion first.
        refreshNowVersion();
    }

    /**
     * 用于强制升级
     *
     * @param needForceUpgrade 是否强制升级
     * @param proTypeVer       前两个字节为订制号高位和低位
     */
    public DeviceInfo(boolean needForceUpgrade, String proTypeVer) {
        super();
        this.forceUpgrade = needForceUpgrade;
        // The first two bytes of proTypeVer (character codes, e.g. "AB" gives 65 and 66) become
        // the customization number; the string needs at least two bytes or indexing throws.
        // Version bytes stay zero and nowDeviceVersion stays empty, so with needForceUpgrade true,
        // isUpgradeNeeded returns true unless the server device list is empty.
        byte[] ver = proTypeVer.getBytes();
        devNumberMsb = ver[0];
        devNumberLsb = ver[1];
    }

    /**
     * 获取硬件的地区
     *
     * @return 地区标识
     */
    public String getRegion() {
        // Numbers mostly map in pairs to one region key, 72 and 76 both give "english", and any
        // other value, including the negative ones a byte above 127 becomes, gives "other"; e.g. 9
        // or 10 yields "wankast".
        Log.d("dev", "devNum:::::" + getDevNumberMsb());
        String region = "";
        switch (getDevNumberMsb()) {
            case 1:
            case 2:
                region = "germany";
                break;

            case 3:
            case 4:
                region = "esi";
                break;

            case 5:
            case 6:
                region = "spanish";
                break;
            case 9:
            case 10:
                region = "wankast";
                break;
            case 72:
                region = "english";
                break;
            case 14:
                region = "newtcl";
                break;
            case 76:
                region = "english";
                break;
            case 16:
                region = "newtcl-Russia";
                break;
            case 18:
                region = "newtcl-Turkish";
                break;
            case 20:
                region = "newtcl-Alcatel";
                break;
            default:
                region = "other";
                break;
        }
        return region;
    }

    /**
     * 获取uart device name
     *
     * @return getUartName
     */
    public String getUartName() {
        // Only devNumberMsb 1 has its own name; every other value returns "english".
        String name = "";
        switch (getDevNumberMsb()) {
            case 1:
                name = "uartwankascale";
                break;
            default:
                name = "english";
                break;
        }
        return name;
    }

    /**
     * 获取设备型号
     *
     * @return String
     */
    public String getModelCode() {
        String model = "";
        // For number 1 the device catalog decides, giving "SCALE" when devCatalog is 2 and "K1"
        // otherwise; numbers not listed give an empty string.
        switch (getDevNumberMsb()) {
            case 1:
                if (devCatalog == 0)
                    model = "K1";
                else if (devCatalog == 2)
                    model = "SCALE";
                else
                    model = "K1";
                break;
            case 2:
                model = "K1MINI";
                break;
            case 3:
            case 5:
            case 9:
            case 72:
                model = "K1";
                break;
            case 4:
            case 6:
            case 10:
            case 76:
                model = "K1MINI";
                break;
            case 14:
                model = "K1MINI";
                break;
            case 16:
                model = "K1MINI";
                break;
            case 18:
                model = "K1MINI";
                break;
            case 20:
                model = "K1MINI";
                break;
            case 83:
                model = "SCALE";
                break;
            default:
                model = "";
                break;
        }
        return model;
    }

    /**
     * 获取设备中文名称
     *
     * @return String
     */
    public String getDeviceName() {
        String name = "";

        // Resolves a localized string resource through the App singleton, so App must be
        // initialized; numbers not listed, such as 18 and 20, get the R.string.empty resource.
        switch (getDevNumberMsb()) {
            case 1:
                name = App.getInstance().getString(R.string.dev_name_k1_germany);
                break;
            case 2:
                name = App.getInstance().getString(R.string.dev_name_k1_mini_germany);
                break;
            case 4:
            case 6:
                name = App.getInstance().getString(R.string.dev_name_k1_mini);
                break;
            case 3:
            case 5:
            case 9:
            case 72:
                name = App.getInstance().getString(R.string.dev_name_k1);
                break;
            case 10:
            case 76:
            case 14:
            case 16:
                name = App.getInstance().getString(R.string.dev_name_k1_mini);
                break;
            case 83:
                name = App.getInstance().getString(R.string.dev_name_scale);
                break;
            default:
                name = App.getInstance().getString(R.string.empty);
                break;
        }

        return name;
    }

    /**
     * 获取设备硬件版本.
     *
     * @return String
     */
    public String getHwVersion() {
        // Each byte is decoded as a one-character string, so the device must send character codes:
        // bytes 0x32 and 0x35 give "2.5", while a raw value 2 would give a control character.
        // getSwVersion builds its result the same way.
        StringBuilder hwVer = new StringBuilder();

        hwVer.append(new String(new byte[]{getDevHWHighVer()}));

        hwVer.append(".");

        hwVer.append(new String(new byte[]{getDevHWLowVer()}));

        return hwVer.toString();
    }

    /**
     * 获取设备软件版本.
     *
     * @return String
     */
    public String getSwVersion() {
        StringBuilder swVer = new StringBuilder();

        swVer.append(new String(new byte[]{getDevSWHighVer()}));

        swVer.append(".");

        swVer.append(new String(new byte[]{getDevSWLowVer()}));

        return swVer.toString();
    }

    /**
     * 根据软件版本高低位生成当前版本号
     */
    private void refreshNowVersion() {
        String high = new String(new byte[]{getDevSWHighVer()});
        String low = new String(new byte[]{getDevSWLowVer()});
        // Each part is a single character. trim() strips everything up to a space, a zero byte
        // included, so zero version bytes leave nowDeviceVersion as it was (empty after
        // construction).
        if (high != null && !high.trim().equals("") && low != null && !low.trim().equals("")) {
            nowDeviceVersion = (high + "." + low);
        }
    }

    /**
     * 获取设备类别.
     *
     * @return devCatalog
     */
    public byte getDevCatalog() {
        return devCatalog;
    }

    /**
     * 获取设备子类.
     *
     * @return devSubclass
     */
    public byte getDevSubclass() {
        return devSubclass;
    }

    /**
     * 获取订制号高位.
     *
     * @return devNumberMsb
     */
    public byte getDevNumberMsb() {
        return devNumberMsb;
    }

    /**
     * 获取硬件版本高位.
     *
     * @return devHWHighVer
     */
    public byte getDevHWHighVer() {
        return devHWHighVer;
    }

    /**
     * 获取硬件版本低位.
     *
     * @return devHWLowVer
     */
    public byte getDevHWLowVer() {
        return devHWLowVer;
    }

    /**
     * 获取软件版本高位.
     *
     * @return devSWHighVer
     */
    public byte getDevSWHighVer() {
        return devSWHighVer;
    }

    /**
     * 设置软件版本高位.
     *
     * @param devSWHighVer
     */
    public void setDevSWHighVer(byte devSWHighVer) {
        // Neither this setter nor setDevSWLowVer refreshes nowDeviceVersion; only
        // checkServerVersion and the full constructor rebuild it from the bytes.
        this.devSWHighVer = devSWHighVer;
    }

    /**
     * 获取软件版本低位.
     *
     * @return devSWLowVer
     */
    public byte getDevSWLowVer() {
        return devSWLowVer;
    }

    /**
     * 设置软件版本低位.
     *
     * @param devSWLowVer
     */
    public void setDevSWLowVer(byte devSWLowVer) {
        this.devSWLowVer = devSWLowVer;
    }

    /**
     * 获取设备名称.
     *
     * @return devName
     */
    public byte[] getDevName() {
        // Returns the stored array itself, so a caller's writes show up in this object.
        return devName;
    }

    /**
     * 获取当前版本号是否为空
     *
     * @return isNowVersionEmpty
     */
    public boolean isNowVersionEmpty() {
        // True after the forced-upgrade constructor, or when the software bytes were blank or
        // non-printable.
        return TextUtils.isEmpty(getNowDeviceVersion());
    }

    /**
     * 是否需要升级
     *
     * @return boolean
     */
    public boolean isUpgradeNeeded() {
        boolean needUpgrade = false;

        // Checks run in a fixed order and the first match wins: no current version, then an empty
        // server device list (which wins even over forceUpgrade), then forceUpgrade, then an
        // outdated app, which suppresses the device prompt, then the version comparison.
        if (getNowDeviceVersion() == null) {
            return false;
        }
        // 设备列表为空时不提示升级
        if (App.getInstance().getUpgradeInfo() != null && App.getInstance().getUpgradeInfo().getDevEntities() != null
                && App.getInstance().getUpgradeInfo().getDevEntities().size() == 0) {
            return false;
        }

        if (forceUpgrade) {
            return true;
        }

        // appVersionOutdated is only ever set to true, by compareAppVersion. newDeviceVersion must
        // not be null in the else branch or split throws; an empty current version against "1.2"
        // compares "" with "1" as text, which is negative, so it counts as needing an upgrade.
        if (appVersionOutdated) {
            needUpgrade = false;
        } else {
            // Compared part by part as numbers: "1.9" against "1.10" is negative, which means an
            // upgrade is needed.
            needUpgrade = compareVersion(getNowDeviceVersion(), newDeviceVersion) < 0;
        }

        return needUpgrade;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0 and a part that
     * is not a number is compared as text.
     */
    private static int compareVersion(String a, String b) {
        // "1.2" against "1.2.0" pads the shorter with "0" and returns 0. When either part fails to
        // parse, the pair is compared as text, so "9a" against "10a" is positive because '9' sorts
        // after '1'.
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            String x = i < as.length ? as[i] : "0";
            String y = i < bs.length ? bs[i] : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    //版本比较，兼容大于99的情况
    public void compareAppVersion(String webSiteVersion) {
        String appVer = "";
        // If the package lookup fails, the version becomes empty and the method returns without
        // change.
        PackageManager pm = App.getInstance().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(App.getInstance().getPackageName(), 0);
            if (packageInfo != null) {
                appVer = packageInfo.versionName;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVer = "";
        }
        // Returns without change on empty input or when the two versions have different numbers of
        // dot parts.
        if (TextUtils.isEmpty(appVer) || TextUtils.isEmpty(webSiteVersion)) {
            return;
        }
        String[] appVers = null;
        String[] webVers = null;

        appVers = appVer.split("\\.");
        webVers = webSiteVersion.split("\\.");

        if (appVers.length != webVers.length) {
            return;
        }

        // Compares major, then minor, then patch numerically, so "1.2.10" beats "1.2.9". With
        // fewer than three parts and equal first two, reading index 2 throws, and the catch leaves
        // the flag as it was; a non-numeric part does the same.
        try {
            if (Integer.parseInt(webVers[0]) > Integer.parseInt(appVers[0])) {
                appVersionOutdated = true;
            } else if (Integer.parseInt(webVers[0]) == Integer.parseInt(appVers[0]) && Integer.parseInt(webVers[1]) > Integer.parseInt(appVers[1])) {
                appVersionOutdated = true;
            } else if (Integer.parseInt(webVers[0]) == Integer.parseInt(appVers[0]) && Integer.parseInt(webVers[1]) == Integer.parseInt(appVers[1])
                    && Integer.parseInt(webVers[2]) > Integer.parseInt(appVers[2])) {
                appVersionOutdated = true;
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * 设置是否强制升级.
     *
     * @param forceUpgrade
     */
    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    /**
     * 获取设备当前版本号.
     *
     * @return nowDeviceVersion
     */
    public String getNowDeviceVersion() {
        return nowDeviceVersion;
    }

    public String getNewDeviceVersion() {
        return newDeviceVersion;
    }

    public void setNewDeviceVersion(String newDeviceVersion) {
        this.newDeviceVersion = newDeviceVersion;
    }

    public String getDeviceTag() {
        return deviceTag;
    }

    public void setDeviceTag(String devTag) {
        this.deviceTag = devTag;
    }

    public String getUpdateInfoForWeb() {
        return updateInfoForWeb;
    }

    public void setUpdateInfoForWeb(String kstring) {
        this.updateInfoForWeb = kstring;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    /**
     * 检测服务器版本.
     *
     * @param webVersion
     * @return boolean
     */
    public boolean checkServerVersion(String webVersion) {
        Log.e("devVersion", "服务器版本号:" + webVersion);
        // Unlike isUpgradeNeeded, this compares the first two dot parts of webVersion with the
        // software bytes read as digits and records the result in needsUpgrade, which it first
        // resets. Example: bytes '1' and '9' give 1.9, and webVersion "1.10" gives 10 > 9, so it
        // returns true.
        needsUpgrade = false;
        if (webVersion == null || webVersion.trim().equals("")) {
            return false;
        }

        String high = new String(new byte[]{getDevSWHighVer()});
        String low = new String(new byte[]{getDevSWLowVer()});
        // Rebuilt here on each call, so changes made through the version byte setters are picked
        // up.
        if (high != null && !high.trim().equals("") && low != null && !low.trim().equals("")) {
            nowDeviceVersion = (high + "." + low);
        } else {
            return false;
        }

        String web[] = webVersion.split("\\.");
        // A one-part webVersion such as "2", or version bytes that are not digit characters, throw
        // inside this try and return false with needsUpgrade left false.
        try {
            int web1 = Integer.parseInt(web[0]);
            int web2 = Integer.parseInt(web[1]);

            int now1 = Integer.parseInt(high);
            int now2 = Integer.parseInt(low);
            Log.d("rd65", "web1 = " + web1 + " web2 = " + web2 + " now1 = " + now1 + "now2 = " + now2);
            // A higher major wins outright; the minor counts only when majors are equal, so "2.0"
            // beats "1.9".
            if (web1 > now1) {
                needsUpgrade = true;
                return true;
            }
            if (web1 == now1 && web2 > now2) {
                needsUpgrade = true;
                return true;
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 解析字节数组为设备对象.
     *
     * @param bytes
     * @return DeviceInfo
     */
    public static DeviceInfo parse(byte[] bytes) {
        // Needs at least 18 bytes or arraycopy throws: bytes 0 to 7 fill, in order, catalog,
        // subclass, customization high and low, hardware high and low, and software high and low;
        // bytes 8 to 17 become the name.
        System.out.println("收到的设备信息字节:" + Arrays.toString(bytes));
        byte[] devName = new byte[10];
        System.arraycopy(bytes, 8, devName, 0, devName.length);

        return new DeviceInfo(

                bytes[0],

                bytes[1],

                bytes[2],

                bytes[3],

                bytes[4],

                bytes[5],

                bytes[6],

                bytes[7],

                devName

        );
    }

    /**
     * Built from the same two bytes that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + devNumberLsb;
        result = prime * result + devNumberMsb;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceInfo other = (DeviceInfo) obj;
        // Records with the same customization number are equal even when their versions, names or
        // catalog differ.
        if (devNumberLsb != other.devNumberLsb)
            return false;
        if (devNumberMsb != other.devNumberMsb)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Dev_Info_Struct [devCatalog=" + devCatalog + ", devSubclass=" + devSubclass + ", devNumberMsb=" + devNumberMsb + ", devNumberLsb="
                + devNumberLsb + ", devHWHighVer=" + devHWHighVer + ", devHWLowVer=" + devHWLowVer + ", devSWHighVer=" + devSWHighVer
                + ", devSWLowVer=" + devSWLowVer + ", devName=" + Arrays.toString(devName) + ", isDeviceNeedUpgrade=" + needsUpgrade
                + ", nowDeviceVersion=" + nowDeviceVersion + ", newDeviceVersion=" + newDeviceVersion + ", shebeiString=" + deviceTag
                + ", shebei_updateinfo_forWeb=" + updateInfoForWeb + ", devModel=" + getModelCode() + ", needForceUpgrade=" + forceUpgrade + "]";

    }

}
