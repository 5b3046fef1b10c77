/*
 * Smack IQ provider for personal-data update replies. When the type is 1, the first text inside a
 * response element is broadcast as the result, unless PersonalDataManager says to ignore the
 * user-info key. Parsing runs to the closing query tag and returns an EmptyChildIQ.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ModifyPersonalDataProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		
		
		try
		{
			int eventType = parser.getEventType();
			//给各个变量赋值,注意变量的作用域
			String text = "";
			int reqType = -1;
			String last_tag = "";
			// set to "response" when a response element opens, cleared once its text is handled
			String response_tag = "";
			while(true) 
			{
				
			 switch (eventType) 
			 {
			 	
			 	case XmlPullParser.START_TAG:
			 		
			 		last_tag = parser.getName();
			 		
		 			if ( last_tag.equals("response") ){
		 				response_tag = last_tag;
			 		}
			 		
			 		break;
			 	
			 	case XmlPullParser.TEXT:
						
			 		text = parser.getText();
			 	

			 		if ( last_tag.equals("type") ) {
			 			// The type must be read before the response; for example,
			 			// <type>1</type><response>ok</response> yields one broadcast with
			 			// result=ok.
			 			reqType = Integer.parseInt(text);
							
					}else if ( (response_tag.equals("response") && reqType == 1 ))
					{
						// Skips the broadcast and keeps reading up to the closing query tag.
						if(PersonalDataManager.getInstance().shouldIgnore("com.lvtech.userinfo"))
						{
							response_tag = "";
							break;
						}
						Intent intent = new Intent("ACTION_INTENT_MODIFY_PERSONAL_DATA");
						intent.putExtra("result", text);
						App.getInstance().sendBroadcast(intent);
						// Clearing response_tag stops later text, such as whitespace after
						// </response>, from broadcasting again.
						response_tag = "";
						
					}
			 		
			 }//switch
			 
			 if (eventType == XmlPullParser.END_TAG
							&& "query".equals(parser.getName())) {
						break;
			 }//if
			 eventType = parser.next();
			}//while
		
	}catch(Exception e)
	{
		e.printStackTrace();
	}
	
	return new EmptyChildIQ();
	}
}
