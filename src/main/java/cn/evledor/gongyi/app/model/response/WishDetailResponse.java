/*
 * Gson target for a wish-detail reply, mirroring FundDetailResponse but carrying a WishDetail
 * under data.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.WishDetail;

/**
 * Response of a wish's details.
 */
public class WishDetailResponse implements BaseResponse<WishDetail> {

    private int errcode;
    private WishDetail data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public WishDetail getData() {
        return data;
    }
}
