package milato.y2.http;

/**
 * One binary part of a multipart upload: its bytes, content type (null for the generic binary
 * type) and file name.
 */
public class Y2FormBinary {
	public byte[] binary;
	public String mineType;
	public String fileName;

	public Y2FormBinary(byte[] binary, String mineType, String fileName){
		this.binary=binary;
		this.mineType=mineType;
		this.fileName=fileName;
	}
}
