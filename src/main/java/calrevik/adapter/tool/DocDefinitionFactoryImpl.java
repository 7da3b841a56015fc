/*
 * Builds DocDefinition objects by passing each create overload to the matching DocDefinitionImpl
 * constructor; the string form is stored without any parsing here.
 */
package calrevik.adapter.tool;

import calrevik.ext.jwrap2.api.data.doc.DocDefinition;
import calrevik.ext.jwrap2.api.data.doc.DocDefinitionFactory;
import calrevik.ext.jwrap2.api.data.exception.FormatException;

public class DocDefinitionFactoryImpl implements DocDefinitionFactory
{
    public DocDefinition create(String definitionString)
        throws FormatException
    {
        return new DocDefinitionImpl(definitionString);
    }

    public DocDefinition create(AntQuery definition)
    {
        return new DocDefinitionImpl(definition);
    }
}
