/*
 * Gson fills both fields from the reply, and the BaseResponse getters hand them back unchanged.
 * data is null when the reply has none.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.WePayKeys;

/**
 * Response of a pay request: errcode and the prepay keys.
 */
public class WePayResponse implements BaseResponse<WePayKeys> {

    private int errcode;
    private WePayKeys data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public WePayKeys getData() {
        return data;
    }
}
