package qsbk.app.core.d;

/**
 * The network state l under the name the network receiver uses.
 */
public class NetworkManager extends l {
}
