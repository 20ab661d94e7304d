/*
 * Builds a StaticPageVO from the first entry of the response's pages array and keeps the whole
 * response as raw JSON.
 */
package de.alvenor.videoapp.global.model.parser;

import de.alvenor.videoapp.global.model.vo.StaticPageVO;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticPageParser {

    public StaticPageVO parse(JSONObject jsonObj) {

        StaticPageVO staticPageVO = new StaticPageVO();
        try {
            JSONObject page = (JSONObject) jsonObj.getJSONArray("pages").get(0);
            staticPageVO.id = page.getString("id");
            staticPageVO.title = page.getString("title");
            staticPageVO.bodyHtml = page.getString("body_html");
            staticPageVO.rawJsonData = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return staticPageVO;
    }
}
