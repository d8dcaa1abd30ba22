/*
 * Holds one login tracking record. The authorization screen builds one per login outcome, and Gson
 * serializes its fields by name into the data parameter of the tracking URL.
 */
package app.flash.small.game.model;

public class DataContentBean {
    private int loginType;
    /**
     * A numeric flag, not a boolean: the login code passes 0 for success and 1 for failure.
     */
    private int success;
    private String errorMsg;
    private String positionId;

    public DataContentBean(int loginType, int success, String errorMsg, String positionId) {
        this.loginType = loginType;
        this.success = success;
        this.errorMsg = errorMsg;
        this.positionId = positionId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getPositionId() {
        return positionId;
    }

    /**
     * Returns the int flag itself, despite the is prefix.
     */
    public int isSuccess() {
        return success;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "DataContentBean{" +
                "loginType=" + loginType +
                ", success=" + success +
                ", errorMsg='" + errorMsg + '\'' +
                ", positionId='" + positionId + '\'' +
                '}';
    }
}
