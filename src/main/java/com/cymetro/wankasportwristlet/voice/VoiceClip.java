/*
 * Names one recorded audio asset by clip name, gender and language, and turns numbers into ordered
 * clip lists to be spoken. numberToClips speaks the integer part through integerToClips, followed
 * by "point" and two decimal digits. integerToClips splits up to eight digits into groups of four
 * and places "ten_thousands" after the higher group. chunkToClips reads one group with place-value
 * clips, and clearIfZeroSuffix drops the clips for trailing zeros.
 */
package com.cymetro.wankasportwristlet.voice;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

public class VoiceClip {

	private int gender=1;
	private int language=1;
	private String clipName;// 例如：point

	/**
	 * Language 1 maps to "ch" and 0 to "en"; gender 0 maps to "male" and 1 to "female". Any other
	 * value, or a null name, gives null. For example, 1, 0 and "point" give
	 * "chconnectmaleconnectpoint.mp3".
	 */
	public String getPath() {
		String genderStr = null;
		String languageStr = null;
		String result = null;
		if (this.language == 1) {
			languageStr = "ch";
		} else if (this.language == 0) {
			languageStr = "en";
		}
		if (this.gender == 0) {
			genderStr = "male";
		} else if (this.gender == 1) {
			genderStr = "female";
		}
		if (genderStr != null && languageStr != null && this.clipName != null) {
			result = languageStr + "connect" + genderStr + "connect"
					+ clipName + ".mp3";
		}
		return result;
	}


	public static VoiceClip create(String number,int gender,int language) {
		VoiceClip voiceClip = new VoiceClip();
		voiceClip.clipName=number;
		voiceClip.gender=gender;
		voiceClip.language=language;
		return voiceClip;
	}

	@SuppressLint("DefaultLocale")
	public static List<VoiceClip> numberToClips(double number,int gender,int language) {

		List<VoiceClip> list = new ArrayList<VoiceClip>();

		String numberStr=null;
		// True only for a positive fractional part; such numbers are formatted with two decimals
		// in the US locale, so the separator is '.'.
		boolean hasDouble=(number - (int)number > 0);
		if (hasDouble) {
			numberStr=String.format(java.util.Locale.US, "%.2f", number);
		} else {
			numberStr = String.format("%d", (int) number);
		}
		int pointIndexOfNumberStr = numberStr.indexOf('.');
		// The integer part comes from the rounded string, so 2.999 formats as "3.00" and is read
		// as 3, point, 0, 0 rather than 2.
		list.addAll(integerToClips(pointIndexOfNumberStr >= 0 ? (int)Double.parseDouble(numberStr) : (int)number,gender,language));
		if (pointIndexOfNumberStr >= 0) {
		for (int i = pointIndexOfNumberStr; i < numberStr.length(); i++) {
			int n = numberStr.charAt(i);
			if (n == '.') {
				list.add(create("point",gender,language));
			} else {
				String[] clipStrs = { "0", "1", "2", "3", "4", "5", "6", "7",
						"8", "9" };
				list.add(create(clipStrs[n-'0'],gender,language));
			}
		}}
		return list;
	}

	private static List<VoiceClip> integerToClips(int number,int gender,int language) {
		List<VoiceClip> result = new ArrayList<VoiceClip>();

		String numberStr = String.valueOf(number);
		//N=[万位][千位][百位][十位][个位]

		//分别计算解析万位千位百位..(每一组4位）得到若干组clip块List，然后再集合到一起
		List<List<VoiceClip>> children=new ArrayList<List<VoiceClip>>();
		//先截取,最多只能到万,因为语音包那边没有亿位
		if(numberStr.length()>8) {
			// Keeps only the last eight digits, e.g. 123456789 becomes "23456789", so there are at
			// most two groups.
			numberStr=numberStr.substring(numberStr.length()-8);
		}

		int groupIndex=0;
		while (true) {
			final int COUNT=4;
			String lastStr;
			//取最后4位
			int i=numberStr.length()-1-COUNT;
			if(i<-1) {
				i=-1;
			}
			// Takes up to four digits from the right. For "123456" the first pass gives "3456" and
			// leaves "12", the next gives "12" and leaves "", and the third gets "" and ends the
			// loop.
			lastStr=numberStr.substring(i+1, i+1+Math.min(COUNT, numberStr.length()));
			//取[(0~-1-4),(-1-4+1~-1)]
			numberStr=numberStr.substring(0,i+1);
			if(lastStr.length()==0) {
				break;
			}

			List<VoiceClip> thisResult=new ArrayList<VoiceClip>();
			// A group is read when it is the highest one or has a non-zero digit, so 50000 reads 5
			// and then ten_thousands, and 0 still reads "0".
			if (numberStr.length()==0 || lastStr.replace("0","").length()>0) {
				thisResult.addAll(chunkToClips(lastStr,gender,language));
			}


			String[] clipStrs = { "", "ten_thousands"};
			if(clipStrs[groupIndex].length()>0)  {
				thisResult.add(create(clipStrs[groupIndex],gender,language));
			}

			children.add(thisResult);
			groupIndex++;
		}

		// Groups were collected from low to high, so they are added in reverse to speak the high
		// group first.
		for(int i=children.size()-1;i>=0;--i) {
			result.addAll(children.get(i));
		}

		return result;
	}

	/**
	 * Walks digits right to left and inserts each clip at the front. "25" becomes "20","5"; "305"
	 * becomes "3","hundred","0","5".
	 */
	private static List<VoiceClip> chunkToClips(String chunk,int gender,int language){
		List<VoiceClip> thisResult=new ArrayList<VoiceClip>();

		String[] clipStrs1 = { "0", "1", "2", "3", "4", "5","6", "7", "8", "9" };
		String[] clipStrs2 = { "10", "20", "30", "40", "50","60", "70", "80", "90" };
		int place = 0;
		//组合50:个位,十位,百位,千位
		for (int i=chunk.length()-1;i>=0;i--) {
			int n=chunk.charAt(i);
			int rightN=0xff;
            if(i<chunk.length()-1){rightN=chunk.charAt(i+1);}

			if (place==0) {
				thisResult.add(0,create(clipStrs1[n-'0'],gender,language));
			}
			if (place==1) {
				// Empties the list when the units digit is zero, so "20" reads only "20".
				clearIfZeroSuffix(chunk,i,thisResult);
				if (n=='0') {
					thisResult.add(0,create(clipStrs1[n-'0'],gender,language));
				} else {
					thisResult.add(0,create(clipStrs2[n-'0'-1],gender,language));
				}
			}
			if (place==2) {
				if(n=='0') {
                    // Consecutive zeros collapse to one "0": for "1005" the tens zero is removed
                    // before the hundreds zero is added, giving "1","thousand","0","5".
                    if(rightN=='0'){
                     thisResult.remove(0);
                    }
					thisResult.add(0,create(clipStrs1[n-'0'],gender,language));
				}  else {//此位不为0
					//如果之后全部为0就不读了
                    clearIfZeroSuffix(chunk, i, thisResult);

					thisResult.add(0,create("hundred",gender,language));
					thisResult.add(0,create(clipStrs1[n-'0'],gender,language));
				}
			}
			if (place==3) {
                if(n=='0') {
                    if(rightN=='0'){
                        thisResult.remove(0);
                    }
                    thisResult.add(0,create(clipStrs1[n-'0'],gender,language));
                }  else {//此位不为0
                    //如果之后全部为0就不读了
                    clearIfZeroSuffix(chunk, i, thisResult);

                    thisResult.add(0,create("thousand",gender,language));
                    thisResult.add(0,create(clipStrs1[n-'0'],gender,language));
                }
			}
			//读个位,十位, 百位。。。
			place++;
		}
		return thisResult;
	}

	/**
	 * Clears the list when every character after position i is '0', or when there is none.
	 */
	private static void clearIfZeroSuffix(String chunk, int i, List<VoiceClip> thisResult) {
		boolean skip=true;
		int firstHit=999;
		int lastHit=-1;
		//i+1之后全部为0
		String check=chunk.substring(i+1);
		for(int j=0;j<check.length();j++) {
			int cur=check.charAt(j);
			if(cur!='0') {
				skip=false;
			} else {
				if(j<firstHit) {
					firstHit=j;
				}
				if(j>lastHit) {
					lastHit=j;
				}
			}
		}
		if(skip) {
			thisResult.clear();
		}
	}

}
