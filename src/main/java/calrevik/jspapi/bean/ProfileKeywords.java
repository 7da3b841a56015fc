package calrevik.jspapi.bean;

/**
 * The keywords of one weight in the positive or negative part of a profile type.
 */
public class ProfileKeywords {
    private String type;
    private boolean positive;
    private String[] words;

    public ProfileKeywords(String type, boolean isPositive, String[] words) {
        this.type = type;
        this.positive = isPositive;
        this.words = words;
    }

    /** The type, + or -, and the keywords, as "Text+ java, rmi". */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer(type).append(positive ? "+ " : "- ");
        for (int i = 0; i < words.length; i++)
            b.append(i > 0 ? ", " : "").append(words[i]);
        return b.toString();
    }
}
