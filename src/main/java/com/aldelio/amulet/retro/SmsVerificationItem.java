package com.aldelio.amulet.retro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsVerificationItem {

    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("error")
    private Boolean error;

    /**
     * @return The code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code The code
     */
    public void setCode(String code) {
        this.code = code;
    }


    /**
     * @return The error
     */
    public Boolean isError() {
        return error;
    }

    /**
     * @param error The error
     */
    public void setError(Boolean error) {
        this.error = error;
    }

}
