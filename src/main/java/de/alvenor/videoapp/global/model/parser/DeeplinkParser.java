/*
 * Fills public fields from either a Bundle or a Uri; hasValidData treats a parse as usable when a
 * type was recognised. Fields are never cleared, so the Bundle path and the first two Uri branches
 * leave index values from an earlier parse in place.
 */
package de.alvenor.videoapp.global.model.parser;

import android.net.Uri;
import android.os.Bundle;

import de.alvenor.videoapp.global.model.DeeplinkingModel;

import java.util.List;

public class DeeplinkParser {
    public DeeplinkingModel.DeeplinkType mType = null;
    public String mId = null;

    public String mIndex = null;
    public DeeplinkingModel.DeeplinkType mIndexType = null;
    public String mIndexTypeId = null;

    public void parse(Bundle bundle){
        mId = bundle.getString("item_id");
        mType = DeeplinkingModel.DeeplinkType.byString(bundle.getString("item_type"));
    }

    public void parse(Uri data) {

        // The host acts as the first segment. "filters", "yoga-profile" and "recommendations" use
        // the host as type and the "item_id" query value as id. "deeplink" reads both type and id
        // from the query.
        String firstPathSegment = data.getHost();
        if(firstPathSegment != null && (firstPathSegment.equals("filters") || firstPathSegment.equals("yoga-profile") || firstPathSegment.equals("recommendations"))) {
            mId = data.getQueryParameter("item_id");
            mType = DeeplinkingModel.DeeplinkType.byString(firstPathSegment);
        }
        else if(firstPathSegment != null && firstPathSegment.equals("deeplink")) {

            mType = DeeplinkingModel.DeeplinkType.byString(data.getQueryParameter("item_type"));
            mId =  data.getQueryParameter("item_id");
        }
        else{
            // Any other host uses the path as type/id/index/indexType/indexTypeId. A path of
            // /video/42 gives mType from byString("video") and mId "42", with the index fields
            // null.
            List<String> pathSegments = data.getPathSegments();

            mType = DeeplinkingModel.DeeplinkType.byString(pathSegments != null && pathSegments.size() > 0 ? pathSegments.get(0) : null);
            mId = pathSegments != null && pathSegments.size() > 1 ? pathSegments.get(1) : null;
            mIndex =pathSegments != null && pathSegments.size() > 2 ? pathSegments.get(2) : null;

            mIndexType = DeeplinkingModel.DeeplinkType.byString(pathSegments != null && pathSegments.size() > 3 ? pathSegments.get(3) : null);
            mIndexTypeId =  pathSegments != null && pathSegments.size() > 4 ? pathSegments.get(4) : null;
        }
    }

    public boolean hasValidData(){
        // Only a non-null result from DeeplinkType.byString counts.
        return mType != null ? true : false;
    }

}
