// Replacement for the signing client library's file value object.
package org.talvivan.client.vo;

import org.talvivan.client.sign.TypeFile;

public class FileVO {

	private final String filename;
	private byte[] bytes;
	private final TypeFile typeFile;

	public FileVO(String filename, byte[] bytes, TypeFile typeFile) {
		this.filename = filename;
		this.bytes = bytes;
		this.typeFile = typeFile;
	}

	public String getFilename() {
		return filename;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public TypeFile getTypeFile() {
		return typeFile;
	}
}
