/*
 * Base for IQ packets whose query body is built as a dom4j document. Subclasses set the namespace,
 * add or replace text children with setChildText, and serialize queryElement in
 * getChildElementXML. The base itself returns no child XML.
 */
package com.cymetro.wankasportwristlet.XMPP.iq;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;

public class CustomIQ extends IQ {
    protected String xmlns;
    protected Document document;
    protected Element queryElement;

    public CustomIQ() {
        this.document = DocumentHelper.createDocument();
        this.queryElement = document.addElement("query");
    }

    public void setNamespace(String ns) {
        xmlns = ns;
        queryElement.addNamespace("", xmlns);
        setDefaultXmlns(xmlns);
    }

    @Override
    public String getXmlns() {
        return this.xmlns;
    }

    /**
     * Edits only the first child with that name. A null value removes it; any other value creates
     * the child if it is absent and replaces its text.
     */
    protected void setChildText(String child, String value) {
        Element e = queryElement.element(child);
        if (value == null) {
            if (e != null) {
                queryElement.remove(e);
            }
        } else {
            if (e == null) {
                e = queryElement.addElement(child);
            }
            e.setText(value);
        }
    }

    @Override
    public CharSequence getChildElementXML() {
        return null;
    }

    public String readFileAsBase64(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        inputFile.read(buffer);
        inputFile.close();
        // Base64.DEFAULT breaks the encoded text into lines.
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
}
