package calrevik.rmiapi;

/**
 * Old name of a result receiver, under which {@link HelloWorld_Skel} was
 * generated.
 */
public interface HelloWorld extends RmiResultReceiver {
}
