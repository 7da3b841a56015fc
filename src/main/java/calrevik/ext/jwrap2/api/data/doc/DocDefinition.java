package calrevik.ext.jwrap2.api.data.doc;

/**
 * A document definition of the JWrap2 engine.
 */
public interface DocDefinition
{
    /** returns the definition as a string */
    public String writeString();
}
