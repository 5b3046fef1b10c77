/*
 * Checks the XML of the IQ requests the app builds for its server by building each IQ from fixed
 * arguments and comparing either the tail of the whole stanza or the query element alone. stanza()
 * renders the full IQ and checks its envelope, child() renders only the query, and between() cuts
 * out one tag's text so JSON payloads can be parsed and compared key by key rather than as
 * strings. The icon cases first write a few known bytes through image(), so the Base64 they expect
 * can be worked out by hand. Each test starts in a new process, so App.getInstance() is there for
 * image() and no state from an earlier test is carried in.
 */
package com.cymetro.wankasportwristlet.XMPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.XMPP.iq.ActivityInviteIQ;
import com.cymetro.wankasportwristlet.XMPP.iq.GroupInfoIQ;
import com.cymetro.wankasportwristlet.XMPP.iq.PointsIQ;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IQ stanzas the app sends to its server: type set, no addressee, a query in the request's namespace. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingPacketXmlTest {

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
    }

    /**
     * The stanza as sent. dom4j 1.6.1 adds the text children in no namespace, so each carries xmlns="" under the
     * query's default namespace; the server reads them by name, and the comparisons below leave that out.
     */
    private static String stanza(IQ iq) {
        // The empty namespace declarations are stripped before any check, so every expected string
        // in the tests is written without them.
        String xml = iq.toXML().toString().replace(" xmlns=\"\"", "");
        // The assertion message is the whole stanza, so a failure shows what was actually sent.
        assertTrue(xml, xml.startsWith("<iq ") && xml.contains("type='set'"));
        assertFalse(xml, xml.contains(" to="));
        return xml;
    }

    @Test
    public void userServiceRequestsCarryOperTypeAndIds() {
        // Only the tail is compared, because the opening iq tag carries attributes whose values
        // and order the test does not fix.
        assertTrue(stanza(new UserServiceIQ("g1", 13)).endsWith(
                "<query xmlns=\"com.lvtech.userservice\"><type>13</type><uid>g1</uid><oper>enter</oper></query></iq>"));
        // Each constructor form gives its own children and its own oper text: quit here, tuser and
        // userResponse in the next two.
        assertEquals("<query xmlns=\"com.lvtech.userservice\"><type>16</type><uid>a1</uid><oper>quit</oper></query>",
                child(new UserServiceIQ("a1", 16, 0)));
        assertEquals("<query xmlns=\"com.lvtech.userservice\"><type>11</type><uid>g1</uid><users>u2</users><oper>tuser</oper></query>",
                child(new UserServiceIQ(11, "g1", "u2")));
        assertEquals("<query xmlns=\"com.lvtech.userservice\"><type>4</type><uid>m7</uid><oper>userResponse</oper></query>",
                child(new UserServiceIQ(4, "m7")));
        // friend invite: text is escaped, the empty title is still sent
        assertEquals("<query xmlns=\"com.lvtech.userservice\"><type>1</type><title></title><users>u2</users>"
                        + "<uid>me</uid><nickname>Tom &amp; &lt;Jerry&gt;</nickname><oper>inviteUser</oper></query>",
                child(new UserServiceIQ("u2", "Tom & <Jerry>", "me")).replace("<title/>", "<title></title>"));
        // family invite: a null field is left out
        assertEquals("<query xmlns=\"com.lvtech.userservice\"><type>30</type><title>Home</title><uid>f1</uid>"
                        + "<nickname>Ann</nickname><oper>inviteUser</oper></query>",
                child(new UserServiceIQ("Home", null, 30, "f1", "Ann")));
    }

    @Test
    public void pointsAndActivityInviteIqs() {
        // The single argument goes out unchanged as the type text.
        assertTrue(stanza(new PointsIQ("shareWX")).endsWith(
                "<query xmlns=\"com.lvtech.userpoint\"><type>shareWX</type></query></iq>"));
        // The element order in the output is not the argument order: users comes before
        // activityStartTime and nickname, although the constructor takes it last.
        assertTrue(stanza(new ActivityInviteIQ("g1,g2", "a5", "Park run", "2024-06-01 08:00", "Ann", "u2,u3")).endsWith(
                "<query xmlns=\"com.lvtech.activityrecommend\"><groupId>g1,g2</groupId><activityId>a5</activityId>"
                        + "<title>Park run</title><users>u2,u3</users><activityStartTime>2024-06-01 08:00</activityStartTime>"
                        + "<nickname>Ann</nickname></query></iq>"));
    }

    @Test
    public void groupInfoIqSendsJsonByTypeAndTheIconAsBase64() throws Exception {
        String xml = stanza(new GroupInfoIQ("g1", "Runners", "run daily", "group"));
        // JSON keys have no fixed order, so the payload is parsed and checked field by field.
        JSONObject info = new JSONObject(between(xml, "groupInfo"));
        assertEquals("Runners", info.getString("groupName"));
        assertEquals("g1", info.getString("groupId"));
        // The namespace and the type text both come from this IQ form, and the type here is the
        // fourth argument, "group".
        assertTrue(xml, xml.contains("<query xmlns=\"com.lvtech.groupName\">") && xml.contains("<type>group</type>"));

        // Bytes 01 to 05 encode in standard Base64 to "AQIDBAU=". The icon key in the JSON is
        // expected to be ".jpg" even though the file written is icon.png.
        File png = image(new byte[]{1, 2, 3, 4, 5});
        xml = child(new GroupInfoIQ("a1", png.getPath(), "activity"));
        info = new JSONObject(between(xml, "groupInfo"));
        assertEquals("a1", info.getString("uid"));
        assertEquals(".jpg", info.getString("icon"));
        // trim() removes the newline that Android's Base64.DEFAULT appends.
        assertEquals("AQIDBAU=", between(xml, "icon").trim());
        assertTrue(xml.contains("<type>activity</type>"));
    }

    @Test
    public void requestPacketFourForms() throws Exception {
        File png = image(new byte[]{9, 8, 7});
        // create circle
        String xml = stanza(new RequestPacket("Runners", 2, "me", png.getPath()));
        assertTrue(xml, xml.contains("<query xmlns=\"com.lvtech.group\"><type>group</type>"));
        JSONObject info = new JSONObject(between(xml, "groupInfo"));
        assertEquals("Runners", info.getString("groupName"));
        assertEquals(2, info.getInt("groupType"));
        assertEquals("me", info.getString("groupOwner"));
        // The expected value is encoded with the same Android Base64 flags, so the trailing
        // newline on each side is trimmed before the comparison.
        assertEquals(Base64.encodeToString(new byte[]{9, 8, 7}, Base64.DEFAULT).trim(), between(xml, "icon").trim());
        // create activity
        xml = stanza(new RequestPacket("{\"title\":\"Park run\"}", "me,u2", ""));
        // The JSON in activityInfo is sent as raw element text, and its double quotes are expected
        // unescaped.
        assertTrue(xml, xml.contains("<type>activity</type><activityInfo>{\"title\":\"Park run\"}</activityInfo><users>me,u2</users>"));
        // personal data
        assertTrue(stanza(new RequestPacket(5)).endsWith("<query xmlns=\"com.lvtech.vcard\"><type>5</type></query></iq>"));
        // profile edit, the slots XmppManager.sendFullRequest passes on
        xml = stanza(new RequestPacket("Ann", "hi", null, "60.5", null, "1", "170", "1990-01-02", null, "", "me", null));
        // The null slots and the empty string slot are all left out. Of the twelve arguments only
        // seven are sent, in order, after a type of 1.
        assertTrue(xml, xml.contains("<query xmlns=\"com.lvtech.userinfo\"><type>1</type><nickname>Ann</nickname>"
                + "<signature>hi</signature><weight>60.5</weight><gender>1</gender><height>170</height>"
                + "<birthday>1990-01-02</birthday><username>me</username></query>"));
    }

    private static String child(IQ iq) {
        // The same stripping as stanza(), but without the envelope checks, for forms whose query
        // alone is compared.
        return iq.getChildElementXML().toString().replace(" xmlns=\"\"", "");
    }

    private static String between(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        assertTrue(xml, start >= 0);
        // The text starts after the opening tag: tag.length() plus 2 skips "<" and ">", so for
        // "icon" that is 6 characters. The end is the first closing tag found.
        return xml.substring(start + tag.length() + 2, xml.indexOf("</" + tag + ">"));
    }

    private static File image(byte[] bytes) throws Exception {
        // The file always has the same name in the current App's cache dir, so a second call in a
        // test overwrites the first.
        File f = new File(App.getInstance().getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }
}
