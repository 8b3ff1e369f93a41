/*
 * Adapts an SDK response callback to a property listener. A success reads the named property from
 * the response's "properties" object. A pending status reports transfer progress. Any other status
 * reports the error code and message. The string argument is passed unchanged to whichever
 * listener method is called, and a null listener makes every branch a no-op.
 */
package app.binder.client;

import api.ApiResponse;
import api.ResponseData;

import com.belrazo.binder.model.entity.EntityBase;

import meeting.sdk.BinderSdk;

public class TransferCallback implements BinderSdk.ResponseCallback {
	private final String propertyName;
	private final EntityBase.PropertyListener listener;

	public TransferCallback(String property, EntityBase.PropertyListener listener) {
		this.propertyName = property;
		this.listener = listener;
	}

	@Override
	public void onResponse(ApiResponse apiResponse, String s) {
		ApiResponse.ResponseStatus status = apiResponse.getStatus();
		if (status == ApiResponse.ResponseStatus.SUCCESS) {
			// value stays null when the response has no data or no properties object, and
			// onCompleted still fires with that null.
			String value = null;
			ResponseData data = apiResponse.getData();
			if (data != null) {
				ResponseData properties = data.getObject("properties");
				if (properties != null) {
					value = properties.getString(propertyName);
				}
			}
			if (listener != null) {
				listener.onCompleted(s, value);
			}
		} else if (status == ApiResponse.ResponseStatus.PENDING) {
			// With no data, progress is reported as 0 of 0 bytes.
			long current = 0;
			long total = 0;
			ResponseData data = apiResponse.getData();
			if (data != null) {
				total = data.getLong("total_bytes");
				current = data.getLong("bytes");
			}
			if (listener != null) {
				listener.onProgress(s, current, total);
			}
		} else {
			if (listener != null) {
				int errCode = apiResponse.getErrorCode();
				String errMsg = apiResponse.getErrorMessage();
				listener.onError(s, errCode, errMsg);
			}
		}
	}

}
