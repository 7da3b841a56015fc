/*
 * Stand-in for com.askonce.profile.DocProfileEntry of the askOnce document profiling library, which no package
 * registry serves: a document the user marked as wanted (positive) or not, under a profile type.
 */
package com.askonce.profile;

import com.askonce.dlcc.Document;

public class DocProfileEntry {
    private final String type;
    private final boolean positive;
    private final Document document;

    public DocProfileEntry(String type, boolean positive, Document document) {
        this.type = type;
        this.positive = positive;
        this.document = document;
    }

    public String getType() {
        return type;
    }

    public boolean isPositive() {
        return positive;
    }

    public Document getDocument() {
        return document;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DocProfileEntry))
            return false;
        DocProfileEntry e = (DocProfileEntry) o;
        return e.positive == positive && e.type.equals(type) && e.document.equals(document);
    }

    public int hashCode() {
        return type.hashCode() ^ document.hashCode();
    }
}
