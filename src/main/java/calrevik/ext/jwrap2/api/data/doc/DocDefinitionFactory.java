package calrevik.ext.jwrap2.api.data.doc;

import calrevik.ext.jwrap2.api.data.exception.FormatException;

/**
 * Makes the document definitions of the JWrap2 engine from their string form.
 */
public interface DocDefinitionFactory
{
    public DocDefinition create(String definition)
        throws FormatException;
}
