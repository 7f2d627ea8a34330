/*
 * Gson target for the welfare tags reply: a single Welfare object under data beside errcode, both
 * read through BaseResponse.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.Welfare;

/**
 * Response of the welfare tags: the fund and wish lists.
 */
public class WelfareTagsResponse implements BaseResponse<Welfare> {

    private int errcode;
    private Welfare data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public Welfare getData() {
        return data;
    }
}
