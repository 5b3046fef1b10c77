/*
 * Holds one update record parsed from a JSON object: download url, version, description, publish
 * time, platform code and name, an optional appVersion, and an integer tag the caller supplies.
 * equals and hashCode use tag alone, so two records with the same tag count as one in sets and
 * list lookups.
 */
package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEntity implements Serializable {
	private int platformCode;// 硬件平台代码
	private String platformName;// 平台名称
	private int productCode;// 产品代码

	private int tag;
	private String versionDescrib; // 版本描述
	private String productName;// 产品固件名称

	private String appVersion;


	private String url;// 下载url
	private String publishDate; // 发布时间
	private String version;// 固件版本

	//是否包含此内容
	public boolean hasUrlContaining(String keyWord){
		// Needs url to be non-null, which holds only once the JSON constructor has read
		// downloadURL.
		return url.contains(keyWord) ;
	}


	public UpdateEntity() {
	}

	public UpdateEntity(JSONObject jObject,int tag) {
		// tag is set before parsing, so it is kept even when a JSON key is missing.
		this.tag = tag;
		try {
            // Keys are read in order, and getInt and getString throw on a missing key, so the
            // first missing key leaves that field and every later one unset; the exception is only
            // printed.
            platformCode = jObject.getInt("type");//硬件代码
            platformName = jObject.getString("fileName"); //平台硬件名称
            versionDescrib = jObject.getString("updateDesc");//版本描述
            url = jObject.getString("downloadURL");//下载url
            publishDate = jObject.getString("pubTime");//发布时间
            version = jObject.getString("version"); //版本号

            // optString returns an empty string instead of throwing when appVersion is absent.
            appVersion = jObject.optString("appVersion");

        } catch (JSONException e) {
            e.printStackTrace();
        }
		
	}
	
	
	public int getPlatform() {
		return getPlatformCode();
	}
	
	
	@Deprecated
	public int getPlatformCode() {
		return platformCode;
	}

	public String getVersionDescrib() {
		return versionDescrib;
	}

	public String getProductName() {
		return productName;
	}

	public String getUrl() {
		return url;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "UpDateEntity [platformCode=" + platformCode
				+ ", platformName=" + platformName + ", productCode="
				+ productCode + ", tag=" + tag + ", versionDescrib="
				+ versionDescrib + ", productName=" + productName + ", url="
				+ url + ", publishDate=" + publishDate + ", version=" + version
				+ "]";
	}

	@Override
	public int hashCode() {
		// Depends only on tag, to match equals; tag 5 hashes to 36.
		return 31 + tag;
	}

	@Override
	public boolean equals(Object obj) {
	    if(this == obj){
	        return true;
        }
        if(obj == null){
	        return false;
        }
        if(this.getClass() != obj.getClass()){
	        return false;
        }
        UpdateEntity u = (UpdateEntity) obj;
	    return this.tag == u.tag ;
	}

    public String getAppVersion() {
        return appVersion;
    }
}
