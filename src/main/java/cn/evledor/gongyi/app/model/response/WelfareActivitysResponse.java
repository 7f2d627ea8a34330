/*
 * Gson target for the activity list, where getData returns the same List of WelfareActivity that
 * Gson built, with no copy.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.WelfareActivity;

import java.util.List;

/**
 * Response of the host user's volunteer activities.
 */
public class WelfareActivitysResponse implements BaseResponse<List<WelfareActivity>> {

    private int errcode;
    private List<WelfareActivity> data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public List<WelfareActivity> getData() {
        return data;
    }
}
