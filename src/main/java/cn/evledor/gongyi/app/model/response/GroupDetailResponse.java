/*
 * Gson target for a group-detail reply, exposing errcode and the DetailGroup under data through
 * the BaseResponse accessors.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.DetailGroup;

/**
 * Response of a group's details.
 */
public class GroupDetailResponse implements BaseResponse<DetailGroup> {

    private int errcode;
    private DetailGroup data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public DetailGroup getData() {
        return data;
    }
}
