/*
 * Smack IQ provider that reads a numeric type and, when it is 1, logs each text read after a
 * response element opens; it returns an EmptyChildIQ once the closing query tag is reached.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LocationUpdateProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		try
		{
			//获取事件的类型
			
			int eventType = parser.getEventType();
			//给各个变量赋值,注意变量的作用域
			String text = "";
			int reqType = -1;

			
			String last_tag = "";
			// stays "response" once a response element has been opened
			String response_tag = "";
			while(true) {
			 switch (eventType) {
			 	case XmlPullParser.START_TAG:
			 		last_tag = parser.getName();
		 			if ( last_tag.equals("response") ){
		 				response_tag = last_tag;
			 		}
		 			
		 			break;
			 	case XmlPullParser.TEXT:
			 		
			 		text = parser.getText();
			 		
			 		if ( last_tag.equals("type") ) {
			 			// A type text that is not an int, such as whitespace after </type>, throws
			 			// and the catch ends the parse.
			 			reqType = Integer.parseInt(text);
			 		}
			 		else if ( ((response_tag.equals("response") && reqType == 1 ))) 
			 		{
			 			// response_tag is not reset, so whitespace after </response> is logged
			 			// too.
			 			Log.e("更新位置信息", text);
				 	}
			 		
			 }//switch
			 
			 if (eventType == XmlPullParser.END_TAG
							&& "query".equals(parser.getName())) {
						break;
			 }//if
			 eventType = parser.next();
			}//while
		
	}catch(Exception e){
		e.printStackTrace();
	}
	
	return new EmptyChildIQ();
	}
}
