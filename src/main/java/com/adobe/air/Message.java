/*
 * Holds a message's code, severity, file, line and parameters, and builds its text by filling the
 * code's template from TEXTS with the parameters through MessageFormat. toString puts the place
 * and the lowercased severity in front of that text. Other code reads getSeverity and getCode
 * directly, e.g. to spot errors.
 */
package com.adobe.air;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A numbered message about an input, with the place it refers to.
 */
public class Message {

    /**
     * The text of each code; {0}, {1}... stand for the message's parameters.
     */
    private static final Map<Integer, String> TEXTS;

    static {
        Map<Integer, String> texts = new HashMap<Integer, String>();
        texts.put(100, "Descriptor cannot be parsed");
        texts.put(101, "Namespace {0} is not supported");
        texts.put(102, "Element {0} is not allowed here");
        texts.put(103, "Element {0} occurs more often than allowed");
        texts.put(104, "Element {0} is missing");
        texts.put(105, "{0} has an invalid value");
        texts.put(106, "Attribute {0} is not allowed here");
        texts.put(107, "Attribute {0} is missing");
        texts.put(108, "Namespace {0} is not accepted for this target");
        texts.put(109, "supportedProfiles includes none of the profiles this target serves: {0}");
        texts.put(110, "This target does not allow native extensions: {0}");
        texts.put(200, "Icon {0} cannot be loaded");
        texts.put(201, "Icon {0} does not have the dimensions the descriptor gives");
        texts.put(202, "Icon {0} is not a valid PNG file");
        texts.put(300, "File {0} cannot be read");
        texts.put(302, "Root content {0} is missing from the package");
        texts.put(303, "Icon {0} is missing from the package");
        texts.put(304, "Initial content is not a valid SWF file");
        texts.put(305, "SWF version {0} is above the maximum that namespace {1} allows");
        TEXTS = Collections.unmodifiableMap(texts);
    }

    public Message(int code, String severity, String file, int line, int column, String[] params) {
        m_code = code;
        m_severity = severity;
        m_file = file;
        m_line = line;
        // Null parameters become an empty array, so neither getText nor MessageFormat ever sees
        // null.
        m_params = (params != null) ? params : new String[0];
    }

    public Message(int code, String severity, String[] params) {
        this(code, severity, null, -1, -1, params);
    }

    public int getCode() {
        return m_code;
    }

    public String getSeverity() {
        return m_severity;
    }

    /**
     * @return the readable text of this message, its parameters filled in
     */
    private String getText() {
        String text = TEXTS.get(m_code);
        // A code with no template shows its parameters joined by spaces; e.g. code 999 with {"a",
        // "b"} gives "a b".
        if (text == null)
            return String.join(" ", m_params);
        // A placeholder with no matching parameter stays as written; e.g. code 104 with no
        // parameters gives "Element {0} is missing".
        return new MessageFormat(text).format(m_params);
    }

    /**
     * @return "file(line): error N: text", leaving out the parts that are not known
     */
    public String toString() {
        String place = "";
        if (m_file != null)
            place = m_file + (m_line >= 0 ? "(" + m_line + ")" : "") + ": ";
        return place + m_severity.toLowerCase() + " " + m_code + ": " + getText();
    }

    private int m_code;
    private String m_severity;
    private String m_file;
    private int m_line;
    private String[] m_params;
}
