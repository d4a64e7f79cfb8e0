package com.easemob.chat;

/**
 * A body whose content lies on a server: asyncFetchMessage downloads remoteUrl into localUrl.
 */
public class FileMessageBody extends MessageBody {
	public String fileName;
	public String remoteUrl;
	public String localUrl;

	public FileMessageBody(String fileName, String remoteUrl) {
		this.fileName = fileName;
		this.remoteUrl = remoteUrl;
	}
}
