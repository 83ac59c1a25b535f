package app.comm;

import app.model.VideoFrame;
import app.ui.ViewUtils;

import java.util.UUID;

/**
 * Class to store the information associated to a video command
 *
 */
@SuppressWarnings("unused")
public class VideoCommand {
	
	private String videoId;
	private int frameSize;
	private long timestamp;
	private int frameCount;
	private short extHeaderSize;
	private short extHeaderFlags;
	
	private byte[] videoIdBytes = null;
	private byte[] extraBytes = null;
	
	private String label = null;
	
	/**
	 * Geo extra-header
	 */
	public GeoHeader geo = null;
	
	/**
	 * Class to manage the geo-header part of the extra-header
	 *
	 */
	public class GeoHeader {
		
		private int cameraId;
		private int channelId;
		private int sequence;
		
		private int headerSize;
		private int flags;
		
		private int elevation;
		private int azimuth;
		
		private int heading;
		private int speed;
		
		private int distance;
		private int accuracy;
		
		private int altitude;
		
		private byte[] buffer;
		
		/**
		 * New geo-header
		 * 
		 * @param cameraId
		 * @param channelId
		 */
		public GeoHeader(int cameraId, int channelId) {
			// The size, camera, channel and sequence fields are written once here at offsets 0, 4,
			// 8 and 12. Flags and values follow from offset 16.
			headerSize = 48;
			sequence = 0;
			
			flags = 0;
			
			elevation = 0;
			azimuth = 0;
			
			heading = 0;
			speed = 0;
			
			distance = 0;
			accuracy = 0;
			
			altitude = 0;
			
			this.cameraId = cameraId;
			this.channelId = channelId;
			
			buffer = new byte[headerSize];
			System.arraycopy(toLittleEndian(headerSize), 0, buffer, 0, 4);
			System.arraycopy(toLittleEndian(this.cameraId), 0, buffer, 4, 4);
			System.arraycopy(toLittleEndian(this.channelId), 0, buffer, 8, 4);
			System.arraycopy(toLittleEndian(sequence), 0, buffer, 12, 4);
		}
		
		/**
		 * Compiles our geo object in a byte array
		 * 
		 * @return byte array with the geo header, null if no field is set
		 */
		public byte[] toBytes() {
			// Without any setter call there is nothing to send. The same buffer is reused, and
			// only the fields selected by the flag bits are rewritten.
			if (flags == 0) {
				return null;
			} else {
				System.arraycopy(toLittleEndian(flags), 0, buffer, 16, 4);
				
				if ((flags & 2) == 2) {
					System.arraycopy(toLittleEndian(azimuth), 0, buffer, 20, 4); //Azimuth (Longitude)
					System.arraycopy(toLittleEndian(elevation), 0, buffer, 24, 4); //Elevation (Latitude) 
					System.arraycopy(toLittleEndian(distance), 0, buffer, 32, 4); //Distance
				}
				
				if ((flags & 4) == 4) {
					System.arraycopy(toLittleEndian(speed), 0, buffer, 28, 4); //Speed
					System.arraycopy(toLittleEndian(heading), 0, buffer, 36, 4); //Heading
				}
				
				if ((flags & 32) == 32) {
					System.arraycopy(toLittleEndian(accuracy), 0, buffer, 40, 4); //Accuracy
				}
				
				if ((flags & 64) == 64) {
					System.arraycopy(toLittleEndian(altitude), 0, buffer, 44, 4); //Altitude
				}
				
				return buffer;
			}
		}
		
		/**
		 * Filter for the flag indicating which fields are being filled
		 * 
		 * @return integer with the flags set
		 */
		public int getFlags() {
			return flags;
		}
		
		/**
		 * Indicates speed and heading values
		 * 
		 * @param speedInMps
		 * @param headingInDegrees
		 */
		public void setSpeedAndHeading(double speedInMps, float headingInDegrees) {
			// Sets bits 4 and 16, and only bit 4 selects speed and heading in toBytes. For
			// example, 12.5 m/s gives 1250 and 90.5 degrees gives 9050.
			flags |= 20;
			speed = (int)(100 * speedInMps);
			heading = (int)(headingInDegrees * 100);
		}
		
		/**
		 * Indicates result for altitude
		 * 
		 * @param altitudeInDegrees
		 */
		public void setAltitude(double altitudeInDegrees) {
			flags |= 64;
			// For example, 45.5 gives 455000000. A wrapped value above 214.7483647 exceeds the
			// int range, so it is stored as its unsigned 32-bit pattern.
			altitude = (int)(long)(ViewUtils.wrapValue(0, 360, altitudeInDegrees) * 10000000);
		}
		
		/**
		 * Fills the correspondent values for a certain coordinates
		 * 
		 * @param longitudeInDegrees
		 * @param latitudeInDegrees
		 * @param altitudeInMeters
		 */
		public void setPosition(double longitudeInDegrees, double latitudeInDegrees, float altitudeInMeters) {
			// Assigning 11 replaces every earlier bit, so speed, accuracy and altitude must be set
			// after setPosition. For example, a longitude of 12.5 gives 125000000, and values
			// above 214.7483647 are stored as their unsigned 32-bit pattern the same way.
			flags = 11;
			azimuth = (int) (long) (ViewUtils.wrapValue(0, 360, longitudeInDegrees) * 10000000);
			elevation = (int) (ViewUtils.wrapValue(0, 180, latitudeInDegrees) * 10000000);
			distance = (int) (altitudeInMeters * 100);
		}
		
		/**
		 * Indicates the position accuracy of the coordinates
		 * 
		 * @param accuracyInMeters
		 */
		public void setAccuracy(float accuracyInMeters) {
			// The accuracy is stored in hundredths of a meter, so 3.5 gives 350.
			flags |= 32;
			accuracy = (int) (accuracyInMeters * 100);
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param vidIn
	 */
	public VideoCommand(String vidIn) {
		timestamp = 0;
		frameCount = 0;
		frameSize = 0;
		extHeaderSize = 0;
		extHeaderFlags = 0;
		
		videoId = vidIn;
		// A string that is not a UUID gives null, and fillHeader then leaves bytes 0 to 15
		// untouched.
		videoIdBytes = uuidToBytes(videoId);
		
		// This is the base extension header size, before any geo header is added.
		extHeaderSize = VideoFrame.HEADER_SIZE;
	}
	
	/**
	 * Converts the UUID string into a byte array
	 * 
	 * @param uuidIn
	 * @return byte array version of the UUID string, null if it cannot be converted
	 */
	public static byte[] uuidToBytes(String uuidIn) {
		if (uuidIn == null) {
			return null;
		}
		
		UUID uuid;
		try {
			uuid = UUID.fromString(uuidIn);
		} catch (Exception e) {
			return null;
		}
		
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		byte[] buffer = new byte[16];
		
		for (int i = 0; i < 8; i++) {
			buffer[i] = (byte) (msb >>> 8 * (7 - i));
		}
		for (int i = 8; i < 16; i++) {
			// The shift count is negative here. Java uses only its low six bits, so -8 acts as 56
			// and -64 as 0, which writes the low half big-endian like the high half.
			buffer[i] = (byte) (lsb >>> 8 * (7 - i));
		}
		
		return buffer;
	}

	/**
	 * Stores the information in the buffer passed as parameter
	 * 
	 * @param hdr
	 * @param frameNumber
	 * @param time
	 */
	public void fillHeader(byte[] hdr, int frameNumber, long time) {
		if (hdr == null) {
			return;
		}
		
		int hdrSize = hdr.length;
		// A buffer shorter than 36 bytes is left unchanged.
		if (hdrSize < VideoFrame.HEADER_SIZE) {
			return;
		}
		
		timestamp = time;
		frameCount = frameNumber;
		byte[] timestampBytes = {(byte)time, (byte)(time >>> 8), (byte)(time >>> 16), (byte)(time >>> 24), (byte)(time >>> 32), (byte)(time >>> 40), (byte)(time >>> 48), (byte)(time >>> 56)};
		
		//Filling the video id with the first three groups byte-swapped
		if (videoIdBytes != null) {
			hdr[3] = videoIdBytes[0];
			hdr[2] = videoIdBytes[1];
			hdr[1] = videoIdBytes[2];
			hdr[0] = videoIdBytes[3];
			
			hdr[5] = videoIdBytes[4];
			hdr[4] = videoIdBytes[5];
			
			hdr[7] = videoIdBytes[6];
			hdr[6] = videoIdBytes[7];
			
			System.arraycopy(videoIdBytes, 8, hdr, 8, 8); //Keep remaining 8 bytes as is
		}
		
		//With geo data, set the geo bit and add the geo header size once; otherwise clear the flag bits
		if (geo == null || geo.flags == 0) {
			// Without geo data the geo bit and the added geo size are taken back.
			if ((extHeaderFlags & 32) == 32) {
				extHeaderFlags = (short) (extHeaderFlags & ~(1 | 2 | 4 | 8 | 16 | 32));
				extHeaderSize = VideoFrame.HEADER_SIZE;
			}
		} else {
			if ((extHeaderFlags & 32) != 32) {
				extHeaderFlags |= 32;
				// The geo size is added only once. For example, 36 plus 48 gives 84.
				extHeaderSize += geo.headerSize;
			}
		}
		
		// For example, a 1000-byte buffer with a geo header gives 1000 - 84 = 916.
		frameSize = hdrSize - extHeaderSize;
		
		System.arraycopy(timestampBytes, 0, hdr, 16, 8); //Timestamp, little endian
		System.arraycopy(toLittleEndian(frameCount), 0, hdr, 24, 4);
		System.arraycopy(toLittleEndian(frameSize), 0, hdr, 28, 4);
		// The size and flags go in as little-endian 16-bit values at bytes 32 to 35.
		hdr[32] = (byte) extHeaderSize;
		hdr[33] = (byte) (extHeaderSize >> 8);
		hdr[34] = (byte) extHeaderFlags;
		hdr[35] = (byte) (extHeaderFlags >> 8);
	}
	
	/**
	 * String conversion
	 */
	@Override
	public String toString() {
		String result = "Video Command { videoId: " + videoId + ", frameSize: " + frameSize + ", timeStamp: " + timestamp + ", frameCount: " + frameCount + ", extHeaderSize: " + extHeaderSize + ", extHeaderFlags: " + extHeaderFlags + " }";
		
		return result;
	}
	
	private byte[] toLittleEndian(int value) {
		byte[] buffer = new byte[4];
		
		buffer[0] = (byte) value;
		buffer[1] = (byte) (value >>> 8);
		buffer[2] = (byte) (value >>> 16);
		buffer[3] = (byte) (value >>> 24);
		
		return buffer;
	}
}
