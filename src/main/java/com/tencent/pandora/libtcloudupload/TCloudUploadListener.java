/*
 * Forwards one upload session's progress and final publish result to TCloudUpload, tagged with the
 * session id given at construction.
 */
package com.tencent.pandora.libtcloudupload;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;

public class TCloudUploadListener implements TXUGCPublishTypeDef.ITXVideoPublishListener {

	private int m_nSessionId;
	
	public TCloudUploadListener(int sessionId)
	{
		m_nSessionId = sessionId;
	}
	
	@Override
	public void onPublishProgress(long uploadBytes, long totalBytes) {
		// The multiplication is done in long before truncating, e.g. 512 of 2048 bytes gives 25; a
		// totalBytes of 0 throws ArithmeticException.
		int progress = (int) (uploadBytes * 100 / totalBytes);
		TCloudUpload.OnProgress(m_nSessionId,  progress);
	}

	@Override
	public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
		// 发布结果
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"retCode\":\"").append(result.retCode).append("\"");
		sb.append(",\"descMsg\":\"").append(result.descMsg).append("\"");
		sb.append(",\"videoId\":\"").append(result.videoId).append("\"");
		sb.append(",\"videoURL\":\"").append(result.videoURL).append("\"");
		sb.append(",\"coverURL\":\"").append(result.coverURL).append("\"");
		sb.append("}");

		// On success (retCode 0) the JSON built above is sent; otherwise only descMsg. Field
		// values are inserted without escaping.
		TCloudUpload.OnPublishComplete(m_nSessionId, result.retCode, result.retCode == 0 ? sb.toString(): result.descMsg);
	}
}
