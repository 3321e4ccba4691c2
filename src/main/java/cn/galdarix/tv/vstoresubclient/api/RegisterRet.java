/*
 * Adds a user id, read from the reply's "member" object field "userCode", on top of the base
 * fields, but only when the base class reports success.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.io.Serializable;

import org.json.JSONObject;

public class RegisterRet extends NewApiBaseRet implements Serializable{

    protected String userid;

    public String getUserid() {
        return userid;
    }

    public RegisterRet(){}

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public RegisterRet(JSONObject json){
        super(json);
        if(isSuccess()){
            // When "member" is missing, or the call fails, userid stays null.
            JSONObject member=json.optJSONObject("member");
            if(member!=null)
                userid=member.optString("userCode");
        }
    }
}
