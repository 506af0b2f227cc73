/*
 * Keeps the signed-in user's profile, session tokens, flags, linked-account names and last
 * location in one private SharedPreferences file, reached through a lazily created shared
 * instance. The inner CCSERSharePreference does the typed reads and writes. The outer getters pair
 * a key constant with the default returned when that key was never written. saveUserInfo copies a
 * server user record into the store and derives the linked-account count. logout first posts the
 * current token pair to the server, then blanks the profile and session fields.
 */
package org.valtebex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.User_Info;

public class CCSERConfig {

    /**
     * These strings are the key names inside the preferences file, so changing one makes values
     * saved under the old name unreachable.
     */
    public static final String USERHEAD_URL = "Head_Url";
    public static final String USERTOKEN_ID = "TOKEN_ID";
    public static final String USER_TOKEN = "user_token";
    public static final String USER_ADDRESS = "User_Address";
    public static final String DIVICE_TOKEN = "Divice_Token";
    public static final String FIRST_IN = "first_in";
    /**
     * Name of the single preferences file opened in MODE_PRIVATE by the inner helper.
     */
    public static final String KEY_SHAREDPREFERENCES = "CCSERConfig";
    public static final String USER_ID = "USER_ID";
    public static final String IS_LOGIN = "isLogin";
    public static final String PUSH_STATUS = "Push_Staus";
    public static final String IS_AUTHED = "isAuth";
    public static final String ISFRIST_OPEN = "isFristOpen";
    public static final String ISFRIST_LOGIN = "isFristLogin";
    public static final String ISSETPASSWORD = "IsPassword";
    public static final String USER_NICK_NAME = "user_nick_name";
    public static final String USER_MOBLE_NUM = "MobileNum";
    public static final String MY_COUNT = "MyCount";
    public static final String USER_SEX = "User_Sex";
    public static final String USER_LATITUTE = "Latitude";
    public static final String USER_LONGITUDE = "Longitude";
    public static final String USER_CITY = "City";
    public static final String SINA = "Nickname_SINA";
    public static final String WEIXIN = "Nickname_WEIXIN";
    public static final String QQ = "Nickname_QQ";
    public static final String BANG_NUM = "BANG_NUM";
    public static final String SUCCEEDCHILDREN = "succeedchild";

    /**
     * Built in the constructor; every save and get method below goes through it.
     */
    private CCSERSharePreference mSharePreference;
    /**
     * Filled by getInstance; tuichu also reads the token pair through this field rather than
     * through this.
     */
    public static CCSERConfig ccserConfig;
    /**
     * Read by the inner class constructor to open the preferences file.
     */
    private Context context;

    /**
     * Non-static inner class, so it can only be built from a CCSERConfig whose context is already
     * set.
     */
    public class CCSERSharePreference {
        private SharedPreferences sharePreferences;

        public CCSERSharePreference() {
            this.sharePreferences = context.getSharedPreferences(KEY_SHAREDPREFERENCES, Context.MODE_PRIVATE);
        }

        public SharedPreferences getSharePreferences() {
            return sharePreferences;
        }

        //保存数据
        public void SaveString(String KeyName, String strings) {
            // commit() writes synchronously and returns a success flag, which is dropped here, so
            // a failed write is silent. The other Save methods work the same way.
            sharePreferences.edit().putString(KeyName, strings).commit();
        }

        public String GetString(String KeyName, String i) {
            return sharePreferences.getString(KeyName, i);
        }

        public void SaveInt(String KeyName, int i) {
            sharePreferences.edit().putInt(KeyName, i).commit();
        }

        public int GetInt(String KeyName, int i) {
            return sharePreferences.getInt(KeyName, i);
        }

        public void SaveBoolean(String KeyName, boolean i) {
            sharePreferences.edit().putBoolean(KeyName, i).commit();
        }

        /**
         * The Boolean default is unboxed for getBoolean, so passing null throws
         * NullPointerException.
         */
        public boolean GetBoolean(String KeyName, Boolean i) {
            return sharePreferences.getBoolean(KeyName, i);
        }

        public void SaveFloat(String KeyName, float i) {
            sharePreferences.edit().putFloat(KeyName, i).commit();
        }

        /**
         * Falls back to 0 when the key is absent, so an unsaved latitude or longitude reads as
         * 0.0.
         */
        public Float GetFloat(String KeyName) {
            return sharePreferences.getFloat(KeyName, 0);
        }
    }

    /**
     * Only the context of the first call is kept; contexts passed on later calls are ignored.
     */
    public static CCSERConfig getInstance(Context context) {
        if (ccserConfig == null) {
            ccserConfig = new CCSERConfig(context);
        }
        return ccserConfig;
    }

    public CCSERConfig(Context context) {
        // Must be assigned before the helper is created, because the helper's constructor reads
        // context.
        this.context = context;
        mSharePreference = new CCSERSharePreference();
    }

    public SharedPreferences getSharePreferences() {
        return mSharePreference.getSharePreferences();
    }

    public void saveUserId(String userId) {
        mSharePreference.SaveString(USER_ID, userId);
    }

    public String getUserId() {
        return mSharePreference.GetString(USER_ID, "");
    }

    public void saveToken(String token) {
        mSharePreference.SaveString(USER_TOKEN, token);
    }

    public String getToken() {
        return mSharePreference.GetString(USER_TOKEN, "");
    }

    public String getTokenId() {
        return mSharePreference.GetString(USERTOKEN_ID, "");
    }

    public void saveTokenId(String tokenId) {
        mSharePreference.SaveString(USERTOKEN_ID, tokenId);
    }

    public void saveDiviceToken(String diviceToken) {
        mSharePreference.SaveString(DIVICE_TOKEN, diviceToken);
    }

    public String getDiviceToken() {
        return mSharePreference.GetString(DIVICE_TOKEN, "");
    }

    public void saveFirstIn(boolean firstIn) {
        mSharePreference.SaveBoolean(FIRST_IN, firstIn);
    }

    /**
     * Defaults to true, so a fresh install counts as a first entry until saveFirstIn(false) is
     * called.
     */
    public boolean getFirstIn() {
        return mSharePreference.GetBoolean(FIRST_IN, true);
    }

    public void saveIsLogin(boolean isLogin) {
        mSharePreference.SaveBoolean(IS_LOGIN, isLogin);
    }

    public boolean getIsLogin() {
        return mSharePreference.GetBoolean(IS_LOGIN, false);
    }

    public String getPushStatus() {
        return mSharePreference.GetString(PUSH_STATUS, "");
    }

    public void savePushStatus(String statues) {
        mSharePreference.SaveString(PUSH_STATUS, statues);
    }

    public void saveIsAuthed(boolean authed){
        mSharePreference.SaveBoolean(IS_AUTHED, authed);
    }

    public boolean getIsAuthed(){
        return mSharePreference.GetBoolean(IS_AUTHED, false);
    }

    public void saveIsFristOpen(boolean frist){
        mSharePreference.SaveBoolean(ISFRIST_OPEN, frist);
    }

    /**
     * Unlike getFirstIn, this flag defaults to false when never saved.
     */
    public boolean getIsFristOpen(){
        return mSharePreference.GetBoolean(ISFRIST_OPEN, false);
    }

    public void saveIsFristLogin(boolean frist){
        mSharePreference.SaveBoolean(ISFRIST_LOGIN, frist);
    }

    public boolean getIsFristLogin(){
        // Defaults to true, so the first login is assumed until saveIsFristLogin(false) is stored.
        return mSharePreference.GetBoolean(ISFRIST_LOGIN, true);
    }

    public void saveIsHavePassword(boolean have){
        mSharePreference.SaveBoolean(ISSETPASSWORD, have);
    }

    public boolean getIsHavePassword(){
        return mSharePreference.GetBoolean(ISSETPASSWORD, false);
    }

    public void saveChildrenNum(String success){
        mSharePreference.SaveString(SUCCEEDCHILDREN, success) ;
    }

    /**
     * Stored and returned as a string, with "" when nothing was saved.
     */
    public String getChildrenNum(){
        return mSharePreference.GetString(SUCCEEDCHILDREN, "");
    }

    public void saveUserNickName(String nickName) {
        mSharePreference.SaveString(USER_NICK_NAME, nickName);
    }

    public String getUserNickName() {
        return mSharePreference.GetString(USER_NICK_NAME, "");
    }

    public String getUserSex() {
        return mSharePreference.GetString(USER_SEX, "");
    }

    public void saveUserSex(String userSex) {
        mSharePreference.SaveString(USER_SEX, userSex);
    }

    public void saveHeadUrl(String headUrl) {
        mSharePreference.SaveString(USERHEAD_URL, headUrl);
    }

    public String getHeadUrl() {
        return mSharePreference.GetString(USERHEAD_URL, "");
    }

    public void savePhoneNumber(String phoneNumber) {
        mSharePreference.SaveString(USER_MOBLE_NUM, phoneNumber);
    }

    public String getPhoneNumber() {
        return mSharePreference.GetString(USER_MOBLE_NUM, "");
    }

    public void saveUserCount(String count) {
        mSharePreference.SaveString(MY_COUNT, count);
    }

    public String getUserCount() {
        return mSharePreference.GetString(MY_COUNT, "");
    }

    public int getBangNum() {
        // Returns 0 when the count was never stored.
        return mSharePreference.GetInt(BANG_NUM, 0);
    }

    public void addBangNum(int num){
        // Adds without any lower or upper bound; with a stored 2, addBangNum(1) stores 3 and
        // addBangNum(-5) stores -3.
        int number = num;
        number = getBangNum() + number;
        mSharePreference.SaveInt(BANG_NUM, number);
    }

    public void subBangNum(int num){
        int number = 0;
        number = getBangNum() - 1;
        // Only a strictly larger count is reduced; otherwise the result is clamped to zero. With a
        // stored 3, subBangNum(1) stores 2, while with a stored 1, subBangNum(1) stores 0.
        if(getBangNum() > num){
            number = getBangNum() - num;
        } else {
            number = 0;
        }
        mSharePreference.SaveInt(BANG_NUM, number);
    }

    public void saveLatitude(float lat) {
        mSharePreference.SaveFloat(USER_LATITUTE, lat);
    }

    public float getLatitude() {
        return mSharePreference.GetFloat(USER_LATITUTE);
    }

    public void saveLongitude(float lon) {
        mSharePreference.SaveFloat(USER_LONGITUDE, lon);
    }

    public float getLongitude() {
        return mSharePreference.GetFloat(USER_LONGITUDE);
    }

    public void saveUserAddress(String address){
        mSharePreference.SaveString(USER_ADDRESS, address);
    }

    public String getUserAddress(){
        return mSharePreference.GetString(USER_ADDRESS, "");
    }

    public void saveNickNameQQ(String qq){
        mSharePreference.SaveString(QQ, qq);
    }

    public String getNickNameQQ(){
        return mSharePreference.GetString(QQ, "");
    }

    public void saveNickNameSINA(String sina){
        mSharePreference.SaveString(SINA, sina);
    }

    public String getNickNameSINA(){
        return mSharePreference.GetString(SINA, "");
    }

    public void saveNickNameWEIXIN(String weixin){
        mSharePreference.SaveString(WEIXIN, weixin);
    }

    public String getNickNameWEIXIN(){
        return mSharePreference.GetString(WEIXIN, "");
    }

    /**
     * 保存用户信息
     */
    public void saveUserInfo(User_Info user_info) {
        // 用户信息
        saveUserId(user_info.getId());
        // The head URL is only replaced when a logo is present, so an empty logo keeps the
        // previous user's stored URL.
        if (!GeneralUtil.isEmpty(user_info.getUser_logoy())) {
            mSharePreference.SaveString(USERHEAD_URL, BitmapUtil.getSmallUrl(user_info.getUser_logoy()));
        }
        mSharePreference.SaveString(USER_NICK_NAME, user_info.getNickname());
        // Only the exact string "1" marks the user as authenticated; any other value stores false.
        // A null value throws before the rest of the record is saved.
        if (user_info.getId_authed().equals("1")) {
            mSharePreference.SaveBoolean(IS_AUTHED, true);
        } else {
            mSharePreference.SaveBoolean(IS_AUTHED, false);
        }
        // "1" is stored as the male label; every other value, including an empty one, is stored as
        // the female label.
        if (user_info.getSex().equals("1")) {
            mSharePreference.SaveString(USER_SEX, "男");
        } else {
            mSharePreference.SaveString(USER_SEX, "女");
        }
        mSharePreference.SaveString(USER_MOBLE_NUM, user_info.getMobile());
        // 登陆成功
        mSharePreference.SaveBoolean(IS_LOGIN, true);
        //推送状态
        mSharePreference.SaveString(PUSH_STATUS, user_info.getIspush());
        //绑定信息
        mSharePreference.SaveInt(BANG_NUM, 0);
        // Counts linked logins: one each for a non-empty mobile, Sina, WeChat and QQ name. For
        // example, mobile plus QQ gives 2, and all four present give 4.
        int num = 0;
        saveUserCount(user_info.getIntegral());
        if (!GeneralUtil.isEmpty(user_info.getMobile())) {
            num += 1;
        }
        // Empty names are saved as "" instead of being skipped, so names left from a previous
        // account are cleared.
        if(!GeneralUtil.isEmpty(user_info.getNicksina())){
            num += 1;
            saveNickNameSINA(user_info.getNicksina());
        } else {
            saveNickNameSINA("");
        }
        if(!GeneralUtil.isEmpty(user_info.getNickthree())){
            num += 1;
            saveNickNameWEIXIN(user_info.getNickthree());
        } else {
            saveNickNameWEIXIN("");
        }
        if(!GeneralUtil.isEmpty(user_info.getNickqq())){
            num += 1;
            saveNickNameQQ(user_info.getNickqq());
        } else {
            saveNickNameQQ("");
        }
        // Replaces the zero written just above with the computed count.
        mSharePreference.SaveInt(BANG_NUM, num);
        // Only "1" means a password is set; any other value stores false.
        if(user_info.getPwd().equals("1")){
            saveIsHavePassword(true);
        } else {
            saveIsHavePassword(false);
        }
    }

    /**
     * Clears the session and profile fields but leaves BANG_NUM, MY_COUNT, the children count, the
     * address and the location as they were.
     */
    public void logout(){
        // Must run first: the request parameters are read synchronously inside tuichu, before
        // saveToken and saveTokenId blank them below.
        tuichu();
        saveUserNickName("");
        saveHeadUrl("");
        saveIsAuthed(false);
        saveUserSex("");
        savePhoneNumber("");
        saveIsLogin(false);
        savePushStatus("");
        saveToken("");
        saveTokenId("");
        saveNickNameSINA("");
        saveNickNameWEIXIN("");
        saveNickNameQQ("");
        saveUserId("");
    }

    /**
     * Sends the current token, token id and CCSERM value to the USER_LANLON endpoint as an
     * asynchronous POST and returns at once.
     */
    public void tuichu(){
        Map<String, String> param = new HashMap<>();
        param.put("token", ccserConfig.getToken());
        param.put("tokenid", ccserConfig.getTokenId());
        param.put("ccserm", ConstantValues.CCSERM);
        // Both callbacks are empty, so the server's reply and any network error are ignored, and
        // logout never waits for this request.
        OkHttpClientManager.postAsyn(ConstantValues.USER_LANLON, param, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onResponse(M_Bean<String> response) {

            }

            @Override
            public void onError(Request request, Exception e) {

            }
        });
    }

}
