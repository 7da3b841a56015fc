/*
 * A definition built from a string is kept as is and handed back unchanged by writeString.
 */
package calrevik.adapter.tool;

import calrevik.ext.jwrap2.api.data.doc.DocDefinition;

public class DocDefinitionImpl implements DocDefinition
{
    private String definition;

    public DocDefinitionImpl(String definition)
    {
        this.definition = definition;
    }

    public DocDefinitionImpl(AntQuery definition)
    {
        // Not implemented
    }

    @Override
    public String writeString()
    {
        return definition;
    }
}
