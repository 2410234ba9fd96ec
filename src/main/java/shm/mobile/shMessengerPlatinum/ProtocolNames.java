package shm.mobile.shMessengerPlatinum;

/**
 * Display names of the supported IM protocols, indexed by protocol number.
 */
public interface ProtocolNames {
	
	public static final String[] protocolNames = { "Yahoo!", "MSN", "GTalk" };

}
