/*
 * Smack IQ provider that logs the parser at debug level, walks events to the closing query tag
 * while reading a type element's text as an int, and returns an EmptyChildIQ.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LoggingResponseProvider implements IQProvider{
	
	

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		
		int eventType;
		int type=-1;
		String text = "", last_tag = "";
		
		try
		{
			eventType = parser.getEventType();
			
			// Logged once per call, before the loop, under the dev tag.
			Log.d("dev", "parser=" + parser.toString());
			while (true)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						last_tag = parser.getName();
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						if ( last_tag.equals("type") ) {
							// Non-numeric text here throws; the catch stops the loop without
							// rethrowing.
							type = Integer.parseInt(text);
						}else if ( last_tag.equals("response")){
							if ( type == 0 ) {
								
							}
						}
						
						break;
				}
				if (eventType == XmlPullParser.END_TAG
						&& "query".equals(parser.getName())) {
					break;
				}
				eventType = parser.next();
			}
		}catch (Exception e) {
            e.printStackTrace();
        }

		return new EmptyChildIQ(); //注意他的返回值是空的
		
	}

}
