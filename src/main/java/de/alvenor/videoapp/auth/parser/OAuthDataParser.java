/*
 * Copies six string fields from a JSON object into a new OAuthDataVo.
 */
package de.alvenor.videoapp.auth.parser;

import de.alvenor.videoapp.auth.vo.OAuthDataVo;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthDataParser {

    /**
     * Each getString throws JSONException when its key is absent, so one missing key fails the
     * whole parse and no partly filled object is returned.
     */
    public static OAuthDataVo parse(JSONObject jsonObject) throws JSONException {
        OAuthDataVo authData = new OAuthDataVo();
        authData.accessToken = jsonObject.getString("access_token");
        authData.tokenType = jsonObject.getString("token_type");
        authData.expiresIn = jsonObject.getString("expires_in");
        authData.refreshToken = jsonObject.getString("refresh_token");
        authData.scope = jsonObject.getString("scope");
        authData.createdAt = jsonObject.getString("created_at");
        return authData;
    }
}
