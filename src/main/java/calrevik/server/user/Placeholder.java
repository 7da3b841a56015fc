package calrevik.server.user;

/**
 * Placeholder used to create private and package-private constructors. 
 */
class Placeholder
{
	
}
