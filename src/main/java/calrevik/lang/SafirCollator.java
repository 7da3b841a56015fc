package calrevik.lang;

import java.text.BreakIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.Vector;
import calrevik.util.pattern.PatternMatcher;

/**
 * Class used to perform various operations of the application to locale and
 * filter level independent strings..  This class is used to perform all of the
 * text analysis done by the filtering engine.  It uses the java.text.Collator
 * and java.text.BreakIterator classes to perform language dependent comparisons
 * and word boundary searches.  By default, this class uses locale en.
 *
 */
public class SafirCollator {
    /** Within proximity constant */
    public static final int WITHIN = 0;
    
    /** Near proximity constant */
    public static final int NEAR = 1;
    
    /** Exact match constant */
    public static final int EXACT_MATCH = 0;
    
    /** Internal wild card match constant */
    public static final int WILDCARD_MATCH = 1;
    
    
    /**
     * This integer is a value between 0 and 3 indicating the filter level as
     * implemented in java.text.Collator.
     */
    private int strength;
    
    
    /** The locale used by the collators and break iterators. */
    private Locale locale;
    
    /** The primary collator used by the isSubString function. */
    public Collator currentCollator_;
    
    /**
     * The secondary collator used when comparing near or within operands.
     */
    public Collator currentCollator2_ = null;
    
    /**
     * The word BreakIterator used by the isSubString function.
     */
    private BreakIterator wordBreaks;
    
    /** The secondary word BreakIterator. */
    private BreakIterator secondWordBreaks=null;
    
    /** The third word BreakIterator. */
    private BreakIterator textBreaks=null;
    
    /** The BreakIterator used for wildcard matches; left unset (null). */
    private BreakIterator nearBreaks;
    
    /** The secondary BreakIterator for wildcard matches; left unset (null). */
    private BreakIterator secondNearBreaks;
    
    private static int defaultFlag=1;
    
    /**
     * SafirCollator empty constructor.  Uses locale en and filter level 0.
     */
    public SafirCollator(){
        this("en", 0);
    }
    
    /**
     * SafirCollator constructor using argument.  Uses locale en and the given
     * filter level.
     */
    public SafirCollator(int s){
        this("en", s);
    }
    
    /**
     * SafirCollator constructor.
     *
     * @param lang Language of the locale.
     * @param s Filter level (0-3); other values fall back to 0.
     */
    public SafirCollator(String lang, int s){
        // initialise fields
        setLocale(new Locale(lang, ""));
        setCollator();
        // The collator must exist before setStrength runs, because setStrength writes through to
        // it. Levels outside 0 to 3 become 0, so 5 gives 0.
        if(s>=0 && s<=3) {
            setStrength(s);
        } else {
            setStrength(0);
        }
        // Runs after the locale is set, so the word iterator matches it.
        initWordBreaks();
    }
    
    /**
     * Set the filter level and set the associated fields appropriately.
     *
     * @param m filter level
     */
    public void setStrength(int m){
        strength = m;
        // Callers must pass 0 to 3. Collator.setStrength takes only PRIMARY (0), SECONDARY (1),
        // TERTIARY (2) and IDENTICAL (3), and throws IllegalArgumentException for other values.
        currentCollator_.setStrength(strength);
    }
    
    /** Returns the fitler strength level */
    public int getStrength(){
        return strength;
    }
    
    /** Sets the desired locale for this class of objects */
    public void setLocale(Locale l){
        locale = l;
        // A new collator replaces the old one, so any strength set earlier must be applied again.
        // The word break iterators keep the locale they were built with.
        setCollator();
    }
    
    /**
     * Set the desired Collator instance for this class of objects based on the
     * locale for this class of objects.
     */
    public void setCollator(){
        currentCollator_ = Collator.getInstance(locale);
    }
    
    /**
     * Set the internal BreakIterator objects for this class of objects based
     * on the locale for this class of objects.
     */
    private void initWordBreaks(){
        wordBreaks = BreakIterator.getWordInstance(locale);
        nearBreaks = null;
    }
    
    /**
     * Check whether the left and right operands occur in the input within
     * formatLevel words of each other.  With type WITHIN the left operand
     * must come before the right one; with any other type (NEAR) either
     * order is accepted.
     */
    public boolean checkProximity(int type, String left, int formatLevel,
    String right, String input, int leftFormat,int rightFormat){
        boolean finished;  // true if the search is over
        int rightIndex,
        leftIndex;
        PatternMatcher leftSearchEngine;
        PatternMatcher rightSearchEngine;
        BreakIterator bItr1,bItr2;
        
        // error checking
        if(formatLevel <= 0){
            // A zero or negative distance can never be satisfied, because accepted distances are
            // at least 1 in magnitude.
            return false;
        }
        // Rejects only when neither format is WITHIN or NEAR; one valid format is enough to go on.
        if(   ((leftFormat != WITHIN) && (leftFormat != NEAR))
        &&((rightFormat != WITHIN) && (rightFormat != NEAR))){
            return false; 
        }
        if(input==null || left==null || right==null)
            return false;
        if(input.length() <= 0)
            return false;
        if(left.length() <= 0 || right.length() <= 0)
            return false;
        
        // set up search engines
        bItr1= wordBreaks;
        // Any format other than WITHIN picks nearBreaks, which initWordBreaks leaves null.
        if(leftFormat != WITHIN){
            bItr1=nearBreaks;
        }
        // The cast needs the locale's collator to be a RuleBasedCollator; otherwise it throws
        // ClassCastException.
        leftSearchEngine = new PatternMatcher(
        left,
        new StringCharacterIterator(input),
        (RuleBasedCollator)currentCollator_,
        bItr1,
        locale);
        // Must run before secondWordBreaks and textBreaks are used, because both stay null until
        // then.
        initSecondaryCollator();
        bItr2= secondWordBreaks;
        if(rightFormat != WITHIN){
            bItr2=secondNearBreaks;
        }
        rightSearchEngine = new PatternMatcher(
        right,
        new StringCharacterIterator(input),
        (RuleBasedCollator)currentCollator2_,
        bItr2,
        locale);
        textBreaks.setText(input);//set text of the third-word break iterator
        // -1 means no match; the loop below stops as soon as either side runs out.
        leftIndex = leftSearchEngine.firstMatch();
        rightIndex = rightSearchEngine.firstMatch();
        finished = false;
        while(leftIndex!=-1 && rightIndex!=-1 && !finished){
            // get the distance between the potential indexes
            int dist = wordDistance(input,textBreaks,left,right,leftIndex,rightIndex);
            switch(type){
                // WITHIN
                case 0:
                // Distances from wordDistance count the later operand's first word. "a b" gives 1
                // and "a x b" gives 2, so WITHIN accepts 1 to formatLevel with left first.
                if(dist <= 0){  // reject, try the next right index
                    rightIndex = rightSearchEngine.matchFrom(rightIndex+1);
                    break;
                }
                // Right is too far after this left, so a later left may come closer.
                if(dist > formatLevel){  // reject, try the next left
                    leftIndex = leftSearchEngine.matchFrom(leftIndex+1);
                    break;
                }
                finished = true;  // accept
                break;
                // NEAR
                default:
                // Distance 0 means no word start lies between the two matches. Later right matches
                // are tried against the same left before that left is given up.
                if(dist == 0){// get the next right index to test against
                    boolean rejected;
                    int origRightIndex = rightIndex;
                    finished = false;
                    rejected = false;
                    rightIndex = rightSearchEngine.matchFrom(rightIndex + 1);
                    while(!finished && rightIndex!=-1 && !rejected){
                        dist = wordDistance(input,textBreaks,left,right,leftIndex,rightIndex);
                        if(dist == 0){  // try the next right index
                            rightIndex = rightSearchEngine.matchFrom(rightIndex + 1);
                        }
                        else if(dist > formatLevel){  // reject, try the next left
                            rejected = true;
                        }
                        else{  // accept
                            finished = true;
                        }
                    }
                    // Restoring the right index lets the next left be checked against the same
                    // right matches.
                    if(!finished){
                        // restore the index to the original value and try another
                        // left index
                        rightIndex = origRightIndex;
                        leftIndex = leftSearchEngine.matchFrom(leftIndex + 1);
                    }
                }
                else if(dist > formatLevel){ // reject, try the next left
                    // Right is too far after left, so advance left toward it.
                    leftIndex = leftSearchEngine.matchFrom(leftIndex + 1);
                }
                else if(dist < -formatLevel){ // reject, try the next right
                    // Right is too far before left, so advance right toward it.
                    rightIndex = rightSearchEngine.matchFrom(rightIndex + 1);
                }
                else{
                    // accept
                    finished = true;
                }
            }
        }
        return finished;
    }//------------------------------------------------------------------------
    
    
    /*
     * Determine the distance in words between two matched operands.  Words
     * are counted from the end of the earlier operand up to the start of the
     * later one.  The result is positive when src ends before arg and
     * negative otherwise.
     */
    protected final int wordDistance(String text, BreakIterator wordBreaks,
    String src,
    String arg, int indexSrc,
    int indexArg){
        int i,lenSrc,lenArg,stopIndex,inc,dist;
        
        // initialization
        i=0;
        dist = 0;
        lenSrc = src.length();
        lenArg=arg.length();
        // start at the last character of the earlier operand and stop at
        // the start of the later one
        if((indexSrc+lenSrc)<(indexArg+lenArg)){
            i=indexSrc+lenSrc-1;
            stopIndex=indexArg;
            inc=1;
        }
        else{
            //the other case.
            i=indexArg+lenArg-1;
            stopIndex=indexSrc;
            inc=-1;
        }
        // compute the distance
        while(i<stopIndex && i!=-1){
            // Each boundary that starts a letter or digit counts one word, so spaces and
            // punctuation add nothing. DONE (-1) ends the loop when the text runs out.
            i=wordBreaks.following(i);//return word index.
            // The last boundary equals text.length(), and charAt would throw there.
            if(i!=BreakIterator.DONE && i<text.length()) {
                if(Character.isLetterOrDigit(text.charAt(i))){
                    dist+=inc;
                }
            }
        }
        return dist;
    }//------------------------------------------------------------------------
    
    /*
     * Initialize fields for the secondary collator and break iterators, that
     * are required for comparing two operands using the near or within
     * operators.
     */
    private void initSecondaryCollator(){
        // Each of these is built once with the locale current at first use; a later setLocale does
        // not rebuild them.
        if(currentCollator2_==null)
            currentCollator2_=  Collator.getInstance(locale);
        if(secondWordBreaks == null)
            secondWordBreaks = BreakIterator.getWordInstance(locale);
        if(secondNearBreaks == null)
            secondNearBreaks = null;
        if (textBreaks ==null)
            textBreaks = BreakIterator.getWordInstance(locale);
        // setStrength only touches the primary collator, so the current level is copied here on
        // every proximity check.
        currentCollator2_.setStrength(strength);
        
    }//------------------------------------------------------------------------
    
    /**
     * Check if a string is a substring of input using the search operation.
     * Be sure to work with the appropriate collators, break
     * iterators and locales specified using the public member variables of this
     * class.
     *
     * @param strInput input string.
     * @param strPattern pattern string.
     * @param type EXACT_MATCH or WILDCARD_MATCH.
     * @return the position of the match, or -1.
     */
    public int isSubString(String strInput, String strPattern, int type) {
        int pos;
        PatternMatcher matcher;
        BreakIterator breaks = wordBreaks;
        // error checking
        if( (strInput==null) || (strPattern==null) )
            return -1;
        if( (strInput.length()<=0) || (strPattern.length()<=0) )
            return -1;
        // Any type other than the two match constants gives -1, the same as no match.
        if( (type != EXACT_MATCH) && (type != WILDCARD_MATCH) )
            return -1;
        // initialize the search operation.
        if(type == EXACT_MATCH)
            breaks = wordBreaks;
        else if(type == WILDCARD_MATCH)
            breaks = nearBreaks;
        else
            return -1;
        
        // WILDCARD_MATCH hands the matcher nearBreaks, which is left null.
        matcher = new PatternMatcher(strPattern,
        new StringCharacterIterator(strInput),
        (RuleBasedCollator) currentCollator_,
        breaks,
        locale);
        pos = matcher.firstMatch();
        if(pos==-1)
            return -1;
        return pos;
    }//------------------------------------------------------------------------
    
    /**
     * Word base string comparison function for this class of objects
     * using the current collator with the filteringLevel
     *
     * @param strInput input string.
     * @param strPattern pattern string.
     */
    public boolean isEquals(String strInput, String strPattern) {
        int len1, len2;
        int i;
        Vector vecInput,vecPattern;
        
        if((strPattern==null) || (strInput==null))
            return false;
        if(strInput.length()<=0 || strPattern.length()<=0)
            return false;
        
        vecInput=null;
        vecPattern=null;
        // With first false, every segment is kept, spaces and punctuation included. Both strings
        // must therefore split into the same number of pieces, and each pair must compare equal.
        vecInput = getInnerItems(strInput, wordBreaks, false);
        vecPattern = getInnerItems(strPattern, wordBreaks, false);
        
        len2 = vecPattern.size();
        len1 = vecInput.size();
        if(len1 != len2) return false;
        
        for(i=0;i<len2;i++){
            String strX = (String)vecPattern.elementAt(i);
            String strY = (String)vecInput.elementAt(i);
            // The comparison is at the current strength. At 0 (PRIMARY), case and accent
            // differences are ignored, so "resume" equals "Résumé".
            if(currentCollator_.compare(strX,strY) !=0){
                break;
            }
        }
        if(i!=len2) return false;
        else return true;
        
    }//------------------------------------------------------------------------
    
    /*
     * Return a Vector of Strings which comprises of the sub-words of an input
     * string. This function takes a BreakIterator instance as an argument and
     * chops the input string accordingly. The breaker is traversed using the
     * first() and next() methods, so the function just loops through these
     * methods until '-1' is returned. When first is true, only parts starting
     * with a letter or digit are kept.
     */
    public Vector getInnerItems(String sInput, BreakIterator bItr,boolean first){
        Vector vecInner = new Vector();
        int start,end;
        
        // Null, empty text or a null iterator give null, not an empty Vector.
        if(sInput==null)
            return null;
        if(sInput.length()<=0)
            return null;
        if(bItr==null)
            return null;
        
        // setText retargets the shared iterator, so earlier text set on it is lost.
        bItr.setText(sInput);
        start= bItr.first();
        end= bItr.next();
        while(end!=-1){
            String part = sInput.substring(start,end);
            if(first){
                // With first true, segments starting with a space or punctuation are dropped.
                if(Character.isLetterOrDigit(part.charAt(0)))
                    vecInner.addElement(part);
            }
            else
                vecInner.addElement(part);
            start = end;
            end= bItr.next();
        }
        return vecInner;
    }//------------------------------------------------------------------------
    
}
