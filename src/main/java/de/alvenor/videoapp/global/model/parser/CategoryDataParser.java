/*
 * Turns a JSON object with a "categories" array into FirestoreCategoryVO objects, one per element
 * in array order. Each is marked server-delivered, filterable and a child of AlveNorVideos.
 */
package de.alvenor.videoapp.global.model.parser;

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDataParser {

    public static ArrayList<FirestoreCategoryVO> parse(final JSONObject dataObject) throws JSONException {
        ArrayList<FirestoreCategoryVO> categoryVOS = new ArrayList<>();

        // Throws JSONException to the caller if "categories" is missing or not an array; the same
        // applies at getJSONObject for an element that is not an object.
        JSONArray categoriesArr = dataObject.getJSONArray("categories");
        for (int i = 0; i < categoriesArr.length(); i++) {
            JSONObject categoryObject = categoriesArr.getJSONObject(i);
            FirestoreCategoryVO categoryVO = parseVo(categoryObject);
            categoryVOS.add(categoryVO);
        }
        return categoryVOS;
    }

    private static FirestoreCategoryVO parseVo(final JSONObject object) {

        FirestoreCategoryVO vo = new FirestoreCategoryVO();
        // A missing or mistyped field is only printed, and the partly filled object is still
        // returned. A category without "name" keeps its id but has no name, image URL, type,
        // parent type or filterable flag set.
        try {
            vo.id = object.getInt("id");
            vo.name = object.getString("name");
            vo.imageUrl = object.getString("image_url");
            vo.type = FirestoreCategoryVO.Type.ServerDeliveredContent;

            vo.parentCategoryType = FirestoreCategoryVO.Type.AlveNorVideos;
            vo.isFilterable = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vo;
    }
}
