/*
 * Smack IQ provider for group and activity creation replies. A type element's text selects the
 * kind. Text read after a response element opens is then saved locally, either as a group with a
 * user relation or as an activity, unless it is a 500, 300 or 100 status. That text is broadcast
 * in both cases, unless PersonalDataManager says to ignore the group key. An EmptyChildIQ is
 * returned on every path.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.content.Intent;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GroupActivityProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		
		try
		{
		
			int eventType = parser.getEventType();
			//给各个变量赋值,注意变量的作用域
			String text = "";
			// 1 for group, 4 for activity, otherwise left as is; the type element must come before
			// the response text for that text to be handled.
			int reqType = -1;
			String last_tag = "";
			// stays "response" once a response element has been opened
			String response_tag = "";
			
			while(true) 
			{
				// Logged on every parser event, not once per IQ.
				Log.i("dev", "1a11111111111111111111111111111111");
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
			 			
			 			if ( "group".equals(text)) {
			 				reqType = 1;
				 		}else if ( "activity".equals(text)) {
				 			reqType = 4;
				 		}
			 			
			 			
						
					}else if ( ((response_tag.equals("response") && reqType == 1 ))) {
						
			 			Log.i("dev", text);
						// Skips saving and broadcasting; parsing continues to the closing query
						// tag.
						if(PersonalDataManager.getInstance().shouldIgnore("com.lvtech.group"))
						{
							break;
						}
						// A 300 reply, for example, saves nothing but still broadcasts result=300
						// below.
						if("500".equals(text)||"300".equals(text)||"100".equals(text))
						{

						}
						else
						{
							// The JSON is parsed before any write, so malformed text throws to the
							// catch with nothing saved and no broadcast sent.
							GroupInfo group = new GroupInfo(new JSONObject(text));
							UserRelationStore.insertFullRelation(App.getInstance().getUserInfo(), group.getGroupId(), 4);
							CircleHelper.saveGroup(group);
						}
						Intent intent = new Intent("ACTION_INTENT_CREATE_GROUP");
						intent.putExtra("result", text);
						App.getInstance().sendBroadcast(intent);
					}else if ( ((response_tag.equals("response") && reqType == 4 ))) {
						
			 			Log.i("dev", text);
						if(PersonalDataManager.getInstance().shouldIgnore("com.lvtech.group"))
						{
							break;
						}
						if("500".equals(text)||"300".equals(text)||"100".equals(text))
						{

						}
						else
						{
							CircleActivity ca = new CircleActivity(new JSONObject(text));
							ca.setRole(1);
							ActivityDao.save(ca);
						}
						Intent intent = new Intent("ACTION_INTENT_CREATE_ACTIVITY");
						intent.putExtra("result", text);
						App.getInstance().sendBroadcast(intent);
					
					
					}
			 	
			 		
			 }//switch

			 // Because response_tag is never reset, any later text, such as whitespace after
			 // </response>, re-enters the handling above; the loop ends at the query end tag or on
			 // the first exception.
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

	return new EmptyChildIQ(); //注意他的返回值是空的
}

}
