/*
 * A generic reply shape that exposes an integer error code and a payload of type T.
 */
package cn.evledor.gongyi.app.model.response;

public interface BaseResponse<T> {

    int getErrcode();
    T getData();

}
