/*
 * Stand-in for the LINE SDK's login result (not served here), with the response code, credential,
 * profile and error data it carries. Serializable, so that it travels back in the result intent.
 */
package com.linecorp.linesdk.auth;

import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;

import java.io.Serializable;

/**
 * The LINE SDK's own login result is Parcelable, not Serializable.
 */
public class LineLoginResult implements Serializable {

    /**
     * There are only three codes here; the LINE SDK also reports network, server and internal
     * errors.
     */
    public enum ResponseCode { SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR }

    private final ResponseCode responseCode;
    private final LineCredential credential;
    private final LineProfile profile;
    private final LineApiError errorData;

    private LineLoginResult(ResponseCode responseCode, LineCredential credential, LineProfile profile, LineApiError errorData) {
        this.responseCode = responseCode;
        this.credential = credential;
        this.profile = profile;
        this.errorData = errorData;
    }

    public static LineLoginResult success(String userId, String displayName, String pictureUrl, String accessToken) {
        return new LineLoginResult(ResponseCode.SUCCESS, new LineCredential(new LineAccessToken(accessToken)),
                new LineProfile(userId, displayName, pictureUrl), null);
    }

    public static LineLoginResult canceled() {
        return new LineLoginResult(ResponseCode.CANCEL, null, null, null);
    }

    public static LineLoginResult error(String message) {
        return new LineLoginResult(ResponseCode.AUTHENTICATION_AGENT_ERROR, null, null, new LineApiError(message));
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public LineCredential getLineCredential() {
        return credential;
    }

    public LineProfile getLineProfile() {
        return profile;
    }

    public LineApiError getErrorData() {
        return errorData;
    }

    public static class LineCredential implements Serializable {
        private final LineAccessToken accessToken;

        LineCredential(LineAccessToken accessToken) {
            this.accessToken = accessToken;
        }

        public LineAccessToken getAccessToken() {
            return accessToken;
        }
    }

    public static class LineProfile implements Serializable {
        private final String userId;
        private final String displayName;
        private final String pictureUrl;

        LineProfile(String userId, String displayName, String pictureUrl) {
            this.userId = userId;
            this.displayName = displayName;
            this.pictureUrl = pictureUrl;
        }

        public String getUserId() {
            return userId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Uri getPictureUrl() {
            return pictureUrl == null ? null : Uri.parse(pictureUrl);
        }
    }

    /**
     * The LINE SDK's error also has getters for its message and HTTP response code; here only
     * toString shows the message.
     */
    public static class LineApiError implements Serializable {
        private final String message;

        LineApiError(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "LineApiError{message='" + message + "'}";
        }
    }
}
