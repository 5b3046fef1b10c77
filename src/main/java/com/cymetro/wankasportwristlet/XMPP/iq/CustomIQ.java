package com.cymetro.wankasportwristlet.XMPP.iq;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.dom4j.g;
import org.dom4j.i;
import org.jivesoftware.smack.packet.IQ;

/**
 * Base for outgoing IQs whose child is a query element. Subclasses fill it through setChildText
 * and override getChildElementXML.
 */
public class CustomIQ extends IQ {
    protected String xmlns;
    protected g document;
    protected i queryElement;

    public CustomIQ() {
        this.document = g.a();
        this.queryElement = document.a("query");
    }

    public void setNamespace(String ns) {
        xmlns = ns;
        queryElement.a("", xmlns);
        setDefaultXmlns(xmlns);
    }

    @Override
    public String getXmlns() {
        return this.xmlns;
    }

    /**
     * Only null takes the first branch. An empty string is handled like any other text.
     */
    protected void setChildText(String child, String value) {
        i e = queryElement.d(child);
        if (value == null) {
            if (e != null) {
                queryElement.a(e);
            }
        } else {
            if (e == null) {
                e = queryElement.a(child);
            }
            e.e(value);
        }
    }

    @Override
    public CharSequence getChildElementXML() {
        // The base sends no child element. Subclasses must override this.
        return null;
    }

    public String readFileAsBase64(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        inputFile.read(buffer);
        inputFile.close();
        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
}
