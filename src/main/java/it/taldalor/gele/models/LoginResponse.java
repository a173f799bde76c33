/*
 * Parses a login JSON reply into one reusable object: parseJson fills every field from the string
 * and returns the same instance, so a caller can write new LoginResponse().parseJson(body). Only
 * the authorization flag is required, and the other keys fall back to org.json defaults. The
 * nested Profile is built only when a profile object is present, and the getters then return the
 * parsed values unchanged.
 */
package it.taldalor.gele.models;

import it.taldalor.downloader.call.IParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse implements IParsable<LoginResponse> {

    private boolean isAuth;
    private int status;
    private String productId;
    private String promoId;
    private String serviceType;
    private Profile profile;
    private String edizione;

    @Override
    public LoginResponse parseJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // getBoolean throws JSONException when authorization is missing or is not a boolean, so
        // the parse stops before any other field is assigned.
        isAuth = jsonObject.getBoolean("authorization");
        // Missing keys give 0 here and empty strings below, never null, because optInt and
        // optString fall back to those defaults.
        status = jsonObject.optInt("status");
        productId = jsonObject.optString("product_id");
        promoId = jsonObject.optString("promo_id");
        serviceType = jsonObject.optString("service_type");
        edizione = jsonObject.optString("edizione");

        // optJSONObject yields null both when profile is absent and when it holds a non-object
        // value, and both cases leave profile null.
        JSONObject jsonProfileObject = jsonObject.optJSONObject("profile");

        if(jsonProfileObject != null){
            profile = new Profile();
            profile.setSn(jsonProfileObject.optString("sn"));
            profile.setGivenName(jsonProfileObject.optString("givenname"));
            profile.setHashId(jsonProfileObject.optString("hash_id"));
            profile.setUserType(jsonProfileObject.optString("user_type"));
            profile.setProfileId(jsonProfileObject.optString("profile_id"));
        } else {
            // Clearing the profile matters when the same instance is parsed twice, so a profile
            // from an earlier reply does not survive.
            profile = null;
        }

        return this;
    }

    public boolean isAuth() {
        return isAuth;
    }

    public int getStatus() {
        return status;
    }

    public String getProductId() {
        return productId;
    }

    public String getPromoId() {
        return promoId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getEdizione() {
        return edizione;
    }

    public static class Profile {
        private String sn;
        private String givenName;
        private String hashId;
        private String userType;
        private String profileId;

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getGivenName() {
            return givenName;
        }

        public void setGivenName(String givenName) {
            this.givenName = givenName;
        }

        public String getHashId() {
            return hashId;
        }

        public void setHashId(String hashId) {
            this.hashId = hashId;
        }

        public String getUserType() {
            return userType;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public String getProfileId() {
            return profileId;
        }

        public void setProfileId(String profileId) {
            this.profileId = profileId;
        }
    }

}
