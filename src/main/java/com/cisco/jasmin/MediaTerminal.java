package com.cisco.jasmin;

/**
 * A terminal carries the local host, port, codecs, DTMF payload type and packet time, plus
 * separate key material for each direction. All of these are plain setters and getters.
 */
public interface MediaTerminal {

	public boolean addMediaTerminalListener(MediaTerminalListener listener);
	public boolean removeMediaTerminalListener(MediaTerminalListener listener);

	/**
	 * Returns local ip address
	 */
	public String getHost();

	/**
	 * @return local port
	 */
	public int getPort();

	/**
	 * @return configured codecs
	 */
	public int[] getCodecs();

	/**
	 * @return dtmf payload type
	 */
	public int getDTMFPayloadType();

	/**
	 * @return configured packetization
	 */
	public int getPacketTime();

	/**
	 * set local ip address
	 * @param host
	 */
	public void setHost(String host);

	/**
	 * set local port
	 * @param port
	 */
	public void setPort(int port);

	/**
	 * set list of codecs
	 * @param codecs list of codecs
	 */
	public void setCodecs(int[] codecs);

	/**
	 * @param payloadType
	 */
	public void setDTMFPayloadType(int payloadType);

	/**
	 * @param packetTime packetization
	 */
	public void setPacketTime(int packetTime);


	/**
	 * send the DTMF tones to the associated connection.
	 * @param dtmfInfo
	 */
	public void sendDTMF(String dtmfInfo);



	/**
	 * The hash key is a String, while the master and salt keys below are byte arrays. Each
	 * direction is set on its own.
	 */
	public void setRxHashKey(String rxHashKey);
	public String getRxHashKey();

	public void setRxMasterKey(byte[] rxMasterKey);
	public byte[] getRxMasterKey();

	public void setRxSaltKey(byte[] rxSaltKey);
	public byte[] getRxSaltKey();


	public void setTxHashKey(String txHashKey);
	public String getTxHashKey();

	public void setTxMasterKey(byte[] txMasterKey);
	public byte[] getTxMasterKey();

	public void setTxSaltKey(byte[] txSaltKey);
	public byte[] getTxSaltKey();

	/**
	 * These numbers match the static RTP payload types: 0 for mu-law, 8 for A-law and 18 for
	 * G.729. A codec array holds them as ints.
	 */
	public static class Codec {
		/**
		 * G711 ULAW
		 */
		public static final int G711ULAW = 0;
		/**
		 * G711 ALAW
		 */
		public static final int G711ALAW = 8;

		/**
		 * G729 codec
		 */
		public static final int G729 = 18;

		/**
		 * Never returns null. Other payload numbers return "Unknown codec " with the number
		 * appended.
		 */
		public static String toString(int codec) {
			switch (codec) {
			case G711ULAW:
				return "G.711-uLaw";
			case G711ALAW:
				return "G.711-aLaw";
			case G729:
				return "G.729";
			default:
				return "Unknown codec " + codec;
			}
		}
	}




}
