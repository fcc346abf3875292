package com.cyderel.ext.email;

import java.io.File;

import lombok.Data;

/**
 * An attachment from a file, or else from in-memory content with its content type and file name.
 */
@Data
public class EmailAttachement {

	private File file;

	private byte[] content;

	private String contentType;

	private String fileName;

	private Disposition disposition = Disposition.ATTACHMENT;

	public enum Disposition {
		ATTACHMENT("attachment"), INLINE("inline");

		private final String value;

		Disposition(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}
}
