/*
 * Generic reply envelope; each typed response subclass fixes T so that data is parsed into the
 * right bean.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * 服务端应答 {"status": 200, "message": "...", "data": {...}}
 */
public class BaseResponse<T> {
    /**
     * status is an int here, while the result beans carry their codes as strings.
     */
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
