/*
 * Turns a JSON object with a "products" array into PurchaseProductVo objects and stores them in
 * two public fields: a list in array order and a map keyed by subscription SKU. Both fields stay
 * null until parse is first called.
 */
package de.alvenor.videoapp.purchase.parser;

import de.alvenor.videoapp.purchase.vo.PurchaseProductVo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDataParser {

    public ArrayList<PurchaseProductVo> productVos;
    public HashMap<String, PurchaseProductVo> skuVoMap;

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    public void parse(JSONObject json) throws JSONException{

        // Each call replaces both collections, so results from an earlier call are dropped; an
        // empty array leaves them empty, and a missing key throws JSONException, leaving only the
        // products read up to that point.
        productVos = new ArrayList<>();
        skuVoMap = new HashMap<>();

        JSONArray productJsonArray = json.getJSONArray("products");

        for (int i = 0; i < productJsonArray.length(); i++) {

            JSONObject productJson = productJsonArray.getJSONObject(i);

            PurchaseProductVo productVO = new PurchaseProductVo();
            productVO.productId             = productJson.getInt("id");
            productVO.subscriptionSKU       = productJson.getString("google_subscription_id");
            productVO.productName           = productJson.getString("name");
            productVO.descriptionHtml       = productJson.getString("description_html");
            productVO.subscriptionCycleLength = productJson.getLong("subscription_cycle_length");

            productVos.add(productVO);
            // When two products share a SKU, the list keeps both but the map keeps only the later
            // one.
            skuVoMap.put(productVO.subscriptionSKU, productVO);
        }
    }
}
