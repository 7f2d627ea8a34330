/*
 * Gson target for a fund-detail reply, with errcode beside data, and data stays null when the
 * reply carries no object.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.FundDetail;

/**
 * Response of a fund's details.
 */
public class FundDetailResponse implements BaseResponse<FundDetail> {

    private int errcode;
    private FundDetail data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public FundDetail getData() {
        return data;
    }
}
