/*
 * Static wrappers that turn each server request into a Hessian remote call and catch any failure,
 * so callers get a value back instead of an exception. Each wrapper builds a new proxy through
 * getBasicAPI for one of three ServerConfig URLs (file, user or log service), calls one BasicAPI
 * method and returns what it gives back. If an exception occurs, most user- and log-service
 * wrappers return the localized net_time_out text, while the file-service wrappers and
 * getUserInfoWithSubStatus return null. Some user calls first wrap or extend their payload as JSON
 * with a versionLog field, chosen by App device or brand checks.
 */
package com.cymetro.wankasportwristlet.httphessian;

import android.util.Log;

import com.caucho.hessian.client.HessianProxyFactory;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.ServerConfig;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used only through its static methods; the private constructor below prevents instances.
 */
public class BasicApiImpl implements Serializable {
	public static final String Tag = "BasicApiImpl";

	private static final long serialVersionUID = -4702558013748214807L;
	/**
	 * Holds the proxy from the most recent successful getBasicAPI call, whichever URL it targeted;
	 * each later successful call overwrites it.
	 */
	private static BasicAPI basicAPI;

	private BasicApiImpl() {
	}

	/*
	 * 获取调用接口对象
	 */
	public static BasicAPI getBasicAPI(String url) {
		// Returns a proxy for the given service URL, or null if creating it throws; the exception
		// is only logged and printed.
		BasicAPI api;
		try {
			// A new factory and proxy are built on every call, so no connection settings or
			// proxies are reused between wrapper calls.
			HessianProxyFactory factory = new HessianProxyFactory();
			factory.setDebug(false);
			// With chunked posting off, requests are sent with a known content length instead of
			// HTTP chunked transfer encoding.
			factory.setChunkedPost(false);
			// The timeout is in milliseconds (30 seconds); a reply slower than this makes the
			// remote call throw, which the calling wrapper catches.
			factory.setReadTimeout(30000L);
			// Creating the proxy can throw for a malformed URL; that lands in the catch below and
			// the method returns null.
			api = (BasicAPI) factory.create(BasicAPI.class, url, BasicApiImpl.class.getClassLoader());
			basicAPI = api;
		} catch (Exception e) {
			Log.d("hessian_dbg", "getBasicAPI:" + e.getMessage());
			e.printStackTrace();
			// Every wrapper checks for null and skips the remote call, returning its starting
			// value instead.
			api = null;
		}
		return api;
	}

	/**
	 * sendFile
	 * 
	 * @param fileBytes
	 * @param filePath
	 * @return
	 */
	public static String sendFile(byte[] fileBytes, String filePath) {
		// The prefix marks the outcome: for filePath "img/a.jpg" the result stays "$$$img/a.jpg"
		// if no proxy is built or the call throws, and becomes "@@@img/a.jpg" once the call
		// returns.
		String filename = "$$$" + filePath;
		BasicAPI api = null;
		try {
			api = getBasicAPI(ServerConfig.FILE_API_URL);
			if (api != null) {
				String remote_fileName = api.sendFile(fileBytes, filePath);
				if (remote_fileName != null) {
					System.out.println(remote_fileName);
				}
				// The success prefix is set whenever the remote call returns without throwing,
				// even if it returned null; the server-side name is only printed and is never
				// returned.
				filename = "@@@" + filePath;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return filename;
		}
		return filename;
	}

	/**
	 * recvFile
	 * 
	 * @param fileName
	 * @return
	 */
	public static byte[] recvFile(String fileName) {
		byte[] myByte = null;
		BasicAPI api = null;
		try {
			api = getBasicAPI(ServerConfig.FILE_API_URL);
			// When no proxy could be built, null is returned, the same as when the call throws.
			if (api != null)
				myByte = api.recvFile(fileName);
			return myByte;
		} catch (Exception e) {
			e.printStackTrace();
			return myByte;
		}

	}

	/**
	 * getIcon
	 * 
	 * @param fileName
	 * @return
	 */
	public static byte[] getIcon(String fileName) {
		byte[] myByte = null;
		BasicAPI api = null;
		try {
			// Icons come from the file service, not the user service.
			api = getBasicAPI(ServerConfig.FILE_API_URL);
			if (api != null)
				myByte = api.getIcon(fileName);
			return myByte;
		} catch (Exception e) {
			e.printStackTrace();
			return myByte;
		}

	}

	/**
	 * 获取附近的人
	 * 
	 * @param params
	 * @return
	 */
	public static String getNearByPeople(Map<String, Object> params) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				// A null result here means either no proxy or a null reply from the server; only a
				// thrown exception gives the time-out text.
				result = api.getNearByPeople(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, callers receive display text instead of null, so a string result is not
			// always a server reply.
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

	/**
	 * 搜索用户
	 * 
	 * @param params
	 * @return
	 */
	public static String getSearchPeople(Map<String, Object> params) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.searchUsers(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

	/**
	 * 上传单文件
	 * 
	 * @param bytes
	 *            文件内容数组
	 * @param fileName
	 *            文件名称
	 * @param inputPrepareFile
	 *            是否传入准备文件
	 * @return
	 */
	public static String uploadSingleBigFile(byte[] bytes, String fileName, boolean inputPrepareFile) {
		String result = null;
		BasicAPI api = null;
		try {
			api = getBasicAPI(ServerConfig.FILE_API_URL);
			if (api != null) {
				// Returns null if the proxy cannot be built or the call throws; the time-out text
				// is not used for file-service calls.
				result = api.uploadSingleBigFile(bytes, fileName, inputPrepareFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 下载大文件接口
	 * 
	 * @param fileName
	 *            请求文件名
	 * @param fileIndex
	 *            请求文件区间段索引
	 * @return byte[] 区间字节数组
	 */
	public static byte[] downloadBigFile(String fileName, int fileIndex, String tempFilePath) {
		byte[] myByte = null;
		BasicAPI api = null;
		try {
			api = getBasicAPI(ServerConfig.FILE_API_URL);
			if (api != null) {
				// Fetches one segment, selected by fileIndex, of a larger file; null means this
				// segment was not received.
				myByte = api.downloadBigFile(fileName, fileIndex, tempFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myByte;
	}

	/**
	 * regist
	 * 
	 * @param json
	 * @param icon
	 * @return
	 */
	public static String regist(String json, byte icon[]) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				// The device check runs first, so a device that passes both checks is tagged
				// "TCL". Otherwise json is sent unchanged. For example {"username":"x"} becomes
				// {"username":"x","versionLog":"TCL"}. If json is not valid JSON, the parse throws
				// and the time-out text is returned.
				if(App.isTclDevice()){
					JSONObject temp = new JSONObject(json);
					temp.put("versionLog", "TCL");
					json = temp.toString();
				}else if(App.isAlcatelBrand()){
					JSONObject temp = new JSONObject(json);
					temp.put("versionLog", "ALCATEL");
					json = temp.toString();
				}
				result = api.regist(json, icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	public static String deleteUser(String username, String password) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				// The payload is built as JSON here, while the caller passes plain username and
				// password strings.
				JSONObject json = new JSONObject();
				// Unlike regist, the "TCL" tag is added for every device, with no brand check.
				json.put("versionLog", "TCL");
				json.put("username", username);
				json.put("password", password);
				
				result = api.deleteUser(json.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

	/**
	 * 获取留言列表
	 * 
	 * @param logId
	 * @return
	 */
	public static String getShareComments(long logId, int pageNum, int pageSize) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.getShareComments(logId, pageNum, pageSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

	/**
	 * 点赞
	 * 
	 * @param logId
	 * @return
	 */
	public static String praise(long logId, String username) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.praise(logId, username);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

	/**
	 * 发送邮件
	 * 
	 * @param email
	 * @return
	 */
	public static String pwdForgotten(String email) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				// Uses the brand check rather than the device check used by regist; for other
				// brands the bare address is sent, so the server receives either a plain address
				// or a JSON object.
				if(App.isTclBrand()){
					JSONObject json = new JSONObject();
					json.put("email", email);
					json.put("versionLog", "TCL");
					email = json.toString();
				}
				result = api.pwdForgotten(email);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

	/**
	 * getLogChart
	 * 
	 * @param version
	 * @return
	 */
	public static byte[] getLogChart(String version) {
		byte[] chart = null;
		BasicAPI api = null;
		try {
			// The chart bytes come from the file service, so a failure returns null rather than
			// the time-out text.
			api = getBasicAPI(ServerConfig.FILE_API_URL);
			if (api != null) {
				chart = api.getLogChart(version);
			}
			return chart;
		} catch (Exception e) {
			e.printStackTrace();
			return chart;
		}

	}
	
	/**
	 * 获取消息未读数
	 * @param username
	 * @return
	 */
	public static String getUnreadCommentsCount(String username) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.getUnreadCommentsCount(username);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * 检查版本更新
	 * @param versionCode
	 * @param appName
	 * @return
	 */
	public static String getAppUpdate(int versionCode, String appName) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.checkAppUpdate(versionCode, appName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * Unlike the user-service wrappers around it, this one returns null on failure instead of the
	 * time-out text.
	 */
	public static String getUserInfoWithSubStatus(String username, String pwd) {
		 String result = null;
		 try {
		  BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
		  if (api != null) {
		   result = api.getUserInfoWithSubStatus(username, pwd);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		 }
		 return result;
		}
	
	/**
	 * 查询绑定手机状态
	 * @param phone
	 * @return
	 */
	public static String checkPhoneBoundStatus(String phone){
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.checkPhoneBoundStatus(phone);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * 获取手机验证码
	 * @param phone
	 * @return
	 */
	public static String getCode(String phone){
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.getCode(phone);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * 绑定手机
	 * @param username
	 * @param phone
	 * @param code
	 * @return
	 */
	public static String bindPhone(String username, String phone, String code){
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.bindPhone(username, phone, code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * 获取组
	 * @param groupId
	 * @return
	 */
	public static String getGroupById(String groupId){
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.getGroupById(groupId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * 获取消息
	 * @param username
	 * @param shareId
	 * @return
	 */
	public static String getShareLogById(String username, long shareId){
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.getShareLogById(username, shareId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * 检查邮箱是否可用
	 * 
	 * @param email
	 * @return
	 */
	public static String checkEmail(String email){
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				// Wraps the address as JSON with a "TCL" tag only for that brand, as in
				// pwdForgotten; other brands send the plain address.
				if (App.isTclBrand()) {
					JSONObject json = new JSONObject();
					json.put("email", email);
					json.put("versionLog", "TCL");
					email = json.toString();
				}
				result = api.checkEmail(email);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}
	
	/**
	 * 检查用户名是否可用
	 * 
	 * @param username
	 * @return
	 */
	public static String checkUsername(String username) {
		 String result = null;
		 try {
		  BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
		  if (api != null) {
		   result = api.checkUsername(username);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		  result = App.getInstance().getString(R.string.net_time_out);
		 }
		 return result;
		}
	
	/**
	 * 检查邮箱是否已经由此用户名绑定
	 * 
	 * @param username
	 * @param pwd
	 * @return
	 */
	public static String checkUsernameAndEmail(String username,String pwd) {
		 String result = null;
		 try {
		  BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
		  if (api != null) {
		   result = api.checkUsernameAndEmail(username, pwd);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		  result = App.getInstance().getString(R.string.net_time_out);
		 }
		 return result;
		}
	
	/**
	 * 添加用户设置
	 * @param username
	 * @param type
	 * @param value
	 * @param deviceid
	 * @return
	 */
	public static String addUserSetting(String username, int type, String value, String deviceid) {
		 String result = null;
		 try {
		  BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
		  if (api != null) {
		   // Writes the setting value to the debug log before it is sent.
		   Log.d("setting_dbg", "value=" + value);
		   result = api.addUserSetting(username, type, value, deviceid);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		  result = App.getInstance().getString(R.string.net_time_out);
		 }
		 return result;
		}
	
	public static String getExerciseLogDetailByNum(String name, String id, int truth) {
		 String result = null;
		 try {
		  // This wrapper and getSleepLogDetailByNum are the only ones that use the log service
		  // URL; their arguments are passed through unchanged.
		  BasicAPI api = getBasicAPI(ServerConfig.LOG_API_URL);
		  if (api != null) {
		   result = api.getExerciseLogDetailByNum(name,id,truth);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		  result = App.getInstance().getString(R.string.net_time_out);
		 }
		 return result;
		}
	
	public static String getSleepLogDetailByNum(String name, String id, int truth) {
		 String result = null;
		 try {
		  BasicAPI api = getBasicAPI(ServerConfig.LOG_API_URL);
		  if (api != null) {
		   result = api.getSleepLogDetailByNum(name,id,truth);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		  result = App.getInstance().getString(R.string.net_time_out);
		 }
		 return result;
		}
	
	/**
	 * 更新用户手机号
	 * 
	 * @param username
	 * @param pwd
	 * @return
	 */
	public static String updateUserPhone(String username,String pwd) {
		 String result = null;
		 try {
		  BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
		  if (api != null) {
		   // The second argument is passed through as given; the wrapper does not check or change
		   // it.
		   result = api.updateUserPhone(username, pwd);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		  result = App.getInstance().getString(R.string.net_time_out);
		 }
		 return result;
		}
	
	/**
	 * 检查手机号是否已被使用
	 * 
	 * @param phone
	 * @return
	 */
	public static String checkPhone(String phone) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				result = api.checkPhone(phone);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

	/**
	 * 检查手机验证码是否正确
	 * 
	 * @param phone
	 * @param code
	 * @return
	 */
	public static String checkPhoneCode(String phone, String code) {
		String result = null;
		try {
			BasicAPI api = getBasicAPI(ServerConfig.USER_API_URL);
			if (api != null) {
				// Like checkPhone, a thrown exception gives the time-out text, while a missing
				// proxy gives null.
				result = api.checkPhoneCode(phone, code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.net_time_out);
		}
		return result;
	}

}
