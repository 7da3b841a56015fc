package calrevik.util.html;

/**
 * interface for a HtmlParser Handler
 * implement this for HtmlParser 
 */
public interface HtmlElementHandler 
{
	/**
	 * handle a string encountered in the Html
	 */
	void handleText(String text, int position);
	
	/** handle a &lt;start Tag&gt;
	 */
	void handleStartTag(String tag, String attributes, int position);
	
	/** handle a &lt;end Tag&gt;
	 */
	void handleEndTag(String tag, int position);
	
	/** handle a &lt;!DOCTYPE ...&gt;
	 */
	void handleDocType(String docType, int position);
	
	/** handle a &lt; -- comment text -- &gt;
	 */
	void handleComment(String comment, int position);
    
	/** handle a special character
	 */
	void handleSpecialCharacter(String text, int position);

} // interface HtmlElementHandler

/* End of File */
